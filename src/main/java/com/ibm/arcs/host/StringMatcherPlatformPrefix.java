/*
 * Implements the string matcher interface for a platform named by kernel type, bit width and ISA
 * type.
 */
package com.ibm.arcs.host;

import com.ibm.arcs.basic.strings.IStringMatcher;

public class StringMatcherPlatformPrefix implements IStringMatcher {
	
	private final IStringMatcher matcher = null;

	public StringMatcherPlatformPrefix(KernelType kernel, PlatformBits bits,
			ISAType isa) {
		
	}

	@Override
	public boolean matches(String candidate) {
		return true;
	}

}
