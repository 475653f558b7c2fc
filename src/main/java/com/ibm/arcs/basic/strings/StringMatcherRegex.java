/*
 * Matches a candidate only when the stored Pattern matches the entire string.
 */
package com.ibm.arcs.basic.strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A StringMatcher that uses a regular expression pattern to match a candidate String.
 * <p>
 * The Pattern supplied must match the whole candidate String. Therefore,
 * if only a portion of the candidate String needs to match the pattern,
 * it is important that the REGEX take this into account.
 *
 */
public class StringMatcherRegex implements IStringMatcher {

	final private Pattern reference;

	public StringMatcherRegex( final Pattern reference ) {
		this.reference = reference;
	}

	@Override
	public boolean matches( final String candidate ) {
		// A new Matcher is made per call because a Matcher holds state while the Pattern can be
		// shared; the pattern "ab" rejects "xaby" unless written as ".*ab.*".
		final Matcher m = reference.matcher(candidate);
		return m.matches();
	}

}
