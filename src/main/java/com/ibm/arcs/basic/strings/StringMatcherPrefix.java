/*
 * Matches candidates that start with the stored prefix. An empty prefix matches any candidate, and
 * a null candidate throws NullPointerException.
 */
package com.ibm.arcs.basic.strings;

/**
 * {@link IStringMatcher} that matches if the candidate string starts 
 * with the prefix specified when the matcher was created
 *
 */
public class StringMatcherPrefix implements IStringMatcher {

	final private String prefix;
	
	public StringMatcherPrefix(final String prefix) {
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
	
	/**
	 * Returns true if the candidate string starts with the prefix specified
	 * when the matcher was created
	 */
	@Override
	public boolean matches(String candidate) {
		// The comparison is case-sensitive, so "Abc" does not start with "a".
		return candidate.startsWith( prefix );
	}
}
