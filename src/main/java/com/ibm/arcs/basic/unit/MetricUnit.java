/*
 * Decimal prefixes from none to yotta, each holding its multiplier as an exact BigDecimal power of
 * ten and its abbreviation. The constants act as factories for MetricValue, can be found by
 * abbreviation, and can be put into the UnitRegistry in one call.
 */
package com.ibm.arcs.basic.unit;

import com.ibm.arcs.basic.Messages;

import java.math.BigDecimal;

/**
 * enum for metric units utilizing powers of 10
 */
public enum MetricUnit implements Unit<MetricUnit> {
	/**
	 * abbreviation: none (empty string)
	 */
	NONE(BigDecimal.ONE, ""),

	/**
	 * abbreviation: k
	 */
	KILO(BigDecimal.TEN.pow(3), "k"),

	/**
	 * abbreviation: M
	 */
	MEGA(BigDecimal.TEN.pow(6), "M"),

	/**
	 * abbreviation: G
	 */
	GIGA(BigDecimal.TEN.pow(9), "G"),

	/**
	 * abbreviation: T
	 */
	TERA(BigDecimal.TEN.pow(12), "T"),

	/**
	 * abbreviation: P
	 */
	PETA(BigDecimal.TEN.pow(15), "P"),

	/**
	 * abbreviation: E
	 */
	EXA(BigDecimal.TEN.pow(18), "E"),

	/**
	 * abbreviation: Z
	 */
	ZETTA(BigDecimal.TEN.pow(21), "Z"),

	/**
	 * abbreviation: Y
	 */
	YOTTA(BigDecimal.TEN.pow(24), "Y");

	/**
	 * the multiplier for the metric unit
	 */
	private final BigDecimal multiplier;

	/**
	 * the abbreviation for the metric unit
	 */
	private final String abbreviation;

	/**
	 * convenience method to register the entire array into the UnitRegistry at once
	 */
	public static void register() {
		// Passing true makes these constants replace any unit already registered under the same
		// abbreviation.
		UnitRegistry.getInstance()
				.registerAll(MetricUnit.values(), true);
	}

	private MetricUnit(BigDecimal newMultiplier, String newAbbreviation) {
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
	 * @param abbrev the abbreviation for which we need the MetricUnit
	 * @return the MetricUnit corresponding to the passed-in abbreviation
	 */
	public static final MetricUnit valueOfAbbreviation(String abbrev) {
		for (MetricUnit mu : values()) {
			// Matching is exact and case-sensitive, so "K" finds nothing while "k" finds KILO; no
			// match, null included, ends in IllegalArgumentException.
			if (mu.abbreviation.equals(abbrev)) { return mu; }
		}
		throw new IllegalArgumentException(Messages.ByteUnit_UnableToFindMatchingByteUnit);
	}

	@Override
	public MetricValue newValue(BigDecimal value) {
		return new MetricValue(value, this);
	}

	@Override
	public MetricValue newValue(long value) {
		return new MetricValue(value, this);
	}

	@Override
	public final MetricValue newValue(String input) {
		// The unit is read from the input text, not taken from this constant.
		return new MetricValue(input);
	}

	@Override
	public int compareMultiplierTo(MetricUnit other) {
		// BigDecimal.compareTo ignores scale, so equal multipliers written with different scales
		// compare as 0.
		return this.multiplier.compareTo(other.getMultiplier());
	}

	@Override
	public boolean isConvertibleTo(Unit<?> other) {
		// Matches exact classes only: another MetricUnit or a BinaryUnit is convertible, any other
		// unit, a ByteUnit included, is not, and a null other throws NullPointerException.
		return MetricUnit.class.equals(other.getClass()) ||
			BinaryUnit.class.equals(other.getClass());
	}
}
