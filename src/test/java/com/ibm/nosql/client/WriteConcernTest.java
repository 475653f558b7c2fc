/*
 * Builds WriteConcern objects from option documents with WriteConcernUtils, checks the
 * getlasterror command each one turns into, and checks that safe false maps to the shared
 * unacknowledged instance.
 */
package com.ibm.nosql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class WriteConcernTest {

    @Test
    public void documentsBecomeGetLastErrorCommands() {
        DBObject command = WriteConcernUtils.buildWriteConernFromObject(
                new BasicDBObject("w", "2").append("wtimeout", 100)).getCommand();
        // A numeric string for w comes out as the integer 2, while a non-numeric one such as
        // majority stays a string.
        assertEquals(new BasicDBObject("getlasterror", 1).append("w", 2).append("wtimeout", 100), command);

        command = WriteConcernUtils.buildWriteConernFromObject(new BasicDBObject("w", "majority")).getCommand();
        assertEquals("majority", command.get("w"));

        command = WriteConcernUtils.buildWriteConernFromObject(new BasicDBObject("fsync", true)).getCommand();
        assertEquals(new BasicDBObject("getlasterror", 1).append("fsync", true), command);

        // assertSame checks identity, so the shared constant itself is returned, not an equal new
        // object.
        assertSame(WriteConcern.UNACKNOWLEDGED,
                WriteConcernUtils.buildWriteConernFromObject(new BasicDBObject("safe", false)));
    }
}
