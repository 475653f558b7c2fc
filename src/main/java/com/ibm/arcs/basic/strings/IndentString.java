/*
 * Supplies strings of dashes whose length equals a nesting level, used to indent trace output.
 * getIndentString checks a static list indexed by length and calls expandCacheSize to append every
 * missing length up to the requested one. Each entry is built by createIndentString, so entry i
 * always holds i dashes and each string is built only once.
 */
package com.ibm.arcs.basic.strings;

import java.util.ArrayList;

/**
 * Cache of indentation Strings to use for indenting log messages when identifying a
 * specific trace call hiearchy. Strings of different lengths are cached, such that
 * the previously generated indent strings for a particular length are not re-created
 * on subsequent methods calls.
 *
 */
public final class IndentString {
	/*
	* The indent string cache. The cache contains an array of indent character
	* strings whose length is the array index position.
	*/
	private final static ArrayList<String> cache = new ArrayList<String>();

	/**
	 * Returns a String of dashes, where the length of the string specifies how many
	 * nesting position in the trace. The number of indents is increased by 1 to cater
	 * for the zero length case.
	 *
	 * @param indentLevel A integer for how many indent flags contains in the String.
	 * @return The indent string to use for traceing.
	 */
	public static String getIndentString(final int indentLevel) {
		/* If the cache does not contain a suitable string for the passed in length */
		if ((indentLevel + 1) > IndentString.cache.size()) {

			/* Increase the cache size to accomodate the maximum string length required */
			IndentString.expandCacheSize(indentLevel);
		}

		/* return the cached indent string at the specified index position */
		return IndentString.cache.get(indentLevel);
	}

	/*
	 * Increases the cache size so that it can contain strings up to the length
	 * specified by the maxStringLength parameter. Since the cache indices starts
	 * from 0, the required number of elements in the cache will be
	 * (maxStringLength + 1).
	 *
	 * @param maxStringLength
	 */
	private static void expandCacheSize(final int maxStringLength) {
		// For level 3 on an empty cache, desiredSize is 4 and entries with 0, 1, 2 and 3 dashes
		// are appended.
		final int desiredSize = maxStringLength + 1;
		// Starting from the current size keeps existing entries at their index positions, so no
		// length is built twice.
		for (int i = IndentString.cache.size(); i < desiredSize; i++) {
			IndentString.cache.add(IndentString.createIndentString(i));
		}
	}

	/*
	 * Used to build a new string of a specified length
	 *
	 * @param length
	 */
	private static String createIndentString(final int length) {
		// Sizing the builder to the final length avoids regrowing it while the dashes are
		// appended.
		final StringBuilder sb = new StringBuilder(length);

		for (int i = 0; i < length; i++) {
			sb.append("-");
		}

		return sb.toString();
	}
}
