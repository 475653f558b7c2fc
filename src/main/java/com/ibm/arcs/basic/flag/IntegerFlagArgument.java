/*
 * Checks that a flag argument is an Integer, or a String that parses as one, within inclusive
 * bounds fixed at construction.
 */
package com.ibm.arcs.basic.flag;

/**
 * Flag argument class that represents/matches/validates integers.
 *
 */
public class IntegerFlagArgument extends AbstractFlagArgument {
	private final Integer minValue;
	private final Integer maxValue;

	/**
	 * Without bounds, every int value passes because the range spans Integer.MIN_VALUE to
	 * Integer.MAX_VALUE, and the reported type is TEXT.
	 */
	public IntegerFlagArgument(String name) {
		super(name, AbstractFlagArgument.Type.TEXT);
		minValue = Integer.MIN_VALUE;
		maxValue = Integer.MAX_VALUE;
	}

	public IntegerFlagArgument(String name, Integer minValue, Integer maxValue) {
		super(name, AbstractFlagArgument.Type.INTEGER);
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public boolean isValid(Object obj) {
		if (obj == null) {
			return false;
		}
		Integer value;
		if (obj instanceof Integer) {
			value = (Integer) obj;
		} else if (obj instanceof String) {
			try {
				value = Integer.parseInt((String) obj);
			} catch (NumberFormatException nfe) {
				return false;
			}
		} else {
			return false;
		}
		// Both ends are inclusive: with bounds 1 and 10, "10" passes and "11" fails.
		return value.compareTo(minValue) >= 0 && value.compareTo(maxValue) <= 0;
	}
}
