package com.ibm.arcs.basic.uniqueid;

import com.ibm.arcs.basic.Messages;

/**
 * per-instance linear unique ID generator that will return unique IDs
 * starting after the "startValue" as passed in to the constructor, with each
 * subsequent ID (up to Integer.MAX_VALUE) being 1 greater than the prior
 * returned unique ID.
 * 
 * subsequent calls after Integer.MAX_VALUE is reached will cause an
 * assertion error to be thrown.
 */
public class TerminatingLinearUniqueIdGenerator
	extends AbstractLinearUniqueIdGenerator {
	/**
	 * constructor that uses the default start value
	 */
	public TerminatingLinearUniqueIdGenerator() {
		super();
	}

	/**
	 * constructor that explicitly sets the start value
	 * 
	 * @param startValue
	 *            the new start value
	 */
	public TerminatingLinearUniqueIdGenerator(int startValue) {
		super(startValue);
	}

	/**
	 * AssertionError is an Error, so catch (Exception) does not stop it. currentValue stays at
	 * Integer.MAX_VALUE, so every later call throws again until reset().
	 */
	@Override
	protected int maxValueReached() throws AssertionError {
		throw new AssertionError(
			Messages.TerminatingLinearUniqueIdGenerator_MaximumValueReached);
	}
}
