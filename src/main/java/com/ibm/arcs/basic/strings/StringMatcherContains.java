/*
 * Matches when the candidate contains the reference anywhere; an empty reference matches every
 * candidate.
 */
package com.ibm.arcs.basic.strings;

public class StringMatcherContains implements IStringMatcher {
	final private String reference;
	
	public StringMatcherContains( final String str ) { this.reference = str; }
	
	@Override
	public boolean matches(String candidate) {
		return 0 <= candidate.indexOf( reference );
	}

}
