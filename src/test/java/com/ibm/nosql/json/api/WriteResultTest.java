/*
 * The first test releases a lazy WriteResult from another thread after 200 ms and expects the
 * getters to wait for markDone, relying on the five-second timeout to fail the test if they hang.
 * The second test encodes a double and a Date with IDEncoder and checks that a second decode of
 * the same bytes still gives the original value.
 */
package com.ibm.nosql.json.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

/**
 * Lazy write results, as a batch hands them out before it runs, and the keys that ID columns hold.
 */
public class WriteResultTest {

    @Test(timeout = 5000)
    public void aLazyResultWaitsUntilTheWriteIsMarkedDone() throws Exception {
        final WriteResult result = new WriteResult(null, null, null);
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                result.markDone();
            }
        }.start();
        // A null error and code 0 are what a write that was marked done without a failure reports.
        assertNull(result.getError());
        assertEquals(0, result.getCode());
    }

    @Test
    public void aKeyDecodesAgainToTheSameValue() {
        byte[] number = IDEncoder.encode(-2.5), date = IDEncoder.encode(new Date(1000));
        assertEquals(-2.5, IDDecoder.decode(number));
        assertEquals(-2.5, IDDecoder.decode(number));
        assertEquals(new Date(1000), IDDecoder.decode(date));
        assertEquals(new Date(1000), IDDecoder.decode(date));
    }
}
