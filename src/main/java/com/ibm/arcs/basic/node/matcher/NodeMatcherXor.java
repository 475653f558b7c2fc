package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * An exclusive disjoined matcher. A given candidate is accepted if, and only
 * if it is accepted by exactly one matcher in the disjunction.
 * 
 * @param <T>
 *            The reference type of the matcher.
 */
public class NodeMatcherXor<T extends Node<T>> implements NodeMatcher<T> {

	private final NodeMatcher<T>[] nodeMatchers;

	public NodeMatcherXor(NodeMatcher<T>... nodeMatchers) {
		super();
		this.nodeMatchers = nodeMatchers;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(T candidate) {
		// Number of matches. The candidate is accepted if, and only if this
		// counter is exactly one.
		int matches = 0;

		// An empty array yields false. After a second accepting matcher the rest are not called.
		for (NodeMatcher<T> nodeMatcher : nodeMatchers) {

			if (nodeMatcher.matches(candidate)) {
				matches++;
				if (matches > 1) {
					// Too many matches. Bail out early.
					return (false);
				}
			}
		}

		return (matches == 1);
	}
}
