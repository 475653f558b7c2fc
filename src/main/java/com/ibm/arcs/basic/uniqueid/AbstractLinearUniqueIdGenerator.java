package com.ibm.arcs.basic.uniqueid;

/**
 * per-instance linear unique ID generator
 * 
 * all instances of subclasses of this class have their own set of unique IDs,
 * starting after the start value, with each subsequently-returned unique ID
 * being 1 greater than the prior.
 */
public abstract class AbstractLinearUniqueIdGenerator
	implements IUniqueIdGenerator {
	/**
	 * default starting value
	 */
	private static final int START_VALUE_DEFAULT = 0;

	/**
	 * current integer value
	 */
	protected int currentValue;

	/**
	 * starting integer value
	 */
	protected final int startValue;

	/**
	 * constructor that uses {@link #START_VALUE_DEFAULT} as starting value
	 */
	public AbstractLinearUniqueIdGenerator() {
		this(START_VALUE_DEFAULT);
	}

	/**
	 * constructor that allows specification of starting value
	 *
	 * @param startValue
	 *            starting value
	 */
	public AbstractLinearUniqueIdGenerator(int startValue) {
		this.startValue = startValue;
		this.currentValue = this.startValue;
	}

	/**
	 * allow reset to starting value; SYNCHRONIZED on 'this'
	 */
	public void reset() {
		synchronized (this) {
			this.currentValue = this.startValue;
		}
	}

	/**
	 * return the next unique ID; SYNCHRONIZED on 'this'
	 *
	 * @return the next unique ID
	 */
	@Override
	public synchronized int next() {
		// IDs are pre-incremented: with start 0 the first call returns 1. Only at
		// Integer.MAX_VALUE does the subclass decide, and whatever it returns is both stored and
		// returned.
		if (currentValue >= Integer.MAX_VALUE) {
			//perform the 'maximum value
			// reached' action; it either
			// throws or returns the value
			// to continue counting from
			currentValue = maxValueReached();
			return currentValue;
		} else {
			return ++currentValue;
		}
	}

	/**
	 * action to take when max value is reached
	 *
	 * @return the value to continue counting from
	 */
	protected abstract int maxValueReached();
}
