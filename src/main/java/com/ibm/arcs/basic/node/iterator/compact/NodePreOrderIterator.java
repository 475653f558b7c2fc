/*
 * Walks a tree in pre-order with a NodeNavigator cursor rather than a stack. Each next call
 * returns the navigator's current node, then moves the cursor to a child while the depth limit
 * allows, otherwise to the right sibling, otherwise up to the next sibling of an ancestor.
 * Iteration ends when the cursor is back at the root or when the tree is a lone node.
 */
package com.ibm.arcs.basic.node.iterator.compact;

import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeNavigator;
import com.ibm.arcs.basic.node.NodeUtils;
import com.ibm.arcs.basic.node.iterator.NodeIterator;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodePreOrderIterator<T extends Node<T>> implements NodeIterator<T> {
  private final NodeNavigator<T> navigator;
  private final T rootNode;
  private T currentNode;
  private T nextNode;

  private final int maxDepth;
  protected Logger logger;

  public NodePreOrderIterator(T root) {
    this(root, UNLIMITED_DEPTH);
  }

  public NodePreOrderIterator(T root, int maxDepth) {
    this.rootNode = root;
    navigator = new NodeNavigator<T>(root);
    this.maxDepth = maxDepth;
    nextNode = root;
    currentNode = null;
    logger = LoggerFactory.getLogger(NodePreOrderIterator.class);
  }

  @Override
  public boolean hasNext() {
    return nextNode != null;
  }

  @Override
  public T next() {
    if (nextNode != null) {
      currentNode = navigator.getCurrentNode();
      nextNode();
      return currentNode;
    }
    throw new NoSuchElementException();
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getDepth() {
    // TODO: high cost if pointer is located deep within tree
    return NodeUtils.getDepthToPseudoRoot(currentNode, rootNode);
  }

  private void nextNode() {
    // A node with neither children nor parent is a one-node tree whose only node has just been
    // returned, so iteration ends at once.
    if (!navigator.hasChildren() && !navigator.hasParent()) {
      // single node tree
      logger.debug("detected single-node tree");
      nextNode = null;
    } else if (navigator.hasChildren() && isDepthInValidRange()) {
      logger.debug("node has children and current depth is in valid range");
      navigator.navigateToChild();

    } else if (navigator.hasSiblingsToRight()) {
      navigator.navigateToSibling();

    } else {
      navigator.navigateToParentNextSibling();
      if (navigator.isAtRoot()) {
        // back at root, terminate iteration
        nextNode = null;
      }
    }
  }

  private boolean isDepthInValidRange() {
    // Counting the root as depth 0, maxDepth 2 lets the cursor descend from depths 0 and 1, so
    // nodes at depth 2 are visited but their children are skipped.
    return maxDepth == UNLIMITED_DEPTH || navigator.getDepth() < maxDepth;
  }
}
