/*
 * Encodes a single document as BSON into a buffer the caller supplies. The inherited encoder is
 * bound to that buffer only for the length of the call. FACTORY gives a new encoder on every call.
 */
package com.ibm.nosql.client;

import org.bson.BSONObject;
import org.bson.BasicBSONEncoder;
import org.bson.io.OutputBuffer;

/**
 * Encodes documents as BSON.
 */
public class DefaultDBEncoder extends BasicBSONEncoder implements DBEncoder {

    public static final DBEncoderFactory FACTORY = new DBEncoderFactory() {
        @Override
        public DBEncoder create() {
            return new DefaultDBEncoder();
        }
    };

    @Override
    public int writeObject(final OutputBuffer buf, final BSONObject doc) {
        set(buf);
        try {
            return putObject(doc);
        } finally {
            // Unbinding in finally releases the buffer even when encoding throws, so the encoder
            // can be reused with another buffer.
            done();
        }
    }
}
