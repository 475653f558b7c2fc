/*
 * Creates pre-order iterators over a given root with a depth limit that callers may change at any
 * time. The volatile field makes a new limit visible to later create calls on other threads.
 * Iterators already made keep the limit they were built with.
 */
package com.ibm.arcs.basic.node.iterator.compact;

import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.NodeIteratorFactory;

public class NodePreOrderIteratorFactory<T extends Node<T>> implements NodeIteratorFactory<T> {

	private volatile int maxDepth;

	public NodePreOrderIteratorFactory() {
		maxDepth = NodeIterator.UNLIMITED_DEPTH;
	}

	public NodePreOrderIteratorFactory(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	@Override
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
	}

	@Override
	public void setMaxDepthUnlimited() {
		this.maxDepth = NodeIterator.UNLIMITED_DEPTH;
	}

	@Override
	public NodeIterator<T> create(T rootNode) {
		// The one-argument constructor passes UNLIMITED_DEPTH itself, so both branches build
		// equivalent iterators.
		if (maxDepth == NodeIterator.UNLIMITED_DEPTH) {
			return new NodePreOrderIterator<T>(rootNode);
		} else {
			return new NodePreOrderIterator<T>(rootNode, maxDepth);
		}
	}

}
