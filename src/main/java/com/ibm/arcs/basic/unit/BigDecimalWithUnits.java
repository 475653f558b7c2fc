package com.ibm.arcs.basic.unit;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * simple value/units holder; implements Comparable
 */
public class BigDecimalWithUnits
	implements Comparable<BigDecimalWithUnits> {
	/**
	 * the value
	 */
	private BigDecimal value;

	/**
	 * the units for the value
	 */
	private Unit units;

	/**
	 * constructor
	 * 
	 * @param value
	 *            base value
	 * @param units
	 *            associated units
	 */
	public BigDecimalWithUnits(BigDecimal value, Unit units) {
		this.value = value;
		this.units = units;
	}

	/**
	 * constructor that builds BigDecimal from long
	 * 
	 * @param value
	 *            base value
	 * @param units
	 *            associated units
	 */
	public BigDecimalWithUnits(long value, Unit units) {
		this(BigDecimal.valueOf(value), units);
	}

	/**
	 * get raw value converted to the given units.
	 * 
	 * @param targetUnits the units for the returned value
	 * @return a BigDecimal containing the value in the requested units
	 * @see Unit
	 */
	public BigDecimal getValueAs(Unit targetUnits) {
		// The ratio is rounded to DECIMAL128 precision, so fractional ratios are kept.
		if (this.units.getMultiplier().compareTo(targetUnits.getMultiplier()) == 0) { return this.value; }
		if (this.units.getMultiplier().compareTo(targetUnits.getMultiplier()) > 0) {
			BigDecimal unitsRatio =
					this.units.getMultiplier().divide(targetUnits.getMultiplier(), MathContext.DECIMAL128);
			return this.value.multiply(unitsRatio);
		}
		// A zero value returns ZERO with scale 0, whatever the units.
		if (value.compareTo(BigDecimal.ZERO) == 0) { return BigDecimal.ZERO; }
		BigDecimal unitsRatio =
				this.units.getMultiplier().divide(targetUnits.getMultiplier(), MathContext.DECIMAL128);
		return this.value.multiply(unitsRatio);
	}

	/**
	 * implementation of Comparable; compares the values converted to bytes
	 * 
	 * @return a negative number, zero or a positive number if this value is
	 *         less than, equal to or greater than the other one
	 */
	@Override
	public int compareTo(BigDecimalWithUnits compareTo) {
		if (this == compareTo) { return 0; }
		// Both sides are converted to bytes, so values in different units compare by size.
		// Conversion rounding applies to each side.
		return this.getValueAs(ByteUnit.BYTE).compareTo(compareTo.getValueAs(ByteUnit.BYTE));
	}

	@Override
	public String toString() {
		return this.value.toString() + ' ' + this.units.toString();
	}

	/**
	 * print in specified units
	 * 
	 * @param targetUnits the output units
	 * @return a string of the value in the output units
	 */
	public String toString(ByteUnit targetUnits) {
		// toPlainString never uses exponent notation, e.g. 1E+3 prints as 1000.
		return this.getValueAs(targetUnits).toPlainString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.units == null) ? 0 : this.units.hashCode());
		result = prime * result + ((this.value == null) ? 0 : this.value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		if (!(obj instanceof BigDecimalWithUnits)) { return false; }
		// Scale-dependent, like hashCode: 1.0 and 1.00 are unequal here, though compareTo returns
		// 0.
		BigDecimalWithUnits other = (BigDecimalWithUnits) obj;
		if (this.units == null) {
			if (other.units != null) {
				return false;
			}
		} else if (!this.units.equals(other.units)) { return false; }
		if (this.value == null) {
			if (other.value != null) {
				return false;
			}
		} else if (!this.value.equals(other.value)) { return false; }
		return true;
	}
}
