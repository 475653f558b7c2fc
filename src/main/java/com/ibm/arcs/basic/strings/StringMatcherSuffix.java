/*
 * Matches candidates that end with the stored suffix, case-sensitively; an empty suffix matches
 * every candidate.
 */
package com.ibm.arcs.basic.strings;

public class StringMatcherSuffix implements IStringMatcher {
	
	final private String suffix;
	
	public StringMatcherSuffix(final String suffix) {
		this.suffix = suffix;
	}
	
	public String getSuffix()
	{
		return suffix;
	}
	
	@Override
	public boolean matches(String candidate) {
		return candidate.endsWith(this.suffix);
	}
}
