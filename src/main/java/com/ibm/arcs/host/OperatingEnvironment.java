/*
 * Holds the processors and kernel of one host. Environments are built from given parts, or by the
 * package-private constructor, which calls configure; for a local host, configure asks Processor
 * and Kernel for the detected values. Equality and hashing use the kernel and processors only.
 */
package com.ibm.arcs.host;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * The complement of the hardware and operating system ("kernel") installed on
 * a given Host.
 */
public final class OperatingEnvironment implements Serializable {
	private Host host;
	private List<Processor> processors;
	private Kernel kernel;
	
	public OperatingEnvironment(final Host host, final Processor processor, final Kernel kernel) {
		this.host = host;
		this.processors = new Vector<Processor>();
		this.processors.add(processor);
		this.kernel = kernel;
	}
	
	public OperatingEnvironment(final Host host, final Collection<Processor> processors, final Kernel kernel) {
		this.host = host;
		// Copies the given collection, so later changes the caller makes to it don't reach this
		// environment.
		this.processors = new Vector<Processor>(processors);
		this.kernel = kernel;
	}
	
	/**
	 * Starts with no processors and a null kernel; for a local host, configure then fills in both
	 * before the constructor returns.
	 */
	OperatingEnvironment(Host host) {
		this.host = host;
		this.processors = new Vector<Processor>();
		this.kernel = null;
		configure();
	}
	
	public Host getHost() {
		return host;
	}

	public List<Processor> getProcessors() {
		// Read-only view; trying to modify it throws UnsupportedOperationException.
		return Collections.unmodifiableList(processors);
	}

	public Kernel getKernel() {
		return kernel;
	}
	
	public final void configure() {
		if (host.isLocalHost()) {
			configureLocalHostOperatingEnvironment(this);
		} else {
			configureRemoteHostOperatingEnvironment(this);
		}
	}


	private final static void configureRemoteHostOperatingEnvironment(OperatingEnvironment oe) {
	}
	
	private final static void configureLocalHostOperatingEnvironment(OperatingEnvironment oe) {
		oe.processors = Processor.getProcessors(oe);
		oe.kernel = Kernel.getKernel(oe);
	}


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((kernel == null) ? 0 : kernel.hashCode());
		result = prime * result
				+ ((processors == null) ? 0 : processors.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof OperatingEnvironment))
			return false;
		OperatingEnvironment other = (OperatingEnvironment) obj;
		// The host is left out, so two hosts with identical hardware compare equal.
		if (kernel == null) {
			if (other.kernel != null)
				return false;
		} else if (!kernel.equals(other.kernel))
			return false;
		// List equality is ordered: the same processors in another order make the environments
		// unequal.
		if (processors == null) {
			if (other.processors != null)
				return false;
		} else if (!processors.equals(other.processors))
			return false;
		return true;
	}
}
