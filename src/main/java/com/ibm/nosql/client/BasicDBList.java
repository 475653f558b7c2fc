/*
 * A BasicBSONList usable as a DBObject, with a partial flag kept per list. copy makes a deep copy
 * of nested BasicDBObject and BasicDBList values, while other element values, such as arrays or
 * Binary, are shared with the original.
 */
package com.ibm.nosql.client;

import org.bson.types.BasicBSONList;

/**
 * An array of the listener's client API: a list whose keys are the indexes "0", "1", ...
 */
public class BasicDBList extends BasicBSONList implements DBObject {

    private static final long serialVersionUID = -4415279469780082176L;

    /**
     * Set by markAsPartialObject and never cleared; copy does not carry it over.
     */
    private boolean partialObject = false;

    @Override
    public void markAsPartialObject() {
        partialObject = true;
    }

    @Override
    public boolean isPartialObject() {
        return partialObject;
    }

    /**
     * Copies the elements, nested documents and lists included.
     */
    public Object copy() {
        BasicDBList newCopy = new BasicDBList();
        for (Object val : this) {
            if (val instanceof BasicDBObject) {
                val = ((BasicDBObject) val).copy();
            } else if (val instanceof BasicDBList) {
                val = ((BasicDBList) val).copy();
            }
            newCopy.add(val);
        }
        return newCopy;
    }
}
