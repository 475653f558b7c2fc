/*
 * Matches candidates whose last characters equal the suffix when case is ignored, so "REPORT.TXT"
 * matches ".txt".
 */
package com.ibm.arcs.basic.strings;

/**
 * An implementation of the IStringMatcher interface (refer to doc for
 * IStringMatcher for more information). This implementation class is
 * used for comparing the end of a candidate string with a suffix while
 * ignoring case.
 *
 */
public class StringMatcherSuffixIgnoreCase implements IStringMatcher {

	final private String suffix;

	public StringMatcherSuffixIgnoreCase(final String suffix)
	{
		this.suffix = suffix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	@Override
	public boolean matches(final String candidate)
	{
		// Without this check, a candidate shorter than the suffix would give substring a negative
		// start index and throw.
		if ( candidate.length() < suffix.length() )
			return false;

		final String candidateEnd = candidate.substring( candidate.length() - suffix.length() );

		return candidateEnd.equalsIgnoreCase( suffix );
	}
}
