package com.ibm.arcs.basic.strings;

/**
 * An interface to be used for comparing strings to find a match. The source string (the string that will be matched
 * against) is encapsulated in the IStringMatcher implementation. When comparing against the source string, the
 * treatment of the candidate string (the string which is being checked for a match) must be done in exactly the same
 * manner.
 *
 */
public interface IStringMatcher {
	/**
	 * Determines whether the specified candidate string is a match or not.
	 * @param candidate the string to check
	 * @return true if and only if the specified candidate string matches a pre-defined criteria, otherwise returns false.
	 */
	public boolean matches(String candidate);
}
