/*
 * Tree node carrying one data value and an ordered Vector of child nodes, with synchronized
 * accessors for both. Children can be added as values, which creates and returns a new node, or as
 * ready-made nodes. findMatchesDepthFirst wraps a matcher on data values in
 * GenericMatcherTreeNodeAdapter, then walks this node and its descendants and collects each node
 * whose data matches.
 */
package com.ibm.arcs.basic.types;

import java.util.Vector;

public class GenericTreeNode<T> {
    
    private T data;
    /**
     * Both constructors create it empty; setChildren replaces it outright.
     */
    private Vector<GenericTreeNode<T>> children;
    
    public GenericTreeNode() {
        children = new Vector<GenericTreeNode<T>>();
    }
    
    public GenericTreeNode(T element) {
        this();
        this.data = element;
    }
    
    public synchronized T getData() {
        return data;
    }
    
    public synchronized void setData(T newData) {
        this.data = newData;
    }
    
    public synchronized boolean hasChildren() {
        return (children.size() > 0);
    }
    
    /**
     * Returns the internal Vector itself, not a copy, so a caller that changes it changes this
     * node's children.
     */
    public synchronized Vector<GenericTreeNode<T>> getChildren() {
        return children;
    }
    
    /**
     * Returns the new node so a caller can chain further children under it; for example
     * root.addChild(x).addChild(y) builds root, then x, then y beneath x.
     */
    public synchronized GenericTreeNode<T> addChild(T newChild) {
        GenericTreeNode<T> newGenericTreeNode = new GenericTreeNode<T>(newChild);
        children.add(newGenericTreeNode);
        return newGenericTreeNode;
    }
    
    public synchronized void addChild(GenericTreeNode<T> newChild) {
        children.add(newChild);
    }
    
    public synchronized void removeChild(GenericTreeNode<T> existingChild) {
        children.remove(existingChild);
    }
    
    /**
     * Adopts the given Vector as is, so later changes the caller makes to it show up as this
     * node's children.
     */
    public synchronized void setChildren(Vector<GenericTreeNode<T>> newChildren) {
        children = newChildren;
    }
    
    public synchronized void clearChildren() {
        children.clear();
    }
    
    /**
     * Results come in pre-order: this node first, then each child's subtree in child order. If
     * nothing matches, the result is an empty Vector.
     */
    public Vector<GenericTreeNode<T>> findMatchesDepthFirst(GenericMatcher<T> matcher) {
        Vector<GenericTreeNode<T>> matches = new Vector<GenericTreeNode<T>>();
        
        GenericMatcherTreeNodeAdapter<T> adapter = new GenericMatcherTreeNodeAdapter<T>(matcher);
        
        findMatchesDepthFirst(adapter, this, matches);
        
        return matches;
    }
    
    private void findMatchesDepthFirst(GenericMatcher<GenericTreeNode<T>> matcher, GenericTreeNode<T> currentNode,
                                       Vector<GenericTreeNode<T>> matches) {
        if (matcher.matches(currentNode)) {
            matches.add(currentNode);
        }
        
        if (currentNode.hasChildren() == false) {
            return;
        } else {
            for (GenericTreeNode<T> childNode : currentNode.children) {
                findMatchesDepthFirst(matcher, childNode, matches);
            }
        }
    }
    
    public Vector<GenericTreeNode<T>> findMatchesBreadthFirst(GenericMatcher<T> matcher) {
        Vector<GenericTreeNode<T>> matches = new Vector<GenericTreeNode<T>>();
        findMatchesBreadthFirst(new GenericMatcherTreeNodeAdapter<T>(matcher), this, matches);
        return matches;
    }
    
    private void findMatchesBreadthFirst(GenericMatcher<GenericTreeNode<T>> matcher, GenericTreeNode<T> currentNode,
                                         Vector<GenericTreeNode<T>> matches) {
        // Breadth-first search is not implemented; no matches are added.
    }
}
