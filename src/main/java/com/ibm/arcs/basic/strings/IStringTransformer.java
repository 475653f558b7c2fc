package com.ibm.arcs.basic.strings;

/**
 * An interface to be used when transforming a comparable string using known substitution patterns.
 * When being transformed, the source string is encapsulated in the IStringTransformer implementation.
 */
public interface IStringTransformer {
	/**
	 * Transforms the specified source string.
	 * @param source the string to transform
	 * @return String the decorated string based on the transform string
	 */
	public String transform(String source);
}
