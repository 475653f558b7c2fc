/*
 * Describes an operating system kernel as its type, bit size and version string. getKernel
 * assembles one for the local host of an OperatingEnvironment from the os.name and os.version
 * system properties and from Processor. Instances are immutable values compared field by field.
 */
package com.ibm.arcs.host;

import java.io.Serializable;

/**
 * The operating system kernel of a host: its type, bit size and version.
 */
public final class Kernel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final KernelType kernelType;
	private final PlatformBits kernelBits;
	private final KernelVersion kernelVersion;

	public Kernel(KernelType kernelType, PlatformBits kernelBits, KernelVersion kernelVersion) {
		this.kernelType = kernelType;
		this.kernelBits = kernelBits;
		this.kernelVersion = kernelVersion;
	}

	/**
	 * The kernel of the host of an operating environment. Only the local
	 * host's kernel can be detected; for a remote host this is null.
	 */
	public static Kernel getKernel(OperatingEnvironment oe) {
		// Each call builds a new Kernel from the current system properties.
		if (!oe.getHost().isLocalHost()) {
			return null;
		}
		// the bit size of the VM stands for the kernel's
		return new Kernel(getLocalHostKernelType(), Processor.getLocalHostAddressBitSize(),
				new KernelVersion(System.getProperty("os.version")));
	}

	public static KernelType getLocalHostKernelType() {
		// os.name is mapped by KernelType.fromOsName, e.g. "Mac OS X" gives Darwin and an unlisted
		// name gives UNKNOWN.
		return KernelType.fromOsName(System.getProperty("os.name"));
	}

	public KernelType getKernelType() {
		return kernelType;
	}

	public PlatformBits getKernelBits() {
		return kernelBits;
	}

	public KernelVersion getKernelVersion() {
		return kernelVersion;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((kernelBits == null) ? 0 : kernelBits.hashCode());
		result = prime * result + ((kernelType == null) ? 0 : kernelType.hashCode());
		result = prime * result + ((kernelVersion == null) ? 0 : kernelVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Kernel))
			return false;
		Kernel other = (Kernel) obj;
		// Both fields are enums, so comparing them by identity is enough.
		if (kernelBits != other.kernelBits || kernelType != other.kernelType)
			return false;
		if (kernelVersion == null) {
			return other.kernelVersion == null;
		}
		// The version is compared by its string, and two null strings count as equal.
		return kernelVersion.equals(other.kernelVersion);
	}

	@Override
	public String toString() {
		// Joins the parts with slashes, e.g. "Linux/64/6.1.0-13-amd64", taking the bit count from
		// PlatformBits.toString.
		return kernelType + "/" + kernelBits + "/" + kernelVersion;
	}
}
