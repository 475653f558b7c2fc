package com.ibm.nosql.json.api;

import com.ibm.nosql.bson.BasicBSONEncoder;

/**
 * Encodes documents as plain Mongo BSON.
 */
public class MongoDBEncoder extends BasicBSONEncoder {
}
