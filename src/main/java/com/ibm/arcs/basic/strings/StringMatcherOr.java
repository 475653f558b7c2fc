/*
 * Matches when any wrapped matcher matches, checking them in order and stopping at the first
 * success; with no matchers nothing matches.
 */
package com.ibm.arcs.basic.strings;

/**
 * Or (||) of all provided {@link IStringMatcher}
 *
 */
public class StringMatcherOr implements IStringMatcher {
	final private IStringMatcher[] stringMatchers;
	
	public StringMatcherOr( final IStringMatcher... stringMatchers ) {
		this.stringMatchers = stringMatchers;
	}

	@Override
	public boolean matches(String candidate) {
		for ( final IStringMatcher stringMatcher : stringMatchers ) {
			if ( stringMatcher.matches( candidate ) ) { return true; }
		}
		
		return false;
	}

}
