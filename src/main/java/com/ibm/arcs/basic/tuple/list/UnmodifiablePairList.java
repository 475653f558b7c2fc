/*
 * Wraps another PairList as a read-only view: queries are forwarded to the wrapped list, and each
 * mutator defined here throws UnsupportedOperationException without touching it. The wrapped list
 * is held by reference, not copied, so changes made through it stay visible here. Iterators and
 * the key and value lists pass through Collections.unmodifiableList so they cannot be used to
 * write either.
 */
package com.ibm.arcs.basic.tuple.list;

import com.ibm.arcs.basic.tuple.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class provides an unmodifiable view of a list of pairs.
 * All methods that would change the collected data throw
 * UnsupportedOperationException
 */
public class UnmodifiablePairList<K, V> implements PairList<K, V> {
    
    /**
     * Package-private and final; as the only state, it makes the view exactly as current as the
     * list it wraps.
     */
    final PairList<K, V> list;

    /**
     * Accepting PairList<? extends K, ? extends V> lets a list of subtypes be viewed as
     * PairList<K, V>. The cast is unchecked, but no method here inserts elements, so the view only
     * hands out existing pairs.
     */
    public UnmodifiablePairList(PairList<? extends K, ? extends V> list) {
        this.list = (PairList<K, V>) list;
    }

    public int size() {
        return list.size();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean contains(Object o) {
        return list.contains(o);
    }

    /**
     * Routing through Collections.unmodifiableList makes the iterator's remove throw too;
     * returning list.iterator() directly would let callers delete pairs from the wrapped list.
     */
    public Iterator<Pair<K, V>> iterator() {
        return Collections.unmodifiableList(list).iterator();
    }

    public Object[] toArray() {
        return list.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return list.toArray(a);
    }

    public boolean add(Pair<K, V> pair) {
        throw new UnsupportedOperationException();
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException();
    }

    public boolean containsAll(Collection<?> c) {
        return list.containsAll(c);
    }

    public boolean addAll(Collection<? extends Pair<K, V>> c) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(int index, Collection<? extends Pair<K, V>> c) {
        throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException();
    }

    public void clear() {
        throw new UnsupportedOperationException();
    }

    public Pair<K, V> get(int index) {
        return list.get(index);
    }

    public Pair<K, V> set(int index, Pair<K, V> element) {
        throw new UnsupportedOperationException();
    }

    public void add(int index, Pair<K, V> element) {
        throw new UnsupportedOperationException();
    }

    public Pair<K, V> remove(int index) {
        throw new UnsupportedOperationException();
    }

    public int indexOf(Object o) {
        return list.indexOf(o);
    }

    public int lastIndexOf(Object o) {
        return list.lastIndexOf(o);
    }

    /**
     * For the same reason as iterator(), set, add and remove on the returned ListIterator throw.
     */
    public ListIterator<Pair<K, V>> listIterator() {
        return Collections.unmodifiableList(list).listIterator();
    }

    public ListIterator<Pair<K, V>> listIterator(int index) {
        return Collections.unmodifiableList(list).listIterator(index);
    }

    /**
     * Wraps whatever the wrapped list's subList returns, so the result is read-only as well.
     * Whether it tracks later changes depends on that list; PairArrayList returns a copy.
     */
    public PairList<K, V> subList(int fromIndex, int toIndex) {
        return new UnmodifiablePairList<>(list.subList(fromIndex, toIndex));
    }

    public boolean add(K key, V value) {
        throw new UnsupportedOperationException();
    }

    public void removeKey(K key) {
        throw new UnsupportedOperationException();
    }

    public void removeValue(V value) {
        throw new UnsupportedOperationException();
    }

    /**
     * The set is returned as the wrapped list gives it, without an unmodifiable wrapper.
     */
    public Set<V> getValues(K key) {
        return list.getValues(key);
    }

    public Set<K> getKeys(V value) {
        return list.getKeys(value);
    }

    public boolean containsKey(K key) {
        return list.containsKey(key);
    }

    public boolean containsValue(V value) {
        return list.containsValue(value);
    }

    /**
     * The key list is wrapped so it cannot be changed through this view; for PairArrayList the
     * underlying list is already a fresh copy.
     */
    public List<K> getKeys() {
        return Collections.unmodifiableList(list.getKeys());
    }

    public List<V> getValues() {
        return Collections.unmodifiableList(list.getValues());
    }

    public int indexOfKey(K key) {
        return list.indexOfKey(key);
    }

    public int indexOfValue(V value) {
        return list.indexOfValue(value);
    }

}
