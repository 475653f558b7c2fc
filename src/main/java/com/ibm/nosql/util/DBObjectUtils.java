package com.ibm.nosql.util;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;

/**
 * DBObject utilities
 */
public class DBObjectUtils {
	/**
	 * Gets a value from a BSON-object given the key. If key is not found, return null.
	 * Recursively looks up values, should send "."-delimited key.
	 * 
	 * @param obj BSON-object to lookup on
	 * @param key Key to use for lookup.
	 * @return Found value or null if not found
	 */
	public static Object recursiveGet(DBObject obj, String key) {
		// Only the last path segment is guarded. A lookup there that throws
		// IllegalArgumentException or IndexOutOfBoundsException counts as not found.
		if (!key.contains(".")) {
			try {
				return obj.get(key);
			} catch (IllegalArgumentException e) {
				return null;
			} catch (IndexOutOfBoundsException e) {
				return null;
			}
			
		} else {
			String parentKey = key.substring(0, key.indexOf("."));
			String childKey = key.substring(key.indexOf(".") + 1);
			Object parentValue = obj.get(parentKey);
			if (parentValue != null && parentValue instanceof DBObject) {
				return recursiveGet((DBObject)parentValue, childKey);
			} else {
				// didn't find key
				return null;
			}
		}
	}
	
	/**
	 * Sets a value in a BSON-object given the key. If the {@code value} is null, nothing happens.
	 * Recursively navigates object, should send "."-delimited key.
	 *
	 * @param obj BSON-object to set on
	 * @param key Key to use to set on {@code obj}
	 * @param value Value to set. If {@code value} is null, nothing happens
	 */
	public static void recursivePut(DBObject obj, String key, Object value) {
		if (!key.contains(".")) {
			// Intermediate objects are already created before this null check, so recursivePut(o,
			// "a.b", null) still leaves an empty "a" in o.
			if (value == null) return;
			obj.put(key, value);
		} else {
			String parentKey = key.substring(0, key.indexOf("."));
			String childKey = key.substring(key.indexOf(".") + 1);
			Object parentValue = obj.get(parentKey);
			// A missing step, or one holding a non-object value, is replaced by a new
			// BasicDBObject, so any old value at that key is lost.
			if (parentValue == null || !(parentValue instanceof DBObject)) {
				parentValue = new BasicDBObject();
				obj.put(parentKey, parentValue);
			}
			recursivePut((DBObject)parentValue, childKey, value);
		}
	}
	
	/**
	 * Removes a field from {@code obj}.
	 * Recursively navigates object, should send "."-delimited key.
	 * 
	 * @param obj BSON-object to remove from
	 * @param key Key to remove from {@code obj}
	 */
	public static void recursiveRemove(DBObject obj, String key) {
		if (!key.contains(".")) {
			obj.removeField(key);
		} else {
			String parentKey = key.substring(0, key.indexOf("."));
			String childKey = key.substring(key.indexOf(".") + 1);
			Object parentValue = obj.get(parentKey);
			// Removing through a missing or non-object step does nothing.
			if (parentValue == null || !(parentValue instanceof DBObject)) return;
			recursiveRemove((DBObject)parentValue, childKey);
		}
	}
}
