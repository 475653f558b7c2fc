/*
 * Keeps an ordered list of values per key, duplicates allowed, behind a reentrant read/write lock
 * so readers may run together while writes are exclusive. A key exists only while its list is
 * non-empty: add creates the list on first use and removeValue drops the key when its last value
 * goes. Readers get copies or new lists, never the stored lists.
 */
package com.ibm.arcs.collections.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class HashMapArrayList<K, V> {

	private final HashMap<K, ArrayList<V>> map;
	private final ReadWriteLock readWriteLock;
	private final Lock readLock;
	private final Lock writeLock;

	// ==============================
	// public methods
	// ==============================
	public HashMapArrayList() {
		this.map = new HashMap<K, ArrayList<V>>();
		this.readWriteLock = new ReentrantReadWriteLock();
		this.readLock = this.readWriteLock.readLock();
		this.writeLock = this.readWriteLock.writeLock();
	}

	public void add(final K key, final V value) {

		this.writeLock.lock();
		try {

			if (this.map.containsKey(key)) {
				final ArrayList<V> values = this.map.get(key);
				values.add(value);
			} else {
				final ArrayList<V> values = new ArrayList<V>();
				values.add(value);
				this.map.put(key, values);
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public void addAll(final K key, final List<V> values) {

		// The write lock is reentrant, so add can take it again inside the loop; holding it across
		// the whole loop means readers see either none of the batch or all of it.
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

			if (this.map.containsKey(key)) {
				ArrayList<V> value = this.map.get(key);
				value.clear();
				value = null;
				this.map.remove(key);
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public void removeValue(final K key, final V value) {

		this.writeLock.lock();
		try {

			if (this.map.containsKey(key)) {
				ArrayList<V> values = this.map.get(key);
				// ArrayList.remove drops only the first equal element: after add(a, 1) twice,
				// removeValue(a, 1) leaves [1] and the key stays.
				values.remove(value);
				if (values.size() == 0) {
					values = null;
					this.map.remove(key);
				}
			}

		} finally {
			this.writeLock.unlock();
		}

	}

	public List<V> get(final K key) {
		this.readLock.lock();
		try {
			// A copy of the stored list is returned, or null for an unknown key.
			final List<V> values = this.map.get(key);
			return values == null ? null : new ArrayList<V>(values);
		} finally {
			this.readLock.unlock();
		}
	}

	public List<K> getKeys(final V value) {
		this.readLock.lock();
		try {
			final ArrayList<K> keys = new ArrayList<K>();
			// Scans every key's list, so the cost grows with the total number of values; the
			// result is empty when no list holds the value.
			for (final K key : this.map.keySet()) {
				final ArrayList<V> values = this.map.get(key);
				if (values.contains(value)) {
					keys.add(key);
				}
			}
			return keys;
		} finally {
			this.readLock.unlock();
		}
	}
}
