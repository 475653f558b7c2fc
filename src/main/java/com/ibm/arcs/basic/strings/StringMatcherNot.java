/*
 * Inverts the wrapped matcher, so wrapping StringMatcherTrue gives a matcher that never matches.
 */
package com.ibm.arcs.basic.strings;

public class StringMatcherNot implements IStringMatcher {
	final private IStringMatcher matcher;
	
	public StringMatcherNot( final IStringMatcher matcher ) {
		this.matcher = matcher;
	}

	@Override
	public boolean matches(String candidate) {
		return !matcher.matches(candidate);
	}

}
