/*
 * Builds BaseOptions through chained Builder setters and reads each value back through its own
 * getter, checking that a boolean, an int and two strings each come back unchanged.
 */
package com.ibm.nosql.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseOptionsTest {

    @Test
    public void theBuilderKeepsEachSettingAsItsOwnType() {
        // The size strategy is kept as the raw string it was given.
        BaseOptions options = new BaseOptions.Builder().listenerSslEnable(true).insertBatchQueueFlushInterval(250)
                .commandListDatabasesSizeStrategy("{ estimate: 10 }").informixVersionOverride("12.10.FC9").build();
        assertTrue(options.isListenerSslEnabled());
        assertEquals(250, options.getInsertBatchQueueFlushInterval());
        assertEquals("{ estimate: 10 }", options.getCommandListDatabasesSizeStrategy());
        assertEquals("12.10.FC9", options.getInformixVersionOverride());
    }
}
