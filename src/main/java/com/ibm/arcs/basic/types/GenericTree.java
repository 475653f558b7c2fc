/*
 * Holds an optional root node and flattens the tree below it into a Vector of nodes, either
 * parents before children or children before parents. Both orders are built by recursing through
 * each node's child list in order.
 */
package com.ibm.arcs.basic.types;

import java.util.Vector;

public class GenericTree<T> {
    private GenericTreeNode<T> root = null;
    
    public GenericTreeNode<T> getRoot() {
        return root;
    }
    
    public void setRoot(GenericTreeNode<T> newRoot) {
        this.root = newRoot;
    }
    
    public Vector<GenericTreeNode<T>> toPreOrderVector() {
        Vector<GenericTreeNode<T>> nodes = new Vector<GenericTreeNode<T>>();
        traversePreOrder(this.root, nodes);
        return nodes;
    }
    
    public Vector<GenericTreeNode<T>> toPostOrderVector() {
        Vector<GenericTreeNode<T>> traversal = new Vector<GenericTreeNode<T>>();
        traversePostOrder(this.root, traversal);
        return traversal;
    }
    
    /**
     * Adds the node before its children: root A with children B and C, where B has child D, gives
     * A, B, D, C.
     */
    private void traversePreOrder(GenericTreeNode<T> currentNode, Vector<GenericTreeNode<T>> traversal) {
        traversal.add(currentNode);
        
        Vector<GenericTreeNode<T>> childNodes = currentNode.getChildren();
        for (GenericTreeNode<T> childNode : childNodes) {
            traversePreOrder(childNode, traversal);
        }
    }
    
    /**
     * Adds the node after all its descendants: the same tree gives D, B, C, A, so the root comes
     * last.
     */
    private void traversePostOrder(GenericTreeNode<T> currentNode, Vector<GenericTreeNode<T>> traversal) {
        Vector<GenericTreeNode<T>> childNodes = currentNode.getChildren();
        for (GenericTreeNode<T> childNode : childNodes) {
            traversePostOrder(childNode, traversal);
        }
        
        traversal.add(currentNode);
    }
}
