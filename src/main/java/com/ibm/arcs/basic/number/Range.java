package com.ibm.arcs.basic.number;

/**
 * A range between a begin and an end point.
 * @param <C>
 */
public interface Range<C extends Comparable<C>> {

	/**
	 * Gets the begin point.
	 * 
	 * @return the begin point
	 */
	public C getBegin();

	/**
	 * Sets the begin point.
	 * 
	 * @param begin the new begin point
	 */
	public void setBegin(C begin);

	/**
	 * Gets the end point.
	 * 
	 * @return the end point
	 */
	public C getEnd();

	/**
	 * Sets the end point.
	 * 
	 * @param end the new end point
	 */
	public void setEnd(C end);

	/**
	 * Compares the argument {@code n} to the begin point of this interval.
	 * 
	 * @param n the number to use in the comparison
	 * @return a positive, negative or zero number according to whether the
	 *         point is greater than, less than or equal to the begin point.
	 */
	public int compareBegin(C n);

	/**
	 * Compares the argument {@code n} to the end point of this interval.
	 * 
	 * @param n the number to use in the comparison
	 * @return a positive, negative or zero number according to whether the
	 *         point is greater than, less than or equal to the end point.
	 */
	public int compareEnd(C n);

	/**
	 * Checks if the given number is adjacent to the begin point
	 * @param n the number to check
	 * @return if the given number is adjacent to the begin point
	 */
	public boolean isAdjacentBegin(C n);
	
	/**
	 * Checks if the given number is inside the range
	 * @param n the number to check
	 * @return if the given number lies inside the range
	 */
	public boolean isIncluded(C n);
	
	/**
	 * Checks if the given number is adjacent to the end point
	 * @param n the number to check
	 * @return if the given number is adjacent to the end point
	 */
	public boolean isAdjacentEnd(C n);

	/**
	 * Checks if the given number is either adjacent or included in the range interval.
	 * 
	 * @param n the number to be checked
	 * @return if the given number is either adjacent or included in the range interval.
	 */
	public boolean isAdjacent(C n);
}
