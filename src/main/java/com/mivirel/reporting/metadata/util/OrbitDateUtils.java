/*
 * Date helpers: parsing of day-first or year-first date text with an optional time, conversions
 * between the "yyyy-MM-dd'T'HH:mm:ss" text form and other forms, and Joda-Time day counting and
 * calendar arithmetic. stringToDate uses getDateFormat to choose the field order by regex, then
 * tries each separator with the time patterns before the date-only pattern through tryParse. Most
 * conversion helpers catch failures and return null, or 0 for the day count.
 */
package com.mivirel.reporting.metadata.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

public class OrbitDateUtils {
	/**
	 * Seconds are tried before minutes because SimpleDateFormat.parse accepts a matching prefix;
	 * "HH:mm" tried first would succeed on an input with seconds and drop them.
	 */
	private static final String[] timeFormats = new String[] { "HH:mm:ss",
			"HH:mm" };
	private static final String[] dateSeparators = new String[] { "/", "-", " " };

	private static final String DMY_FORMAT = "dd{sep}MM{sep}yyyy";
	private static final String YMD_FORMAT = "yyyy{sep}MM{sep}dd";

	/**
	 * A four-digit lead marks year-first and a two-digit lead marks day-first; the trailing .*
	 * lets a time part follow.
	 */
	private static final String YMD_TEMPLATE = "\\d{4}{sep}\\d{2}{sep}\\d{2}.*";
	private static final String DMY_TEMPLATE = "\\d{2}{sep}\\d{2}{sep}\\d{4}.*";

	public static Date stringToDate(String input) {
		Date date = null;

		String dateFormat = getDateFormat(input);

		if (dateFormat == null) {
			throw new IllegalArgumentException("Date is not in an accepted format "+ input);
		}
		// Every separator is tried, not only the one the regex matched; a pattern with another
		// separator fails at the first separator. For digits in a 2-2-4 layout with "/" and "
		// HH:mm", "dd/MM/yyyy HH:mm:ss" fails and "dd/MM/yyyy HH:mm" succeeds.
		for (String sep : dateSeparators) {
			String actualDateFormat = patternForSeparator(dateFormat, sep);
			for (String time : timeFormats) {
				date = tryParse(input, actualDateFormat + " " + time);
				if (date != null) {
					return date;
				}
			}
			// The date-only pattern comes last, since it would also accept input that has a time
			// and drop the time.
			date = tryParse(input, actualDateFormat);
			if (date != null) {
				return date;
			}
		}
		// Reached only when no attempt parsed, so the result is null.
		return date;
	}

	private static String getDateFormat(String date) {
		for (String sep : dateSeparators) {

			String ymdPattern = patternForSeparator(YMD_TEMPLATE, sep);
			String dmyPattern = patternForSeparator(DMY_TEMPLATE, sep);

			// Within each separator the year-first regex is checked before the day-first one.
			if (date.matches(ymdPattern)) {
				return YMD_FORMAT;
			} else if (date.matches(dmyPattern)) {
				return DMY_FORMAT;
			}
		}
		return null;
	}

	private static String patternForSeparator(String template, String sep) {
		return template.replace("{sep}", sep);
	}

	private static Date tryParse(String input, String pattern) {
		try {
			// A new lenient formatter is made per attempt, using the JVM default time zone;
			// ParseException is the only failure turned into null.
			return new SimpleDateFormat(pattern).parse(input);
		} catch (ParseException e) {
			// Input does not match this pattern
		}
		return null;
	}

	/**
	 * Converter from UTC String to Date
	 * 
	 * @param input
	 * @return returns date
	 */
	public static Date getUTCToDate(Object input) {
		DateFormat paramDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		try {
			// The text is read in the JVM default time zone, with no offset parsed; non-String
			// input fails the cast and, like unparseable text, yields null.
			return paramDateFormat.parse((String) input);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Converter from text String to UTC
	 * 
	 * @param input
	 * @return returns String
	 */
	public static String getTextToUTCString(Object input) {
		String utcDate = null;
		DateFormat dateInputFormat = new SimpleDateFormat("MM-dd-yyyy");
		DateFormat paramDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		DateFormat dateInputFormatWithTime = new SimpleDateFormat(
				"MM-dd-yyyy HH:mm:ss");
		try {
			Date dd = null;
			try {
				// Month-first text with a time is tried first; on failure the date-only form is
				// used, which gives a time of T00:00:00 in the output. Any failure, including null
				// input, returns null.
				dd = dateInputFormatWithTime.parse(input.toString());
			} catch (Exception ex) {
				dd = dateInputFormat.parse(input.toString());
			}
			utcDate = paramDateFormat.format(dd);
		} catch (Exception e) {
			return null;
		}
		return utcDate;
	}

	/**
	 * Calculate the difference of two dates
	 * 
	 * @param start
	 * @param end
	 * @return returns number
	 */
	public static int getDaysDifference(DateTime start, DateTime end) {
		try {

			// Formatting to yyyyMMdd and parsing back drops the time of day, so whole calendar
			// days are counted; a start at 23:00 and an end at 01:00 the next day give 1, not 0.
			// Any exception, such as a null argument, gives 0.
			String startDateStr = start.toString("yyyyMMdd");
			String endDateStr = end.toString("yyyyMMdd");

			DateTime startDate = DateTime.parse(startDateStr,
					DateTimeFormat.forPattern("yyyyMMdd"));
			DateTime endDate = DateTime.parse(endDateStr,
					DateTimeFormat.forPattern("yyyyMMdd"));

			org.joda.time.Days days = org.joda.time.Days.daysBetween(startDate,
					endDate);

			return days.getDays();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Add the days
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns string
	 */
	public static String addDays(DateTime nextTriggerDateTime, int difference) {
		try {
			String nextTriggerDateTimeStr = nextTriggerDateTime
					.toString("yyyyMMdd");
			// The time of day is dropped before adding, and the result is the ISO-8601 text of
			// that midnight shifted by the given days; a negative difference moves back.
			DateTime dd = DateTime.parse(nextTriggerDateTimeStr,
					DateTimeFormat.forPattern("yyyyMMdd"));
			dd = dd.plusDays(difference);

			return dd.toString();

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Add the minutes
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns DateTime
	 */

	public static DateTime getAddedMinutes(DateTime nextTriggerDateTime,
			int difference) {
		// Joda DateTime is immutable, so this and the other add helpers return a new instance and
		// leave the caller's value unchanged.
		nextTriggerDateTime = nextTriggerDateTime.plusMinutes(difference);
		return nextTriggerDateTime;
	}

	/**
	 * Add the hours
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns DateTime
	 */

	public static DateTime getAddedHours(DateTime nextTriggerDateTime,
			int difference) {
		nextTriggerDateTime = nextTriggerDateTime.plusHours(difference);
		return nextTriggerDateTime;
	}

	/**
	 * Add the days
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns DateTime
	 */

	public static DateTime getAddedDays(DateTime nextTriggerDateTime,
			int difference) {
		nextTriggerDateTime = nextTriggerDateTime.plusDays(difference);
		return nextTriggerDateTime;
	}

	/**
	 * Add the months
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns DateTime
	 */

	public static DateTime getAddedMonths(DateTime nextTriggerDateTime,
			int difference) {
		// When the target month is shorter, the day is clamped to its last day, so the 31st plus
		// one month lands on the month's last day.
		nextTriggerDateTime = nextTriggerDateTime.plusMonths(difference);
		return nextTriggerDateTime;
	}

	/**
	 * Add the weeks
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns DateTime
	 */

	public static DateTime getAddedWeeks(DateTime nextTriggerDateTime,
			int difference) {
		nextTriggerDateTime = nextTriggerDateTime.plusWeeks(difference);
		return nextTriggerDateTime;
	}

	/**
	 * Add the years
	 * 
	 * @param nextTriggerDateTime
	 * @param difference
	 * @return returns DateTime
	 */

	public static DateTime getAddedYears(DateTime nextTriggerDateTime,
			int difference) {
		// Adding years to the 29th of February in a non-leap target year gives the 28th.
		nextTriggerDateTime = nextTriggerDateTime.plusYears(difference);
		return nextTriggerDateTime;
	}

	/**
	 * Text-to-text conversion: the T-form is parsed and rendered as MM/dd/yyyy, so the time part
	 * is dropped; unparseable text returns null.
	 */
	public static String getUtcToDate(String input) {
		Date dd = null;
		String utcDate = null;
		DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		DateFormat dif = new SimpleDateFormat("MM/dd/yyyy");
		try {
			dd = utcDateFormat.parse(input);
			utcDate = dif.format(dd);
		} catch (ParseException e) {
			// Unparseable input yields null
		}
		return utcDate;

	}
}
