/*
 * Keeps a set of distinct values per key and answers lookups both ways, from a key to its values
 * and from a value to the keys holding it. The mutators take the write lock and the lookup methods
 * take the read lock of one ReentrantReadWriteLock, so lookups may overlap each other but not a
 * write. add creates a key on first use and removeValue deletes it once its set empties, so the
 * methods here never leave a key mapped to an empty set. Lookups return copies or new sets, never
 * the stored ones.
 */
package com.ibm.arcs.collections.map;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map holding a set of values for each key, guarded by a read/write lock.
 *
 */
public class HashMapHashSet<K, V> {

	private final HashMap<K, HashSet<V>> multiMap;
	private final ReadWriteLock readWriteLock;
	private final Lock readLock;
	private final Lock writeLock;

	// ==============================
	// public methods
	// ==============================
	public HashMapHashSet() {
		this.multiMap = new HashMap<K, HashSet<V>>();
		this.readWriteLock = new ReentrantReadWriteLock();
		this.readLock = this.readWriteLock.readLock();
		this.writeLock = this.readWriteLock.writeLock();
	}

	public void add(final K key, final V value) {

		this.writeLock.lock();
		try {

			if (this.multiMap.containsKey(key)) {
				final HashSet<V> values = this.multiMap.get(key);
				// Adding a value already in the set changes nothing, since a HashSet keeps one
				// copy.
				values.add(value);
			} else {
				final HashSet<V> values = new HashSet<V>();
				values.add(value);
				this.multiMap.put(key, values);
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public void addAll(final K key, final Set<V> values) {

		// Reentrancy lets add lock again inside the loop, so the whole batch is applied under one
		// hold of the write lock; an empty set creates no key.
		this.writeLock.lock();
		try {

			for (final V child : values) {
				this.add(key, child);
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public void removeKey(final K key) {

		this.writeLock.lock();
		try {

			if (this.multiMap.containsKey(key)) {
				HashSet<V> value = this.multiMap.get(key);
				value.clear();
				value = null;
				this.multiMap.remove(key);
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public void removeValue(final K key, final V value) {

		this.writeLock.lock();
		try {

			if (this.multiMap.containsKey(key)) {
				HashSet<V> values = this.multiMap.get(key);
				values.remove(value);
				// Removing the emptied key keeps the rule that every stored set holds at least one
				// value; removing a value that isn't there leaves the key as it was.
				if (values.size() == 0) {
					values = null;
					this.multiMap.remove(key);
				}
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public boolean containsKey(final K key) {
		this.readLock.lock();
		try {
			final boolean contains = this.multiMap.containsKey(key);
			return contains;
		} finally {
			this.readLock.unlock();
		}
	}

	public boolean containsValue(final V value) {
		this.readLock.lock();
		try {
			boolean contains = false;
			final Iterator<K> iterator = this.multiMap.keySet().iterator();
			// Stops at the first set holding the value.
			while (iterator.hasNext()) {
				final K key = iterator.next();
				final HashSet<V> values = this.multiMap.get(key);
				if (values.contains(value)) {
					contains = true;
					break;
				}
			}
			return contains;
		} finally {
			this.readLock.unlock();
		}
	}

	public boolean isValueEmpty(final K key) {
		this.readLock.lock();
		try {
			final boolean contains;
			// An unknown key counts as not empty; add always inserts a value and removeValue drops
			// emptied keys, so a known key's set is not empty either while only this class's
			// methods change it.
			if (this.multiMap.containsKey(key)) {
				contains = this.multiMap.get(key).isEmpty();
			} else {
				contains = false;
			}
			return contains;
		} finally {
			this.readLock.unlock();
		}
	}

	public Set<V> get(final K key) {
		this.readLock.lock();
		try {
			// An unknown key yields an immutable empty set instead of null. A known key yields a
			// copy of the stored set.
			Set<V> values = this.multiMap.get(key);
			if (values == null) {
				values = Collections.emptySet();
			} else {
				values = new HashSet<V>(values);
			}
			return values;
		} finally {
			this.readLock.unlock();
		}
	}

	public Set<V> get(final Set<K> keys) {
		this.readLock.lock();
		try {
			final HashSet<V> values = new HashSet<V>();
			// Returns the union of the sets of the listed keys, skipping keys with no mapping: for
			// a→{1,2} and b→{2,3}, the keys {a,b,c} give {1,2,3}, and an empty key set gives an
			// empty result.
			for (final K key : keys) {
				final Set<V> keyValues = this.multiMap.get(key);
				if (keyValues != null) {
					values.addAll(keyValues);
				}
			}
			return values;
		} finally {
			this.readLock.unlock();
		}
	}

	public Set<K> getKeys(final V value) {
		this.readLock.lock();
		try {
			final HashSet<K> keys = new HashSet<K>();
			// Checks every key's set with a hash lookup, so the cost grows with the number of
			// keys.
			for (final K key : this.multiMap.keySet()) {
				final HashSet<V> values = this.multiMap.get(key);
				if (values.contains(value)) {
					keys.add(key);
				}
			}
			return keys;
		} finally {
			this.readLock.unlock();
		}
	}

	public Set<K> getAllKeys() {
		// Returns a copy made under the read lock, so later adds and removes don't show in it.
		this.readLock.lock();
		try {
			return new HashSet<K>(this.multiMap.keySet());
		} finally {
			this.readLock.unlock();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("HashMapHashSet [multiMap=");
		// Each key appears as [key : set], so a→{1} gives "HashMapHashSet [multiMap=[a : [1]]]";
		// keys come in HashMap iteration order, which is not fixed.
		for (final K key : this.multiMap.keySet()) {
			builder.append("[");
			builder.append(key);
			builder.append(" : ");
			builder.append(this.multiMap.get(key));
			builder.append("]");
		}
		builder.append("]");
		return builder.toString();
	}

}
