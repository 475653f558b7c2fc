/*
 * A decoding callback that builds API document and list types. It can seed the top-level document
 * with a known _id taken from outside the encoded bytes.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BasicBSONCallback;

/**
 * Builds BasicDBObjects and BasicDBLists while a document is decoded. A document read from the
 * DATA column has no _id; the id read from the ID column is put in front as its _id.
 */
public class DefaultDBCallback extends BasicBSONCallback implements DBCallback {

    private final Object id_;

    public DefaultDBCallback(DBCollection collection, Object id) {
        id_ = id;
    }

    @Override
    public org.bson.BSONObject create() {
        return new BasicDBObject();
    }

    @Override
    protected org.bson.BSONObject createList() {
        return new BasicDBList();
    }

    @Override
    public org.bson.BSONCallback createBSONCallback() {
        return new DefaultDBCallback(null, null);
    }

    @Override
    public void objectStart(boolean array) {
        super.objectStart(array);
        // Lists never receive the _id, and callbacks made by createBSONCallback carry no id, so
        // they add none.
        if (id_ != null && !array)
            cur().put("_id", id_);
    }
}
