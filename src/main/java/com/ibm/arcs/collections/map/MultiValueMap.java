/*
 * Map from each key to an ArrayList of its values, backed by a HashMap with no synchronization.
 * put appends, remove_2 takes out one value and drops the key once its list is empty, and size
 * counts keys while size(key) counts values; get, entrySet and keySet expose the live lists and
 * entries, whereas values() returns a copied snapshot.
 */
package com.ibm.arcs.collections.map;

import com.ibm.arcs.collections.MultiMap;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link MultiMap} that holds the values of each key in an {@link ArrayList}, in the order they
 * were put. A key whose last value is removed is dropped, so no key maps to an empty list.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MultiValueMap extends AbstractMap implements MultiMap {

	private final Map<Object, List> map = new HashMap<Object, List>();

	public MultiValueMap() {
	}

	@Override
	public Object put(Object key, Object value) {
		List values = map.get(key);
		if (values == null) {
			values = new ArrayList();
			map.put(key, values);
		}
		values.add(value);
		// Returns the value just added, not a previously mapped value as Map.put does.
		return value;
	}

	/**
	 * Adds all values to the list of the key.
	 *
	 * @return true if the map changed
	 */
	public boolean putAll(Object key, Collection values) {
		if (values == null || values.isEmpty()) {
			return false;
		}
		for (Object value : values) {
			put(key, value);
		}
		return true;
	}

	@Override
	public void putAll(Map other) {
		for (Iterator it = other.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			// Each entry's value is appended as a single value under its key.
			put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * @return the live list of values of the key, or null
	 */
	@Override
	public Object get(Object key) {
		return map.get(key);
	}

	public Collection getCollection(Object key) {
		return map.get(key);
	}

	/**
	 * @return the list of values that were held for the key, or null
	 */
	@Override
	public Object remove(Object key) {
		return map.remove(key);
	}

	@Override
	public Object remove_2(Object key, Object item) {
		List values = map.get(key);
		// List.remove drops only the first equal item, so with duplicates one copy stays; null is
		// returned both for an unknown key and for an item not in its list.
		if (values == null || !values.remove(item)) {
			return null;
		}
		if (values.isEmpty()) {
			map.remove(key);
		}
		return item;
	}

	/**
	 * @return the number of keys
	 */
	@Override
	public int size() {
		return map.size();
	}

	/**
	 * @return the number of values of the key, 0 if it has none
	 */
	public int size(Object key) {
		List values = map.get(key);
		return values == null ? 0 : values.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// Scans every list, so the cost grows with the total number of values.
		for (List values : map.values()) {
			if (values.contains(value)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsValue(Object key, Object value) {
		List values = map.get(key);
		return values != null && values.contains(value);
	}

	@Override
	public Set keySet() {
		return map.keySet();
	}

	/**
	 * @return an unmodifiable list of the values of all keys
	 */
	@Override
	public Collection values() {
		// Example: a->[1,2] and b->[3] give a list of 1, 2 and 3, with keys in HashMap order;
		// later puts do not show in it.
		List all = new ArrayList();
		for (List values : map.values()) {
			all.addAll(values);
		}
		return Collections.unmodifiableList(all);
	}

	/**
	 * @return the live entries, each mapping a key to the list of its values
	 */
	@Override
	public Set entrySet() {
		return map.entrySet();
	}

	@Override
	public void clear() {
		map.clear();
	}
}
