/*
 * Gives this package an ordered document type that is also an org.bson BasicBSONObject, so the
 * org.bson encoder and decoder can use it directly.
 */
package com.ibm.nosql.bson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A document as an ordered map of field names to values.
 */
public class BasicBSONObject extends org.bson.BasicBSONObject implements BSONObject {

    private static final long serialVersionUID = -4415279469780082174L;

    public BasicBSONObject() {
        super();
    }

    public BasicBSONObject(int size) {
        super(size);
    }

    public BasicBSONObject(String key, Object value) {
        super(key, value);
    }

    public BasicBSONObject(Map<String, Object> m) {
        super(m);
    }

    /**
     * Copies field by field through put, so a key that is already present takes the new value.
     */
    public void putAll(BSONObject o) {
        for (String k : o.keySet()) {
            put(k, o.get(k));
        }
    }

    public Map<String, Object> toMap() {
        // Returns a new shallow copy in field order; changing the copy leaves this document
        // unchanged.
        return new LinkedHashMap<String, Object>(this);
    }
}
