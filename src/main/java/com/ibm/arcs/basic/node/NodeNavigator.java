package com.ibm.arcs.basic.node;

import com.ibm.arcs.basic.Messages;

import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This provides navigation and traversal help on a node hierarchical strucutre
 * that conforms to the {@link com.ibm.arcs.basic.node.Node Node} interace.
 *
 *
 * @param <T> The node type.
 */
public class NodeNavigator<T extends Node<T>> {
	/**
	 * The starting/root node.
	 */
	protected final T root;

	/**
	 * Tracks the location of our current node.
	 */
	protected final NodeLocation<T> location = new NodeLocation<>();

	/**
	 * Bit set used to determine which level exist and which do not.
	 */
	protected final BitSet levels = new BitSet();

	/**
	 * Current node.
	 */
	protected T currentNode;

	/**
	 * Logger instance.
	 */
	protected Logger logger;

	/**
	 * Creates a new intance.
	 *
	 * @param root The root node.
	 */
	public NodeNavigator(T root) {
		this.root = root;
		logger = LoggerFactory.getLogger(NodeNavigator.class);
		// Set current node to root and check to see if we have children
		currentNode = root;
		// Bit n means a node at depth n has been seen. Bits are only ever set, never cleared, not
		// even by navigateToRoot.
		levels.set(0); // 0 is root
		// Marks level 1 when the root has children.
		checkAndSetNextLevelExists();
	}

	// ---------------------------//
	// location and stat auerries //
	// ---------------------------//
	/**
	 * Gets the current node.
	 *
	 * @return the current node.
	 */
	public T getCurrentNode() {
		return currentNode;
	}

	/**
	 * Gets the current node's depth level. The root is considered 0.
	 *
	 * @return The current node's depth level (0 based).
	 */
	public int getDepth() {
		return location.getDepth();
	}

	/**
	 * Boolean to determine if the current node is the root node.
	 *
	 * @return True when the current node is the root and false when it is not.
	 */
	public boolean isAtRoot() {
		// hasParent() is false whenever currentNode is root, so this is true at the root even when
		// the root sits inside a larger tree.
		return hasParent() ? false : true;
	}
	// ---------------------------//
	// node navigation movements //
	// ---------------------------//

	/**
	 * Navigates to the root.
	 */
	public void navigateToRoot() {
		logger.debug("navigating to root");
		logger.debug("forcibly setting currentNode = root");
		// The node and the location are reset together so they keep describing the same place.
		currentNode = root;
		location.reset();
	}

	/**
	 * Navigate to parent.
	 *
	 * @throws RuntimeException when there is no parent (i.e. - the current
	 *                          location is the root)
	 */
	public void navigateToParent() {
		logger.debug("navigating to parent");
		// The location moves first, so at the root it throws before currentNode changes, leaving
		// both consistent.
		location.navigateToParent();
		currentNode = currentNode.getParent();
	}

	/**
	 * Navigates to the first child.
	 */
	public void navigateToChild() {
		logger.debug("navigating to child");
		location.navigateToChild();
		// The caller must check hasChildren() first, because the location has already gained a
		// level when getChild(0) runs.
		currentNode = currentNode.getChild(0);
		// Because the level is about to change do NOT reset levels to those beyond!
		checkAndSetNextLevelExists();
	}

	/**
	 * Navigates to a sibling to the right.
	 */
	public void navigateToSibling() {
		logger.debug("navigating to sibling");
		location.navigateToSibling();
		// The node is found again from root through every stored index, costing one getChild per
		// level.
		currentNode = location.get(root);
		checkAndSetNextLevelExists();
	}

	/**
	 * Navigates to the current node's parent's next sibling.
	 */
	public void navigateToParentNextSibling() {
		logger.debug("navigating to parent's next sibling");
		// Climbs until an ancestor has a right sibling; if none has one, the loop stops at the
		// navigator's root.
		while (hasParent()) {
			logger.debug("has parent");
			navigateToParent();
			if (hasSiblingsToRight()) {
				navigateToSibling();
				break;
			}
		}
	}

	/**
	 * Navigates to a particularly targeted depth.
	 *
	 * @param targetDepth Target depth.
	 */
	public void navigateToTargetDepth(int targetDepth) {
		logger.debug("navigate to target depth of " + targetDepth);
		// Each pass takes one pre-order step (down, right, or up and then right) until the
		// location depth reaches targetDepth.
		while (location.getDepth() < targetDepth) {
			if (hasChildren()) {
				navigateToChild();
			} else if (hasSiblingsToRight()) {
				navigateToSibling();
			} else if (hasParent()) {
				navigateToParentNextSibling();
				// Ending back at the root means the walk ran out of nodes before reaching
				// targetDepth.
				if (isAtRoot()) {
					throw new IllegalArgumentException(
							Messages.NodeNavigator_UnableToNavigateToRequestedDepth_RequestedDepthDoesNotExist);
				}
			} else {
				// Unable to navigate as this level/branch does not flow to the desired level
				throw new IllegalArgumentException(
						Messages.NodeNavigator_UnableToNavigateToRequestedDepth_NoParentChildrenOrSiblingsExist);
			}
		}
	}

	// ------------------------//
	// node existence boolesn //
	// --------------------//
	/**
	 * Boolean to indicate if the current node has a parent.
	 *
	 * @return True when the current node has a parent and false when it is not.
	 */
	public boolean hasParent() {
		// This is an identity check, not equals: the navigator's root counts as parentless even
		// when it has a parent of its own.
		if (currentNode != root) {
			return currentNode.hasParent();
		}
		return false;
	}

	/**
	 * Current node has children.
	 *
	 * @return True when the current node has children and false when it is not.
	 */
	public boolean hasChildren() {
		return currentNode.hasChildren();
	}

	/**
	 * Boolean to indicate if the current node has siblings to the right.
	 *
	 * @return True when the current node has siblings to the right, and false when
	 *         it is not.
	 */
	public boolean hasSiblingsToRight() {
		if (hasParent()) {
			// The current level's index is compared with the parent's child count minus one; e.g.
			// with 3 children, index 1 gives true and index 2 gives false.
			int locationIndex = location.getLocationIndex(location.getDepth());
			return locationIndex < getNumberOfSiblings();
		}
		return false;
	}

	/**
	 * Boolean to indicate if the current node has siblings to the left.
	 *
	 * @return True when the current node has siblings to the left, and false when
	 *         it is not.
	 */
	public boolean hasSiblingsToLeft() {
		if (hasParent()) {
			int locationIndex = location.getLocationIndex(location.getDepth());
			return locationIndex > 0;
		}
		return false;
	}

	/**
	 * Gets the number of siblings.
	 *
	 * @return The number of siblings.
	 */
	public int getNumberOfSiblings() {
		if (hasParent()) {
			// Counts the other children only, excluding the current node, e.g. a parent with 3
			// children gives 2.
			return currentNode.getParent().getNumberOfChildren() - 1;
		}
		return 0;
	}

	/**
	 * Boolean to indicate if the current node has a level.
	 *
	 * @param level The level in question.
	 *
	 * @return True when the specified level exists for the current node, and false
	 *         when it is not.
	 */
	public boolean hasLevel(int level) {
		// Reflects only levels recorded from nodes visited so far. A negative level makes
		// BitSet.get throw IndexOutOfBoundsException.
		return levels.get(level);
	}

	/**
	 * Boolean to check if a level below the current node's depth is known to
	 * exist.
	 *
	 * @return True when the next level exists, and false when it is not.
	 */
	public boolean hasNextLevel() {
		return hasLevel(location.getDepth() + 1);
	}

	/**
	 * Helper method to do the actual testing for child levels and the setting of
	 * the next depth level.
	 */
	private void checkAndSetNextLevelExists() {
		final boolean hasNextLevel = hasNextLevel();
		final boolean hasChildren = currentNode.hasChildren();
		logger.debug("checking for existence of a next level");
		logger.debug("hasNextLevel() = " + hasNextLevel);
		logger.debug("hasChildren() = " + hasChildren);
		// Records the level below the current depth once a child there is known to exist; a bit
		// that is already set is left alone.
		if (!hasNextLevel && hasChildren) {
			final int nextDepthLevel = location.getDepth() + 1;
			logger.debug("a next level exists, setting level " + nextDepthLevel + " to true");
			levels.set(nextDepthLevel);
		}
	}
}
