/*
 * An ordered BSON document for the client API that adds a chainable append, a partial-object flag
 * and a copy that rebuilds nested containers. The flag starts false and is only ever set by
 * markAsPartialObject; nothing shown clears it.
 */
package com.ibm.nosql.client;

import java.util.Map;

import org.bson.BasicBSONObject;

/**
 * An ordered document of the listener's client API.
 */
public class BasicDBObject extends BasicBSONObject implements DBObject {

    private static final long serialVersionUID = -4415279469780082175L;

    private boolean partialObject = false;

    public BasicDBObject() {
    }

    public BasicDBObject(final int size) {
        super(size);
    }

    public BasicDBObject(final String key, final Object value) {
        super(key, value);
    }

    @SuppressWarnings("rawtypes")
    public BasicDBObject(final Map map) {
        super(map);
    }

    @Override
    public BasicDBObject append(final String key, final Object val) {
        // put replaces any value already under the key, and returning this lets calls chain, as in
        // new BasicDBObject("a", 1).append("b", 2).
        put(key, val);
        return this;
    }

    @Override
    public void markAsPartialObject() {
        partialObject = true;
    }

    @Override
    public boolean isPartialObject() {
        return partialObject;
    }

    /**
     * Copies the fields one level deep: nested documents and lists are copied as well.
     */
    public Object copy() {
        // The map constructor takes every top-level entry first. The loop then replaces nested
        // BasicDBObject values with their own copies, recursing through nested documents, and
        // nested BasicDBList values with their copies. Other values stay shared, and the new
        // object starts with the partial flag false.
        BasicDBObject newCopy = new BasicDBObject(this.toMap());
        for (String field : keySet()) {
            Object val = get(field);
            if (val instanceof BasicDBObject) {
                newCopy.put(field, ((BasicDBObject) val).copy());
            } else if (val instanceof BasicDBList) {
                newCopy.put(field, ((BasicDBList) val).copy());
            }
        }
        return newCopy;
    }
}
