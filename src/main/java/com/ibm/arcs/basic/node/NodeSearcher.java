package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.NodeIteratorFactory;
import com.ibm.arcs.basic.node.matcher.NodeMatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides additional search filtering options.
 *
 *
 * @param <T> The node type.
 */
public class NodeSearcher<T extends Node<T>> implements NodeSearch<T> {
	/**
	 * Maximum number of results to return from searches.
	 */
	private int maxResults = UNLIMITED_RESULTS;

	/**
	 * Maximum depth for hierarchies.
	 */
	private int maxDepth = UNLIMITED_RESULTS;

	/**
	 * Node iterator factory (typically provides an API for a breadth or depth
	 * first iterator).
	 */
	private final NodeIteratorFactory<T> iteratorFactory;

	/**
	 * The matcher to test with.
	 */
	private final NodeMatcher<T> matcher;

	/**
	 * Creates a new instance.
	 *
	 * @param iteratorFactory   The iterator factory.
	 * @param matcher           The node matcher.
	 */
	public NodeSearcher(NodeIteratorFactory<T> iteratorFactory, NodeMatcher<T> matcher) {
		this.iteratorFactory = iteratorFactory;
		// This runs while maxDepth still holds its initial UNLIMITED_RESULTS, so the factory
		// starts out unlimited.
		configureIteratorFactoryMaxDepth();
		this.matcher = matcher;
	}

	/**
	 * Sets the max depth allowed for the search hierarchy.
	 *
	 * @param maxDepth Maximum depth.
	 */
	@Override
	public void setMaxDepth(int maxDepth) {
		this.maxDepth = maxDepth;
		// The new depth is pushed to the factory at once. setMaxResults needs no such step because
		// search reads maxResults itself.
		configureIteratorFactoryMaxDepth();
	}

	/**
	 * Sets the max depth allowed for the search hierarchy to be unlimited.
	 */
	@Override
	public void setMaxDepthUnlimited() {
		this.maxDepth = UNLIMITED_RESULTS;
		configureIteratorFactoryMaxDepth();
	}

	/**
	 * Sets the max results allowed to be returned.
	 *
	 * @param maxResults Maximum results.
	 */
	@Override
	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/**
	 * Sets the max results allowed to be returned to unlimited.
	 */
	@Override
	public void setMaxResultsUnlimited() {
		this.maxResults = UNLIMITED_RESULTS;
	}

	/**
	 * Executes the search.
	 *
	 * @param root Root node to start the search.
	 *
	 * @return The list of matches or the empty list if none could be found.
	 */
	@Override
	public List<T> search(T root) {
		final NodeIterator<T> iterator = iteratorFactory.create(root);
		ArrayList<T> results = new ArrayList<>();
		int numOfResults = 0;
		// The limit is checked before each next(), so iteration stops once maxResults matches are
		// held. maxResults 0, or any negative value other than -1, returns an empty list without
		// visiting any node.
		while (iterator.hasNext() && (maxResults == UNLIMITED_RESULTS || numOfResults < maxResults)) {
			T node = iterator.next();
			if (matcher.matches(node)) {
				results.add(node);
				numOfResults++;
			}
		}
		return results;
	}

	// ----------------------//
	// private convenience //
	// -----------------------//
	/**
	 * Configures the depth of the iterator factory.
	 */
	private final void configureIteratorFactoryMaxDepth() {
		// UNLIMITED_RESULTS (-1) also serves as the marker for unlimited depth.
		if (maxDepth == UNLIMITED_RESULTS) {
			iteratorFactory.setMaxDepthUnlimited();
		} else {
			iteratorFactory.setMaxDepth(maxDepth);
		}
	}
}
