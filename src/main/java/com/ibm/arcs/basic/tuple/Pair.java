/*
 * Read-only access to two typed values, first and second.
 */
package com.ibm.arcs.basic.tuple;

public interface Pair<T1, T2> {
	public T1 getFirst();

	public T2 getSecond();
}
