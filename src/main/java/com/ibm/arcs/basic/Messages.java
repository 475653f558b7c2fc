/*
 * Holds the text of the error and log messages used across the package as public static String
 * fields, which the static initializer fills from a resource bundle through the Eclipse NLS
 * mechanism. Each field name is a lookup key, and callers read the fields directly, sometimes as
 * MessageFormat patterns. Because reading any field first triggers class initialization, the
 * fields are loaded before any caller can see them.
 */
package com.ibm.arcs.basic;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
		/**
		 * NLS treats this value as the base name of a properties bundle in this package and picks
		 * any locale variant from it.
		 */
		private static final String BUNDLE_NAME = "com.ibm.arcs.basic.messages"; //$NON-NLS-1$

		/**
		 * The fields must stay public, static and non-final so NLS can assign them by reflection,
		 * and each name must match a key in the bundle exactly, so renaming a field means renaming
		 * its key too.
		 */
		public static String BidiMultiValueMap_NoKeyAssociatedWithSpecifiedValue;
		
		public static String ByteValue_UnitMustNotBeNull;
		public static String ByteValue_ValueMustNotBeNull;

		/**
		 * Type.getType passes this to MessageFormat.format with the rejected symbol as argument 0,
		 * so its text should hold a {0} placeholder.
		 */
		public static String Error_InvalidFileType;

		public static String FileUtils_ExceptionCaughtDuringFileCloseAfterDataWasRead;
		public static String FileUtils_ExceptionCaughtDuringFileCloseAfterDataWasWritten;
		public static String FileUtils_FileIsTooLargeToRead;
		public static String FileUtils_FileIsTooLargeToWrite;
		public static String FileUtils_LengthCannotBeLessThanNegativeOne;
		/**
		 * The public FileUtils overloads that take an explicit length throw with this text when
		 * length is zero or negative.
		 */
		public static String FileUtils_LengthMustbeGreaterThanZero;
		public static String FileUtils_OffsetMustBeANonNegativeInteger;
		public static String FileUtils_OffsetMustBeLessThanFileSize;

		public static String ByteUnit_UnableToFindMatchingByteUnit;

		public static String DocumentXmlConverter_AmountToIndentMustBeGreaterThanZero;
		public static String DOSPath_IsNotValid;
		public static String DOSPath_IsValid;
		public static String FunctorException_Error_FunctorException;
		public static String FunctorException_Error_SuperClassFunctorException;
		public static String HierarchicalParameter_CannotAddAncestorAsChild;
		public static String HierarchicalParameter_CannotAddNodeToItself;
		public static String HierarchicalParameter_DoesNotHaveAnyChildren;
		public static String HierarchicalParameter_KeyMustBeSpecified;
		public static String HierarchicalParameterDocument_UnableToConvertToDocument;
		public static String HierarchicalParameterXmlConverter_UnableToConvertToAString;
		public static String HierarchicalParameterXmlConverter_UnableToCreateDocumentBuilder;
		public static String HierarchicalParameterXmlConverter_UnableToParseDocument;
		public static String HierarchicalParameterXmlConverter_UnableToReadFromFile;
		public static String HierarchicalParameterXmlConverter_UnableToReadFromString;
		public static String HierarchicalParameterXmlConverter_UnableToWriteToFile;
		public static String HierarchicalParameterXmlConverter_UnableToWriteToWriter;
		public static String LinearUniqueIdGenerator_UnknownGeneratorTypeSpecified;
		/**
		 * Mode passes this to MessageFormat.format with the rejected value as argument 0, either
		 * an octal string or the offending text.
		 */
		public static String Mode_InvalidFileModeSpecified;
		public static String NodeException_CannotOverwriteCaust;
		public static String NodeException_SelfCausationNotPermitted;
		public static String NodeIDDFSIterator_ExceededIteratorBounds;
		public static String NodeLocation_AttemptToNavigateToParentOfRoot;
		public static String NodeLocationIterator_NoNextElementExists;
		public static String NodeNavigator_UnableToNavigateToRequestedDepth_NoParentChildrenOrSiblingsExist;
		public static String NodeNavigator_UnableToNavigateToRequestedDepth_RequestedDepthDoesNotExist;
		public static String NodeSearches_FoundZeroMatches;
		public static String NodeSearches_SearchFoundMoreThanOneMatch;
		public static String NodeUtils_ListMustNotBeEmpty;
		public static String NodeUtils_StartAndEndDoNotShareACommonRoot;
		public static String Number_ValueIsNotAHexadecimalNumber;
		public static String Number_ValueIsNotANaturalNumber;
		public static String Number_ValueIsNotAPercentage;
		public static String Number_ValueIsNotAWholeNumber;
		public static String Parameters_UnableToReadParametersFromFile;
		public static String ParseByDelimiters_RequestedIndexDoesNotExist;
		public static String StringInputStreamUtils_NoDefaultFileEncoding;
		public static String StringUtils_EmptyString;
		public static String TerminatingLinearUniqueIdGenerator_MaximumValueReached;
		public static String UnixPath_IsNotValid;
		public static String UnixPath_IsValid;

		static {
			// This runs once, when the class is first used, and assigns the bundle text to each
			// field whose name matches a key.
			NLS.initializeMessages(BUNDLE_NAME, Messages.class);
		}

		/**
		 * The private constructor keeps the class from being instantiated, so the messages are
		 * reached only through the static fields.
		 */
		private Messages() {
		}


	}
