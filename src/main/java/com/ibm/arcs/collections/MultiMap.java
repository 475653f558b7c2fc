package com.ibm.arcs.collections;

import java.util.Collection;
import java.util.Map;

/**
 * Defines a map that holds a collection of values against each key.
 * <p>
 * A <code>MultiMap</code> is a Map with slightly different semantics. Putting a value into the map
 * will add the value to a Collection at that key. Getting a value will return a Collection, holding
 * all the values put to that key.
 * <p>
 * For example:
 *
 * <pre>
 * MultiMap mhm = new MultiValueHashMap();
 * mhm.put(&quot;a&quot;, &quot;A&quot;);
 * mhm.put(&quot;a&quot;, &quot;AA&quot;);
 * mhm.put(&quot;b&quot;, &quot;B&quot;);
 * Object obj = mhm.get(&quot;a&quot;); // obj is a Collection containing &quot;A&quot; and &quot;AA&quot;.
 * Object obj2 = mhm.get(&quot;b&quot;); // obj2 is a Collection containing &quot;B&quot;.
 * </pre>
 *
 * The MultiMap interface is incompatible with the Map interface.
 * <ul>
 * <li><code>get(key)</code> returns a {@link java.util.Collection Collection}.</li>
 * <li><code>put(key, value)</code> adds the value to the collection at that key.</li>
 * </ul>
 */
public interface MultiMap extends Map {

	/**
	 * Removes a specific value from map.
	 * <p>
	 * The item is removed from the collection mapped to the specified key. Other values attached to
	 * that key are unaffected.
	 * <p>
	 * If the last value for a key is removed, {@code null} will be returned from a subsequent
	 * {@code get(key)}.
	 *
	 * @param key
	 *            the key to remove from
	 * @param item
	 *            the value to remove
	 * @return the value removed (which was passed in), null if nothing removed
	 */
	Object remove_2(Object key, Object item);

	/**
	 * Gets the number of keys in this map.
	 * <p>
	 * Note that this returns the number of keys in the map, not the number of values in the map.
	 *
	 * @return the number of keys in the map
	 */
	int size();

	/**
	 * Checks whether the map contains the value specified.
	 * <p>
	 * This checks all collections against all keys for the value, returning true if the value is
	 * found in any collection.
	 *
	 * @param value
	 *            the value to search for
	 * @return true if the map contains the value
	 */
	boolean containsValue(Object value);

	/**
	 * Gets the collection mapped to the specified key.
	 * <p>
	 * This method is exactly the same as {@link Map#get(Object)}.
	 *
	 * @param key
	 *            the key to retrieve
	 * @return the <code>Collection</code> mapped to the key, null if no mapping
	 */
	Object get(Object key);

	/**
	 * Adds the value to the collection associated with the specified key.
	 * <p>
	 * Unlike a normal <code>Map</code> the previous value is not replaced. Instead the new value is
	 * added to the collection stored against the key.
	 *
	 * @param key
	 *            the key to store against
	 * @param value
	 *            the value to add to the collection at the key
	 * @return value put
	 */
	Object put(Object key, Object value);

	/**
	 * Removes all values associated with the specified key.
	 * <p>
	 * This is spec'ed to return the <code>Collection</code> of values which were associated with
	 * the specified key.
	 *
	 * @param key
	 *            the key to remove
	 * @return the <code>Collection</code> of values removed, may return null in some implementations
	 */
	Object remove(Object key);

	/**
	 * Gets a collection containing all the values in the map.
	 * Contrary to normal <code>Map</code> implementations this creates a list with
	 * all the values from all keys.
	 *
	 * @return unmodifiableList of the values from all keys in the map
	 */
	Collection values();

}
