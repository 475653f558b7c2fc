/*
 * Contract for a number tied to a unit: conversion, comparison, zero and sign tests, formatting
 * and arithmetic. The self-bound on U keeps add, subtract and compareTo to values of the same unit
 * type, while multiply and divide scale by a plain BigDecimal.
 */
package com.ibm.arcs.basic.unit;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;

/**
 * an immutable value together with its unit
 */
public interface ValueWithUnit<U extends Unit<U>> extends Comparable<ValueWithUnit<U>> {
	/**
	 * convert the value to another unit
	 * 
	 * @param newUnit the target unit
	 * @return the value in the target unit
	 */
	public ValueWithUnit<U> convertTo(U newUnit);

	public BigDecimal getValue();

	public U getUnit();

	/**
	 * get the raw value expressed in the target unit
	 * 
	 * @param targetUnit the target unit
	 * @return the value in the target unit
	 */
	public BigDecimal getValueAs(U targetUnit);

	/**
	 * get the raw value expressed in the target unit
	 * 
	 * @param targetUnit the target unit
	 * @param mc the precision of the conversion
	 * @return the value in the target unit
	 */
	public BigDecimal getValueAs(U targetUnit, MathContext mc);

	public boolean isValueZero();

	public boolean isValuePositive();

	public boolean isValueNegative();

	/**
	 * format the value and append the unit abbreviation
	 * 
	 * @param decimalFormat the format of the value
	 * @return the formatted value with its unit
	 */
	public String toString(DecimalFormat decimalFormat);

	@Override
	public int compareTo(ValueWithUnit<U> other);

	public ValueWithUnit<U> add(ValueWithUnit<U> addend);

	public ValueWithUnit<U> subtract(ValueWithUnit<U> subtrahend);

	/**
	 * The argument is a bare factor, not a ValueWithUnit, so multiplying two values with units is
	 * not offered.
	 */
	public ValueWithUnit<U> multiply(BigDecimal multiplicand);

	public ValueWithUnit<U> divide(BigDecimal divisor);
}
