/*
 * Prepends the stored prefix to each source string, so prefix "pre-" turns "x" into "pre-x";
 * string concatenation renders a null prefix or source as "null".
 */
package com.ibm.arcs.basic.strings;

/**
 * {@link IStringTransformer} that transforms the candidate string by inserting 
 * the prefix specified when the transformer was created
 *
 */
public class StringTransformerPrefix implements IStringTransformer {

	final private String prefix;
	
	public StringTransformerPrefix(final String prefix) {
		this.prefix = prefix;
	}
	
	/**
	 * Returns the prefix specified in the constructor
	 * 
	 * @return the prefix
	 */
	public String getPrefix() {
		return prefix;
	}
	
	@Override
	public String transform(String source) {
		return prefix + source;
	}
}
