/*
 * Decodes BSON from a byte array or a stream into a DBObject. It drives the inherited
 * BasicBSONDecoder with a DefaultDBCallback bound to the given collection, and that callback
 * chooses each document's class. FACTORY hands out a new decoder on every call.
 */
package com.ibm.nosql.client;

import java.io.IOException;
import java.io.InputStream;

import org.bson.BasicBSONDecoder;

/**
 * Decodes BSON into the client API's documents.
 */
public class DefaultDBDecoder extends BasicBSONDecoder implements DBDecoder {

    public static final DBDecoderFactory FACTORY = new DBDecoderFactory() {
        @Override
        public DBDecoder create() {
            return new DefaultDBDecoder();
        }
    };

    @Override
    public DBCallback getDBCallback(final DBCollection collection) {
        return new DefaultDBCallback(collection);
    }

    @Override
    public DBObject decode(final byte[] bytes, final DBCollection collection) {
        DBCallback callback = getDBCallback(collection);
        // Clearing the callback first means get() returns only the document decoded by this call.
        callback.reset();
        decode(bytes, callback);
        // The callback's top-level object is returned cast to DBObject; with a null collection it
        // is a BasicDBObject.
        return (DBObject) callback.get();
    }

    @Override
    public DBObject decode(final InputStream in, final DBCollection collection) throws IOException {
        DBCallback callback = getDBCallback(collection);
        callback.reset();
        decode(in, callback);
        return (DBObject) callback.get();
    }
}
