/*
 * Visits a tree level by level with a single NodeNavigator cursor instead of a queue, and tracks
 * the level being swept in targetDepth. Each next call returns the navigator's current node and
 * then advances the cursor. It moves right along siblings, or across to the next branch that
 * reaches that level. Once the level is exhausted, it goes back to the root and down to the next
 * level within maxDepth. nextNode only ever holds the root or null and serves as the end marker.
 */
package com.ibm.arcs.basic.node.iterator.compact;

import com.ibm.arcs.basic.node.Node;
import com.ibm.arcs.basic.node.NodeNavigator;
import com.ibm.arcs.basic.node.NodeUtils;
import com.ibm.arcs.basic.node.iterator.NodeIterator;

import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeLevelOrderIterator<T extends Node<T>> implements NodeIterator<T> {

  private final NodeNavigator<T> navigator;
  private final int maxDepth;

  private final T rootNode;
  private T nextNode;
  private T currentNode;
  private int targetDepth = 0;

  private Logger logger;

  public NodeLevelOrderIterator(T root) {
    this(root, UNLIMITED_DEPTH);
  }

  public NodeLevelOrderIterator(T root, int maxDepth) {
    this.navigator = new NodeNavigator<T>(root);
    this.maxDepth = maxDepth;
    this.rootNode = root;
    nextNode = root;
    currentNode = null;
    logger = LoggerFactory.getLogger(NodeLevelOrderIterator.class);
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
    return NodeUtils.getDepthToPseudoRoot(currentNode, rootNode);
  }

  private void nextNode() {
    if (navigator.getDepth() == targetDepth) {
      logger.debug("at target depth");
      if (navigator.hasSiblingsToRight()) {
        // navigate to next sibling
        logger.debug("has more siblings");
        navigator.navigateToSibling();
      } else {
        logger.debug("no more siblings, moving to parent next sibling");
        navigator.navigateToParentNextSibling();
        if (navigator.hasParent()) {
          try {
            // Descends from the newly reached branch back to the level being swept. An
            // IllegalArgumentException here is treated as that branch having no nodes at
            // targetDepth.
            navigator.navigateToTargetDepth(targetDepth);
          } catch (IllegalArgumentException e) {
            // no children on current level
            terminateOrMoveToNextLevel();
          }
        } else {
          logger.debug("not at root");
          // no next sibling on current level, go to level below
          terminateOrMoveToNextLevel();
        }
      }

    } else {
      logger.debug("navigating to target depth");
      navigator.navigateToTargetDepth(targetDepth);
    }
  }

  private void terminateOrMoveToNextLevel() {
    // Iteration ends when the navigator reports no level at targetDepth + 1.
    if (navigator.hasLevel(targetDepth + 1)) {
      logger.debug("has next level");
      navigateToNextLevel();
    } else {
      // traversed whole tree, terminate
      logger.debug("no next level");
      nextNode = null;
    }
  }

  private void navigateToNextLevel() {
    logger.debug("navigating to next level");
    targetDepth++;
    // With maxDepth 1, levels 0 and 1 are visited; raising targetDepth to 2 ends iteration here.
    if (maxDepth == UNLIMITED_DEPTH || targetDepth <= maxDepth) {
      // next level contains searchable nodes
      navigator.navigateToRoot();
      navigator.navigateToTargetDepth(targetDepth);
    } else {
      // next level is not of interest
      nextNode = null;
    }
  }
}
