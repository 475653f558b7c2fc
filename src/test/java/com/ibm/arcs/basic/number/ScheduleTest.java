/*
 * Checks that cron month fields count January as 1. Month 12 must map to Calendar.DECEMBER, which
 * is 11, and printing the schedule must give back the same five-field text.
 */
package com.ibm.arcs.basic.number;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

import org.junit.Test;

public class ScheduleTest {

	@Test
	public void cronMonthsRunOneToTwelve() {
		Schedule schedule = Schedule.fromCronStyle("0 6 24 12 *");
		assertTrue(schedule.month().isIncluded(Calendar.DECEMBER));
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		schedule.printCron(pw);
		pw.flush();
		assertEquals("0 6 24 12 *", sw.toString());
	}
}
