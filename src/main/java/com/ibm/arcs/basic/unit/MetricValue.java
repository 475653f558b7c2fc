/*
 * Value paired with a MetricUnit; each constructor passes its input to AbstractValueWithUnit, and
 * the long form first turns the number into an exact BigDecimal with BigDecimal.valueOf.
 */
package com.ibm.arcs.basic.unit;

import java.math.BigDecimal;

/**
 * a value with a metric unit
 */
public class MetricValue extends AbstractValueWithUnit<MetricUnit> {
	/**
	 * Constructor
	 * 
	 * @param newValue the value to incorporate into this object
	 * @param newUnit the unit for the value
	 */
	public MetricValue(BigDecimal newValue, MetricUnit newUnit) {
			super(newValue, newUnit);
	}

	/**
	 * Constructor
	 * 
	 * @param newValue the value to incorporate into this object
	 * @param newUnit the unit for the value
	 */
	public MetricValue(long newValue, MetricUnit newUnit) {
			this(BigDecimal.valueOf(newValue), newUnit);
	}

	/**
	 * constructor from a string
	 * 
	 * @param input - String that has value unit, e.g. 1 k, 3.25 M
	 */
	public MetricValue(String input) {
			// Both the value and the unit are read from the text.
			super(input);
	}
}
