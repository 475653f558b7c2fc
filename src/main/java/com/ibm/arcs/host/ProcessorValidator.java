/*
 * Decides whether a processor's address width fits its ISA: x86 allows 16, 32 or 64 bits, and each
 * other listed ISA allows 32 or 64. Any other ISA or width falls through to false, and the long
 * width isn't checked.
 */
package com.ibm.arcs.host;

public abstract class ProcessorValidator {
	/**
	 * Check that the processor's address bit size is supported for its ISA.
	 */
	public static boolean isValidCPU(Processor cpu) {
		
		switch(cpu.getISA().getISAType()) {
		case x86:
			switch(cpu.getAddressBitSize()) {
			case SixtyFour:
			case ThirtyTwo:
			case Sixteen:
				return true;
			}
			break;
        case Itanium:
		case Alpha:
			switch(cpu.getAddressBitSize()) {
			case SixtyFour:
			case ThirtyTwo:
				return true;
			}
			break;
		case PowerPC:
		case POWER:
		case PA_RISC:
		case S390:
		case SPARC:
		case MIPS:
			switch(cpu.getAddressBitSize()) {
			case SixtyFour:
			case ThirtyTwo:
				return true;
			}
			break;
		case ARM:
			switch(cpu.getAddressBitSize()) {
			case SixtyFour:
			case ThirtyTwo:
				return true;
			}
			break;
		}
		return false;
	}
}
