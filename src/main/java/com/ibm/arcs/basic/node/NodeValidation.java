package com.ibm.arcs.basic.node;

/**
 * Allows for validation of nodes for arbitrary purposes.
 *
 * @param <T>
 *          type of member node implementing this interface
 */
public interface NodeValidation<T extends Node<?>> {

  /**
   * Validates if the current node is well-formed. This call checks if all mandatory member variables
   * are set and their contents respect their basic semantics. This check does not include checks
   * for upper or lower bounds.
   *
   * @return true, if the current node is well-formed, including not null assertions
   */
  public boolean isValid();

  /**
   * Validates if the current tree is well-formed. This does not only concern the current node alone
   * but also (recursively) all children of the current node. This check does not include checks for
   * upper or lower bounds.
   *
   * @return true, if the current node is part of a tree consisting of well-formed nodes
   */
  public boolean isValidRecursive();

  /**
   * Checks if the current node is addable to the specified parent node. This includes basic type
   * checks, such as being certain about the childs type and checks for tree-cycles. This does not,
   * however, include checks for upper bounds.
   *
   * @param parent
   *          parent node to add to, must not be null.
   * @return true, if the specified node is a valid parent of this node
   */
  public boolean isAddableToNodeHierarchy(T parent);

  /**
   * Checks if the current node is removable from the hierarchy.
   *
   * @return true, if this node is removable from hierarchy. This implies that there must be a parent
   *         node and this parent node must not have a minimum number of children equal to 1.
   */
  public boolean isRemovableFromNodeHierarchy();
}
