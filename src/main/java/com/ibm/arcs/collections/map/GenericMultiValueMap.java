/*
 * Adapts the raw, untyped MultiValueMap to the typed GenericMultiMap interface: each method
 * forwards to the wrapped mvm and casts what comes back. The values stored for a key are treated
 * as a List. The Map-style get and remove reduce that list to its first element, while getMulti
 * and removeMulti hand back the whole list. set and setAll replace a key's values by removing the
 * key before adding, whereas put and putAll(key, values) add to the values already there. entrySet
 * builds a one-value-per-key snapshot, and multiValueEntrySet passes on the wrapped map's entries
 * with their lists.
 */
package com.ibm.arcs.collections.map;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A generic multi-value map backed by a {@link MultiValueMap}. {@code get()} returns the first
 * value held for a key, {@code getMulti()} returns all of them.
 *
 * @param <K>
 *            the key type
 * @param <V>
 *            the value type
 */

public class GenericMultiValueMap<K, V> implements GenericMultiMap<K, V> {

	/**
	 * Created once in the constructor and never reassigned; equals, hashCode and toString all
	 * defer to it.
	 */
	private final MultiValueMap mvm;

	public GenericMultiValueMap() {
		mvm = new MultiValueMap();
	}

	@Override
	public int size() {
		return mvm.size();
	}

	public int size(final K key) {
		return mvm.size(key);
	}

	@Override
	public boolean isEmpty() {
		return mvm.isEmpty();
	}

	@Override
	public boolean containsKey(final Object key) {
		return mvm.containsKey(key);
	}

	@Override
	public boolean containsValue(final Object value) {
		return mvm.containsValue(value);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V get(final Object key) {
		final List<V> retVal = (List<V>) mvm.get(key);
		// A missing key and a key whose list is empty both give null, so null can't tell the two
		// apart; a stored null first value also reads back as null.
		if ((retVal == null) || retVal.isEmpty()) {
			return null;
		}
		return retVal.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<V> getMulti(final K key) {
		final List<V> retVal = (List<V>) mvm.get(key);
		return retVal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V set(final K key, final V value) {
		// Removing first makes the new value the only one: for a key holding [x, y], set(key, z)
		// leaves [z].
		mvm.remove(key);
		final V valueAdded = (V) mvm.put(key, value);
		return valueAdded;
	}

	@Override
	public boolean setAll(final K key, final Collection<V> values) {
		mvm.remove(key);
		return mvm.putAll(key, values);
	}

	@SuppressWarnings("unchecked")
	@Override
	public V put(final K key, final V value) {
		final V valueAdded = (V) mvm.put(key, value);
		return valueAdded;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove(final Object key) {
		// Unlike Map.remove, every value of the key is dropped but only the first one is returned;
		// for [x, y] the result is x.
		final List<V> valuesRemoved = (List<V>) mvm.remove(key);
		if ((valuesRemoved == null) || valuesRemoved.isEmpty()) {
			return null;
		}
		return valuesRemoved.get(0);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<V> removeMulti(final K key) {
		final List<V> valuesRemoved = (List<V>) mvm.remove(key);
		return valuesRemoved;
	}

	@SuppressWarnings("unchecked")
	@Override
	public V remove_2(K key, V value) {
		final V valueRemoved = (V) mvm.remove_2(key, value);
		return valueRemoved;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void putAll(final Map<? extends K, ? extends V> map) {
		mvm.putAll(map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean putAll(final K key, final Collection<V> values) {
		return mvm.putAll(key, values);
	}

	@Override
	public void clear() {
		mvm.clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<K> keySet() {
		final Set<K> keySet = mvm.keySet();
		return keySet;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Collection<V> values() {
		final Collection<V> values = mvm.values();
		return values;
	}

	/**
	 * Returns one entry per key, holding the first value of that key.
	 */
	@Override
	public Set<java.util.Map.Entry<K, V>> entrySet() {
		// A fresh HashSet is filled on each call, so changes to the set or its entries don't reach
		// the map.
		final Set<Map.Entry<K, V>> entrySet = new HashSet<Map.Entry<K, V>>();
		for (final Iterator iterator = mvm.keySet().iterator(); iterator.hasNext();) {
			final K key = (K) iterator.next();
			// Only the first value of each key appears; a key holding [x, y] yields the single
			// entry key=x.
			final V value = ((List<V>) mvm.get(key)).get(0);
			entrySet.add(new Entry<K, V>(key, value));
		}
		return entrySet;
	}

	static class Entry<K, V> implements Map.Entry<K, V> {
		final K key;
		V value;

		Entry(final K key, final V value) {
			this.value = value;
			this.key = key;
		}

		@Override
		public final K getKey() {
			return this.key;
		}

		@Override
		public final V getValue() {
			return this.value;
		}

		@Override
		public final V setValue(final V newValue) {
			// This changes only this entry object, which entrySet built as a separate copy.
			final V oldValue = this.value;
			this.value = newValue;
			return oldValue;
		}

		@Override
		public final boolean equals(final Object other) {
			// Matches any Map.Entry with an equal key and value, not only this class; the ==
			// checks let a null key or value match null.
			if (!(other instanceof Map.Entry)) {
				return false;
			}
			final Map.Entry e = (Map.Entry) other;
			final Object k1 = getKey();
			final Object k2 = e.getKey();
			if ((k1 == k2) || ((k1 != null) && k1.equals(k2))) {
				final Object v1 = getValue();
				final Object v2 = e.getValue();
				if ((v1 == v2) || ((v1 != null) && v1.equals(v2))) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final int hashCode() {
			// Uses the Map.Entry hash rule, key hash XOR value hash, so equal entries hash alike;
			// hashes 6 and 3 give 5, and a null side counts as 0.
			return ((this.key == null) ? 0 : this.key.hashCode()) ^ ((this.value == null) ? 0 : this.value.hashCode());
		}

		@Override
		public final String toString() {
			return getKey() + "=" + getValue();
		}

	}

	@SuppressWarnings("unchecked")
	public Set<Map.Entry<K, List<V>>> multiValueEntrySet() {
		final Set<Map.Entry<K, List<V>>> entrySet = mvm.entrySet();
		return entrySet;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return mvm.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		// Equality rests wholly on the wrapped maps, the same thing hashCode uses, so equal maps
		// hash alike.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof GenericMultiValueMap<?, ?>)) {
			return false;
		}
		final GenericMultiValueMap<?, ?> other = (GenericMultiValueMap<?, ?>) obj;
		if (this.mvm == null) {
			if (other.mvm != null) {
				return false;
			}
		} else if (!this.mvm.equals(other.mvm)) {
			return false;
		}

		return true;
	}

	private boolean equalKeys(final GenericMultiValueMap<?, ?> other) {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("GenericMultiValueMap [mvm=");
		builder.append(this.mvm);
		builder.append("]");
		return builder.toString();
	}

}
