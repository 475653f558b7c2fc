package com.ibm.arcs.basic.uniqueid;

import com.ibm.arcs.basic.Messages;

/**
 * a utility factory class for linear unique ID requests return. can specify
 * whether you want to terminate (via an AssertionError) at Integer.MAX_VALUE or
 * to "reset" the calls to return the start value at integer overflow.
 */
public final class LinearUniqueIdGenerator implements IUniqueIdGenerator {
	/**
	 * enumeration of possible types of linearly-ascending unique ID generators
	 */
	public static enum Type {
		/**
		 * terminating linear unique ID generator
		 */
		TERMINATING,

		/**
		 * looping linear unique ID generator
		 */
		LOOPING;
	}

	/**
	 * All calls delegate here; the wrapper keeps reset() reachable through the abstract type.
	 */
	private final AbstractLinearUniqueIdGenerator underlyingGenerator;

	/**
	 * constructor
	 * 
	 * @param initWillLoop
	 *            <code>true</code> when the generator will reset to the start
	 *            value after {@link Integer#MAX_VALUE} is reached,
	 *            <code>false</code> when the generator will terminate with
	 *            {@link AssertionError} when {@link Integer#MAX_VALUE} is
	 *            reached
	 */
	public LinearUniqueIdGenerator(boolean initWillLoop) {
		// true selects wrap-around to the default start value; false selects an AssertionError at
		// Integer.MAX_VALUE.
		if (initWillLoop) {
			this.underlyingGenerator = new LoopingLinearUniqueIdGenerator();
		} else {
			this.underlyingGenerator = new TerminatingLinearUniqueIdGenerator();
		}
	}

	/**
	 * constructor
	 * 
	 * @param initWillLoop
	 *            <code>true</code> when the generator will reset to the start
	 *            value after {@link Integer#MAX_VALUE} is reached,
	 *            <code>false</code> when the generator will terminate with
	 *            {@link AssertionError} when {@link Integer#MAX_VALUE} is
	 *            reached
	 * @param startValue
	 *            start value for generation of unique IDs
	 */
	public LinearUniqueIdGenerator(boolean initWillLoop, int startValue) {
		if (initWillLoop) {
			this.underlyingGenerator = new LoopingLinearUniqueIdGenerator(
				startValue);
		} else {
			this.underlyingGenerator = new TerminatingLinearUniqueIdGenerator(
				startValue);
		}
	}

	/**
	 * return the next unique ID
	 * 
	 * @return the next unique ID
	 */
	@Override
	public int next() {
		// Locking is done by the underlying generator's synchronized next().
		return this.underlyingGenerator.next();
	}

	/**
	 * reset the ID generator to its starting point, i.e., startValue
	 */
	public void reset() {
		this.underlyingGenerator.reset();
	}

	/**
	 * method to get an instance of a generator
	 * 
	 * @param typeToGenerate
	 *            the type of generator to generate
	 * @return a new generator of the type specified
	 */
	public static IUniqueIdGenerator newGenerator(
		Type typeToGenerate) {
		// Returns the bare subclass, not a wrapper. A null type throws NullPointerException from
		// the switch. The default branch is only reached if an enum constant is added without a
		// case here.
		switch (typeToGenerate) {
			case LOOPING:
				return new LoopingLinearUniqueIdGenerator();
			case TERMINATING:
				return new TerminatingLinearUniqueIdGenerator();
			default:
				throw new IllegalArgumentException(Messages.LinearUniqueIdGenerator_UnknownGeneratorTypeSpecified);
		}
	}

	/**
	 * method to get an instance of a generator
	 * 
	 * @param typeToGenerate
	 *            the type of generator to generate
	 * @param startValue
	 *            the start value of the generator
	 * @return a new generator of the type specified
	 */
	public static IUniqueIdGenerator newGenerator(
		Type typeToGenerate, int startValue) {
		// Same mapping as above, passing startValue on; the first ID returned is startValue + 1.
		switch (typeToGenerate) {
			case LOOPING:
				return new LoopingLinearUniqueIdGenerator(startValue);
			case TERMINATING:
				return new TerminatingLinearUniqueIdGenerator(startValue);
			default:
				throw new IllegalArgumentException(Messages.LinearUniqueIdGenerator_UnknownGeneratorTypeSpecified);
		}
	}
}
