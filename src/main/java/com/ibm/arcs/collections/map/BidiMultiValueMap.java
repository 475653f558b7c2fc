package com.ibm.arcs.collections.map;

import com.ibm.arcs.basic.Messages;

import java.util.Collection;
import java.util.Set;

/**
 * Provides a multi-value map whose keys can also be looked up by value.
 *
 * @param <K>
 *            the <code>Object</code> type used as the key for looking up the values.
 * @param <V>
 *            the <code>Object</code> type used as the value.
 *
 */
public class BidiMultiValueMap<K, V> {
	/**
	 * Every key/value pair lives here. Lookups by value scan all keys.
	 */
	private final MultiValueMap multiMap = new MultiValueMap();

	/**
	 * Retrieves a <code>Set</code> of the keys of this map.
	 *
	 * @return a <code>Set</code> of the keys of this map.
	 */
	public Set<K> keySet() {
		return multiMap.keySet();
	}

	/**
	 * Retrieves a <code>Collection</code> of the values of this map.
	 *
	 * @return a <code>Collection</code> of the values of this map.
	 */
	public Collection<V> values() {
		return multiMap.values();
	}

	/** Removes all elements from this map. */
	public void clear() {
		multiMap.clear();
	}

	/**
	 * Maps the key value pair specified.
	 *
	 * @param key
	 *            the key in the pair.
	 * @param value
	 *            the value in the pair.
	 */
	public void put(final K key, final V value) {
		if (multiMap.containsValue(value)) {
			// the value is already mapped to some key
		}
		multiMap.put(key, value);
	}

	/**
	 * Finds the key associated with the value specified.
	 *
	 * @param value
	 *            the value whose key is to being sought.
	 * @return the key associated with the value specified.
	 */
	public K getKey(final V value) {
		// Keys are checked in keySet iteration order, and the first key holding the value wins. If
		// several keys hold the same value, which one is returned depends on that order. Throws
		// IllegalArgumentException when no key holds the value.
		final Set<K> keys = multiMap.keySet();
		for (final K key : keys) {
			if (multiMap.containsValue(key, value)) {
				return key;
			}
		}
		throw new IllegalArgumentException(Messages.BidiMultiValueMap_NoKeyAssociatedWithSpecifiedValue);
	}

	/**
	 * Retrieves the value associated with the key specified.
	 *
	 * @param key
	 *            the key for retrieving the value.
	 * @return the value associated with the key. Will be null if no value is associated with the
	 *         key value mapping.
	 */
	public Collection<V> getValues(final K key) {
		final Collection<V> values = multiMap.getCollection(key);
		return values;
	}

	/**
	 * Removes the key value pair associated with the key specified.
	 *
	 * @param key
	 *            the key value associated with the pair that is to be removed.
	 */
	public void remove(final K key) {
		multiMap.remove(key);
	}

	/**
	 * Removes the key value pair associated with the value specified.
	 *
	 * @param value
	 *            the value associated with the pair that is to be removed.
	 */
	public void removeValue(final V value) {
		// Throws through getKey when the value is not mapped. Only the first key found to hold the
		// value loses it.
		final K key = this.getKey(value);
		multiMap.remove_2(key, value);
		// Drops any key left with no values, so keySet does not list keys that map to nothing.
		reapEmptyMappings();
	}

	// ===============================================
	//             private methods
	// ===============================================
	private void reapEmptyMappings() {
		final Set<K> keys = multiMap.keySet();
		for (final K key : keys) {
			if (multiMap.size(key) == 0) {
				multiMap.remove(key);
			}
		}
	}
}
