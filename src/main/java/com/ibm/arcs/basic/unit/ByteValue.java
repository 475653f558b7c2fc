/*
 * Value with a ByteUnit that adds a text parser and narrows the return types of the arithmetic
 * inherited from AbstractValueWithUnit to ByteValue. ZERO and ONE are shared constants in bytes.
 */
package com.ibm.arcs.basic.unit;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.strings.StringUtils;

import java.math.BigDecimal;

/**
 * a value with a byte unit
 */
public class ByteValue extends AbstractValueWithUnit<ByteUnit> {
	/**
	 * the value zero in bytes
	 */
	public static final ByteValue ZERO = new ByteValue(0, ByteUnit.BYTE);

	/**
	 * the value one in bytes
	 */
	public static final ByteValue ONE = new ByteValue(1, ByteUnit.BYTE);

	/**
	 * Constructor
	 * 
	 * @param newValue the value to incorporate into this object
	 * @param newUnit the unit for the value
	 */
	public ByteValue(BigDecimal newValue, ByteUnit newUnit) {
			super(newValue, newUnit);
	}

	/**
	 * Constructor
	 * 
	 * @param newValue the value to incorporate into this object
	 * @param newUnit the unit for the value
	 */
	public ByteValue(long newValue, ByteUnit newUnit) {
			this(BigDecimal.valueOf(newValue), newUnit);
	}

	/**
	 * constructor from a string
	 * 
	 * @param input - String that has value unit, e.g. 512 KiB, 1.5 GB
	 */
	public ByteValue(String input) {
			super(input);
	}

	/**
	 * parse a value such as "512 KiB"
	 * 
	 * @param input the value, one or more spaces and the unit abbreviation
	 * @return the byte value
	 * @throws IllegalArgumentException if the input is null or has no known unit
	 * @throws NumberFormatException if the value is no number
	 */
	public static ByteValue valueOf(String input) {
		if (input == null) { throw new IllegalArgumentException(Messages.ByteValue_ValueMustNotBeNull); }
		// Example: for "512 KiB" the first space is at index 3, so "512" becomes the BigDecimal
		// and the text after that space is looked up as the unit abbreviation.
		input = StringUtils.removeLeadingTrailingSpaces(input);
		int firstSpaceIndex = input.indexOf(' ');
		// A value without any space, such as "512", is rejected here, so the unit can never be
		// left out.
		if (firstSpaceIndex < 0) { throw new IllegalArgumentException(Messages.ByteValue_UnitMustNotBeNull); }
		// new BigDecimal throws NumberFormatException for text that is not a decimal number, such
		// as "1,5".
		BigDecimal value = new BigDecimal(input.substring(0, firstSpaceIndex));
		ByteUnit unit = ByteUnit.valueOfAbbreviation(
			StringUtils.removeLeadingSpaces(input.substring(firstSpaceIndex + 1)));
		return new ByteValue(value, unit);
	}

	@Override
	public ByteValue convertTo(ByteUnit newUnit) {
		// Each override casts the superclass result to ByteValue; the cast holds only when the
		// superclass builds a ByteValue, otherwise ClassCastException is thrown.
		return (ByteValue) super.convertTo(newUnit);
	}

	@Override
	public ByteValue add(ValueWithUnit<ByteUnit> addend) {
		return (ByteValue) super.add(addend);
	}

	@Override
	public ByteValue subtract(ValueWithUnit<ByteUnit> subtrahend) {
		return (ByteValue) super.subtract(subtrahend);
	}

	@Override
	public ByteValue multiply(BigDecimal multiplicand) {
		return (ByteValue) super.multiply(multiplicand);
	}

	@Override
	public ByteValue divide(BigDecimal divisor) {
		return (ByteValue) super.divide(divisor);
	}
}
