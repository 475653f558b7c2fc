/*
 * Gives the host package its translatable texts, read once when the class loads; code refers to
 * them by field, e.g. Messages.Processor_InvalidProcessorSpecified.
 */
package com.ibm.arcs.host;

import org.eclipse.osgi.util.NLS;

/**
 * Holder for localized message texts of the host package. NLS fills each public static String
 * field from the key of the same name in the bundle.
 */
public class Messages extends NLS {
		/**
		 * The base name of the messages properties files in this package; NLS picks the locale
		 * variant.
		 */
		private static final String BUNDLE_NAME = "com.ibm.arcs.host.messages"; //$NON-NLS-1$

		public static String MultiplatformRepository_UnknownPlatformDetected;

		public static String Processor_InvalidProcessorSpecified;
		public static String Processor_UnsupportedLocalHostAddressBitSize;
		public static String Processor_UnsupportedLocalHostLongBitSize;

		static {
			// initialize resource bundle
			NLS.initializeMessages(BUNDLE_NAME, Messages.class);
		}

		/**
		 * Private, so the class serves only as a holder of static fields.
		 */
		private Messages() {
		}
}
