/*
 * The families that ISA sorts architecture names into; ISA.getISAType picks one.
 */
package com.ibm.arcs.host;

/**
 * Instruction set architecture families.
 */
public enum ISAType {
	x86,
	Itanium,
	Alpha,
	PowerPC,
	POWER,
	PA_RISC,
	S390,
	SPARC,
	MIPS,
	ARM
}
