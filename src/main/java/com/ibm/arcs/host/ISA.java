/*
 * Describes a processor architecture as a family plus the raw architecture string. getLocalHostISA
 * reads os.arch, classifies it through getISAType and refuses any architecture that no family
 * matches. Equality covers both the family and the exact string, so amd64 and x86_64 are different
 * ISAs of the same family.
 */
package com.ibm.arcs.host;

import java.io.Serializable;
import java.util.Locale;

/**
 * The instruction set architecture of a processor: its family and the
 * architecture name the system reports, e.g. x86 and "amd64".
 */
public final class ISA implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ISAType isaType;
	private final String name;

	public ISA(ISAType isaType, String name) {
		this.isaType = isaType;
		this.name = name;
	}

	public ISAType getISAType() {
		return isaType;
	}

	/**
	 * The ISA of the local host, from the os.arch system property.
	 * 
	 * @throws UnsupportedOperationException if the architecture is not one of
	 *             the {@link ISAType} families
	 */
	public static ISA getLocalHostISA() {
		String arch = System.getProperty("os.arch");
		ISAType type = getISAType(arch);
		if (type == null) {
			throw new UnsupportedOperationException("Unsupported instruction set architecture " + arch);
		}
		return new ISA(type, arch);
	}

	private static ISAType getISAType(String arch) {
		// Lower-casing with a fixed locale keeps the matching independent of the default locale; a
		// null property becomes the empty string, which matches no family.
		String a = arch == null ? "" : arch.toLowerCase(Locale.ENGLISH);
		// x86 is matched by exact names plus i386 to i686, e.g. "i686" gives x86. The later checks
		// are prefixes, so "ppc64le" gives PowerPC and "sparcv9" gives SPARC.
		if (a.equals("amd64") || a.equals("x86_64") || a.equals("x86") || a.matches("i[3-6]86")) {
			return ISAType.x86;
		} else if (a.startsWith("ppc") || a.startsWith("powerpc")) {
			return ISAType.PowerPC;
		} else if (a.startsWith("ia64")) {
			return ISAType.Itanium;
		} else if (a.startsWith("alpha")) {
			return ISAType.Alpha;
		} else if (a.startsWith("pa_risc") || a.startsWith("pa-risc")) {
			return ISAType.PA_RISC;
		} else if (a.startsWith("s390")) {
			return ISAType.S390;
		} else if (a.startsWith("sparc")) {
			return ISAType.SPARC;
		} else if (a.startsWith("mips")) {
			return ISAType.MIPS;
		} else if (a.startsWith("arm") || a.equals("aarch64")) {
			return ISAType.ARM;
		}
		return null;
	}

	@Override
	public int hashCode() {
		// Combines the family and the name just as equals does, with a null name hashing to 0.
		return 31 * isaType.hashCode() + (name == null ? 0 : name.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ISA))
			return false;
		ISA other = (ISA) obj;
		return isaType == other.isaType && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public String toString() {
		// Returns the raw string, e.g. "amd64", not the family.
		return name;
	}
}
