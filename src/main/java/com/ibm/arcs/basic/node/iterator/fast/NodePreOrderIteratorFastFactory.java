package com.ibm.arcs.basic.node.iterator.fast;

import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.NodeIteratorFactory;

/**
 * Instances of this factory can dispense iterators that list nodes in
 * pre-order recursive depth-first search. They can optionally limit the
 * search depth.
 * 
 * 
 * @param <T>
 */
public class NodePreOrderIteratorFastFactory<T extends Node<T>> implements NodeIteratorFactory<T> {

	// Assuming concurrent programming environment; search depth for
	// this factory can be modified at runtime. Need to ensure
	// visibility of that.
	private volatile int maxDepth;

	/**
	 * Construct a new factory with unlimited search depth.
	 */
	public NodePreOrderIteratorFastFactory() {
		// -1 means unlimited depth. create() tests for exactly this value.
		maxDepth = -1;
	}

	/**
	 * Construct a new factory with specified {@code maxDepth}.
	 * 
	 * @param maxDepth
	 *            the node depth limit
	 */
	public NodePreOrderIteratorFastFactory(int maxDepth) {
		super();
		this.maxDepth = maxDepth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxDepth(int maxDepth) {
		// Only iterators created after this call use the new depth. Each existing iterator keeps
		// the depth it was constructed with.
		this.maxDepth = maxDepth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setMaxDepthUnlimited() {
		maxDepth = -1;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeIterator<T> create(T root) {
		NodeIterator iter;
		// -1 selects the one-argument constructor. Any other value, including other negatives, is
		// passed on unchanged.
		if (maxDepth == -1) {
			iter = new NodePreOrderIteratorFast<T>(root);
		} else {
			iter = new NodePreOrderIteratorFast<T>(root, maxDepth);
		}
		return (iter);
	}
}
