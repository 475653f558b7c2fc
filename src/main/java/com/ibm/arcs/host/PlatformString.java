/*
 * Builds a slash-led path from the enum names and the bit count, e.g. "/Linux/<bits>/x86"; these
 * names differ from MultiplatformRepository's directory names such as "x86_64".
 */
package com.ibm.arcs.host;

public class PlatformString {


	public static String buildPlatformString(KernelType kernel, PlatformBits bits, ISAType isa) {
		StringBuffer platformString = new StringBuffer();
		platformString.append('/');
		platformString.append(kernel.name());
		platformString.append('/');
		platformString.append(Integer.toString(bits.getBits()));
		platformString.append('/');
		platformString.append(isa.name());
		return platformString.toString();
	}

}
