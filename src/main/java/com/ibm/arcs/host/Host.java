/*
 * Holds a host's names and whether it is the machine this JVM runs on; HostCatalog builds the
 * local instance. The OperatingEnvironment created here is what Kernel.getKernel inspects, through
 * getHost and isLocalHost, to decide whether detection can happen.
 */
package com.ibm.arcs.host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A host known by one or more names. Its operating environment is
 * detected on first use; only the local host's can be detected.
 */
public final class Host implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<HostName> hostNames;
	private final boolean localHost;
	private OperatingEnvironment operatingEnvironment;

	Host(List<HostName> hostNames, boolean localHost) {
		// The list is copied before it is wrapped, so later changes to the caller's list leave the
		// names unchanged; it must hold at least one name for toString to work.
		this.hostNames = Collections.unmodifiableList(new ArrayList<HostName>(hostNames));
		this.localHost = localHost;
	}

	public boolean isLocalHost() {
		return localHost;
	}

	/**
	 * The names of the host; the first is its main name.
	 */
	public List<HostName> getHostNames() {
		return hostNames;
	}

	/**
	 * Synchronized so that concurrent first calls create a single OperatingEnvironment, which
	 * every later call then shares.
	 */
	public synchronized OperatingEnvironment getOperatingEnvironment() {
		if (operatingEnvironment == null) {
			operatingEnvironment = new OperatingEnvironment(this);
		}
		return operatingEnvironment;
	}

	@Override
	public String toString() {
		return hostNames.get(0).getName();
	}
}
