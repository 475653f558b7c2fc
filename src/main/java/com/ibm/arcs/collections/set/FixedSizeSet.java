/*
 * Set view over an LruMap whose keys are the elements and whose values are always Boolean.TRUE;
 * the size limit and eviction come from the LruMap built with maxSize.
 */
package com.ibm.arcs.collections.set;

import com.ibm.arcs.collections.map.LruMap;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

/**
 * A set holding at most a fixed number of elements. Adding an element to a full set evicts the
 * eldest one; iteration follows insertion order. Null is allowed.
 *
 * @param <E>
 *            the element type
 */
public class FixedSizeSet<E> extends AbstractSet<E> {

	private final Map<E, Boolean> map;

	public FixedSizeSet(final int maxSize) {
		this.map = new LruMap<E, Boolean>(maxSize, false);
	}

	@Override
	public boolean add(final E element) {
		// Since every stored value is TRUE, put returns null only for an element not yet present.
		return map.put(element, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(final Object element) {
		return map.remove(element) != null;
	}

	@Override
	public boolean contains(final Object element) {
		return map.containsKey(element);
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}
}
