/*
 * Rejects every candidate, null included, without examining it.
 */
package com.ibm.arcs.basic.strings;

/**
 * A dummy matcher that always returns no match
 *
 */
public class StringMatcherFalse implements IStringMatcher {

	@Override
	public boolean matches(String candidate) {
		return false;
	}
}
