/*
 * Checks Response both ways: serializing a reply into the little-endian wire layout, and reading
 * the error document back out of a reply. The expected header is read field by field from a
 * ByteBuffer, so a field written in the wrong order or width shifts every later read and fails.
 */
package com.ibm.nosql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.junit.Test;

public class ResponseTest {

    @Test
    public void toBytesLaysOutAnOpReply() throws Exception {
        DBObject first = new BasicDBObject("a", 1);
        DBObject second = new BasicDBObject("b", "x");
        // As the reads below trace it, 7 and 42 land in the header after the length, 3 becomes the
        // starting index, 0 the flags and 99 the cursor id.
        Response response = new Response(new ServerAddress(), Arrays.asList(first, second), 7, 42,
                OpCode.OP_REPLY.getValue(), 3, 0, 99L);
        byte[] bytes = response.toBytes();

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(bytes.length, buffer.getInt());
        assertEquals(7, buffer.getInt());
        assertEquals(42, buffer.getInt());
        assertEquals(OpCode.OP_REPLY, OpCode.lookup(buffer.getInt()));
        assertEquals(0, buffer.getInt());
        assertEquals(99L, buffer.getLong());
        assertEquals(3, buffer.getInt());
        // The document count, 2, comes from the list and is not passed in.
        assertEquals(2, buffer.getInt());
        BasicBSONDecoder decoder = new BasicBSONDecoder();
        byte[] rest = Arrays.copyOfRange(bytes, buffer.position(), bytes.length);
        BSONObject decoded = decoder.readObject(rest);
        assertEquals(1, decoded.get("a"));
        // Each BSON document begins with its own int32 total length, so that prefix is the offset
        // where the second document starts.
        int firstLength = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN).getInt();
        assertEquals("x", decoder.readObject(Arrays.copyOfRange(rest, firstLength, rest.length)).get("b"));
    }

    @Test
    public void getErrorReadsTheErrorDocument() throws Exception {
        ServerAddress address = new ServerAddress();
        DBObject error = new BasicDBObject("code", -239).append("ok", 0.0).append("errmsg", "duplicate value");
        // Flags 2 with a document holding errmsg and code yields an error, while flags 0 with ok
        // 1.0 below yields null.
        Response failed = new Response(address, Arrays.asList(error), 1, 2, 1, 0, 2, 0L);
        assertEquals("duplicate value", failed.getError().getError());
        assertEquals(-239, failed.getError().getCode());

        Response ok = new Response(address, Arrays.<DBObject>asList(new BasicDBObject("ok", 1.0)), 1, 2, 1, 0, 0, 0L);
        assertNull(ok.getError());
    }
}
