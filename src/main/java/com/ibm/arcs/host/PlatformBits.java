/*
 * Lists the supported bit widths, each with its number of bits; Kernel stores one and prints it in
 * the numeric form.
 */
package com.ibm.arcs.host;

/**
 * The bit size of addresses or of the kernel. The string form is the plain
 * number of bits, e.g. "64", as used in repository paths.
 */
public enum PlatformBits {
	Sixteen(16),
	ThirtyTwo(32),
	SixtyFour(64);

	private final int bits;

	private PlatformBits(int bits) {
		this.bits = bits;
	}

	public int getBits() {
		return bits;
	}

	@Override
	public String toString() {
		return Integer.toString(bits);
	}
}
