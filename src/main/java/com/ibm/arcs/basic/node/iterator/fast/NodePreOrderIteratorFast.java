package com.ibm.arcs.basic.node.iterator.fast;

import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeUtils;
import com.ibm.arcs.basic.node.iterator.NodeIterator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A pre-order (depth-first) iterator over the nodes in a node subtree,
 * optionally limited in depth.
 * 
 * @param <T>
 *            the reference type of the iterator.
 */
public class NodePreOrderIteratorFast<T extends Node<T>> implements NodeIterator<T> {

	private final T rootNode;

	/**
	 * Null until next() is first called. getDepth reports the depth of this node.
	 */
	private T currentNode;

	/**
	 * The working list of entries to be iterated.
	 */
	private final ArrayList<T> entries = new ArrayList<T>();;

	/**
	 * The iterator over the working list of entries.
	 */
	private Iterator<T> entriesIterator;

	/**
	 * The maximum depth to search beneath the root node. A value of -1
	 * indicates unlimited search depth.
	 * 
	 * <p>
	 * Root node is at depth zero and its children are at depth one.
	 */
	private final int maxDepth;

	public NodePreOrderIteratorFast(T rootNode) {
		this(rootNode, -1);
	}

	public NodePreOrderIteratorFast(T rootNode, int maxDepth) {
		super();
		this.rootNode = rootNode;
		this.currentNode = null;
		this.maxDepth = maxDepth;
		// The list must be complete before the iterator is taken, because an ArrayList iterator
		// fails on any later structural change to the list.
		buildEntriesList();
		entriesIterator = entries.iterator();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() {
		return (entriesIterator.hasNext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public T next() {
		currentNode = entriesIterator.next();
		return (currentNode);
	}

	/**
	 * This operation is not supported.
	 */
	@Override
	public void remove() {
		// Hmmm.... If the parent is removed and it is the current node, then
		// we might have a problem. Until we know what semantics we want, we'll
		// let the exception be thrown.
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDepth() {
		// XXX hmm. Not sure we can afford to walk up through the parent
		// hierarchy just to determine the depth. This could get expensive.
		return (NodeUtils.getDepthToPseudoRoot(currentNode, rootNode));
	}

	/**
	 * Builds the working {@link #entries} list.
	 * 
	 * <p>
	 * This algorithm is similar to pre-order, recursive depth-first
	 * traversal in that it adds the current node to the list before descending
	 * to process the children, in order. The only difference is that it
	 * imposes a depth limit.
	 */
	private void buildEntriesList() {
		// The root is at depth zero. It is always added, even when maxDepth is negative.
		buildEntriesListRecursive(rootNode, 0);
	}

	/**
	 * Builds the working {@link #entries} list recursively.
	 * 
	 * <p>
	 * This algorithm is similar to pre-order, recursive depth-first
	 * traversal in that it adds the current parent to the list before
	 * descending to process the children, in order. The only difference is
	 * that it imposes a depth limit.
	 * 
	 */
	private void buildEntriesListRecursive(T parent, int currentDepth) {
		// Pre-order: always add the parent before the children
		entries.add(parent);

		// Children are added only when their depth stays within the limit. maxDepth 0 yields the
		// root only, and maxDepth 1 reaches depth 1.
		if (parent.hasChildren() && (currentDepth < maxDepth || maxDepth == -1)) {
			for (T child : parent.getChildren()) {
				// Children are visited in getChildren() order. The call depth grows with the tree
				// height.
				buildEntriesListRecursive(child, currentDepth + 1);
			}
		}
	}
}
