/*
 * Pair with settable values whose equals and hashCode match ImmutablePair, so both compare equal
 * when they hold equal values; getFinalizedPair takes a snapshot of the current values as an
 * ImmutablePair.
 */
package com.ibm.arcs.basic.tuple;

import java.util.Objects;

/**
 * A pair whose values may be changed. Either value may be null. Equal to any
 * {@link Pair} with equal first and second values.
 */
public class MutablePair<T1, T2> implements Pair<T1, T2> {
	private T1 first;
	private T2 second;

	public MutablePair(T1 first, T2 second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public T1 getFirst() {
		return first;
	}

	@Override
	public T2 getSecond() {
		return second;
	}

	public void setFirst(T1 first) {
		this.first = first;
	}

	public void setSecond(T2 second) {
		this.second = second;
	}

	/**
	 * Gets an immutable copy of the current values.
	 *
	 * @return The immutable copy.
	 */
	public ImmutablePair<T1, T2> getFinalizedPair() {
		return new ImmutablePair<T1, T2>(first, second);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equals(first, other.getFirst()) && Objects.equals(second, other.getSecond());
	}

	@Override
	public int hashCode() {
		// Recomputed from the current values, so a set call changes the hash code and a pair kept
		// in a hash-based collection is not found again after it.
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return Pairs.toString(this, "MutablePair");
	}
}
