/*
 * Parses ISO 8601 week dates and times. Week 1 of 2024 starts on Monday 1 January, and the compact
 * form without separators reads the same way. An unreadable time gives null, and a comma fraction
 * of seconds becomes nanoseconds, so ",5" gives 500000000.
 */
package com.ibm.arcs.basic.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class ISO8601DateTimeTest {

	private static String day(String text) {
		Calendar c = new ISO8601DateTime.Parser().parse(text, new GregorianCalendar(Locale.US)).getCalendar();
		// %tF prints the calendar as yyyy-MM-dd.
		return String.format("%tF", c);
	}

	@Test
	public void weekDatesCountFromMonday() {
		assertEquals("2024-01-01", day("2024-W01-1"));
		assertEquals("2024-01-07", day("2024-W01-7"));
		assertEquals("2021-01-04", day("2021W011"));
	}

	@Test
	public void unreadableTimeGivesNull() {
		assertNull(new ISO8601DateTime.Parser().parse("2024-01-05T12h30"));
		assertEquals(500000000L, new ISO8601DateTime.Parser().parse("2024-01-05T12:30:45,5").getNanos());
	}
}
