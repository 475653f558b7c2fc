/*
 * Value object for one CPU: its instruction set, its address width and its long width. The
 * constructor rejects combinations that ProcessorValidator refuses. Static helpers build the
 * processor list for an OperatingEnvironment: for the local host they take the widths from the
 * running Java VM, and a remote host yields an empty list. Equality covers all three fields.
 */
package com.ibm.arcs.host;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

public class Processor implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private ISA isa;
	private PlatformBits addressBitSize;
	private PlatformBits longBitSize;
	
	
	
	public Processor(ISA isa, PlatformBits addressBitSize,
			PlatformBits longBitSize) {
		super();
		this.isa = isa;
		this.addressBitSize = addressBitSize;
		this.longBitSize = longBitSize;
		// Runs after every field is set, because the validator reads them through the getters; an
		// unsupported address width for the ISA, such as 16 bits on PowerPC, throws
		// AssertionError.
		if (!ProcessorValidator.isValidCPU(this)) {
			throw new AssertionError(Messages.Processor_InvalidProcessorSpecified);
		} 
	}


	public static List<Processor> getProcessors(OperatingEnvironment oe) {

		if (oe.getHost().isLocalHost()) {
			return getLocalHostProcessors();
		} else {
			return getRemoteHostProcessors(oe);
		}
		
	}


	public ISA getISA() {
		return isa;
	}


	public PlatformBits getAddressBitSize() {
		return addressBitSize;
	}


	public PlatformBits getLongBitSize() {
		return longBitSize;
	}
	
	/**
	 * Return the processors present in the remote host.  At this time there
	 * is no way to detect remote processors so just return a new, unpopulated
	 * Vector.
	 * @return an empty list
	 */
	private static List<Processor> getRemoteHostProcessors(OperatingEnvironment oe) {
		Vector<Processor> processors = new Vector<Processor>();
		return processors;
	}
	
	
	
	/**
	 * Returns a one-element list whatever the number of physical CPUs; both widths of that entry
	 * come from the VM data model.
	 */
	public static List<Processor> getLocalHostProcessors() {
		
		Vector<Processor> processors = new Vector<Processor>();
		
		Processor processor = new Processor(ISA.getLocalHostISA(),
				getLocalHostAddressBitSize(),
				getLocalHostLongBitSize());
		
		processors.add(processor);
		
		return processors;
	}
	
	
    /**
     * The address bit size of the local host, taken from the Java VM data model.
     */
    
    public static PlatformBits getLocalHostAddressBitSize() {
    	
	    // Reads the data model of the VM rather than the kernel, so a 32-bit VM on a 64-bit kernel
	    // reports ThirtyTwo; only "32" and "64" are accepted.
	    String datamodel = System.getProperty("sun.arch.data.model");

	    if (datamodel.equals("32")) {
	    	return PlatformBits.ThirtyTwo;
	    } else if (datamodel.equals("64")) {
	    	return PlatformBits.SixtyFour;
	    } else {
		    throw new RuntimeException(Messages.Processor_UnsupportedLocalHostAddressBitSize);
	    }
    }
	
	public static PlatformBits getLocalHostLongBitSize() {
    	
	    // Same property as the address size, so on the local host both widths always match, e.g.
	    // "64" gives SixtyFour for each.
	    String datamodel = System.getProperty("sun.arch.data.model");

	    if (datamodel.equals("32")) {
	    	return PlatformBits.ThirtyTwo;
	    } else if (datamodel.equals("64")) {
	    	return PlatformBits.SixtyFour;
	    } else {
		    throw new RuntimeException(Messages.Processor_UnsupportedLocalHostLongBitSize);
	    }
    }


	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((addressBitSize == null) ? 0 : addressBitSize
						.hashCode());
		result = prime * result + ((isa == null) ? 0 : isa.hashCode());
		result = prime * result
				+ ((longBitSize == null) ? 0 : longBitSize.hashCode());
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
		if (!(obj instanceof Processor))
			return false;
		Processor other = (Processor) obj;
		// The bit sizes are enum constants, so identity comparison is enough; the ISA goes through
		// equals and may be null.
		if (addressBitSize != other.addressBitSize)
			return false;
		if (isa == null) {
			if (other.isa != null)
				return false;
		} else if (!isa.equals(other.isa))
			return false;
		if (longBitSize != other.longBitSize)
			return false;
		return true;
	}

}
