package com.ibm.arcs.basic.node.iterator.fast;

import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeUtils;
import com.ibm.arcs.basic.node.iterator.NodeIterator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A level-order (breadth-first) iterator over the nodes in a node
 * subtree.
 * 
 * This iterator uses a relatively "fast" and space-inefficient
 * algorithm wherein a working ordered list of subtree references is
 * built at construction time and then iterated over.
 * 
 * Instances of this iterator can be constructed to optionally limit
 * the depth of a search beneath a given root node.
 * 
 * Note that this iterator does not support the {@link #remove()}
 * operation.
 * 
 * @param <T>
 *            The reference type being used.
 */
public class NodeLevelOrderIteratorFast<T extends Node<T>> implements NodeIterator<T> {

	/**
	 * getDepth measures depths from this node, so it is depth zero.
	 */
	private final T rootNode;

	/**
	 * Every visited node is collected once, in the constructor. Later changes to the tree are not
	 * reflected in this iteration.
	 */
	private final ArrayList<T> entries = new ArrayList<T>();;

	private final Iterator<T> entriesIterator;

	/**
	 * The maximum depth to search beneath the root node. A value of -1
	 * indicates unlimited search depth.
	 * 
	 * <p>
	 * Root node is at depth zero and its children are at depth one.
	 */
	private final int maxDepth;

	/**
	 * Null until next() is first called. getDepth reports the depth of this node.
	 */
	private T currentNode;

	/**
	 * Construct a new iterator using the specified {@code rootNode} and no
	 * depth limit.
	 * 
	 * @param rootNode
	 *            the root node for the iterator
	 */
	public NodeLevelOrderIteratorFast(T rootNode) {
		this(rootNode, -1);
	}

	/**
	 * Construct a new iterator using the specified {@code rootNode} and
	 * {@code maxDepth}.
	 * 
	 * @param rootNode
	 *            the root node for the iterator
	 * @param maxDepth
	 *            the maximum search depth below the root
	 */
	public NodeLevelOrderIteratorFast(T rootNode, int maxDepth) {
		super();
		this.rootNode = rootNode;
		this.maxDepth = maxDepth;
		this.currentNode = null;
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
		throw new UnsupportedOperationException();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDepth() {
		return (NodeUtils.getDepthToPseudoRoot(currentNode, rootNode));
	}

	/**
	 * Builds the working {@link #entries} list.
	 */
	private void buildEntriesList() {
		// The root is always listed first, whatever maxDepth is, so maxDepth 0 yields only the
		// root.
		entries.add(rootNode);
		buildEntriesListRecursive(Collections.singletonList(rootNode), 1);
	}

	/**
	 * Builds the working {@link #entries} list recursively, one level at a
	 * time: all children of the current level's parents are appended before
	 * descending to the next level.
	 * 
	 * @param parents
	 *            the nodes of the current level whose children are to be
	 *            added to the current working list
	 * @param currentDepth
	 *            the current depth (starts at 1 for children of the
	 *            {@linkplain #rootNode root node})
	 */
	private void buildEntriesListRecursive(List<T> parents, int currentDepth) {
		// currentDepth is the depth of the children being collected. With maxDepth 2, depths 1 and
		// 2 are added and the call for depth 3 adds nothing. A negative value other than -1 also
		// yields only the root.
		if (currentDepth <= maxDepth || maxDepth == -1) {
			// collect the whole next level
			List<T> children = new ArrayList<T>();
			for (T parent : parents) {
				if (parent.hasChildren()) {
					children.addAll(parent.getChildren());
				}
			}

			// queue up the level, then descend into it
			if (!children.isEmpty()) {
				entries.addAll(children);
				buildEntriesListRecursive(children, currentDepth + 1);
			}
		}
	}
}
