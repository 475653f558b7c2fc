package com.ibm.arcs.collections.iterators;

import com.ibm.arcs.collections.ResettableIterator;

import java.util.Iterator;

/**
 * Provides an empty iterator implementation.
 * <P>
 * <code>EmptyIterator</code> returns an empty iterator.
 *
 */
public class EmptyIterator extends AbstractEmptyIterator implements ResettableIterator {

	/**
	 * <code>EmptyIterator</code> is a singleton. Use RESETTABLE_INSTANCE to refer to it.
	 */
	public static final ResettableIterator RESETTABLE_INSTANCE = new EmptyIterator();
	/**
	 * <code>EmptyIterator</code> is a singleton. Use INSTANCE to refer to it.
	 */
	public static final Iterator INSTANCE = RESETTABLE_INSTANCE;

	/**
	 * Constructor is protected; use the shared instances instead.
	 */
	protected EmptyIterator() {
	}

}
