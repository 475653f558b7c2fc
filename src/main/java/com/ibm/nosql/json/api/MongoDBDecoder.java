/*
 * A decoder whose callback builds API documents and lists and adds no _id, because it is made with
 * a null id.
 */
package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BSONCallback;
import com.ibm.nosql.bson.BasicBSONDecoder;

/**
 * Decodes plain Mongo BSON into BasicDBObjects and BasicDBLists.
 */
public class MongoDBDecoder extends BasicBSONDecoder {

    @Override
    protected BSONCallback createCallback() {
        return new DefaultDBCallback(null, null);
    }
}
