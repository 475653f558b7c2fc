/*
 * Holds two final values; equals and hashCode compare first and second with Objects.equals and
 * Objects.hash, so an ImmutablePair equals a MutablePair holding the same values and has the same
 * hash code.
 */
package com.ibm.arcs.basic.tuple;

import java.util.Objects;

/**
 * A pair whose values are set once. Either value may be null. Equal to any
 * {@link Pair} with equal first and second values.
 */
public final class ImmutablePair<T1, T2> implements Pair<T1, T2> {
	private final T1 first;
	private final T2 second;

	public ImmutablePair(T1 first, T2 second) {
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
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return Pairs.toString(this, "ImmutablePair");
	}
}
