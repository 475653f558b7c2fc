/*
 * Matches strings that Integer.parseInt accepts in the given radix, which defaults to 10: "ff"
 * passes in radix 16, while "2147483648" fails as out of range.
 */
package com.ibm.arcs.basic.strings;

public class StringMatcherIsInteger implements IStringMatcher {

	private final int radix;

	public StringMatcherIsInteger() {
		radix = 10;
	}

	public StringMatcherIsInteger(final int radix) {
		this.radix = radix;
	}

	@Override
	public boolean matches(final String candidate) {
		try {
			Integer.parseInt(candidate, radix);
			return true;
		} catch (final NumberFormatException e) {
			return false;
		}
	}
}
