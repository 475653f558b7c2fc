/*
 * Checks that Version ordering compares major numbers first. With equal build qualifiers, 1.5.0 is
 * older than 2.0.0 despite its higher minor, and compareTo returns exactly -1 and 1.
 */
package com.ibm.arcs.basic.number;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {

	@Test
	public void majorDecidesBeforeMinor() {
		BuildDateQualifier built = new BuildDateQualifier(2024, 0, 15);
		Version older = new Version(1, 5, 0, built);
		Version newer = new Version(2, 0, 0, built);
		assertEquals(-1, older.compareTo(newer));
		assertEquals(1, newer.compareTo(older));
	}
}
