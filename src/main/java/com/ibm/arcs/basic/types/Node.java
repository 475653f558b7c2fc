/*
 * Keeps parent and child links in step. Attaching a node first removes it from any earlier
 * parent's children, so through these methods it sits in at most one children collection.
 */
package com.ibm.arcs.basic.types;

import java.util.ArrayList;
import java.util.Collection;

class Node {

	private Node		parent;
	private Collection<Node>	children = new ArrayList<Node>();

	public Node getParent() {
		return this.parent;
	}

	public Collection<Node> getChildren() {
		return this.children;
	}

	public void setParent(final Node parent) {
		detachFromParent();
		attachToParent(parent);
	}

	public void unsetParent() {
		detachFromParent();
	}

	public void addChild(final Node child) {
		child.detachFromParent();
		child.attachToParent(this);
	}

	/**
	 * Clears the parent only if the child was actually in this node's children, so a node owned
	 * elsewhere keeps its link.
	 */
	public void removeChild(final Node child) {
		if (this.children.remove(child)) {
			child.parent = null;
		}
	}

	private void attachToParent(final Node parent) {
		this.parent = parent;
		this.parent.children.add(this);
	}

	private void detachFromParent() {
		if (this.parent != null) {
			this.parent.children.remove(this);
			this.parent = null;
		}
	}
}
