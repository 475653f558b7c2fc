/*
 * Holds an immutable BigDecimal paired with a unit and converts, compares and does arithmetic by
 * scaling through each unit's multiplier: a value is multiplied by its own multiplier and divided
 * by the target's. The string constructor parses "value unit" text and looks the unit up in
 * UnitRegistry. convertTo and create build results of the concrete subclass by reflection, so each
 * subclass needs a constructor taking a BigDecimal and its unit class.
 */
package com.ibm.arcs.basic.unit;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.strings.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;

/**
 * abstract base class for a value with units
 */
public abstract class AbstractValueWithUnit<U extends Unit<U>>
	implements ValueWithUnit<U> {
	/**
	 * the value
	 */
	protected final BigDecimal value;

	/**
	 * the units for the value
	 */
	protected final U unit;

	/**
	 * helper constructor
	 * 
	 * @param newValue
	 *            the value to incorporate into this object
	 * @param newUnit
	 *            the unit for the value
	 */
	protected AbstractValueWithUnit(BigDecimal newValue, U newUnit) {
		// Every other method reads both fields without checking, so null is rejected here.
		if (newValue == null) { throw new IllegalArgumentException(Messages.ByteValue_ValueMustNotBeNull); }
		if (newUnit == null) { throw new IllegalArgumentException(Messages.ByteValue_UnitMustNotBeNull); }
		this.value = newValue;
		this.unit = newUnit;
	}

	/**
	 * helper constructor
	 * 
	 * @param newValue
	 *            the value to incorporate into this object
	 * @param newUnit
	 *            the unit for the value
	 */
	protected AbstractValueWithUnit(long newValue, U newUnit) {
		this(BigDecimal.valueOf(newValue), newUnit);
	}

	/**
	 * constructor from a string
	 * 
	 * @param input
	 *            the input string
	 */
	@SuppressWarnings("unchecked")
	protected AbstractValueWithUnit(String input) {
		input = StringUtils.removeLeadingTrailingSpaces(input);
		// Input must contain a space; without one the index is -1 and substring throws. For "3.25
		// Mi" the value is 3.25 and the abbreviation is "Mi".
		int firstSpaceIndex = input.indexOf(' ');
		this.value = new BigDecimal(input.substring(0, firstSpaceIndex));
	String unitAbbreviation =
			StringUtils.removeLeadingSpaces(input.substring(firstSpaceIndex + 1));
		this.unit = (U) UnitRegistry.getInstance().getUnit(unitAbbreviation);
	}

	/**
	 * convert the value to the passed-in units
	 */
	@SuppressWarnings("unchecked")
	@Override
	public AbstractValueWithUnit<U> convertTo(U newUnits) {
		// With equal multipliers this object itself is returned, keeping its own unit rather than
		// newUnits.
		if (this.unit.getMultiplier().compareTo(newUnits.getMultiplier()) == 0) { return this; }
		try {
			// The reflective lookup needs a constructor whose parameter types are exactly
			// BigDecimal and the runtime class of newUnits; any reflective failure is rethrown
			// unchecked.
			return (AbstractValueWithUnit<U>) (this.getClass()
				.getDeclaredConstructor(BigDecimal.class, newUnits.getClass())
				.newInstance(this.getValueAs(newUnits), newUnits));
		} catch (Exception e) {
		// should not happen
			throw new RuntimeException("should not happen", e);
		}
	}

	@Override
	public BigDecimal getValue() {
		return this.value;
	}

	@Override
	public U getUnit() {
		return this.unit;
	}

	@Override
	public BigDecimal getValueAs(U targetUnit) {
		// DECIMAL128 keeps 34 significant digits, rounding half-even.
		return getValueAs(targetUnit, MathContext.DECIMAL128);
	}

	@Override
	public BigDecimal getValueAs(U targetUnit, MathContext mc) {
		// Zero short-circuits to BigDecimal.ZERO, so the original scale, such as 0.00, is dropped.
		if (this.isValueZero()) { return BigDecimal.ZERO; }
		// Equal multipliers return the stored value untouched, with no rounding to mc.
		if (compareMultiplierTo(targetUnit) == 0) { return this.value; }
		// Example: 3 Ki to NONE gives 3 × 1024 / 1 = 3072; 3072 NONE to Ki gives 3072 × 1 / 1024 =
		// 3.
		if (compareMultiplierTo(targetUnit) > 0) {
			return this.value.multiply(this.unit.getMultiplier()).divide(
				targetUnit.getMultiplier(), mc);
		}
		return this.value.multiply(this.unit.getMultiplier()).divide(
			targetUnit.getMultiplier(), mc);
	}

	@Override
	final public boolean isValueZero() {
		// compareTo rather than equals is used because BigDecimal.equals depends on scale, so 0.00
		// still counts as zero.
		return this.value.compareTo(BigDecimal.ZERO) == 0;
	}

	@Override
	final public boolean isValuePositive() {
		return this.value.compareTo(BigDecimal.ZERO) > 0;
	}

	@Override
	final public boolean isValueNegative() {
		return this.value.compareTo(BigDecimal.ZERO) < 0;
	}

	final private int compareMultiplierTo(U comparand) {
		return this.unit.getMultiplier().compareTo(comparand.getMultiplier());
	}

	@Override
	public String toString() {
		return buildString(this.value.toString(), " ",
				this.unit.getAbbreviation());
	}

	private String buildString(String valuePortion, String unitSeparator,
		String unitPortion) {
		StringBuilder sb =
			new StringBuilder(valuePortion);
		sb.append(unitSeparator);
		sb.append(unitPortion);
		return sb.toString();
	}

	@Override
	public String toString(DecimalFormat decimalFormat) {
		return buildString(decimalFormat.format(this.value), " ",
				this.unit.getAbbreviation());
	}

	@Override
	public int compareTo(ValueWithUnit<U> other) {
		if (this == other) {
			return 0;
		}
		// Units are compared by identity, which works for enum constants; matching units skip
		// conversion and its rounding.
		if (this.unit == other.getUnit()) {
			return this.getValue()
				.compareTo(other.getValue());
		}
		// Different units are compared after converting the other value at DECIMAL128, so
		// differences beyond 34 significant digits can be lost.
		return this.getValue()
			.compareTo(other.getValueAs(this.getUnit()));
	}

	@SuppressWarnings("unchecked")
	public AbstractValueWithUnit<U> create(BigDecimal value, U unit) {
		try {
			return (AbstractValueWithUnit<U>) this.getClass()
				.getDeclaredConstructor(BigDecimal.class, unit.getClass())
				.newInstance(value, unit);
		} catch (Exception e) {
			throw new RuntimeException("should not happen", e);
		}
	}
	
    @Override
	public ValueWithUnit<U> add(ValueWithUnit<U> addend) {
		// For different units the addend is first converted into this unit: 1 Ki plus 512 NONE
		// converts 512 to 0.5 Ki, giving 1.5 Ki.
		if (this.unit == addend.getUnit()) {
			return this.unit.newValue(this.value.add(addend.getValue()));
		}
		return create(this.value.add(addend.convertTo(unit).getValue()), this.unit);
	}

	@Override
	public ValueWithUnit<U> subtract(ValueWithUnit<U> subtrahend) {
		return create(this.value.subtract(subtrahend.convertTo(unit).getValue()), this.unit);
	}

	@Override
	public AbstractValueWithUnit<U> multiply(BigDecimal multiplicand) {
		BigDecimal newValue = this.value.multiply(multiplicand);
		return create(newValue, this.unit);
	}
	
	@Override
	public AbstractValueWithUnit<U> divide(BigDecimal divisor) {
		// No MathContext is given, so a non-terminating quotient such as 1 divided by 3 throws
		// ArithmeticException.
		BigDecimal newValue = this.value.divide(divisor);
		return create(newValue, this.unit);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// value.hashCode depends on scale, which matches equals below: 1.0 Ki and 1 Ki are unequal
		// here even though compareTo returns 0.
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
        if (!(obj instanceof AbstractValueWithUnit))
            return false;
		AbstractValueWithUnit<?> other = (AbstractValueWithUnit<?>) obj;
		if (unit != other.unit)
			return false;
		if (value == null) {
			if (other.value != null)
				return false;
		} else if (!value.equals(other.value))
			return false;
		return true;
	}
}
