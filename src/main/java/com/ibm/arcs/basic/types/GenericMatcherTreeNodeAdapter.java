package com.ibm.arcs.basic.types;

/**
 * This adapter lets a matcher on node data be used to match tree nodes.
 */
public final class GenericMatcherTreeNodeAdapter<T> implements GenericMatcher<GenericTreeNode<T>> {
    
    private final GenericMatcher<T> genericMatcher;
    
    public GenericMatcherTreeNodeAdapter(GenericMatcher<T> genericMatcher) {
        this.genericMatcher = genericMatcher;
    }
    
    @Override
    public boolean matches(GenericTreeNode<T> candidate) {
        // Only the node's data is tested. The node's children take no part in the match.
        return genericMatcher.matches(candidate.getData());
    }
}
