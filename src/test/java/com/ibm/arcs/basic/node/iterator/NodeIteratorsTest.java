/*
 * Runs the node iterators over a small parameter tree and compares the order of the keys they
 * return. Iterative deepening must give each node once, in pre-order. Both pre-order iterators
 * with a maximum depth of 1 must keep the root and its children and drop the grandchild.
 */
package com.ibm.arcs.basic.node.iterator;

import static org.junit.Assert.assertEquals;

import com.ibm.arcs.basic.node.iterator.compact.NodeIDDFSIterator;
import com.ibm.arcs.basic.node.iterator.compact.NodePreOrderIterator;
import com.ibm.arcs.basic.node.iterator.fast.NodePreOrderIteratorFast;
import com.ibm.arcs.basic.parameter.hierarchical.HierarchicalParameter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class NodeIteratorsTest {

	// r with children a (child a1) and b
	private static HierarchicalParameter tree() {
		HierarchicalParameter r = new HierarchicalParameter("r");
		// Passing the parent to the constructor links the child under it, so the returned root
		// reaches all four nodes.
		HierarchicalParameter a = new HierarchicalParameter("a", r);
		new HierarchicalParameter("a1", a);
		new HierarchicalParameter("b", r);
		return r;
	}

	/**
	 * This drains the iterator completely, so each check builds a fresh iterator over a fresh
	 * tree.
	 */
	private static String keys(NodeIterator<HierarchicalParameter> it) {
		List<String> keys = new ArrayList<String>();
		while (it.hasNext()) {
			keys.add(it.next().getKey());
		}
		return keys.toString();
	}

	@Test
	public void iterativeDeepeningVisitsEachNodeOnce() {
		assertEquals("[r, a, a1, b]", keys(new NodeIDDFSIterator<HierarchicalParameter>(tree())));
	}

	@Test
	public void preOrderStopsAtMaxDepth() {
		// Depth counts from the root at 0, so a depth of 1 leaves out a1 beneath a.
		assertEquals("[r, a, b]", keys(new NodePreOrderIteratorFast<HierarchicalParameter>(tree(), 1)));
		assertEquals("[r, a, b]", keys(new NodePreOrderIterator<HierarchicalParameter>(tree(), 1)));
	}
}
