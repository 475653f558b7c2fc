package com.ibm.arcs.basic.uniqueid;

import java.util.Random;

/**
 * subsequent ID is based on a random number
 */
public class RandomIdGenerator
	implements IUniqueIdGenerator {
	/**
	 * the base Random object
	 */
	private Random random;

	/**
	 * default constructor
	 */
	public RandomIdGenerator() {
		// Two instances created in the same millisecond get the same seed and so the same
		// sequence.
		this.random = new Random(System.currentTimeMillis());
	}

	/**
	 * constructor with specified seed
	 * 
	 * @param seed the seed to use
	 */
	public RandomIdGenerator(long seed) {
		this.random = new Random(seed);
	}

	/**
	 * generate the next (random) id
	 * 
	 * @return a random value
	 */
	@Override
	public int next() {
		synchronized (this) {
			// Values span the full int range, negatives included, and may repeat.
			return random.nextInt();
		}
	}
}
