/*
 * Walks the chain of nodes that a NodeLocation names below a given root, as a read-only
 * ListIterator with one node per depth from 0 to the location's depth. One cursor, depthIndex,
 * serves both directions: next advances it and resolves the node through location.get, while
 * previous steps it back and returns the node just passed.
 */
package com.ibm.arcs.basic.node.iterator;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeLocation;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public class NodeLocationIterator<T extends Node<T>> implements ListIterator<T> {

	// use -1 for lowest depth, as the root has depth 0, thus we get the following translation:
	// depth N == index N+1
	private static final int lowestDepthIndex = -1;

	private final NodeLocation<T> location;

	// denotes the depth of the current element in the location list
	private int depthIndex = lowestDepthIndex;

	private final T root;

	public NodeLocationIterator(T root, NodeLocation<T> location) {
		this.root = root;
		this.location = location;
	}

	@Override
	public boolean hasNext() {
		// With a location of depth 2, next yields indices 0, 1 and 2; after that the cursor equals
		// the depth and this returns false.
		return depthIndex < location.getDepth();
	}

	@Override
	public T next() {
		if (this.hasNext()) {
			depthIndex++;
			return location.get(root, depthIndex);
		} else {
			throw new NoSuchElementException(Messages.NodeLocationIterator_NoNextElementExists);
		}
	}

	@Override
	public boolean hasPrevious() {
		return depthIndex != lowestDepthIndex;
	}

	@Override
	public T previous() {
		if (this.hasPrevious()) {
			depthIndex--;
			// Resolving at the index before the decrement returns the node the last next call
			// gave, so next followed by previous yields the same node twice.
			return location.get(root, depthIndex + 1);
		} else {
			throw new NoSuchElementException(Messages.NodeLocationIterator_NoNextElementExists);
		}
	}

	@Override
	public int nextIndex() {
		if (this.hasNext()) {
			return depthIndex + 1;
		} else {
			return location.getDepth();
		}
	}

	@Override
	public int previousIndex() {
		if (this.hasPrevious()) {
			return depthIndex - 1;
		} else {
			return NodeLocationIterator.lowestDepthIndex;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void set(T e) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void add(T e) {
		throw new UnsupportedOperationException();
	}

}
