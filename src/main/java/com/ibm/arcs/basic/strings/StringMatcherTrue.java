package com.ibm.arcs.basic.strings;

/**
 * A dummy matcher that always returns a match
 *
 */
public class StringMatcherTrue implements IStringMatcher {

	@Override
	public boolean matches(String candidate) {
		return true;
	}
}
