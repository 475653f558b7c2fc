package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.Messages;

import java.util.ArrayList;

/**
 * Stores and tracks the location of nodes relative to a known starting node.
 * This class provides the ability to express the current location in text or as
 * a more detailed location.
 *
 *
 * @param <T> The node type.
 */
public class NodeLocation<T extends Node<T>> implements Comparable<NodeLocation<T>> {
	/**
	 * Index within <code>locationIndices</code> that represents the root level
	 * index.
	 */
	protected final int defaultLocationIndicesIndex = -1;

	/**
	 * Stores the location of each node of each level in it's parent.
	 */
	protected final ArrayList<Integer> locationIndices = new ArrayList<>();

	/**
	 * Current location index into <code>locationIndices</code> array.
	 */
	protected int locationIndicesIndex = defaultLocationIndicesIndex;

	/**
	 * Resets this location tracker to it's default values. This effectively
	 * positions this instance at the root.
	 */
	public void reset() {
		// Clearing the list and returning the index to -1 together keep the rule that
		// locationIndicesIndex equals the list size minus one.
		locationIndices.clear();
		locationIndicesIndex = defaultLocationIndicesIndex;
	}

	// -------------//
	// public API //
	// -------------//
	/**
	 * Moves up one to this nodes parent.
	 */
	public void navigateToParent() {
		// At the root (index -1) there is no level to drop, so moving up throws.
		if (locationIndicesIndex > defaultLocationIndicesIndex) {
			locationIndices.remove(locationIndicesIndex);
			locationIndicesIndex--;
		} else {
			throw new RuntimeException(Messages.NodeLocation_AttemptToNavigateToParentOfRoot);
		}
	}

	/**
	 * Moves down the first child of this node. This will add a new array index
	 * value <i>(Integer) 0</i> to the <code>locationIndices</code> list and
	 * increment the <code>locationIndicesIndex</code> by one.
	 */
	public void navigateToChild() {
		// Appending 0 and incrementing keep the size and index in step, e.g. [2] with index 0
		// becomes [2, 0] with index 1.
		locationIndices.add(0);
		locationIndicesIndex++;
	}

	/**
	 * Moves down to the next sibling of this node. This will change the value of
	 * the array index of the current level.
	 */
	public void navigateToSibling() {
		// Only the last level's index grows, and it is not checked against the parent's child
		// count. At the root the index is -1, so get(-1) throws IndexOutOfBoundsException.
		final int oldSiblingLocationIndex = locationIndices.get(locationIndicesIndex);
		locationIndices.set(locationIndicesIndex, oldSiblingLocationIndex + 1);
	}

	/**
	 * Sets this instances values to match another NodeLocation instance.
	 *
	 * @param otherLocation The other instance's location values to set to this
	 *                      instance.
	 */
	public void set(NodeLocation<T> otherLocation) {
		this.locationIndices.clear();
		// The Integer values are copied into this list, so later moves on either instance do not
		// affect the other.
		this.locationIndices.addAll(otherLocation.locationIndices);
		this.locationIndicesIndex = otherLocation.locationIndicesIndex;
	}

	/**
	 * Gets the this node's position in the tree. The depth increases with
	 * childrens and the root is considered 0 depths off the root.
	 *
	 * @return This node's depth in the tree.
	 */
	public int getDepth() {
		// At the root this gives 0; e.g. indices [1, 3] have index 1 and depth 2.
		return locationIndicesIndex + 1;
	}

	/**
	 * Gets the location index for a specified depth value.
	 *
	 * @param depthIndex Depth level.
	 *
	 * @return The location index for a specified depth value.
	 */
	public int getLocationIndex(int depthIndex) {
		// depthIndex is 1-based: depth 1 reads element 0, and depth 0 throws
		// IndexOutOfBoundsException.
		return locationIndices.get(depthIndex - 1);
	}

	/**
	 * Gets the node at the current depth.
	 *
	 * @param root Starting node.
	 *
	 * @return The node at the current depth.
	 */
	public T get(T root) {
		// The list index is passed, so every stored level is walked; at the root the loop runs
		// zero times and root is returned.
		return get(root, locationIndicesIndex);
	}

	/**
	 * Gets the node at a specific specified depth.
	 *
	 * @param root  Starting node.
	 * @param depth Depth to use.
	 *
	 * @return The node at a specific specified depth.
	 */
	public T get(T root, int depth) {
		T node = root;
		// depth here is a list index, not a getDepth() value; e.g. depth 1 with [1, 3] returns
		// root.getChild(1).getChild(3), and -1 returns root.
		for (int index = 0; index <= depth; index++) {
			node = node.getChild(locationIndices.get(index));
		}
		return node;
	}

	/**
	 * Gets the hash code of this instance.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((locationIndices == null) ? 0 : locationIndices.hashCode());
		result = prime * result + locationIndicesIndex;
		return result;
	}

	/**
	 * Detemines equality with another object.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;

		// Because classes must match exactly, a subclass instance never equals a base instance
		// even when the indices match.
		if (getClass() != obj.getClass())
			return false;

		if (!(obj instanceof NodeLocation))
			return false;

		final NodeLocation<?> other = (NodeLocation<?>) obj;

		if (locationIndices == null) {
			if (other.locationIndices != null)
				return false;
		} else if (!locationIndices.equals(other.locationIndices))
			return false;

		if (locationIndicesIndex != other.locationIndicesIndex)
			return false;
		return true;
	}

	/**
	 * Gets the string representation.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();

		sb.append("locationIndicesIndex: " + locationIndicesIndex);
		sb.append('\n');

		sb.append("locationIndices: " + locationIndices.toString());

		return sb.toString();
	}

	/**
	 * Compares another NodeLocation instance to this.
	 */
	@Override
	public int compareTo(NodeLocation<T> other) {
		// Orders locations in pre-order. Shared levels are compared first, then the shallower
		// location (the ancestor) sorts first, e.g. [0] < [0, 2] < [1].
		final int commonDepth = getSmallestDepth(other);
		final int depthLimitedComparison = compareToLimitDepth(other, commonDepth);

		if (depthLimitedComparison != 0) {
			return depthLimitedComparison;
		} else {
			return compareDepth(other);
		}
	}

	// --------------------//
	// private convenience //
	// --------------------//
	/**
	 * Compares locations up to the maximum specified depth.
	 *
	 * @param other    The other values to compare against.
	 * @param maxDepth The maximum depth to use in the comparison.
	 *
	 * @return The negative or positive difference of the location one indexes for
	 *         the specified depth, or zero if depth limited comparison indicates
	 *         equality.
	 */
	private int compareToLimitDepth(NodeLocation<T> other, int maxDepth) {
		for (int i = 0; i < maxDepth; i++) {
			final int thisLocationValue = locationIndices.get(i);
			final int otherLocationValue = other.locationIndices.get(i);

			if (thisLocationValue < otherLocationValue) {
				// Indices start at 0 and only grow by one, so this difference cannot overflow;
				// only its sign carries meaning.
				return thisLocationValue - otherLocationValue;
			} else if (thisLocationValue > otherLocationValue) {
				return thisLocationValue - otherLocationValue;
			} else {
				continue;
			}
		}

		// Locations indices are all equal
		return 0;
	}

	/**
	 * Compares the depths of this and another node locations.
	 *
	 * @param other The other instance to compare against.
	 *
	 * @return The depth conparison result with negative numbers being less than
	 *         this instance and positive numbers being greater than.
	 */
	private int compareDepth(NodeLocation<T> other) {
		return locationIndicesIndex - other.locationIndicesIndex;
	}

	/**
	 * Returns the smallest depth of this and an other NodeLocation instance.
	 *
	 * @param other The other instance to compare against.
	 *
	 * @return The smallest depth.
	 */
	private int getSmallestDepth(NodeLocation<T> other) {
		// Gives the number of levels both lists hold, e.g. depths 3 and 1 give 1, so
		// compareToLimitDepth never reads past the shorter list.
		if (locationIndicesIndex < other.locationIndicesIndex) {
			return getDepth();
		} else {
			return other.getDepth();
		}
	}
}
