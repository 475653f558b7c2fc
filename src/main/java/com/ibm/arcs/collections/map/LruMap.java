package com.ibm.arcs.collections.map;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Subclass of LinkedHashMap that implements a Map with a maximum number of mappings (N) that
 * orders the keys according to their most recent use.
 *
 * @param <K>
 *            Key type
 * @param <V>
 *            Value type
 */
public class LruMap<K, V>

extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int maximumEntries;

	public LruMap(final int maximumEntries) {
		// Capacity is maximumEntries + 1 with load factor 1.0, so the table can hold the one extra
		// entry that exists briefly before eviction without growing. true selects access order, so
		// get marks a key as most recently used.
		super(maximumEntries + 1, 1.0f, true);
		this.maximumEntries = maximumEntries;
	}

	public LruMap(final int maximumEntries, final boolean accessOrder) {
		// With accessOrder false, eviction follows insertion order instead of use.
		super(maximumEntries + 1, 1.0f, accessOrder);
		this.maximumEntries = maximumEntries;
	}

	/**
	 * @return The maximum number of mappings allowed by this LruMap.
	 */
	public int getMaximumEntries() {
		return this.maximumEntries;
	}

	/*
	 * (non-Javadoc)
	 * @see java.util.LinkedHashMap#removeEldestEntry(java.util.Map.Entry)
	 */
	@Override
	protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
		// This is checked after each insert and drops the eldest entry once the size exceeds the
		// maximum. Example with maximum 2: put a, put b, get a, put c evicts b.
		return size() > this.maximumEntries;
	}

}
