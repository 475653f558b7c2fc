/*
 * Turns BSON bytes into this package's objects by running org.bson's decoder with a
 * BasicBSONCallback and returning what the callback built. readObjectField reuses the same path
 * for a single value by wrapping it in a one-field document. Subclasses change the result types,
 * or use the stored id, by overriding the createCallback methods.
 */
package com.ibm.nosql.bson;

import com.ibm.nosql.bson.types.ObjectId;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BSON into this package's objects; the parsing itself is done by org.bson.
 */
public class BasicBSONDecoder implements BSONDecoder {

    /**
     * One org.bson decoder per instance, used by both decode methods.
     */
    private final org.bson.BasicBSONDecoder decoder_ = new org.bson.BasicBSONDecoder();

    public BSONObject readObject(byte[] b) {
        BSONCallback c = createCallback();
        decode(b, c);
        return (BSONObject) c.get();
    }

    public BSONObject readObject(byte[] b, Object id) {
        BSONCallback c = createCallback(id);
        decode(b, c);
        return (BSONObject) c.get();
    }

    public Object readObjectField(byte[] b, boolean readCString) {
        // Null or empty input gives null.
        if (b == null || b.length == 0)
            return null;
        // a whole document, as a projection of fields gives, is read as that document
        if (!readCString && b.length >= 5 && b[b.length - 1] == 0
                && (b[0] & 0xff | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24) == b.length)
            return readObject(b);
        // wrap the element in a document of one field, decode it and take the value back
        int nameLen = readCString ? 0 : 2;
        // Leaves room for the length, the element, the name "v\0" when the input carries none, and
        // the closing 0. For example, an int 42 given as {0x10, 42, 0, 0, 0} makes doc {12,0,0,0,
        // 0x10,'v',0, 42,0,0,0, 0}, which decodes to {v: 42}.
        byte[] doc = new byte[4 + b.length + nameLen + 1];
        int len = doc.length;
        // The total length is written little-endian, as BSON requires.
        doc[0] = (byte) len;
        doc[1] = (byte) (len >>> 8);
        doc[2] = (byte) (len >>> 16);
        doc[3] = (byte) (len >>> 24);
        doc[4] = b[0];
        if (readCString) {
            // With readCString set, the input already carries its own name after the type byte, so
            // it is copied whole.
            System.arraycopy(b, 1, doc, 5, b.length - 1);
        } else {
            // Without it, the name "v" goes between the type byte and the value, matching what
            // encodeObjectField strips.
            doc[5] = 'v';
            doc[6] = 0;
            System.arraycopy(b, 1, doc, 7, b.length - 1);
        }
        doc[len - 1] = 0;
        BSONObject o = readObject(doc);
        // The document has one field, so its first value is the result; an empty document gives
        // null.
        for (String k : o.keySet())
            return o.get(k);
        return null;
    }

    public Object decodeObjectId(byte[] b) {
        return new ObjectId(b);
    }

    public int decode(byte[] b, BSONCallback callback) {
        return decoder_.decode(b, callback);
    }

    public int decode(InputStream in, BSONCallback callback) throws IOException {
        return decoder_.decode(in, callback);
    }

    protected BSONCallback createCallback() {
        return new BasicBSONCallback();
    }

    /**
     * A plain BSON callback has no place for the id; subclasses that read stored documents
     * put it in.
     */
    protected BSONCallback createCallback(Object id) {
        // Ignores id by default, so readObject with an id gives the same result as without one.
        return createCallback();
    }
}
