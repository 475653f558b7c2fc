package com.ibm.arcs.basic.number;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A language independent build date qualifier for standard build numbers.
 * <ul>
 * <li>BuildDateQualifier = "v" YYYY MM DD [ "-" HH mm ]</li>
 * </ul>
 * <p>
 * Note that the BuildDateQualifier uses month field that is zero-based. i.e.
 * month 0 is January and 11 is Dec.
 * 
 * 
 */
public class BuildDateQualifier implements Comparable<BuildDateQualifier> {

	/**
	 * Package-visible and mutable. The copy constructor builds a separate Calendar so that copies
	 * do not share it.
	 */
	Calendar cal;

	/**
	 * The pattern may occur anywhere in the input. Any text matching fullPattern also matches this
	 * one.
	 */
	private static final Pattern minimalPattern = Pattern.compile("v\\d{8}");

	/**
	 * Character pattern, including date + time. v, YYYY(4), MM(2) , DD(2) - ,
	 * HH(2), mm(2)
	 */
	private static final Pattern fullPattern = Pattern.compile("v\\d{8}-\\d{4}");

	/**
	 * Construct a qualifier using the current time.
	 */
	public BuildDateQualifier() {
		cal = Calendar.getInstance();
	}

	/**
	 * Construct a qualifier using a calendar instance.
	 * 
	 * @param cal
	 *            the calendar instance
	 */
	public BuildDateQualifier(Calendar cal) {
		this.cal = cal;
	}

	/**
	 * Construct a new qualifier using just the date.
	 * 
	 * @param year
	 *            the absolute value of the year
	 * @param month
	 *            the month (zero-based) month. i.e. '0' == Jan.
	 * @param dayOfMonth
	 *            the day in the month
	 */
	public BuildDateQualifier(Integer year, Integer month, Integer dayOfMonth) {
		Calendar cal = Calendar.getInstance();
		// Fields are cleared first, so hour, minute, seconds and milliseconds are zero, and
		// these take part in compareTo.
		cal.clear();
		cal.set(year, month, dayOfMonth);
		this.cal = cal;
	}

	/**
	 * Construct a new qualifier using date and time.
	 * 
	 * @param year
	 *            the absolute value of the year
	 * @param month
	 *            the month (zero-based) month. i.e. '0' == Jan.
	 * @param dayOfMonth
	 *            the day in the month
	 * @param hour
	 *            the hour in 24 hour time.
	 * @param minute
	 *            the minute for the time
	 */
	public BuildDateQualifier(Integer year, Integer month, Integer dayOfMonth, Integer hour, Integer minute) {
		Calendar cal = Calendar.getInstance();
		// Seconds and milliseconds are cleared to zero. Calendar is lenient by
		// default, so month 12 rolls over into January of the following year.
		cal.clear();
		cal.set(year, month, dayOfMonth, hour, minute);
		this.cal = cal;
	}

	/**
	 * Copy constructor (implements deep copy).
	 * 
	 * @param bdq
	 *            the build number qualifier to copy.
	 */
	public BuildDateQualifier(BuildDateQualifier bdq) {
		cal = Calendar.getInstance();
		// Copies the instant only. The new Calendar uses the default time zone and locale.
		cal.setTime(bdq.cal.getTime());
	}

	/**
	 * @param s
	 *            the string to search
	 * @return <code>true</code> if there is a valid date timestamp in the
	 *         input string, <code>false</code> otherwise.
	 */
	public static boolean containsBuildDatePattern(String s) {
		// Because a full match also contains a minimal match, the result is the same as
		// containsMinimalBuildDatePattern.
		return (containsFullBuildDatePattern(s) || containsMinimalBuildDatePattern(s));
	}

	/**
	 * @param s
	 *            the string to search
	 * @return <code>true</code> if there is a valid date and time timestamp
	 *         in the input string, <code>false</code> otherwise.
	 */
	public static boolean containsFullBuildDatePattern(String s) {
		Matcher fullMatcher = fullPattern.matcher(s);
		return (fullMatcher.find());
	}

	/**
	 * @param s
	 *            the string to search
	 * @return <code>true</code> if there is a valid build date only in the
	 *         input string, <code>false</code> otherwise.
	 */
	public static boolean containsMinimalBuildDatePattern(String s) {
		Matcher minimalMatcher = minimalPattern.matcher(s);
		boolean rv = minimalMatcher.find();
		return (rv);
	}

	/**
	 * Return the minimal string representation of the build date qualifier.
	 * 
	 * @return the minimal string representation of the build date qualifier.
	 */
	@Override
	public String toString() {
		return (toString(false));
	}

	/**
	 * Returns the string representation of the build date qualifier.
	 * 
	 * @param includeHHMM
	 *            if set to true then the time of day is included.
	 * @return the string representation of the build date qualifier.
	 */
	public String toString(boolean includeHHMM) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.print('v');
		// Years above 9999 print with more than four digits.
		pw.printf("%04d", cal.get(Calendar.YEAR));
		// MONTH is zero-based and is printed as stored, so January prints as 00 and December as
		// 11. fromString reads it back the same way.
		pw.printf("%02d", cal.get(Calendar.MONTH));
		pw.printf("%02d", cal.get(Calendar.DAY_OF_MONTH));
		if (includeHHMM) {
			pw.print('-');
			pw.printf("%02d", cal.get(Calendar.HOUR_OF_DAY));
			pw.printf("%02d", cal.get(Calendar.MINUTE));
		}
		pw.flush();
		sw.flush();
		return sw.toString();
	}

	/**
	 * Parses the given string to extract a build date timestamp.
	 * 
	 * @param s
	 *            the input string from which to parse the date
	 * @return the parsed build date qualifier. If it cannot be found, a value
	 *         of {@code null} is returned.
	 */
	public static BuildDateQualifier fromString(String s) {
		BuildDateQualifier qual = null;

		/* Use Regular Expressions to extract the date and time */
		Matcher fullMatcher = fullPattern.matcher(s);
		// The full pattern is tried first because the minimal pattern would also match the date
		// part of a full qualifier, and the time would be lost.
		if (fullMatcher.find()) {
			int start = fullMatcher.start();
			int startYYYY = start + 1;
			int startMM = startYYYY + 4;
			int startDD = startMM + 2;
			int endDD = startDD + 2;
			// Offsets from the 'v': year 1 to 5, month 5 to 7, day 7 to 9, '-' at 9, hour 10 to
			// 12, minute 12 to 14. Adding 3 skips the '-'.
			int startHH = startDD + 3;
			int startmm = startHH + 2;
			int end = fullMatcher.end();

			Integer year = Integer.parseInt(s.substring(startYYYY, startMM));
			// Month is taken as zero-based, matching toString. With lenient Calendar, out-of-range
			// digits such as 13 or 99 roll over rather than fail.
			Integer month = Integer.parseInt(s.substring(startMM, startDD));
			Integer dayOfMonth = Integer.parseInt(s.substring(startDD, endDD));
			Integer hour = Integer.parseInt(s.substring(startHH, startmm));
			Integer minute = Integer.parseInt(s.substring(startmm, end));

			qual = new BuildDateQualifier(year, month, dayOfMonth, hour, minute);
		} else {
			// Same regex as the static minimalPattern.
			Pattern minimalPattern = Pattern.compile("v\\d{8}");
			Matcher minimalMatcher = minimalPattern.matcher(s);
			if (minimalMatcher.find()) {
				int start = minimalMatcher.start();
				int startYYYY = start + 1;
				int startMM = startYYYY + 4;
				int startDD = startMM + 2;
				int end = minimalMatcher.end();

				Integer year = Integer.parseInt(s.substring(startYYYY, startMM));
				Integer month = Integer.parseInt(s.substring(startMM, startDD));
				Integer dayOfMonth = Integer.parseInt(s.substring(startDD, end));
				qual = new BuildDateQualifier(year, month, dayOfMonth);
			}
		}

		// Null when neither pattern occurs in the input.
		return (qual);
	}

	/**
	 * @param that
	 *            the other build qualifier to use in the comparison
	 * @return a positive, negative or zero number according to whether
	 *         {@code this} is greater than, less than or equal to {@code that}.
	 */
	@Override
	public int compareTo(BuildDateQualifier that) {
		if (this == that) {
			return (0);
		}
		// Compares millisecond instants, so time zones and any seconds held by the Calendar affect the result.
		return (this.cal.compareTo(that.cal));
	}
}
