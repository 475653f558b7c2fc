package com.ibm.arcs.basic.node;

import java.util.List;

/**
 * Node search capabilities min definition.
 *
 *
 * @param <N> The node type.
 */
public interface NodeSearch<N extends Node<N>> {
	/**
	 * Used to indicate an unlimited number of results.
	 */
	public static final int UNLIMITED_RESULTS = -1;

	/**
	 * Searches the specified hierachy using the specified root node.
	 *
	 * @param root The node to start the search from.
	 *
	 * @return The result set or an empty list.
	 */
	public List<N> search(N root);

	/**
	 * Sets the maximum depth for the hierarchical structure.
	 *
	 * @param maxDepth Maximum depth.
	 */
	public void setMaxDepth(int maxDepth);

	/**
	 * Sets maximum depth to unlimited. This will override {@link #setMaxDepth(int)}.
	 */
	public void setMaxDepthUnlimited();

	/**
	 * Sets the maximum number of results.
	 *
	 * @param maxResults Maximum number of results.
	 */
	public void setMaxResults(int maxResults);

	/**
	 * Sets unlimited number of results. This overides setMaxResults.
	 */
	public void setMaxResultsUnlimited();
}
