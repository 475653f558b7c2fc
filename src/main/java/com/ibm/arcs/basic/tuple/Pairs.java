/*
 * Static helpers that convert lists of mutable pairs into lists or arrays through each pair's
 * getFinalizedPair, and render any Pair as text.
 */
package com.ibm.arcs.basic.tuple;

import java.util.ArrayList;
import java.util.List;

public class Pairs {

	/**
	 * Keeps the source order; a null list throws NullPointerException at the loop.
	 */
	public static List<ImmutablePair<?, ?>> copyToFinalizedList(final List<MutablePair<?, ?>> original) {
		final List<ImmutablePair<?, ?>> finalizedList = new ArrayList<ImmutablePair<?, ?>>();
		for (final MutablePair<?, ?> element : original) {
			finalizedList.add(element.getFinalizedPair());
		}
		return finalizedList;
	}

	/**
	 * Fills by index, so the array has the list's size and order.
	 */
	public static ImmutablePair<?, ?>[] copyToFinalizedArray(final List<MutablePair<?, ?>> original) {
		final ImmutablePair<?, ?>[] finalizedArray = new ImmutablePair<?, ?>[original.size()];
		for (int i = 0; i < original.size(); ++i) {
			finalizedArray[i] = original.get(i).getFinalizedPair();
		}
		return finalizedArray;
	}

	/**
	 * Shows runtime class names, with '?' for nulls: label 'P' with values 1 and null gives
	 * 'P<java.lang.Integer,?> [first=1, second=null]'.
	 */
	public static final <T1, T2> String toString(final Pair<T1, T2> pair, final String pairLabel) {
		final T1 first = pair.getFirst();
		final T2 second = pair.getSecond();
		final StringBuilder builder = new StringBuilder();
		builder.append(pairLabel);
		builder.append("<");
		if (first != null) {
			builder.append(first.getClass().getName());
		} else {
			builder.append('?');
		}
		builder.append(',');
		if (second != null) {
			builder.append(second.getClass().getName());
		} else {
			builder.append('?');
		}
		builder.append("> ");
		builder.append("[first=");
		builder.append(first);
		builder.append(", second=");
		builder.append(second);
		builder.append("]");
		return builder.toString();
	}

}
