package com.ibm.arcs.collections.map;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Each key holds a list of values. The plain Map methods see one value per key, and the Multi
 * methods see all of them.
 */
public interface GenericMultiMap<K, V> extends Map<K, V> {
	/**
	 * Retrieves a List of values for the key.
	 *
	 * @param key The key to look up the values for the entry
	 * @return The values
	 */
	List<V> getMulti(K key);

	/**
	 * Replaces all values of the key with the given value.
	 *
	 * @param key the key to store against
	 * @param value the new single value for the key
	 * @return the value added
	 */
	V set(K key, V value);

	/**
	 * Replaces every value held for the key with the given values.
	 */
	boolean setAll(K key, Collection<V> values);

	/**
	 * Adds the value to the values held for the given key.
	 *
	 * @see Map#put(Object, Object)
	 */
	@Override
	V put(K key, V value);

	/**
	 * Adds each given value to those already held for the key. Existing values are kept.
	 */
	boolean putAll(K key, Collection<V> values);

	/**
	 * Removes all values of the key from the GenericMultiValueMap.
	 *
	 * @param key the key to remove
	 * @return the values removed
	 */
	List<V> removeMulti(K key);

	/**
	 * Removes a single value from the values held for the key.
	 *
	 * @param key the key to remove from
	 * @param value the value to remove
	 * @return the value removed
	 */
	V remove_2(K key, V value);

}
