package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * Matches {@code false}.
 * 
 * @param <T>
 *            the reference type of the matcher
 * 
 */
public class NodeMatcherFalse<T extends Node<T>> implements NodeMatcher<T> {

	/**
	 * Rejects every candidate, null included, without examining it.
	 */
	@Override
	public boolean matches(T candidate) {
		return (false);
	}
}
