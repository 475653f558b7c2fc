package com.ibm.arcs.basic.node;

import java.util.List;

/**
 * Represents a node in a hierarchical structure. This interface provides a
 * heirachical structure and thus the concept of a root, parent and child node.
 *
 *
 * @param <T> The node type.
 */
public interface Node<T> {
	/**
	 * Gets the root, this may be this or the a parent, grandparent,
	 * great-grandparent, etc.
	 *
	 * @return The root.
	 */
	public T getRoot();

	/**
	 * Boolean to indicate if this node has a parent. When this node has a parent,
	 * it is not the root.
	 *
	 * @return True when this node has a parent and false when it is not.
	 */
	public boolean hasParent();

	/**
	 * Gets the parent.
	 *
	 * @return The parent node.
	 */
	public T getParent();

	/**
	 * Boolean to indicate if this node has children. When this node does not have
	 * children it is a leaf node.
	 *
	 * @return True when this node has children and false when it is not.
	 */
	public boolean hasChildren();

	/**
	 * Gets the immediate children nodes of this node. If there is no children,
	 * then this list is empty.
	 *
	 * @return The children.
	 */
	public List<? extends T> getChildren();

	/**
	 * Gets number of children nodes of this node.
	 *
	 * @return The number of children.
	 */
	public int getNumberOfChildren();

	/**
	 * Gets i'th zero-indexed child.
	 *
	 * @param index Child index.
	 *
	 * @return The i'th zero-indexed child.
	 */
	public T getChild(int index);
}
