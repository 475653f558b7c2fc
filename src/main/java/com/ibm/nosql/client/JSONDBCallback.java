/*
 * Makes the JSON parser produce client documents: objects become BasicDBObject and arrays become
 * BasicDBList. Nested parsing gets a fresh callback of the same kind.
 */
package com.ibm.nosql.client;

import org.bson.BSONObject;

import com.mongodb.util.JSONCallback;

/**
 * JSON parser callback that builds the client API's documents, with the extended JSON forms
 * ($oid, $date, $regex, ...) turned into their BSON values.
 */
public class JSONDBCallback extends JSONCallback implements DBCallback {

    @Override
    public BSONObject create() {
        return new BasicDBObject();
    }

    @Override
    protected BSONObject createList() {
        return new BasicDBList();
    }

    @Override
    public org.bson.BSONCallback createBSONCallback() {
        return new JSONDBCallback();
    }
}
