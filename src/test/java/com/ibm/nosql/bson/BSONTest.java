/*
 * Checks that this package's BSON encoder and decoder match the org.bson library byte for byte. A
 * document built from this package's types must encode to the same bytes as the same document
 * built from org.bson types. Decoding must give back this package's ObjectId and Binary rather
 * than the org.bson ones, and single fields must survive a round trip.
 */
package com.ibm.nosql.bson;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.Encoder;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

public class BSONTest {

    /**
     * Builds one document with a field of each kind under test: an ObjectId, a string, an int, a
     * date, a binary with subtype 5, and a list holding a string and a nested object.
     */
    private static BasicDBObject doc(ObjectId id) {
        BasicDBList list = new BasicDBList();
        list.add("a");
        list.add(new BasicDBObject("x", 1.5));
        return new BasicDBObject("_id", id).append("name", "Joe").append("age", 5)
            .append("when", new Date(1000L)).append("bin", new Binary((byte) 5, new byte[] { 9 }))
            .append("list", list);
    }

    @Test
    public void encodesAsOrgBson() {
        ObjectId id = new ObjectId(0x5231b5b6, 0x0a0b0c0d, 42);
        // Building from the same three ints must give the same 12 bytes as org.bson's ObjectId.
        assertArrayEquals(new org.bson.types.ObjectId(0x5231b5b6, 0x0a0b0c0d, 42).toByteArray(), id.toByteArray());

        org.bson.BasicBSONObject expected = new org.bson.BasicBSONObject("_id", new org.bson.types.ObjectId(id.toByteArray()))
            .append("name", "Joe").append("age", 5).append("when", new Date(1000L))
            .append("bin", new org.bson.types.Binary((byte) 5, new byte[] { 9 }))
            .append("list", Arrays.asList("a", new org.bson.BasicBSONObject("x", 1.5)));
        assertArrayEquals(org.bson.BSON.encode(expected), Encoder.encode(doc(id)));

        // toBSON(false) must leave out _id, so the reference document drops it before encoding.
        expected.removeField("_id");
        assertArrayEquals(org.bson.BSON.encode(expected), doc(id).toBSON(false));
    }

    @Test
    public void decodesToThisPackagesTypes() {
        ObjectId id = new ObjectId();
        BSONObject back = new BasicBSONDecoder().readObject(Encoder.encode(doc(id)));
        assertTrue(back.get("_id") instanceof ObjectId);
        assertEquals(id, back.get("_id"));
        assertTrue(back.get("bin") instanceof Binary);
        assertEquals(new Date(1000L), back.get("when"));
        assertFalse(new BasicBSONDecoder().readObject(doc(id).toBSON(false)).containsField("_id"));
    }

    @Test
    public void fieldRoundTrip() {
        BasicBSONDecoder d = new BasicBSONDecoder();
        // Each value is encoded as a single field and read back without a field name, then
        // compared with equals.
        for (Object v : new Object[] { "text", 12, 3.5, new ObjectId(), new BasicBSONObject("a", 1) }) {
            byte[] b = BSON.encodeObjectField(v);
            assertEquals(v, d.readObjectField(b, false));
        }
        byte[] s = BSON.encodeObjectField("abc");
        // The first byte is the BSON type, which is 2 for a string.
        assertEquals(2, s[0]);
        // with the field name after the type byte
        assertEquals("abc", d.readObjectField(new byte[] { 2, 'f', 0, 4, 0, 0, 0, 'a', 'b', 'c', 0 }, true));
    }
}
