package com.ibm.arcs.basic.uniqueid;

/**
 * per-instance linear unique ID generator that will return unique IDs starting
 * after the "startValue" as passed in to the constructor, with each subsequent
 * ID (up to Integer.MAX_VALUE) being 1 greater than the prior returned unique ID.
 * 
 * subsequent calls after Integer.MAX_VALUE is reached will cause the unique ID
 * counter to be reset to the "start value"
 */
public class LoopingLinearUniqueIdGenerator
	extends AbstractLinearUniqueIdGenerator {
	/**
	 * constructor that uses the default start value
	 */
	public LoopingLinearUniqueIdGenerator() {
		super();
	}

	/**
	 * constructor that allows the specification of a different starting value
	 * 
	 * @param startValue
	 *            the new start value
	 */
	public LoopingLinearUniqueIdGenerator(int startValue) {
		super(startValue);
	}

	/**
	 * reset to the starting value when Integer.MAX_VALUE is reached
	 */
	@Override
	protected int maxValueReached() throws AssertionError {
		// The start value itself is returned next, so with start 0 the sequence runs ...,
		// 2147483647, 0, 1, ... and IDs are unique only within one cycle.
		return this.startValue;
	}
}
