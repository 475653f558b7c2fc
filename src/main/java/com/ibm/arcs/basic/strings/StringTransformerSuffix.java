/*
 * Appends the stored suffix to each source string, so suffix "-end" turns "x" into "x-end"; string
 * concatenation renders a null suffix or source as "null".
 */
package com.ibm.arcs.basic.strings;

/**
 * {@link IStringTransformer} that transforms the candidate string by inserting 
 * the suffix specified when the transformer was created
 *
 */
public class StringTransformerSuffix implements IStringTransformer {

	final private String suffix;
	
	public StringTransformerSuffix(final String suffix) {
		this.suffix = suffix;
	}
	
	/**
	 * Returns the suffix specified in the constructor
	 * 
	 * @return the suffix
	 */
	public String getSuffix() {
		return suffix;
	}
	
	@Override
	public String transform(String source) {
		return source + suffix;
	}
}
