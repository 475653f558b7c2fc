package com.ibm.arcs.basic.unit;

import java.math.BigDecimal;

/**
 * a value with a binary unit
 */
public class BinaryValue extends AbstractValueWithUnit<BinaryUnit> {
	/**
	 * the value zero without prefix
	 */
	public static final BinaryValue ZERO = new BinaryValue(0, BinaryUnit.NONE);
	
	/**
	 * the value one without prefix
	 */
	public static final BinaryValue ONE = new BinaryValue(1, BinaryUnit.NONE);

	/**
	 * Constructor
	 * 
	 * @param newValue the value to incorporate into this object
	 * @param newUnit the unit for the value
	 */
	public BinaryValue(BigDecimal newValue, BinaryUnit newUnit) {
			// Both constants above are immutable, since the value and unit fields are final.
			super(newValue, newUnit);
	}

	/**
	 * Constructor
	 * 
	 * @param newValue the value to incorporate into this object
	 * @param newUnit the unit for the value
	 */
	public BinaryValue(long newValue, BinaryUnit newUnit) {
			this(BigDecimal.valueOf(newValue), newUnit);
	}

	/**
	 * constructor from a string
	 * 
	 * @param input - String that has value unit
	 * 
	 * example:  1 Ki, 3.25 Mi, etc.
	 */
	public BinaryValue(String input)
	{
			// The unit is looked up in UnitRegistry by abbreviation, as registered for instance by
			// BinaryUnit.register().
			super(input);
	}
}
