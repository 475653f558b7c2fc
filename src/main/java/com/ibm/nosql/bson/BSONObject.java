/*
 * Declares a string-keyed document contract: put, get, remove and test single keys, bulk-copy from
 * another BSONObject or a Map, and view the contents as a Map, key set or entry set.
 */
package com.ibm.nosql.bson;

import java.util.Map;
import java.util.Set;

public interface BSONObject {

    public Object put(String key, Object v);

    public void putAll(BSONObject o);

    public void putAll(Map<String, Object> m);

    public Object get(String key);

    public Map<String, Object> toMap();

    public Object removeField(String key);

    public boolean containsField(String s);

    public Set<String> keySet();

    Set<Map.Entry<String, Object>> entrySet();
}
