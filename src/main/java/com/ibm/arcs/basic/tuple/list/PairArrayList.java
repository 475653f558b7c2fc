/*
 * Stores key/value pairs in an ArrayList in insertion order and allows duplicate keys and values.
 * It answers key or value queries by scanning the whole list and calling equals on each stored
 * pair's first or second element. Plain List calls delegate straight to the backing list. add(K,
 * V) wraps its arguments in an ImmutablePair before appending, and subList copies the range into a
 * new PairArrayList rather than returning a view.
 */
package com.ibm.arcs.basic.tuple.list;

import com.ibm.arcs.basic.tuple.ImmutablePair;
import com.ibm.arcs.basic.tuple.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class contains objects of type Pair<K, V>.
 * It can be used to store order of these pairs, and provides getValues(K) method using
 * a linear search over the list
 */
public class PairArrayList<K, V> implements PairList<K, V> {
    
    /**
     * The only state; every method reads or writes it, and its order is the insertion order unless
     * add(int, ...) or set places pairs elsewhere.
     */
    private final List<Pair<K, V>> pairs = new ArrayList<>();
    
    public void clear() {
        pairs.clear();
    }
    
    public boolean add(Pair<K, V> pair) {
        return pairs.add(pair);
    }
    
    public boolean add(K key, V value) {
        return add(new ImmutablePair(key, value));
    }
    
    public void add(int index, Pair<K, V> element) {
        pairs.add(index, element);
    }
    
    public boolean addAll(Collection<? extends Pair<K, V>> c) {
        return pairs.addAll(c);
    }
    
    public boolean addAll(int index, Collection<? extends Pair<K, V>> c) {
        return pairs.addAll(index, c);
    }
    
    public Pair<K, V> set(int index, Pair<K, V> element) {
        return pairs.set(index, element);
    }
    
    public boolean remove(Object o) {
        return pairs.remove(o);
    }
    
    public Pair<K, V> remove(int index) {
        return pairs.remove(index);
    }
    
    /**
     * Removal goes through the iterator so the list is not changed behind the loop, which would
     * raise ConcurrentModificationException. Every matching pair is removed, not just the first.
     * equals is called on the stored key, so the argument may be null but each stored key must be
     * non-null.
     */
    public void removeKey(K key) {
        Iterator<Pair<K, V>> iterator = pairs.iterator();
        Pair<K, V> pair = null;
        while (iterator.hasNext()) {
            pair = iterator.next();
            if (pair.getFirst().equals(key)) iterator.remove();
        }
    }
    
    /**
     * Uses the same iterator-based removal as removeKey, matching on the second element; for
     * example [(a,1),(b,2),(c,1)] with value 1 leaves [(b,2)].
     */
    public void removeValue(V value) {
        Iterator<Pair<K, V>> iterator = pairs.iterator();
        Pair<K, V> pair = null;
        while (iterator.hasNext()) {
            pair = iterator.next();
            if (pair.getSecond().equals(value)) iterator.remove();
        }
    }
    
    public boolean removeAll(Collection<?> c) {
        return pairs.removeAll(c);
    }
    
    public Pair<K, V> get(int index) {
        return pairs.get(index);
    }
    
    /**
     * NB: this implementation runs in linear time.
     *    Therefore it's not reliable on time consumption of the method
     */
    public Set<V> getValues(K key) {
        // A HashSet drops duplicates and order: pairs (k,x),(k,y),(k,x) give {x,y}. An absent key
        // gives an empty set, not null.
        Set<V> values = new HashSet<>();
        for (Pair<K, V> pair : pairs) {
            if (pair.getFirst().equals(key)) values.add(pair.getSecond());
        }
        return values;
    }
    
    public Set<K> getKeys(V value) {
        Set<K> keys = new HashSet<>();
        for (Pair<K, V> pair : pairs) {
            if (pair.getSecond().equals(value)) keys.add(pair.getFirst());
        }
        return keys;
    }
    
    /**
     * Unlike getKeys(V), this keeps list order and duplicates with one entry per pair, so its size
     * equals size() and index i holds the key of get(i).
     */
    public List<K> getKeys() {
        List<K> keys = new ArrayList<>();
        for (Pair<K, V> pair : pairs) {
            keys.add(pair.getFirst());
        }
        return keys;
    }
    
    public List<V> getValues() {
        List<V> values = new ArrayList<>();
        for (Pair<K, V> pair : pairs) {
            values.add(pair.getSecond());
        }
        return values;
    }
    
    public int indexOf(Object o) {
        return pairs.indexOf(o);
    }
    
    public int lastIndexOf(Object o) {
        return pairs.lastIndexOf(o);
    }
    
    /**
     * NB: this implementation runs in linear time.
     */
    public int indexOfKey(K key) {
        // Returns the first match scanning from index 0, so keys [a,b,a] searched for a give 0.
        // The result is -1 when nothing matches, including on an empty list.
        for (int i = 0; i < pairs.size(); ++i) {
            if (pairs.get(i).getFirst().equals(key)) return i;
        }
        return -1;
    }
    
    /**
     * NB: this implementation runs in linear time.
     */
    public int indexOfValue(V value) {
        for (int i = 0; i < pairs.size(); ++i) {
            if (pairs.get(i).getSecond().equals(value)) return i;
        }
        return -1;
    }
    
    public Iterator<Pair<K, V>> iterator() {
        return pairs.iterator();
    }
    
    public ListIterator<Pair<K, V>> listIterator() {
        return pairs.listIterator();
    }
    
    public ListIterator<Pair<K, V>> listIterator(int index) {
        return pairs.listIterator(index);
    }
    
    /**
     * Copies the range [fromIndex, toIndex) into a new list, so later adds or removals on either
     * list do not affect the other, though the pair objects are shared. ArrayList.subList checks
     * the bounds before anything is copied.
     */
    public PairList<K, V> subList(int fromIndex, int toIndex) {
        PairArrayList<K, V> result = new PairArrayList<>();
        result.addAll(pairs.subList(fromIndex, toIndex));
        return result;
    }
    
    /**
     * Stops at the first pair with an equal key and returns false for an empty list.
     */
    public boolean containsKey(K key) {
        for (Pair<K, V> pair : pairs) {
            if (pair.getFirst().equals(key)) return true;
        }
        return false;
    }
    
    /**
     * NB: this implementation runs in linear time.
     */
    public boolean containsValue(V value) {
        for (Pair<K, V> pair : pairs) {
            if (pair.getSecond().equals(value)) return true;
        }
        return false;
    }
    
    public int size() {
        return pairs.size();
    }
    
    public boolean isEmpty() {
        return pairs.isEmpty();
    }
    
    public Object[] toArray() {
        return pairs.toArray();
    }
    
    public <T> T[] toArray(T[] a) {
        return pairs.toArray(a);
    }
    
    public boolean retainAll(Collection<?> c) {
        return pairs.retainAll(c);
    }
    
    public boolean contains(Object o) {
        return pairs.contains(o);
    }
    
    public boolean containsAll(Collection<?> c) {
        return pairs.containsAll(c);
    }

}
