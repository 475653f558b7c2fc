package com.ibm.arcs.basic.node.iterator;

import com.ibm.arcs.basic.node.Node;

/**
 * An implementation keeps one depth setting that every later create call reads. UNLIMITED_DEPTH
 * stands for no limit.
 */
public interface NodeIteratorFactory<T extends Node<T>> {

	/**
	 * Creates a new {@link NodeIterator} instance for the specified
	 * rootNode.
	 * 
	 * @param rootNode root node of iteration
	 * @return a new node iterator of specified depth
	 */
	public NodeIterator<T> create(T rootNode);
	
	/**
	 * Sets the maximum depth, that new iterators created from this factory visit.
	 * Has no effect on existing iterators.
	 *
	 * @param depth maximum depth
	 */
	public void setMaxDepth(int depth);
	
	
	/**
	 * Sets the {@link NodeIterator} to visit to deepest possible level. Has no effect on
	 * existing iterators.
	 */
	public void setMaxDepthUnlimited();
}
