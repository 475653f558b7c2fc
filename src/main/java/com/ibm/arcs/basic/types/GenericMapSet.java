package com.ibm.arcs.basic.types;

import java.util.Map;
import java.util.Set;

/**
 * This class has the goal of generalizing the concept of a map
 * [key] -> multiple values.
 * @param <K>: type of elements stored as key
 * @param <V>: type of elements stored in the sets (the "values" of the map)
 * @param <S>: type of set used to store the values of the map
 * @param <M>: type of map used to associate one key with more than one value
 */
public class GenericMapSet<K, V, S extends Set<V>, M extends Map<K, S>> {
    
    /*the underlying map of sets, in this class*/
    Map<K, S> map;
    
    /**
     * Stores the given map by reference. Changes made through the caller's map or through this
     * object are seen by both.
     */
    public GenericMapSet(Map<K, S> map) {
        this.map = map;
    }
}
