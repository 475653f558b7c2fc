package com.ibm.arcs.basic.unit;

import java.math.BigDecimal;

/**
 * a unit of measure, given by a multiplier of the base unit and an abbreviation
 */
public interface Unit<U extends Unit<U>> {
	/**
	 * get the multiplier of the base unit
	 * 
	 * @return the multiplier
	 */
	public BigDecimal getMultiplier();

	/**
	 * get the abbreviation, e.g. "Ki"
	 * 
	 * @return the abbreviation
	 */
	public String getAbbreviation();

	/**
	 * create a value in this unit
	 * 
	 * @param value the value
	 * @return the value with this unit
	 */
	public ValueWithUnit<U> newValue(BigDecimal value);

	/**
	 * create a value in this unit
	 * 
	 * @param value the value
	 * @return the value with this unit
	 */
	public ValueWithUnit<U> newValue(long value);

	/**
	 * create a value from a string such as "3 Ki"
	 * 
	 * @param input the value and unit
	 * @return the value with its unit
	 */
	public ValueWithUnit<U> newValue(String input);

	/**
	 * compare the multipliers of this and the other unit
	 * 
	 * @param other the unit to compare to
	 * @return a negative number, zero or a positive number
	 */
	public int compareMultiplierTo(U other);

	/**
	 * tell whether a value in this unit may be converted to the other unit
	 * 
	 * @param other the other unit
	 * @return true if convertible
	 */
	public boolean isConvertibleTo(Unit<?> other);
}
