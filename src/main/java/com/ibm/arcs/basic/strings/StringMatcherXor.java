/*
 * Matches when exactly one of the wrapped matchers matches.
 */
package com.ibm.arcs.basic.strings;

/**
 * Exclusive Or (^) of all provided {@link IStringMatcher}
 *
 */
public class StringMatcherXor implements IStringMatcher {
	final private IStringMatcher[] stringMatchers;
	
	public StringMatcherXor( final IStringMatcher... stringMatchers ) {
		this.stringMatchers = stringMatchers;
	}

	@Override
	public boolean matches(String candidate) {
		int matches = 0;
		
		for ( final IStringMatcher stringMatcher : stringMatchers ) {
			// Checking stops at the second match, so later matchers are not called; with no match,
			// or no matchers, the result is false.
			if ( stringMatcher.matches( candidate ) && (++matches > 1) ) { return false; }
		}
		
		return matches == 1;
	}
}
