/*
 * Maps field names to DBFieldInfo entries that each hold a sample value of the field's type, based
 * on collection.sampleSchema over SAMPLE_ROWLIMIT rows. Each schema key loses its first character
 * and _id is skipped. Type names are matched ignoring case, the first type recorded for a key
 * wins, and unknown types are left out. A null or empty sample gives an empty map.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.types.ObjectId;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * builds a data structure of fields and data types from a sample of the collection
 */
public class DBQueryDataTypes {
	private static boolean useSample_ = true;
	/**
	 * The row count passed to sampleSchema. It is not final, so other code in this package can
	 * change the sample size.
	 */
	static int SAMPLE_ROWLIMIT = 20;

	public static HashMap<String, DBFieldInfo> populateDataTypes(
		DBCollection collection, ArrayList<DBQueryTask> tasks) {
		// The result comes only from sampling the collection.
		return populateDataTypes(collection);
	}

	private static HashMap<String, DBFieldInfo> populateDataTypes(DBCollection collection) {
		BasicDBObject sampleSchema_ = collection.sampleSchema(SAMPLE_ROWLIMIT);
		HashMap<String, DBFieldInfo> dataTypes = new HashMap<String, DBFieldInfo>();
		if (sampleSchema_ == null || sampleSchema_.isEmpty()) {
			return new HashMap<String, DBFieldInfo>();
		}
		
		// For each field, get the data type from the sample.
		Iterator<Map.Entry<String, Object>> iter = sampleSchema_.entrySet().iterator();
		String key = null;
		String value = null; // data type name from the sample
		int pos = 0;

		while (iter.hasNext()) {
			Map.Entry<String, Object> entry = iter.next();
			// The key begins with a tag char, drop it
			key = entry.getKey().substring(1);
			if (key.equalsIgnoreCase("_id")) {
				continue; // do not add _id to the data types map
			}
			// for Object fields there may be a label
			value = (String) entry.getValue();
			// Only a ';' after the first character triggers trimming of the type text. A value
			// with no ';', or one that starts with ';', is compared as it stands.
			pos = value.indexOf(";");
			if (pos > 0) {
				value = value.substring(pos + 6);
			}
			// A key already mapped keeps its first type, so the first match in the schema's
			// iteration order wins.
			if (dataTypes.containsKey(key)) {
				// do nothing
			} else if (value.equalsIgnoreCase("ObjectId")) {
				dataTypes.put(key, new DBFieldInfo(key, new ObjectId()));
			} else if (value.equalsIgnoreCase("Object")) {
				DBFieldInfo finfo = new DBFieldInfo(key, new Byte[97]);
				// Object fields carry no typed sample and are flagged must-decode instead.
				finfo.setMustDecode(true);
				dataTypes.put(key, finfo);
			} else if (value.equalsIgnoreCase("string")) {
				dataTypes.put(key, new DBFieldInfo(key, (String) "string"));
			} else if (value.equalsIgnoreCase("integer")) {
				dataTypes.put(key, new DBFieldInfo(key, (Integer) new Integer(0)));
			} else if (value.equalsIgnoreCase("long")) {
				dataTypes.put(key, new DBFieldInfo(key, (Long) new Long(0)));
			} else if (value.equalsIgnoreCase("double")) {
				dataTypes.put(key, new DBFieldInfo(key, (Double) new Double(1.2)));
			} else if (value.equalsIgnoreCase("float")) {
				dataTypes.put(key, new DBFieldInfo(key, (Double) new Double(0.0)));
			} else if (value.equalsIgnoreCase("boolean")) {
				dataTypes.put(key, new DBFieldInfo(key, (Boolean) new Boolean(true)));
			} else if (value.equalsIgnoreCase("byte")) {
				dataTypes.put(key, new DBFieldInfo(key, (Byte[]) new Byte['a']));
			} else if (value.equalsIgnoreCase("Date")) {
				dataTypes.put(key, new DBFieldInfo(key, (Date) new Date()));
			} else if (value.equalsIgnoreCase("Timestamp")) {
				dataTypes.put(key, new DBFieldInfo(key, (Timestamp) new Timestamp(0)));
			} else if (value.equalsIgnoreCase("array")) {
				// Array keys lose their first and last characters as well, so a six-character key
				// yields four. A key shorter than two characters throws
				// StringIndexOutOfBoundsException.
				String newkey = key.substring(1, key.length()-1);
				DBFieldInfo finfo = new DBFieldInfo(newkey, null);
				finfo.setIsArray(true);
				finfo.setMustDecode(true);
				dataTypes.put(newkey, finfo);
			}
		}
		return dataTypes;
	}

	private static HashMap<String, DBFieldInfo> populateDataTypes(ArrayList<DBQueryTask> tasks) {
		HashMap<String, DBFieldInfo> dataTypes = new HashMap<String, DBFieldInfo>();
		return dataTypes;
	}
}
