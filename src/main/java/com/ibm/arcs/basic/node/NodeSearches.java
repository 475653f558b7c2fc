package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.node.iterator.compact.NodeLevelOrderIteratorFactory;
import com.ibm.arcs.basic.node.matcher.NodeMatcher;

import java.util.List;

/**
 * Provides additional searching capabilities using the
 * {@link com.ibm.arcs.basic.node.iterator.NodeIteratorFactory} and
 * related classes.
 *
 *
 */
public class NodeSearches {
	/**
	 * Generates a search object for all matching nodes.
	 *
	 * @param matcher Matching criteria.
	 *
	 * @return The configured searcher.
	 */
	public static <T extends Node<T>> NodeSearch<T> getAllMatchingSearch(NodeMatcher<T> matcher) {
		// Each call builds a new searcher and factory, so searchers returned here never share
		// depth settings.
		NodeSearch<T> search = new NodeSearcher<>(new NodeLevelOrderIteratorFactory<>(), matcher);
		search.setMaxDepthUnlimited();
		search.setMaxResultsUnlimited();
		return search;
	}

	/**
	 * Executes the search of all matching nodes from the specified root node.
	 *
	 * @param startingNode Starting Node.
	 * @param matcher      Matching criteria.
	 *
	 * @return All matches.
	 */
	public static <T extends Node<T>> List<T> getAllMatching(T startingNode, NodeMatcher<T> matcher) {
		return getAllMatchingSearch(matcher).search(startingNode);
	}

	/**
	 * Generates a search object for searching from a hierachy using a specified
	 * root node.
	 *
	 * @param matcher   Matching criteria.
	 * @param maxDepth  The maximum depth for this search.
	 *
	 * @return The configured searcher.
	 */
	public static <T extends Node<T>> NodeSearch<T> getAllMatchingSearch(NodeMatcher<T> matcher, int maxDepth) {
		NodeSearch<T> search = new NodeSearcher<>(new NodeLevelOrderIteratorFactory<>(), matcher);
		// A maxDepth of -1 equals UNLIMITED_RESULTS, so NodeSearcher treats it as unlimited.
		search.setMaxDepth(maxDepth);
		search.setMaxResultsUnlimited();
		return search;
	}

	/**
	 * Searches a hierachy using a specified root node.
	 *
	 * @param startingNode Starting node.
	 * @param matcher      Matching criteria.
	 * @param maxDepth     The maximum dept for this search.
	 *
	 * @return All matches.
	 */
	public static <T extends Node<T>> List<T> getAllMatching(T startingNode, NodeMatcher<T> matcher, int maxDepth) {
		return getAllMatchingSearch(matcher, maxDepth).search(startingNode);
	}

	/**
	 * Gets the first matching java node from the specified starting node hierachy.
	 * This is equivalent to finding all matching nodes and returning the first one.
	 * This is a breadth-first search.
	 *
	 * @param startingNode The starting node to start the search from.
	 * @param matcher      The matching criteria.
	 *
	 * @return The first matching node in the hierarchy.
	 *
	 * @throws NoMatchingNodeException Thrown when no matching node can be found.
	 */
	public static <T extends Node<T>> T getFirstMatching(T startingNode, NodeMatcher<T> matcher) throws NoMatchingNodeException {
		// Depth stays at NodeSearcher's unlimited default. With maxResults 1 the search stops
		// after the first match instead of collecting all of them.
		final NodeSearch<T> searcher = new NodeSearcher<>(new NodeLevelOrderIteratorFactory<>(), matcher);
		searcher.setMaxResults(1);
		final List<T> results = searcher.search(startingNode);
		if (results.size() > 0) {
			return results.get(0);
		}
		// An empty result is never returned as null; it becomes a checked exception carrying the
		// start node and the matcher.
		throw new NoMatchingNodeException(startingNode, matcher);
	}
}
