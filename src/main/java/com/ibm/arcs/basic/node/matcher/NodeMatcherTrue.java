package com.ibm.arcs.basic.node.matcher;

import com.ibm.arcs.basic.node.Node;

/**
 * Matches {@code true}.
 * 
 * @param <T>
 *            the reference type of the matcher
 * 
 */
public class NodeMatcherTrue<T extends Node<T>> implements NodeMatcher<T> {

	/**
	 * Accepts every candidate, null included, without examining it.
	 */
	@Override
	public boolean matches(T candidate) {
		return (true);
	}
}
