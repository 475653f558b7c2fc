/*
 * Names the kernels a host may run and maps the JVM's os.name onto them; isUnix then splits them
 * into Unix and non-Unix kernels.
 */
package com.ibm.arcs.host;

/**
 * Operating system kernels, named as uname reports them.
 */
public enum KernelType {
	AIX("AIX"),
	Darwin("Darwin"),
	HPUX("HP-UX"),
	IRIX("IRIX"),
	IRIX64("IRIX64"),
	Linux("Linux"),
	OSF1("OSF1"),
	SunOS("SunOS"),
	Windows("Windows"),
	UNKNOWN("Unknown");

	private final String displayName;

	private KernelType(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Whether the kernel is a Unix kernel: all but Windows and UNKNOWN.
	 */
	public boolean isUnix() {
		return this != Windows && this != UNKNOWN;
	}

	/**
	 * The kernel type of an os.name system property value.
	 */
	static KernelType fromOsName(String osName) {
		// A missing property gives UNKNOWN rather than failing.
		if (osName == null) {
			return UNKNOWN;
		} else if (osName.startsWith("Windows")) {
			return Windows;
		} else if (osName.equals("Mac OS X") || osName.equals("Darwin")) {
			return Darwin;
		} else if (osName.equals("HP-UX")) {
			return HPUX;
		} else if (osName.equals("SunOS") || osName.equals("Solaris")) {
			return SunOS;
		} else if (osName.equals("Digital Unix")) {
			return OSF1;
		}
		// Otherwise os.name must equal a constant's name exactly, case included, e.g. "Linux" or
		// "AIX"; anything else, such as "FreeBSD", gives UNKNOWN.
		for (KernelType type : values()) {
			if (type.name().equals(osName)) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
