package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.fast.NodeLevelOrderIteratorFast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NodeUtils {

	/**
	 * Returns the chain from start up to the root, with start first and the root last, as an
	 * unmodifiable list. The recursion goes one call deeper per ancestor, so a very deep tree can
	 * overflow the stack.
	 */
	public static <T extends Node<T>> List<T> getPathToRoot(T start) {
		ArrayList<T> pathToRoot = new ArrayList<>();
		getPathToRootRecursive(start, pathToRoot);
		return Collections.unmodifiableList(pathToRoot);
	}

	private static <T extends Node<T>> void getPathToRootRecursive(T start, ArrayList<T> pathToRoot) {
		pathToRoot.add(start);
		T parent = start.getParent();

		if (parent != null) {
			getPathToRootRecursive(parent, pathToRoot);
		}
	}

	/**
	 * Gets the canonical tree root node for a given node member of arbitrary
	 * tree. If the specified node has no parent, the specified node is returned.
	 * If no loops are present in the graph, this call returns the tree root
	 * node.
	 *
	 * @param member
	 *            any node of the tree
	 * @return the tree's root node, which is the canonical tree representative
	 */
	public static <T extends Node<T>> T getRoot(T member) {
		// A node without a parent is its own root, so member.getRoot() is only called when there
		// is something above it.
		if (member.hasParent()) {
			return member.getRoot();
		} else {
			return member;
		}
	}

	public static <T extends Node<T>> List<T> getLeavesCanonical(T member) {
		return getLeavesRelative(getRoot(member));
	}

	/**
	 * Collects the nodes without children beneath assumedRoot, in level order. A childless
	 * assumedRoot comes back as the only leaf. The loop stops when next() returns null, so the
	 * iterator must signal the end that way rather than by throwing.
	 */
	public static <T extends Node<T>> List<T> getLeavesRelative(T assumedRoot) {
		ArrayList<T> leaves = new ArrayList<T>();
		NodeIterator<T> iterator = new NodeLevelOrderIteratorFast<T>(assumedRoot);
		T candidate;
		while ((candidate = iterator.next()) != null) {
			if (!candidate.hasChildren()) {
				leaves.add(candidate);
			}
		}
		return leaves;
	}

	/**
	 * Counts nodes, not edges: a root gives 1 and its child gives 2.
	 */
	public static <T extends Node<T>> int getDepth(T start) {
		if (start.getParent() != null) {
			return 1 + getDepth(start.getParent());
		} else {
			return 1;
		}
	}

	/**
	 * Counts parent steps until pseudoRoot is reached, comparing by identity. start == pseudoRoot
	 * gives 0 and a null start gives 0. If pseudoRoot is not an ancestor, the walk runs past the
	 * real root and returns the same value as getDepth(start).
	 */
	public static <T extends Node<T>> int getDepthToPseudoRoot(T start, T pseudoRoot) {
		T currentNode = start;
		int depth = 0;
		while (currentNode != null && currentNode != pseudoRoot) {
			currentNode = currentNode.getParent();
			depth++;
		}

		return depth;
	}

	public static <T extends Node<T>> int getTreeHeight(T member) {
		// Starts at 1, the depth getDepth gives a single-node tree.
		int maxDepth = 1;
		List<T> leaves = getLeavesCanonical(member);
		for (T leaf : leaves) {
			int currentLeafDepth = getDepth(leaf);
			if (currentLeafDepth > maxDepth) {
				maxDepth = currentLeafDepth;
			}
		}

		return maxDepth;
	}

	/**
	 * Determines a path between two nodes that are members of the same tree.
	 *
	 * @param <T>
	 *            Type of the nodes
	 * @param start
	 *            starting node
	 * @param end
	 *            end node
	 * @return a list containing the nodes of the path beginning with start and
	 *         ending with end
	 */
	public static <T extends Node<T>> List<T> getPath(T start, T end) {
		List<T> startToRoot = getPathToRoot(start);
		// mutable copy, as it is reversed below
		List<T> rootToEnd = new ArrayList<T>(getPathToRoot(end));

		// The last entries are the two roots, compared by identity.
		if (!lastNodesEqual(startToRoot, rootToEnd)) {
			throw new IllegalArgumentException(Messages.NodeUtils_StartAndEndDoNotShareACommonRoot);
		}

		// notice: values within the lists are not modified
		Collections.reverse(rootToEnd);

		// The first start-side node also found on the end side is the lowest common ancestor.
		// Example with R over A, and A over B and C, start B, end C: startToRoot [B,A,R],
		// rootToEnd [R,A,C], both indices 1, result [B,A,C].
		int startToRootCommonIndex = 0;
		int rootToEndCommonIndex = 0;

		for (T node : startToRoot) {
			if (rootToEnd.indexOf(node) != -1) {
				rootToEndCommonIndex = rootToEnd.indexOf(node);
				break;
			} else {
				startToRootCommonIndex++;
			}

		}

		// This is only an initial capacity. The list actually holds startToRootCommonIndex + 1 +
		// (rootToEnd.size() - rootToEndCommonIndex - 1) nodes.
		int lengthOfPath = 2 + startToRootCommonIndex + rootToEndCommonIndex;
		List<T> startToEnd = new ArrayList<T>(lengthOfPath);
		for (int i = 0; i <= startToRootCommonIndex; i++) {
			startToEnd.add(startToRoot.get(i));
		}

		int rootToEndSize = rootToEnd.size();
		for (int i = rootToEndCommonIndex + 1; i < rootToEndSize; i++) {
			startToEnd.add(rootToEnd.get(i));
		}

		return Collections.unmodifiableList(startToEnd);
	}

	/**
	 * Checks if lists contain the same last element. Lists must not be empty
	 *
	 * @param firstList
	 *            first list to check
	 * @param secondList
	 *            second list
	 * @return true, if lists contains same last element
	 */
	private static <T extends Node<T>> boolean lastNodesEqual(List<T> firstList, List<T> secondList) {
		T firstListLastNode = getLastNodeInList(firstList);
		T secondListLastNode = getLastNodeInList(secondList);

		return firstListLastNode == secondListLastNode;
	}

	/**
	 * Gets the last element in the list. List must not be empty.
	 *
	 * @param list
	 *            non-empty list
	 * @return last element
	 */
	private static <T extends Node<T>> T getLastNodeInList(List<T> list) {
		if (list.size() == 0) {
			throw new IllegalArgumentException(Messages.NodeUtils_ListMustNotBeEmpty);
		}

		return list.get(list.size() - 1);
	}
}
