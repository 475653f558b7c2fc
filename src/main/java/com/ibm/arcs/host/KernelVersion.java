/*
 * Wraps the kernel version string as a serializable value for Kernel, with equality and hashing
 * based on the string and null allowed.
 */
package com.ibm.arcs.host;

import java.io.Serializable;

/**
 * The version of a kernel as the system reports it, e.g. "6.1.0-13-amd64".
 */
public final class KernelVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String version;

	public KernelVersion(String version) {
		this.version = version;
	}

	@Override
	public int hashCode() {
		return version == null ? 0 : version.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof KernelVersion))
			return false;
		KernelVersion other = (KernelVersion) obj;
		return version == null ? other.version == null : version.equals(other.version);
	}

	@Override
	public String toString() {
		// Returns the raw string, which is null when os.version was unset.
		return version;
	}
}
