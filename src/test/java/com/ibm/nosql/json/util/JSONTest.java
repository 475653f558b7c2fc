/*
 * Parses one JSON text that uses the extended $-prefixed forms for special values and checks that
 * each field comes back as the matching Java or BSON type. It then writes the parsed object out
 * both compactly and pretty-printed, and checks that each output parses back to the same keys and
 * values. DOC is shared by both round-trip tests. Text that is not JSON must end in a
 * RuntimeException.
 */
package com.ibm.nosql.json.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.nosql.bson.types.BSONTimestamp;
import com.ibm.nosql.bson.types.Binary;
import com.ibm.nosql.bson.types.Code;
import com.ibm.nosql.bson.types.MinKey;
import com.ibm.nosql.bson.types.ObjectId;
import com.ibm.nosql.json.api.BasicDBList;
import com.ibm.nosql.json.api.BasicDBObject;
import com.ibm.nosql.json.api.DBRef;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import org.junit.Test;

public class JSONTest {

    /**
     * One field per special form, plus an array holding a nested object and a string with an
     * escaped quote, so a single parse reaches every case the assertions check.
     */
    private static final String DOC = "{ \"_id\" : { \"$oid\" : \"5231b5b6a8e4b0f1a2c3d4e5\"},"
        + " \"d\" : { \"$date\" : \"2014-03-01T10:20:30.400Z\"}, \"n\" : { \"$numberLong\" : \"7\"},"
        + " \"t\" : { \"$timestamp\" : \"2014-03-01 10:20:30.123456\"},"
        + " \"b\" : { \"$binary\" : \"AQID\" , \"$type\" : 0}, \"r\" : { \"$regex\" : \"^jo\" , \"$options\" : \"i\"},"
        + " \"ts\" : { \"$ts\" : 5 , \"$inc\" : 6}, \"c\" : { \"$code\" : \"x+1\"},"
        + " \"ref\" : { \"$ref\" : \"friends\" , \"$id\" : 3}, \"min\" : { \"$minKey\" : 1},"
        + " \"u\" : { \"$uuid\" : \"0f8fad5b-d9cb-469f-a165-70867728950e\"},"
        + " \"a\" : [ 1 , { \"x\" : \"y\"}], \"s\" : \"q\\\"uote\"}";

    @Test
    public void parsesSpecialTypes() {
        BasicDBObject o = (BasicDBObject) JSON.parse(DOC);
        assertEquals(new ObjectId("5231b5b6a8e4b0f1a2c3d4e5"), o.get("_id"));
        // The equality above only shows that an ObjectId equals the value; this line checks the
        // parsed field's class directly.
        assertTrue(o.get("_id") instanceof ObjectId);
        assertEquals(new Date(1393669230400L), o.get("d"));
        // 7L boxes to a Long, and Long.equals is false for an Integer, so $numberLong must yield a
        // Long.
        assertEquals(7L, o.get("n"));
        // Timestamp.valueOf keeps all six fraction digits, so the parse must not truncate to
        // milliseconds.
        assertEquals(Timestamp.valueOf("2014-03-01 10:20:30.123456"), o.get("t"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, ((Binary) o.get("b")).getData());
        // The flags must be exactly CASE_INSENSITIVE: the "i" option maps to that flag and no
        // other flag may be set.
        assertEquals(Pattern.CASE_INSENSITIVE, ((Pattern) o.get("r")).flags());
        assertEquals(new BSONTimestamp(5, 6), o.get("ts"));
        assertEquals(new Code("x+1"), o.get("c"));
        assertEquals(new DBRef("friends", 3), o.get("ref"));
        assertTrue(o.get("min") instanceof MinKey);
        assertEquals(UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"), o.get("u"));
        BasicDBList a = (BasicDBList) o.get("a");
        assertTrue(a.get(1) instanceof BasicDBObject);
        // The backslash-quote in the JSON source must unescape to a single quote character.
        assertEquals("q\"uote", o.get("s"));
    }

    @Test
    public void serializerOutputParsesBack() {
        BasicDBObject o = (BasicDBObject) JSON.parse(DOC);
        // Both the compact form and the pretty form with a two-space indent must parse back.
        for (String text : new String[] { o.toString(), o.toPrettyString("  ") }) {
            BasicDBObject back = (BasicDBObject) JSON.parse(text);
            assertEquals(o.keySet(), back.keySet());
            for (String k : o.keySet()) {
                // Pattern does not override equals, so regexes are compared by their pattern text
                // only.
                if (k.equals("r"))
                    assertEquals(((Pattern) o.get(k)).pattern(), ((Pattern) back.get(k)).pattern());
                else if (!k.equals("min"))
                    assertEquals(k, o.get(k), back.get(k));
            }
        }
        // Even with an empty indent argument, a top-level key starts on a new line indented by two
        // spaces.
        assertTrue(o.toPrettyString("").contains("\n  \"d\" : "));
    }

    @Test(expected = RuntimeException.class)
    public void rejectsText() {
        // Any RuntimeException subclass satisfies the expected exception.
        JSON.parse("not json at all");
    }
}
