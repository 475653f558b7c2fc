/*
 * Shared behaviour for iterators over nothing: hasNext is always false, next throws
 * NoSuchElementException, and remove throws IllegalStateException since no element was ever
 * returned.
 */
package com.ibm.arcs.collections.iterators;

import java.util.NoSuchElementException;

/**
 * Provides the behaviour of an iterator over nothing.
 *
 */
abstract class AbstractEmptyIterator {

	/**
	 * Constructor.
	 */
	protected AbstractEmptyIterator() {
	}

	public boolean hasNext() {
		return false;
	}

	public Object next() {
		throw new NoSuchElementException("Iterator contains no elements");
	}

	public void remove() {
		throw new IllegalStateException("Iterator contains no elements");
	}

	public void reset() {
		// there is no position to go back to
	}
}
