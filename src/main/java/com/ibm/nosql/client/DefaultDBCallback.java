/*
 * Creates the documents the BSON decoder fills in. Arrays become BasicDBList. Other documents take
 * the class the collection registers, either for the top level or for the dotted field path, and
 * fall back to BasicDBObject. FACTORY builds one callback per collection, and nested decoding gets
 * a new callback bound to the same collection.
 */
package com.ibm.nosql.client;

import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONCallback;

/**
 * Decoder callback that builds the client API's documents: {@link BasicDBObject} and
 * {@link BasicDBList}, or the object and internal classes set on the collection.
 */
public class DefaultDBCallback extends BasicBSONCallback implements DBCallback {

    public static final DBCallbackFactory FACTORY = new DBCallbackFactory() {
        @Override
        public DBCallback create(final DBCollection collection) {
            return new DefaultDBCallback(collection);
        }
    };

    private final DBCollection collection;

    public DefaultDBCallback(final DBCollection collection) {
        this.collection = collection;
    }

    @Override
    public BSONObject create() {
        return create(false, null);
    }

    @Override
    protected BSONObject createList() {
        return new BasicDBList();
    }

    @Override
    public BSONObject create(final boolean array, final List<String> path) {
        if (array) {
            return new BasicDBList();
        }
        if (collection != null) {
            Class<?> c;
            // A null or empty path means the top-level document, which uses the collection's
            // object class.
            if (path == null || path.isEmpty()) {
                c = collection.getObjectClass();
            } else {
                // The path parts are joined with dots, so ["address","geo"] becomes "address.geo",
                // the key passed to getInternalClass.
                StringBuilder fullPath = new StringBuilder();
                for (String part : path) {
                    if (fullPath.length() > 0) {
                        fullPath.append('.');
                    }
                    fullPath.append(part);
                }
                c = collection.getInternalClass(fullPath.toString());
            }
            // A registered class that is not a DBObject is ignored and BasicDBObject is used.
            // newInstance needs an accessible no-arg constructor, and a failure there surfaces as
            // NosqlInternalException.
            if (c != null && DBObject.class.isAssignableFrom(c)) {
                try {
                    return (DBObject) c.newInstance();
                } catch (InstantiationException e) {
                    throw new NosqlInternalException("can't instantiate a : " + c, e);
                } catch (IllegalAccessException e) {
                    throw new NosqlInternalException("can't instantiate a : " + c, e);
                }
            }
        }
        // This fallback also applies when there is no collection at all.
        return new BasicDBObject();
    }

    @Override
    public org.bson.BSONCallback createBSONCallback() {
        return new DefaultDBCallback(collection);
    }
}
