package com.ibm.arcs.basic.types;

/**
 * A single-method predicate. Tree searches collect every candidate it accepts.
 */
public interface GenericMatcher<T> {
    
    /**
     * Returns true if candidate matches the specified condition; otherwise false.
     * 
     * @param candidate
     * @return true if candidate matches
     */
    public boolean matches(T candidate);
    
}
