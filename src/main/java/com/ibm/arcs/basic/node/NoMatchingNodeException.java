/*
 * Checked exception for a search that finds no node meeting a matcher. Each constructor stores the
 * starting node and the matcher for the getters.
 */
package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.node.matcher.NodeMatcher;

public class NoMatchingNodeException extends Exception {
	private static final long serialVersionUID = 1L;
	
	private final Node root;
	private final NodeMatcher nodeMatcher;
	
	/**
	 * No message or cause is set, so getMessage and getCause return null.
	 */
	public NoMatchingNodeException(Node root, NodeMatcher nodeMatcher) {
		this.root = root;
		this.nodeMatcher = nodeMatcher;
	}
	
	public NoMatchingNodeException(Node root, NodeMatcher nodeMatcher, String message) {
		super(message);
		this.root = root;
		this.nodeMatcher = nodeMatcher;
	}
	
	/**
	 * With only a cause, Throwable takes the message from the cause's toString.
	 */
	public NoMatchingNodeException(Node root, NodeMatcher nodeMatcher, Throwable cause) {
		super(cause);
		this.root = root;
		this.nodeMatcher = nodeMatcher;
	}
	
	public NoMatchingNodeException(Node root, NodeMatcher nodeMatcher, String message, Throwable cause) {
		super(message, cause);
		this.root = root;
		this.nodeMatcher = nodeMatcher;
	}
	
	public Node getRoot() {
		return root;
	}
	
	public NodeMatcher getNodeMatcher() {
		return nodeMatcher;
	}

}
