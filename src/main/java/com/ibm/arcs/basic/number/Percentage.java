package com.ibm.arcs.basic.number;

import com.ibm.arcs.basic.Messages;

/**
 * A whole-number percentage between 0 and 100.
 * 
 */
public class Percentage {

	private final int percent;

	/**
	 * Constructs a new Percentage instance
	 * @param percent Number between 0 and 100 representing a percentage.
	 * @throws Exception If the number is not between 0 and 100.
	 */
	public Percentage(int percent) throws Exception {
		// Both bounds are inclusive, so 0 and 100 are accepted and -1 and 101 are rejected.
		if (percent < 0 || percent > 100) {
			throw new Exception(Messages.Number_ValueIsNotAPercentage);
		}
		this.percent = percent;
	}

	/**
	 * Return the value stored
	 * @return Percentage represented by this object.
	 */
	public int getPercent() {
		return percent;
	}
}
