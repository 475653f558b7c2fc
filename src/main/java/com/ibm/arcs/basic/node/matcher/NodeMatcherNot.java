package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * Negates a matcher.
 * 
 * @param <T>
 *            the reference type of the matcher.
 * 
 */
public class NodeMatcherNot<T extends Node<T>> implements NodeMatcher<T> {

	private final NodeMatcher<T> matcher;

	/**
	 * Construct a new instance.
	 * 
	 * @param matcher
	 *            the matcher to invert.
	 */
	public NodeMatcherNot(NodeMatcher<T> matcher) {
		super();
		// A null matcher is accepted here. It only fails when matches() is called.
		this.matcher = matcher;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean matches(T candidate) {
		// Exactly one call to the wrapped matcher per candidate.
		return (!matcher.matches(candidate));
	}
}
