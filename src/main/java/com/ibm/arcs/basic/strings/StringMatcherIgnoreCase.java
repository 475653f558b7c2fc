/*
 * Matches a candidate equal to the stored reference when case is ignored, so "Abc" matches "aBC".
 */
package com.ibm.arcs.basic.strings;

/**
 * An implementation of the IStringMatcher interface (refer to doc for
 * IStringMatcher for more information). This implementation class is
 * used for comparing strings while ignoring case.
 *
 */
public class StringMatcherIgnoreCase implements IStringMatcher {

	private final String reference;

	public StringMatcherIgnoreCase(final String reference)
	{
		this.reference = reference;
	}

	/**
	 * Determines whether the specified candidate string is a match or not.
	 * <p/>
	 * The equality is based on whether the two strings match when the case is ignored.
	 *
	 * @param candidate
	 *            the string to check
	 * @return true if and only if the specified candidate string matches ignoring the case
	 */
	@Override
	public boolean matches(final String candidate)
	{
		// A null candidate gives false, because equalsIgnoreCase is called on the reference and
		// not on the candidate.
		return reference.equalsIgnoreCase(candidate);
	}
}
