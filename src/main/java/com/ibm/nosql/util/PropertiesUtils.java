/*
 * Copies every entry of a Properties object into a new BasicDBObject with string values. When sort
 * is true, keys are inserted in their natural sorted order; otherwise they follow the key set's
 * iteration order.
 */
package com.ibm.nosql.util;

import com.ibm.nosql.client.BasicDBObject;
import com.ibm.nosql.client.DBObject;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

public final class PropertiesUtils {

	public static DBObject convertToDBObject(Properties properties, boolean sort) {
		DBObject doc = new BasicDBObject();

		if (sort) {
			// Sorting through a TreeSet needs keys that compare with each other, and each key is
			// then cast to String.
			TreeSet<Object> keys = new TreeSet<Object>(properties.keySet());
			for (final Iterator<Object> i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				doc.put(key, properties.getProperty(key).toString());
			}
		} else {
			for (final Object key : properties.keySet()) {
				doc.put(key.toString(), properties.get(key).toString());
			}
		}

		return doc;
	}

}
