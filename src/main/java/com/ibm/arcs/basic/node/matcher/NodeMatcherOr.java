package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * A disjoined matcher. A given candidate is accepted if, and only if it is
 * accepted by at least one matcher in the disjunction.
 * 
 * @param <T>
 *            The reference type of the matcher.
 */
public class NodeMatcherOr<T extends Node<T>> implements NodeMatcher<T> {

	private final NodeMatcher<T>[] nodeMatchers;

	public NodeMatcherOr(NodeMatcher<T>... nodeMatchers) {
		super();
		// The varargs array is kept as given, not copied.
		this.nodeMatchers = nodeMatchers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(T candidate) {
		// An empty array matches nothing. Evaluation stops at the first accepting matcher.
		for (NodeMatcher<T> nodeMatcher : nodeMatchers) {

			if (nodeMatcher.matches(candidate)) {
				return (true);
			}
		}

		return (false);
	}
}
