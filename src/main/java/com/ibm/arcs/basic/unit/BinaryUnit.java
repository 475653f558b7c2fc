package com.ibm.arcs.basic.unit;

import com.ibm.arcs.basic.Messages;

import java.math.BigDecimal;

/**
 * enum for binary units utilizing powers of 2
 */
public enum BinaryUnit implements Unit<BinaryUnit> {
	/**
	 * abbreviation: none (empty string)
	 */
	NONE(BigDecimal.valueOf(1), ""),

	/**
	 * abbreviation: Ki
	 */
	KIBI(BigDecimal.valueOf(1024), "Ki"),

	/**
	 * abbreviation: Mi
	 */
	MEBI(BigDecimal.valueOf(1024).pow(2), "Mi"),

	/**
	 * abbreviation: Gi
	 */
	GIBI(BigDecimal.valueOf(1024).pow(3), "Gi"),

	/**
	 * abbreviation: Ti
	 */
	TEBI(BigDecimal.valueOf(1024).pow(4), "Ti"),

	/**
	 * abbreviation: Pi
	 */
	PEBI(BigDecimal.valueOf(1024).pow(5), "Pi"),

	/**
	 * abbreviation: Ei
	 */
	EXBI(BigDecimal.valueOf(1024).pow(6), "Ei"),

	/**
	 * abbreviation: Zi
	 */
	ZEBI(BigDecimal.valueOf(1024).pow(7), "Zi"),

	/**
	 * abbreviation: Yi
	 */
	YOBI(BigDecimal.valueOf(1024).pow(8), "Yi");

	/**
	 * the multiplier for the binary unit
	 */
	private final BigDecimal multiplier;

	/**
	 * the abbreviation for the binary unit
	 */
	private final String abbreviation;

	/**
	 * convenience method to register the entire array into the UnitRegistry at once
	 */
	public static void register() {
		UnitRegistry.getInstance()
				.registerAll(BinaryUnit.values(), true);
	}

	/**
	 * Constructor.
	 * 
	 * @param newMultiplier the value to incorporate into this object
	 * @param newAbbreviation the abbreviation for the unit
	 */
	private BinaryUnit(BigDecimal newMultiplier, String newAbbreviation) {
		// Multipliers are 1024^n, e.g. KIBI 1024, MEBI 1048576, YOBI 1024^8; pow keeps scale 0.
		this.multiplier = newMultiplier;
		this.abbreviation = newAbbreviation;
	}

	@Override
	public BigDecimal getMultiplier() {
		return this.multiplier;
	}

	@Override
	public String getAbbreviation() {
		return this.abbreviation;
	}

	/**
	 * get unit of measure from the abbreviation
	 * 
	 * @param abbrev the abbreviation for which we need the BinaryUnit
	 * @return the BinaryUnit corresponding to the passed-in abbreviation
	 */
	public static final BinaryUnit valueOfAbbreviation(String abbrev) {
		for (BinaryUnit bp : values()) {
			// Case-sensitive exact match over all constants. A null or unmatched abbreviation
			// throws IllegalArgumentException.
			if (bp.abbreviation.equals(abbrev)) { return bp; }
		}
		throw new IllegalArgumentException(Messages.ByteUnit_UnableToFindMatchingByteUnit);
	}
	
	@Override
	public BinaryValue newValue(BigDecimal value) {
		return new BinaryValue(value, this);
	}
	
	@Override
	public BinaryValue newValue(long value) {
		return new BinaryValue(value, this);
	}

	@Override
	public final BinaryValue newValue(String input) {
		// This constant is not used; the unit is parsed from the input string.
		return new BinaryValue(input);
	}
	
	@Override
	public int compareMultiplierTo(BinaryUnit other) {
		// compareTo ignores scale, so equal multipliers compare as 0.
		return this.multiplier.compareTo(other.getMultiplier());
	}
	
	@Override
	public boolean isConvertibleTo(Unit<?> other) {
		// Exact class match: only BinaryUnit and MetricUnit qualify, not ByteUnit.
		return BinaryUnit.class.equals(other.getClass()) ||
			MetricUnit.class.equals(other.getClass());
	}
}
