/*
 * Parses extended JSON with the MongoDB driver's parser, letting JSONDBCallback build the objects,
 * and checks that documents, arrays and documents nested inside arrays come out as this package's
 * BasicDBObject and BasicDBList.
 */
package com.ibm.nosql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bson.types.ObjectId;
import org.junit.Test;

import com.mongodb.util.JSON;

public class JSONDBCallbackTest {

    @Test
    public void parsesIntoClientDocuments() {
        Object parsed = JSON.parse("{ \"_id\" : { \"$oid\" : \"5a0b0c0d0e0f101112131415\" }, \"tags\" : [ { \"k\" : 1 } ] }",
                new JSONDBCallback());
        assertTrue(parsed instanceof BasicDBObject);
        BasicDBObject document = (BasicDBObject) parsed;
        // The $oid form becomes an ObjectId equal to one built from the same hex text.
        assertEquals(new ObjectId("5a0b0c0d0e0f101112131415"), document.get("_id"));
        assertTrue(document.get("tags") instanceof BasicDBList);
        assertTrue(((BasicDBList) document.get("tags")).get(0) instanceof BasicDBObject);
    }
}
