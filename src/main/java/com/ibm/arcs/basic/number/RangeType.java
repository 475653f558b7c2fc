package com.ibm.arcs.basic.number;

/**
 * The type of a {@link Range}: its name, bounds and validity check.
 * 
 * @see Range
 */
public interface RangeType<C extends Comparable<C>> {

	/**
	 * A disambiguated name to help with debugging.
	 * 
	 * @return an unique name for this interval type
	 */
	public String name();

	/**
	 * The minimum value.
	 * 
	 * @return the minimum value
	 */
	public C minimum();

	/**
	 * The maximum value.
	 * 
	 * @return the maximum value
	 */
	public C maximum();

	/**
	 * Check whether the input is valid. For example, the minute field should be
	 * between 0-59.
	 * 
	 * @param num
	 *            the candidate
	 * @return true if and only if the input is valid.
	 */
	public boolean isValid(C num);

	/**
	 * Based on the interval type of this interval, constructs a new interval
	 * with the specified {@code begin} and {@code end}.
	 * 
	 * @param begin
	 *            the new parameter begin point
	 * @param end
	 *            the new parameter end point
	 * @return an interval with the type matching that of this object.
	 */
	public Range<C> newRange(C begin, C end);
}
