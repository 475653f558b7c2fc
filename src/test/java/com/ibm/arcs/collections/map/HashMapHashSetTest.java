/*
 * Checks that getAllKeys returns a snapshot, so a key added afterwards does not show up in it.
 */
package com.ibm.arcs.collections.map;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class HashMapHashSetTest {

    @Test
    public void theKeysAreACopyThatLaterWritesLeaveAlone() {
        HashMapHashSet<String, Integer> map = new HashMapHashSet<String, Integer>();
        map.add("a", 1);
        Set<String> keys = map.getAllKeys();
        // Added after the key set was taken, so keys must still hold only "a".
        map.add("b", 2);
        assertEquals(Collections.singleton("a"), keys);
    }
}
