/*
 * Gives each schedule field its inclusive bounds, checks values against them, with null always
 * invalid, and makes IntegerRange objects for Interval. MONTH runs 0 to 11 and DAY_OF_WEEK 1 to 7,
 * as the java.util.Calendar MONTH and DAY_OF_WEEK fields do.
 */
package com.ibm.arcs.basic.number;

/**
 * The five date and time fields of a {@link Schedule}, with the bounds of the
 * {@link java.util.Calendar} fields they are compared to.
 * 
 */
public enum TimeIntervalType implements RangeType<Integer> {
	MINUTE(0, 59),
	HOUR_OF_DAY(0, 23),
	DAY_OF_MONTH(1, 31),
	MONTH(0, 11),
	DAY_OF_WEEK(1, 7);

	private final Integer minimum;

	private final Integer maximum;

	private TimeIntervalType(int minimum, int maximum) {
		this.minimum = Integer.valueOf(minimum);
		this.maximum = Integer.valueOf(maximum);
	}

	@Override
	public Integer minimum() {
		return minimum;
	}

	@Override
	public Integer maximum() {
		return maximum;
	}

	@Override
	public boolean isValid(Integer num) {
		return num != null && num.compareTo(minimum) >= 0 && num.compareTo(maximum) <= 0;
	}

	@Override
	public Range<Integer> newRange(Integer begin, Integer end) {
		return new IntegerRange(begin, end);
	}
}
