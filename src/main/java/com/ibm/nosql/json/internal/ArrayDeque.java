/*
 * Stack on an ArrayList with its top at index 0: push and pop insert and remove there, shifting
 * every other element.
 */
package com.ibm.nosql.json.internal;

import java.util.ArrayList;

// Simple stack/deque backed by an ArrayList
public final class ArrayDeque<T> extends ArrayList<T> {
	private static final long serialVersionUID = 19823498732141L;

	/**
	 * Returns null when empty, which cannot be told apart from a stored null.
	 */
	public T pop() {
		if (this.size() == 0)
			return null;
		return super.remove(0);
	}

	public void push(T obj) {
		super.add(0, obj);
	}

	public T peekFirst() {
		if (this.size() == 0)
			return null;
		return super.get(0);
	}

	public T peekLast() {
		if (this.size() == 0)
			return null;
		return super.get(super.size() - 1);
	}
}
