/*
 * Reads fields out of a wire-protocol payload. It reads 32- and 64-bit integers through
 * org.bson.io.Bits, copies length-prefixed documents out of a ByteBuffer or a byte array into
 * IfxDBObject instances, and reads NUL-terminated UTF-8 strings. The ByteBuffer readers advance
 * the buffer's position, so callers must read fields in wire order. They also depend on the
 * buffer's byte order, which the request parsers set to little-endian before calling.
 */
package com.ibm.nosql.request;

import com.ibm.nosql.client.DBCollection;
import com.ibm.nosql.client.DBObject;
import com.ibm.nosql.client.Session;
import com.ibm.nosql.informix.util.IfxDBObject;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.bson.io.Bits;

public final class MongoMessageUtils {

    @SuppressWarnings("unused")
    private static final int NAMESPACE_INITIAL_CAPACITY = 32;

    public static final int readInt(final byte[] data, final int offset) {
        return Bits.readInt(data, offset);
    }

    public static final long readLong(final byte[] array, final int offset) {
        return Bits.readLong(array, offset);
    }

    public static final DBObject readObject(final Session session, final ByteBuffer payload) {
        return readObject(session, payload, null);
    }

    public static final DBObject readObject(final Session session, final ByteBuffer payload, final DBCollection dbCollection) {
        // Mark and reset peek at the length prefix without consuming it, so the copied bytes keep
        // their own four-byte size; an empty document, for example, copies all 5 bytes: size 5,
        // then its terminating zero.
        payload.mark();
        int objSize = payload.getInt();
        payload.reset();
        // A negative or oversized length is rejected before allocating, so a corrupt prefix cannot
        // trigger a huge allocation or a partial read.
        if (objSize < 0 || payload.remaining() < objSize) {
            throw new RuntimeException("Remaining buffer is less than db object size");
        }
        byte[] remaining = new byte[objSize];
        payload.get(remaining);
        if (dbCollection == null) {
            return new IfxDBObject(remaining);
        } else {
            return new IfxDBObject(remaining, dbCollection);
        }
    }

    public static final DBObject readObject(final Session session, final byte[] payload, final int index) {
        return readObject(session, payload, index, null);
    }

    public static final DBObject readObject(final Session session, final byte[] payload, final int index, final DBCollection dbCollection) {
        int objSize = readInt(payload, index);
        // Comparing against payload.length - index avoids overflow in index + objSize; with length
        // 20, index 8 and size 15, 15 > 12 throws.
        if (objSize < 0 || objSize > payload.length - index) {
            throw new RuntimeException("Remaining buffer is less than db object size");
        }
        byte[] remaining = new byte[objSize];
        for (int i = 0; i < objSize; i++) {
            remaining[i] = payload[index + i];
        }
        if (dbCollection == null) {
            return new IfxDBObject(remaining);
        } else {
            return new IfxDBObject(remaining, dbCollection);
        }
    }

    public static final String readCString(final ByteBuffer payload) {
        int size = 0;

        int index = payload.position();
        // Counts bytes up to the NUL; if none exists, get() throws BufferUnderflowException.
        while (payload.get() != 0x00) {
            size++;
        }
        byte[] name = new byte[size];
        // Rewinds to the string start; for "db.c" followed by NUL the size is 4, four bytes are
        // copied, and the NUL is then consumed so the position ends 5 bytes past the start.
        payload.position(index);
        payload.get(name, 0, size);
        payload.get(); // toss the 0 byte
        return new String(name, Charset.forName("UTF-8"));
    }
}
