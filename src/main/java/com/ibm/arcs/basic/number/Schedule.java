package com.ibm.arcs.basic.number;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * A basic date schedule that mimics the Unix crontab. The following
 * table compares five-field date and time specifications for crontab
 * and {@link Interval}.
 * 
 * <CODE><pre>
 * <TABLE BORDER="1" CELLPADDING="3" CELLSPACING="0" WIDTH="100%" SUMMARY="Crontab versus Interval">
 * <TBODY>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TH WIDTH="10%" ALIGN="CENTER" COLSPAN="1">
 * <STRONG>Field
 * </STRONG></TH>
 * <TH WIDTH="40%" ALIGN="CENTER" COLSPAN="1">
 * <STRONG>Crontab
 * </STRONG></TH>
 * <TH WIDTH="50%" ALIGN="CENTER" COLSPAN="1">
 * <STRONG>Interval
 * </STRONG></TH>
 * </TR>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TD WIDTH="10%" COLSPAN="1">min
 * </TD>
 * <TD WIDTH="40%" COLSPAN="1">0-59
 * </TD>
 * <TD WIDTH="50%" COLSPAN="1">0-59
 * </TD>
 * </TR>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TD WIDTH="10%" COLSPAN="1">hour
 * </TD>
 * <TD WIDTH="40%" COLSPAN="1">0-23
 * </TD>
 * <TD WIDTH="50%" COLSPAN="1">0-23
 * </TD>
 * </TR>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TD WIDTH="10%" COLSPAN="1">day-of-month
 * </TD>
 * <TD WIDTH="40%" COLSPAN="1">1-31
 * </TD>
 * <TD WIDTH="50%" COLSPAN="1">1-<I>N</I>
 * </TD>
 * </TR>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TD WIDTH="10%" COLSPAN="1">month
 * </TD>
 * <TD WIDTH="40%" COLSPAN="1">1-12 (or Jan, Feb, ...)
 * </TD>
 * <TD WIDTH="50%" COLSPAN="1">0-11 (Jan=0, Feb=1, ...)
 * </TD>
 * </TR>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TD WIDTH="10%" COLSPAN="1">day-of-week
 * </TD>
 * <TD WIDTH="40%" COLSPAN="1">1-7 (or Sun, Mon, ...)
 * </TD>
 * <TD WIDTH="50%" COLSPAN="1">1-7 (Sun=1, Mon=2, ...)
 * </TD>
 * </TR>
 * <TR ALIGN="LEFT" VALIGN="TOP">
 * <TD WIDTH="10%" COLSPAN="1">Numeric
 * </TD>
 * <TD WIDTH="40%" COLSPAN="1">Always
 * </TD>
 * <TD WIDTH="50%" COLSPAN="1">At your choice
 * </TD>
 * </TR>
 * </TBODY>
 * </TABLE>
 * </pre>
 * </CODE>
 * 
 */
public class Schedule {

	/**
	 * Creates a schedule with its five date-time intervals in their initial
	 * state.
	 */
	public Schedule() {
	}

	/**
	 * Field initializers run before the constructor body, even though they appear after it, so
	 * every interval exists once construction returns.
	 */
	private final Interval<Integer> minute = new Interval<Integer>(TimeIntervalType.MINUTE);

	private final Interval<Integer> hour = new Interval<Integer>(TimeIntervalType.HOUR_OF_DAY);

	private final Interval<Integer> dayOfMonth = new Interval<Integer>(TimeIntervalType.DAY_OF_MONTH);

	private final Interval<Integer> month = new Interval<Integer>(TimeIntervalType.MONTH);

	private final Interval<Integer> dayOfWeek = new Interval<Integer>(TimeIntervalType.DAY_OF_WEEK);

	/**
	 * Returns the interval for minutes.
	 * 
	 * @return the interval for minutes
	 */
	public Interval<Integer> minute() {
		// Returns the live interval, not a copy. Changes made through it change this schedule.
		return (minute);
	}

	/**
	 * Returns the interval for hours.
	 * 
	 * @return the interval for hours
	 */
	public Interval<Integer> hour() {
		return (hour);
	}

	/**
	 * Returns the interval for days of the month.
	 * 
	 * @return the interval for days of the month
	 */
	public Interval<Integer> dayOfMonth() {
		return (dayOfMonth);
	}

	/**
	 * Returns the interval for months.
	 * 
	 * @return the interval for months
	 */
	public Interval<Integer> month() {
		return (month);
	}

	/**
	 * Returns the interval for days of the week.
	 * 
	 * @return the interval for days of the week
	 */
	public Interval<Integer> dayOfWeek() {
		return (dayOfWeek);
	}

	/**
	 * Checks if the current time is on the schedule. Note that the
	 * granularity is one minute for all critical parameters.
	 * 
	 * @return {@code true} if and only if the current instant is on the
	 *         constructed schedule.
	 */
	public boolean isOn() {
		// All five fields come from one Calendar, so they describe a single instant in the default
		// time zone.
		Calendar timestamp = Calendar.getInstance();
		int curr_minute = timestamp.get(Calendar.MINUTE);
		int curr_hourOfDay = timestamp.get(Calendar.HOUR_OF_DAY);
		int curr_dayOfMonth = timestamp.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based and DAY_OF_WEEK has Sunday as 1, matching the Interval
		// column of the class table.
		int curr_month = timestamp.get(Calendar.MONTH);
		int curr_dayOfWeek = timestamp.get(Calendar.DAY_OF_WEEK);

		// All five fields must match. No special case applies when both day fields are restricted.
		return (minute.isIncluded(curr_minute) && hour.isIncluded(curr_hourOfDay) && dayOfMonth.isIncluded(curr_dayOfMonth)
				&& month.isIncluded(curr_month) && dayOfWeek.isIncluded(curr_dayOfWeek));
	}

	/**
	 * Parses a schedule from a crontab-style string.
	 * 
	 * @param input
	 *            the input crontab-style string
	 * @return the schedule instance constructed from the given crontab string.
	 */
	public static Schedule fromCronStyle(String input) {
		// Leading whitespace produces an empty first field and six fields, which is rejected.
		String[] fields = input.split("\\s+");
		if (fields.length != 5) {
			throw new IllegalArgumentException("input does not contain 5 fields");
		}
		Schedule schedule = new Schedule();
		// The field order minute, hour, day of month, month, day of week must match printCron.
		updateInterval(fields[0], schedule.minute);
		updateInterval(fields[1], schedule.hour);
		updateInterval(fields[2], schedule.dayOfMonth);
		updateInterval(shiftMonths(fields[3], -1), schedule.month);
		updateInterval(fields[4], schedule.dayOfWeek);
		return (schedule);
	}

	private static String shiftMonths(String input, int offset) {
		// Crontab months run 1-12, while the month interval uses Calendar's 0-11.
		Matcher matcher = Pattern.compile("\\d+").matcher(input);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			matcher.appendReplacement(result, String.valueOf(Integer.parseInt(matcher.group()) + offset));
		}
		matcher.appendTail(result);
		return (result.toString());
	}

	private static void updateInterval(String input, Interval<Integer> interval) {
		String[] ranges = input.split(",");
		for (String range : ranges) {
			// String.split drops trailing empty parts. "5-" therefore becomes the single value 5,
			// and "-" gives zero parts and reaches the exception below.
			String[] values = range.split("-");
			if (values.length == 1) {
				// "*" is recognised only on its own. "1-*" throws NumberFormatException.
				if (values[0].equals("*")) {
					// any value is accepted!
					interval.includeAll();
					// we can skip parsing the rest of subfields
					break;
				}
				// An empty part, as in "1,,2" or "-5", throws NumberFormatException.
				Integer value = new Integer(values[0]);
				interval.includeValue(value);
				continue;
			}
			if (values.length == 2) {
				Integer begin = new Integer(values[0]);
				Integer end = new Integer(values[1]);
				interval.includeRange(begin, end);
				continue;
			}
			throw new IllegalArgumentException("values was zero or greater than two");
		}
	}

	/**
	 * Writes a "crontab-like" string representation of each of the five
	 * individual date and time fields.
	 * 
	 * @param pw
	 *            the print writer to receive this field-by-field string
	 *            representation.
	 * @see #printCron(PrintWriter)
	 */
	final public void print(PrintWriter pw) {
		// Writes one line per field through each interval's toString, in cron field order.
		pw.println(minute);
		pw.println(hour);
		pw.println(dayOfMonth);
		pw.println(month);
		pw.println(dayOfWeek);
	}

	/**
	 * Writes a string representation of the schedule as a one-line crontab-like
	 * string.
	 * 
	 * @param pw
	 *            the print writer to receive this one-line date and time
	 *            string.
	 * @see #print(PrintWriter)
	 */
	final public void printCron(PrintWriter pw) {
		// Fields are separated by single spaces with no trailing newline, in the order
		// fromCronStyle reads them.
		pw.print(minute.toCronString());
		pw.print(' ');
		pw.print(hour.toCronString());
		pw.print(' ');
		pw.print(dayOfMonth.toCronString());
		pw.print(' ');
		pw.print(shiftMonths(month.toCronString(), 1));
		pw.print(' ');
		pw.print(dayOfWeek.toCronString());
	}

	/**
	 * Prints raw Calendar values to standard output, so the month is zero-based.
	 */
	final static void printTimestampFields(Calendar timestamp) {
		int curr_minute = timestamp.get(Calendar.MINUTE);
		int curr_hourOfDay = timestamp.get(Calendar.HOUR_OF_DAY);
		int curr_dayOfMonth = timestamp.get(Calendar.DAY_OF_MONTH);
		int curr_month = timestamp.get(Calendar.MONTH);
		int curr_dayOfWeek = timestamp.get(Calendar.DAY_OF_WEEK);

		System.out.println("curr_minute=" + curr_minute);
		System.out.println("curr_hourOfDay=" + curr_hourOfDay);
		System.out.println("curr_dayOfMonth=" + curr_dayOfMonth);
		System.out.println("curr_month=" + curr_month);
		System.out.println("curr_dayOfWeek=" + curr_dayOfWeek);
	}

	/**
	 * Includes all the possibilities.
	 */
	public void includeAll() {
		// Each of the five intervals is set independently.
		minute.includeAll();
		hour.includeAll();
		dayOfMonth.includeAll();
		month.includeAll();
		dayOfWeek.includeAll();
	}
}
