/*
 * Checks which values isMongoTrueValue counts as true: 1, 0.5, Boolean.TRUE and the string "true"
 * are true, while -1, a zero long, false and null are false.
 */
package com.ibm.nosql.informix.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MongoValueUtilsTest {

    @Test
    public void truth() {
        assertTrue(MongoValueUtils.isMongoTrueValue(1));
        assertTrue(MongoValueUtils.isMongoTrueValue(0.5));
        assertTrue(MongoValueUtils.isMongoTrueValue(Boolean.TRUE));
        assertTrue(MongoValueUtils.isMongoTrueValue("true"));
        // A negative number is false here, so a value does not count as true just because it is
        // non-zero.
        assertFalse(MongoValueUtils.isMongoTrueValue(-1));
        assertFalse(MongoValueUtils.isMongoTrueValue(0L));
        assertFalse(MongoValueUtils.isMongoTrueValue(false));
        assertFalse(MongoValueUtils.isMongoTrueValue(null));
    }
}
