package com.ibm.arcs.basic.tuple.list;

import com.ibm.arcs.basic.tuple.Pair;

import java.util.List;
import java.util.Set;

/**
 * This is the interface for containers of objects of type Pair<K, V>
 */
public interface PairList<K, V> extends List<Pair<K, V>> {
    
    /**
     * Adds a pair <key, value> to this list
     * NB: Despite there exist add(Pair<K,V>) for inner operations,
     *   it is recommended to use this method for this needs
     * @param key: the key of the pair to be added to this list
     * @param value: the value of the pair to be added to this list
     * @return true if successfully added
     */
    public boolean add(K key, V value); // NB: it's ambiguous to override add(Pair<K, V>)
    
    /**
     * Removes all the pairs whose first element equals toremove
     * NB: keys are chosen using method equals
     * @param toremove: the key of the pair to be removed from this list
     */
    public void removeKey(K toremove);
    
    /**
     * Removes all the pairs whose second element equals toremove
     * NB: values are chosen using method equals
     * @param toremove: the value of the pair to be removed from this list
     */
    public void removeValue(V toremove);
    
    /**
     * Returns all the values whose key equals possiblekey
     * @param possibleKey: the key whose value(s) is to be returned
     * @return all possible values that match the query (possiblekey)
     */
    public Set<V> getValues(K possibleKey);
    
    /**
     * Returns all the keys whose value equals possiblevalue
     * @param possibleValue: the value whose key(s) is/are to be returned
     * @return all possible keys that match the query (possiblevalue)
     */
    public Set<K> getKeys(V possibleValue);
    
    /**
     * To check whether this list contains a key or not
     * @param key: the key we look up for in this list
     * @return true if this contains key
     */
    public boolean containsKey(K key);
    
    /**
     * To check whether this list contains a value or not
     * @param value: the value we look up for in this list
     * @return true if this contains value
     */
    public boolean containsValue(V value);
    
    /**
     * @return a list containing only the keys in the list
     */
    public List<K> getKeys();
    
    /**
     * @return a list containing only the values in the list
     */
    public List<V> getValues();
    
    /**
     * @param key: we search for an index i such that elem.get(i).getFirst().equals(key)
     * @return the index i such that elem.get(i).getFirst().equals(key);
     *          -1 else
     */
    public int indexOfKey(K key);
    
    /**
     * @param value: we search for an index i such that elem.get(i).getSecond().equals(value)
     * @return the index i such that elem.get(i).getSecond().equals(value);
     *          -1 else
     */
    public int indexOfValue(V value);
    
    
    /**
     * to retrieve a pair list that is composed of some of the pairs of this list,
     * from index fromIndex (included) to toIndex (not included)
     * @param fromIndex
     * @param toIndex
     * @return a pair list that is composed of some of the pairs of this list
     */
    public PairList<K, V> subList(int fromIndex, int toIndex);
    
}
