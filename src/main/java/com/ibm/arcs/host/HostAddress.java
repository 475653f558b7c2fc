/*
 * Wraps an InetAddress as a serializable value that HostName lists. Equality and hashing come from
 * the address itself, so two wrappers of the same address match.
 */
package com.ibm.arcs.host;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * An internet address of a host.
 */
public final class HostAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private final InetAddress inetAddress;

	public HostAddress(InetAddress inetAddress) {
		this.inetAddress = inetAddress;
	}

	public InetAddress getInetAddress() {
		return inetAddress;
	}

	@Override
	public int hashCode() {
		return inetAddress.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof HostAddress) && inetAddress.equals(((HostAddress) obj).inetAddress);
	}

	@Override
	public String toString() {
		// Gives the numeric text form of the address, with no name lookup.
		return inetAddress.getHostAddress();
	}
}
