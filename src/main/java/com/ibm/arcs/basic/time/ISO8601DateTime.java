/*
 * Parses ISO 8601 style date and time text into a Calendar plus a separate nanosecond count. The
 * nested Parser splits input at a configurable delimiter. It matches the date half against a fixed
 * series of regular expressions in parseDate and the time half in extractTimeComponents, then
 * merges the results into one Calendar. The Calendar handed to parse is cleared and filled in
 * place and becomes the result's calendar, so callers should not reuse it afterwards. Nanoseconds
 * travel outside the Calendar, and for parsed times the Calendar's millisecond field stays at
 * zero.
 */
package com.ibm.arcs.basic.time;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.DAY_OF_WEEK;
import static java.util.Calendar.DAY_OF_YEAR;
import static java.util.Calendar.HOUR;
import static java.util.Calendar.HOUR_OF_DAY;
import static java.util.Calendar.MILLISECOND;
import static java.util.Calendar.MINUTE;
import static java.util.Calendar.MONDAY;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.SECOND;
import static java.util.Calendar.WEEK_OF_YEAR;
import static java.util.Calendar.YEAR;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ISO8601DateTime {

	/**
	 * Chainable parser: each setter returns this, so options can be set in one expression before
	 * calling parse.
	 */
	public static final class Parser {
		public String getDateTimeDelimiter() {
			return dateTimeDelimiter;
		}

		public Parser setDateTimeDelimiter(final String dateTimeDelimiter) {
			this.dateTimeDelimiter = dateTimeDelimiter;
			return this;
		}

		public boolean isZeroPaddingRequired() {
			return zeroPaddingRequire;
		}

		public Parser setZeroPaddingRequire(final boolean zeroPaddingRequire) {
			this.zeroPaddingRequire = zeroPaddingRequire;
			return this;
		}

		public boolean isDateParserEnabled() {
			return dateParserEnable;
		}

		public Parser setDateParserEnable(final boolean dateParserEnable) {
			this.dateParserEnable = dateParserEnable;
			return this;
		}

		public boolean isTimeParserEnabled() {
			return timeParserEnable;
		}

		public Parser setTimeParserEnable(final boolean timeParserEnable) {
			this.timeParserEnable = timeParserEnable;
			return this;
		}

		/**
		 * Uses a fresh GregorianCalendar in the default time zone and locale, so field values are
		 * read as local time.
		 */
		public final ISO8601DateTime parse(final String dateTime) {
			final Calendar calendar = new GregorianCalendar();
			return parse(dateTime, calendar);
		}

		/**
		 * Returns null for null or empty input, or when no enabled parser recognises the text.
		 * With both parsers on and the delimiter present, both halves must parse; otherwise each
		 * enabled parser is tried on the whole string.
		 */
		public final ISO8601DateTime parse(final String dateTime, final Calendar calendar) {
			if ((dateTime == null) || (dateTime.length() == 0)) {
				return null;
			}

			// Only the first delimiter splits the text: '2024-01-15T10:30' gives date '2024-01-15'
			// and time '10:30'.
			if (isDateParserEnabled() && isTimeParserEnabled() && dateTime.contains(dateTimeDelimiter)) {
				final int idxDateTimeDelim = dateTime.indexOf(getDateTimeDelimiter());
				final String date = dateTime.substring(0, idxDateTimeDelim);
				final String time = dateTime.substring(idxDateTimeDelim + getDateTimeDelimiter().length());
				final Calendar dateCalendar = parseDate(date, calendar);
				final TimeComponents hms = extractTimeComponents(time);
				// One unparseable half rejects the whole value rather than falling back to the
				// other half.
				if ((dateCalendar == null) || (hms == null)) {
					return null;
				}
				dateCalendar.set(HOUR_OF_DAY, hms.hour);
				dateCalendar.set(MINUTE, hms.minute);
				dateCalendar.set(SECOND, hms.second);
				// Milliseconds are zeroed because sub-second precision is carried by the
				// nanosecond field instead.
				dateCalendar.set(MILLISECOND, 0);
				return new ISO8601DateTime(dateCalendar, hms.nanosecond);
			} else {
				Calendar dateCalendar = null;
				if (isDateParserEnabled()) {
					dateCalendar = parseDate(dateTime, calendar);
				}
				TimeComponents hms = null;
				if (isTimeParserEnabled()) {
					hms = extractTimeComponents(dateTime);
				}

				// When both parsers match the same text, the time wins: '1234' is both a year and
				// hhmm, and becomes 12:34 on a cleared calendar.
				if ((dateCalendar != null) && (hms == null)) {
					return new ISO8601DateTime(dateCalendar);
				} else if (hms != null) {
					// Clearing drops any date that parseDate wrote into this same calendar, so the
					// parsed time sits on the calendar's cleared (epoch) date.
					calendar.clear();
					calendar.set(HOUR_OF_DAY, hms.hour);
					calendar.set(MINUTE, hms.minute);
					calendar.set(SECOND, hms.second);
					return new ISO8601DateTime(calendar, hms.nanosecond);
				} else {
					return null;
				}
			}
		}

		/**
		 * Tries each pattern in turn and, on the first match, returns the argument calendar
		 * cleared and filled; returns null if nothing matches. Calendar.set does not range-check,
		 * so on a lenient calendar a month of 13 rolls into the next year.
		 */
		protected Calendar parseDate(final String date, final Calendar calendar) {
			if ((date == null) || (date.length() == 0)) {
				return null;
			}

			// DateTime Input: <milliseconds since January 1, 1970, 00:00:00>
			// The milliseconds are given with a trailing 'L', like a long
			// literal.
			if (date.matches("^(\\+|-)?\\d+L$")) {
				// Drops the trailing 'L', so '-1000L' becomes -1000 ms, one second before the
				// epoch.
				final int lastIndexExceptTheSuffix = date.length() - 1;
				final long timeInMillis = Long.parseLong(date.substring(0, lastIndexExceptTheSuffix));
				calendar.clear();
				calendar.setTimeInMillis(timeInMillis);
				return calendar;
			}

			// Calendar Date: [+-]CCYY
			if (date.matches("^(\\+|-)?\\d{4}$")) {
				boolean negative = false;
				String year;
				if (date.startsWith("+")) {
					year = date.substring(1);
				} else if (date.startsWith("-")) {
					negative = true;
					year = date.substring(1);
				} else {
					year = date;
				}
				// The sign is stripped before parsing and then reapplied, so '-0044' yields year
				// -44.
				int iYear = Integer.parseInt(year);
				if (negative) {
					iYear = -1 * iYear;
				}

				calendar.clear();
				calendar.set(YEAR, iYear);
				return calendar;
			}

			// Calendar Date: YYYY-MM
			if (date.matches("^\\d{4}-\\d{1,2}$")) {
				final String[] ym = date.split("-");
				final int intYear = Integer.parseInt(ym[0]);
				final int intMonth = Integer.parseInt(ym[1]);
				calendar.clear();
				calendar.set(YEAR, intYear);
				// Calendar months are zero-based, so '2024-3' stores MONTH 2.
				calendar.set(MONTH, intMonth - 1);
				return calendar;
			}

			// Calendar Date: YYYY-MM-DD
			if (date.matches("^\\d{4}-\\d{1,2}-\\d{1,2}$")) {
				final String[] ymd = date.split("-");
				final int intYear = Integer.parseInt(ymd[0]);
				final int intMonth = Integer.parseInt(ymd[1]);
				final int intDay = Integer.parseInt(ymd[2]);
				calendar.clear();
				calendar.set(YEAR, intYear);
				calendar.set(MONTH, intMonth - 1);
				calendar.set(DAY_OF_MONTH, intDay);
				return calendar;
			}

			// Calendar Date: CCYYMMDD
			if (date.matches("^\\d{8}$")) {
				final String year = date.substring(0, 4);
				final String month = date.substring(4, 6);
				final String day = date.substring(6, 8);
				final int intYear = Integer.parseInt(year);
				final int intMonth = Integer.parseInt(month);
				final int intDay = Integer.parseInt(day);
				calendar.clear();
				calendar.set(YEAR, intYear);
				calendar.set(MONTH, intMonth - 1);
				calendar.set(DAY_OF_MONTH, intDay);
				return calendar;
			}

			// Week Dates: YYYY-Www, <CCYY-Www>
			if (date.matches("^\\d{4}-W\\d{2}$")) {
				// Splitting on '-W' leaves the year and the two-digit week. This form keeps the
				// calendar's existing first-day-of-week and minimal-days settings, unlike the
				// day-of-week forms.
				final String[] yw = date.split("-W");
				final int intYear = Integer.parseInt(yw[0]);
				final int intWeek = Integer.parseInt(yw[1]);
				calendar.clear();
				calendar.set(YEAR, intYear);
				calendar.set(WEEK_OF_YEAR, intWeek);
				return calendar;
			}

			// Week Dates: YYYY-Www-D
			if (date.matches("^\\d{4}-W\\d{2}-\\d{1}$")) {
				final String[] ywd = date.split("-");
				final int intYear = Integer.parseInt(ywd[0]);
				// The middle part is 'Www', so its leading 'W' is skipped before parsing.
				final int intWeek = Integer.parseInt(ywd[1].substring(1));
				final int intDayOfWeek = Integer.parseInt(ywd[2]);
				calendar.clear();
				// ISO weeks start on Monday, and week 1 holds the year's first Thursday.
				calendar.setFirstDayOfWeek(MONDAY);
				calendar.setMinimalDaysInFirstWeek(4);
				calendar.set(YEAR, intYear);
				calendar.set(WEEK_OF_YEAR, intWeek);
				// Maps ISO day numbers (Monday 1 to Sunday 7) onto Calendar constants: 1 becomes 2
				// (MONDAY) and 7 becomes 1 (SUNDAY).
				calendar.set(DAY_OF_WEEK, (intDayOfWeek % 7) + 1);
				return calendar;
			}

			// Week Dates: YYYYWww
			if (date.matches("^\\d{4}W\\d{2}$")) {
				// Index 4 holds the 'W', so '2024W05' gives week 5.
				final int intYear = Integer.parseInt(date.substring(0, 4));
				final int intWeek = Integer.parseInt(date.substring(5, 7));
				calendar.clear();
				calendar.set(YEAR, intYear);
				calendar.set(WEEK_OF_YEAR, intWeek);
				return calendar;
			}

			// Week Dates: YYYYWwwD
			if (date.matches("^\\d{4}W\\d{3}$")) {
				final int intYear = Integer.parseInt(date.substring(0, 4));
				// '2024W053' gives week '05' from indexes 5 and 6, and day '3' from index 7.
				final int intWeek = Integer.parseInt(date.substring(5, 7));
				final int intDayOfWeek = Integer.parseInt(date.substring(7));
				calendar.clear();
				// ISO weeks start on Monday, and week 1 holds the year's first Thursday.
				calendar.setFirstDayOfWeek(MONDAY);
				calendar.setMinimalDaysInFirstWeek(4);
				calendar.set(YEAR, intYear);
				calendar.set(WEEK_OF_YEAR, intWeek);
				calendar.set(DAY_OF_WEEK, (intDayOfWeek % 7) + 1);
				return calendar;
			}

			// Ordinal Date: YYYY-DDD
			if (date.matches("^\\d{4}-\\d{3}$")) {
				final String[] yd = date.split("-");
				final int intYear = Integer.parseInt(yd[0]);
				final int intDayOfYear = Integer.parseInt(yd[1]);
				calendar.clear();
				calendar.set(YEAR, intYear);
				calendar.set(DAY_OF_YEAR, intDayOfYear);
				return calendar;
			}

			// Ordinal Date: YYYYDDD
			if (date.matches("^\\d{7}$")) {
				// Four digits of year, then the day of year: '2024060' is day 60 of 2024.
				final int intYear = Integer.parseInt(date.substring(0, 4));
				final int intDayOfYear = Integer.parseInt(date.substring(4));
				calendar.clear();
				calendar.set(YEAR, intYear);
				calendar.set(DAY_OF_YEAR, intDayOfYear);
				return calendar;
			}
			return null;
		}

		/**
		 * Immutable holder for parsed time fields; any field the shorter constructors omit
		 * defaults to zero.
		 */
		protected static class TimeComponents {
			public final int hour;
			public final int minute;
			public final int second;
			public final int nanosecond;

			protected TimeComponents(final int hour) {
				this(hour, 0, 0, 0);
			}

			protected TimeComponents(final int hour, final int minute) {
				this(hour, minute, 0, 0);
			}

			protected TimeComponents(final int hour, final int minute, final int second) {
				this(hour, minute, second, 0);
			}

			protected TimeComponents(final int hour, final int minute, final int second, final int nanosecond) {
				this.hour = hour;
				this.minute = minute;
				this.second = second;
				this.nanosecond = nanosecond;
			}

			@Override
			public String toString() {
				final StringBuilder builder = new StringBuilder();
				builder.append("TimeComponents [hour=");
				builder.append(hour);
				builder.append(", minute=");
				builder.append(minute);
				builder.append(", second=");
				builder.append(second);
				builder.append(", nanosecond=");
				builder.append(nanosecond);
				builder.append("]");
				return builder.toString();
			}
		}

		/**
		 * Builds a result from time text alone on a cleared calendar, then replaces the
		 * nanoseconds derived by the constructor with the parsed fraction.
		 */
		protected ISO8601DateTime parseTime(final String time, final Calendar calendar) {
			final TimeComponents tc = extractTimeComponents(time);

			calendar.clear();
			calendar.set(HOUR, tc.hour);
			calendar.set(MINUTE, tc.minute);
			calendar.set(SECOND, tc.second);
			final ISO8601DateTime iso8601DateTime = new ISO8601DateTime(calendar);
			iso8601DateTime.setNanos(tc.nanosecond);
			return iso8601DateTime;
		}

		/**
		 * Returns null for empty text or an unrecognised form. Plain digit strings are read by
		 * length: two, four or six digits give hh, hhmm or hhmmss.
		 */
		private TimeComponents extractTimeComponents(final String time) {
			if ((time == null) || (time.length() == 0)) {
				return null;
			}
			// Local Time: hh
			if (time.matches("^\\d{2}$")) {
				final int hour = Integer.parseInt(time);
				return new TimeComponents(hour);
			}
			// Local Time: hhmm
			if (time.matches("^\\d{4}$")) {
				final int hour = Integer.parseInt(time.substring(0, 2));
				final int minute = Integer.parseInt(time.substring(2, 4));
				return new TimeComponents(hour, minute);
			}

			// Local Time: hhmmss
			if (time.matches("^\\d{6}$")) {
				final int hour = Integer.parseInt(time.substring(0, 2));
				final int minute = Integer.parseInt(time.substring(2, 4));
				final int second = Integer.parseInt(time.substring(4, 6));
				return new TimeComponents(hour, minute, second);
			}
			// Local Time: hh:mm
			if ((isZeroPaddingRequired() && time.matches("^\\d{2}:\\d{2}$")) //
					|| time.matches("^\\d{1,2}:\\d{1,2}$")) {
				// Single-digit parts such as '9:5' are accepted and read as hour 9, minute 5.
				final String[] hm = time.split(":");
				final int hour = Integer.parseInt(hm[0]);
				final int minute = Integer.parseInt(hm[1]);
				return new TimeComponents(hour, minute);
			}
			// Local Time: hh:mm:ss
			if ((isZeroPaddingRequired() && time.matches("^\\d{2}:\\d{2}:\\d{2}$")) //
					|| time.matches("^\\d{1,2}:\\d{1,2}:\\d{1,2}$")) {
				final String[] hms = time.split(":");
				final int hour = Integer.parseInt(hms[0]);
				final int minute = Integer.parseInt(hms[1]);
				final int second = Integer.parseInt(hms[2]);
				return new TimeComponents(hour, minute, second);
			}
			// Local Time: hh:mm:ss.fraction, the fraction scaled to nanoseconds
			if ((isZeroPaddingRequired() && time.matches("^\\d{2}:\\d{2}:\\d{2}[.,]\\d{1,9}$")) //
					|| time.matches("^\\d{1,2}:\\d{1,2}:\\d{1,2}[.,]\\d{1,9}$")) {
				final String[] hms = time.split(":");
				final int hour = Integer.parseInt(hms[0]);
				final int minute = Integer.parseInt(hms[1]);
				// Either a period or a comma may separate the fraction from the seconds.
				final String[] SSsss = hms[2].split("[.,]");
				final int second = Integer.parseInt(SSsss[0]);
				int nanosecond = Integer.parseInt(SSsss[1]);
				// Pads the fraction to nine digits: '12:30:45.5' reads 5 and multiplies it by ten
				// eight times, giving 500000000 ns.
				for (int i = 9; i > SSsss[1].length(); --i) {
					nanosecond *= 10;
				}
				return new TimeComponents(hour, minute, second, nanosecond);
			}
			return null;
		}

		/**
		 * Defaults: 'T' delimiter, with both the date and time parsers enabled.
		 */
		private String dateTimeDelimiter = "T";
		private boolean zeroPaddingRequire = true;
		private boolean dateParserEnable = true;
		private boolean timeParserEnable = true;

	}

	public Calendar getCalendar() {
		return calendar;
	}

	public long getNanos() {
		return nanosecond;
	}

	/**
	 * Accepts 0 to 999999999 inclusive; any other value throws IllegalArgumentException and leaves
	 * the old value in place.
	 */
	public void setNanos(final int nanos) {
		if ((nanos > 999999999) || (nanos < 0)) {
			throw new IllegalArgumentException("nanos > 999999999 or < 0");
		}
		nanosecond = nanos;
	}

	/**
	 * Leaves the calendar null and nanos at zero.
	 */
	public ISO8601DateTime() {

	}

	/**
	 * Derives nanos from the millisecond part of the instant: 1500 ms gives 500, and so 500000000
	 * ns.
	 */
	private ISO8601DateTime(final Calendar calendar) {
		this.calendar = calendar;
		nanosecond = (int) (calendar.getTimeInMillis() % 1000) * 1000000;
	}

	/**
	 * Stores nanos as given, without the range check that setNanos applies.
	 */
	private ISO8601DateTime(final Calendar calendar, final int nanosecond) {
		this.calendar = calendar;
		this.nanosecond = nanosecond;
	}

	/**
	 * @param dateTime the text to parse
	 * @return If checked timeStamp does not conform to ISO8601 DateTime format,
	 *         return null; otherwise return a {@link ISO8601DateTime}
	 *         object, with a gregorian calendar based on default time zone with
	 *         default locale, and nanosecond
	 */
	public final ISO8601DateTime parseDateTime(final String dateTime) {
		// Builds a new Parser with default options on each call, so no parser state is shared
		// between calls.
		final Parser parser = new Parser();
		return parser.parse(dateTime);
	}

	/**
	 * Null only for objects built with the no-argument constructor.
	 */
	private Calendar calendar;
	private int nanosecond;

}
