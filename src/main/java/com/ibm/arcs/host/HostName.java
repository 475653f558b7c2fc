/*
 * Pairs a host name with its addresses as an immutable, serializable value; HostCatalog builds one
 * for the local host, and Host keeps a list of them.
 */
package com.ibm.arcs.host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A name of a host together with the addresses it stands for.
 */
public final class HostName implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final List<HostAddress> hostAddresses;

	public HostName(String name, List<HostAddress> hostAddresses) {
		this.name = name;
		// Copied and then wrapped, so the caller can change its list later without affecting this
		// name.
		this.hostAddresses = Collections.unmodifiableList(new ArrayList<HostAddress>(hostAddresses));
	}

	public String getName() {
		return name;
	}

	public List<HostAddress> getHostAddresses() {
		return hostAddresses;
	}

	@Override
	public String toString() {
		return name + " " + hostAddresses;
	}
}
