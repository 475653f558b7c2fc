/*
 * Checks that InformixServerInfo compares fixpack strings by their numeric part, so C10 ranks
 * above C4 and C3W1 below it.
 */
package com.ibm.nosql.informix.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InformixServerInfoTest {

    @Test
    public void fixpackNumbersCompareByValue() {
        assertTrue(new InformixServerInfo(12, 10, "F", "C10").compareTo(InformixServerInfo.VERSION_1210xC4) > 0);
        assertTrue(new InformixServerInfo(12, 10, "F", "C3W1").compareTo(InformixServerInfo.VERSION_1210xC4) < 0);
    }
}
