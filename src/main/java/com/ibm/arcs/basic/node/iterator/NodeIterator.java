package com.ibm.arcs.basic.node.iterator;

import com.ibm.arcs.basic.node.Node;

import java.util.Iterator;

/**
 * Interface that should be implemented by all tree iterators
 *
 * @param <T>
 *            element type that implements the {@link Node} interface
 */
public interface NodeIterator<T extends Node<T>> extends Iterator<T> {

	/**
	 * A negative sentinel meaning "no depth limit". Iterators and factories test it with ==.
	 */
	public int UNLIMITED_DEPTH = -1;

	public int getDepth();

}
