/*
 * Walks a dotted key down through nested BSON objects and tests the value found there against one
 * wanted value. A list field is tried whole first, then element by element.
 */
package com.ibm.nosql.util.matcher;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.BSONObject;

/**
 * Matches a document whose field, named by a key that may be a dotted path, equals a value. A
 * field that holds a list matches when one of its elements does, numbers compare by value and a
 * Pattern value matches the strings it finds.
 */
public class BsonMatcherKeyValue implements BsonMatcher {

	private final String key;
	private final Object value;

	public BsonMatcherKeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public boolean matches(BSONObject document) {
		return matchesValue(get(document, key));
	}

	private static Object get(Object document, String path) {
		Object current = document;
		// A part that meets a non-object ends the walk with null; for example "a.b" on {a: 5}
		// gives null. A broken path therefore compares like a missing field.
		for (String part : path.split("\\.")) {
			if (current instanceof BSONObject) {
				current = ((BSONObject) current).get(part);
			} else {
				return null;
			}
		}
		return current;
	}

	private boolean matchesValue(Object found) {
		if (equal(found, value)) {
			return true;
		}
		// A wanted list is compared only against the whole field, never against each element.
		if (found instanceof List && !(value instanceof List)) {
			for (Object element : (List<?>) found) {
				if (equal(element, value)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean equal(Object found, Object wanted) {
		if (found == null || wanted == null) {
			// Null matches only null, so a wanted null also matches a field that is absent.
			return found == wanted;
		}
		if (found instanceof Number && wanted instanceof Number) {
			// Comparing as doubles makes Integer 5, Long 5 and Double 5.0 all equal.
			return ((Number) found).doubleValue() == ((Number) wanted).doubleValue();
		}
		if (wanted instanceof Pattern && found instanceof String) {
			return ((Pattern) wanted).matcher((String) found).find();
		}
		return found.equals(wanted);
	}
}
