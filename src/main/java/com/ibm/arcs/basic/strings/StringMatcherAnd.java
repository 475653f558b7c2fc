/*
 * Matches when every wrapped matcher matches, checking them in order and stopping at the first
 * failure; with no matchers it always matches.
 */
package com.ibm.arcs.basic.strings;

/**
 * And (&&) of all provided {@link IStringMatcher}
 *
 */
public class StringMatcherAnd implements IStringMatcher {
	private final IStringMatcher[] stringMatchers;

	public StringMatcherAnd(final IStringMatcher... stringMatchers) {
		this.stringMatchers = stringMatchers;
	}

	/**
	 * Determines whether the specified candidate string is a match or not.
	 */
	@Override
	public boolean matches(final String candidate) {
		for (final IStringMatcher stringMatcher : stringMatchers) {
			if (!stringMatcher.matches(candidate))
				return false;
		}

		return true;
	}
}
