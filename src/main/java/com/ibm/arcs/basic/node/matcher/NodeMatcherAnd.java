package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * A conjoined matcher. A given candidate is accepted if, and only if it is
 * accepted by all matchers in the conjunction.
 * 
 * @param <T>
 *            The reference type of the matcher.
 */
public class NodeMatcherAnd<T extends Node<T>> implements NodeMatcher<T> {

	private final NodeMatcher<T> nodeMatchers[];

	/**
	 * Construct a new instance using a potentially empty array of matchers.
	 * 
	 * @param nodeMatchers
	 *            an variable length array of node matchers. This may be empty
	 */
	public NodeMatcherAnd(NodeMatcher<T>... nodeMatchers) {
		super();
		// The varargs array is kept as given, so a caller that passes an explicit array and later
		// changes it alters this matcher.
		this.nodeMatchers = nodeMatchers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(T candidate) {
		// An empty array matches every candidate. Evaluation stops at the first rejecting matcher,
		// so later matchers are not called.
		for (NodeMatcher<T> nodeMatcher : nodeMatchers) {

			if (!nodeMatcher.matches(candidate)) {
				return (false);
			}
		}

		return (true);
	}

}
