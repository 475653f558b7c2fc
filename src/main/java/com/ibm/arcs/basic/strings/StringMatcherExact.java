/*
 * Holds one reference string and matches only a candidate equal to it character for character,
 * case included.
 */
package com.ibm.arcs.basic.strings;

/**
 * An implementation of the IStringMatcher interface (refer to doc for
 * {@code IStringMatcher} for more information). This implementation class is
 * used for comparing strings exactly, in that a source and candidate string
 * must be equal including case.
 *
 */
public class StringMatcherExact implements IStringMatcher {
    private final String reference;

    public StringMatcherExact(final String reference) {
        this.reference = reference;
    }

    /**
     * Determines whether the specified candidate string is a match or not.
     * <p/>
     * The equality is based on whether the two strings matches exactly with the same case.
     *
     * @param candidate
     *            the string to check
     * @return true if and only if the specified candidate string matches exactly with the same case
     */
    @Override
    public boolean matches(final String candidate) {
        // Calling equals on the reference lets a null candidate return false instead of throwing;
        // a null reference throws NullPointerException on every call.
        return this.reference.equals(candidate);
    }
}
