/*
 * Yields the root first, then each further node that a fast pre-order iterator over the same root
 * produces, and stops when that iterator runs out. The constructor moves the inner iterator past
 * the root. Each next call hands out the look-ahead held in nextNode and refills it. getDepth
 * reports how far the node last returned sits below the root.
 */
package com.ibm.arcs.basic.node.iterator.compact;

import com.ibm.arcs.basic.Messages;
import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeUtils;
import com.ibm.arcs.basic.node.iterator.NodeIterator;
import com.ibm.arcs.basic.node.iterator.fast.NodePreOrderIteratorFast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses a traditional pre-order iterator to visits nodes only once. Does not implement the ListIterator interface, as
 * an iterative deepened depth-first search prohibits directional iteration.
 *
 * @see com.ibm.arcs.basic.node.iterator.compact.NodePreOrderIterator NodePreOrderIterator
 */
public class NodeIDDFSIterator<T extends Node<T>> implements NodeIterator<T> {

  protected T rootNode;
  protected T currentNode;
  protected T nextNode;
  protected final int maxDepth;

  protected int targetDepth = 0;

  protected NodeIterator<T> depthFirstIterator;
  private Logger logger;

  public NodeIDDFSIterator(T root) {
    this(root, UNLIMITED_DEPTH);
  }

  public NodeIDDFSIterator(T root, int maxDepth) {
    rootNode = root;
    currentNode = null;
    nextNode = root;
    this.depthFirstIterator = new NodePreOrderIteratorFast<T>(root);
    // The inner iterator starts at the root, which nextNode already holds, so consuming it here
    // keeps the root from being returned twice.
    if (this.depthFirstIterator.hasNext()) {
      this.depthFirstIterator.next();
    }
    this.maxDepth = maxDepth;
    logger = LoggerFactory.getLogger(NodeIDDFSIterator.class);
  }

  @Override
  public boolean hasNext() {
    return nextNode != null;
  }

  @Override
  public T next() {
    if (nextNode != null) {
      currentNode = nextNode;
      nextNode();
      return currentNode;
    } else {
      throw new RuntimeException(Messages.NodeIDDFSIterator_ExceededIteratorBounds);
    }
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int getDepth() {
    // Counts parent steps from the node last returned up to rootNode. This gives 0 for the root
    // and 1 for its children, and also 0 before the first next call, while currentNode is still
    // null.
    return NodeUtils.getDepthToPseudoRoot(currentNode, rootNode);
  }

  private void nextNode() {
    nextNode = depthFirstIterator.hasNext() ? depthFirstIterator.next() : null;
    if (nextNode == null) {
      // TODO: increment depth and reinitialize iterator
    }
  }
}
