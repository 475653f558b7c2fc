/*
 * Immutable wrapper around a non-negative Integer: the constructor rejects null and negatives, and
 * compareTo, equals, hashCode and toString all go to the held Integer.
 */
package com.ibm.arcs.basic.number;

import com.ibm.arcs.basic.Messages;

/**
 * A whole number: an integer that is zero or greater.
 * 
 */
public class WholeNumber implements Comparable<WholeNumber> {

	private final Integer value;

	/**
	 * Constructs a new WholeNumber instance
	 * @param value Number that is zero or greater.
	 * @throws IllegalArgumentException If the number is null or negative.
	 */
	public WholeNumber(Integer value) {
		if (value == null || value.intValue() < 0) {
			throw new IllegalArgumentException(Messages.Number_ValueIsNotAWholeNumber);
		}
		this.value = value;
	}

	/**
	 * Constructs a copy of a WholeNumber
	 * @param other The number to copy.
	 */
	public WholeNumber(WholeNumber other) {
		// A null other throws NullPointerException when its value is read, before the checks of
		// the other constructor run.
		this(other.value);
	}

	/**
	 * Return the value stored
	 * @return The number as an Integer.
	 */
	public Integer toInteger() {
		return value;
	}

	@Override
	public int compareTo(WholeNumber other) {
		return value.compareTo(other.value);
	}

	@Override
	public boolean equals(Object obj) {
		// False for null and for other types, so a WholeNumber never equals an Integer of the same
		// value.
		return (obj instanceof WholeNumber) && value.equals(((WholeNumber) obj).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
