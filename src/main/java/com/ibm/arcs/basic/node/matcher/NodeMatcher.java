package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * A generic interface for predicates that can match {@link Node}s.
 * 
 * 
 * @param <T>
 *            The type parameter for the nodes.
 */
public interface NodeMatcher<T extends Node<T>> {
	/**
	 * Match the given {@code candidate} according to the semantics of the
	 * matcher.
	 * 
	 * @param candidate
	 *            the candidate node being matched
	 * @return {@code true} if, and only if the {@code candidate} is matched
	 */
	public boolean matches(T candidate);
}
