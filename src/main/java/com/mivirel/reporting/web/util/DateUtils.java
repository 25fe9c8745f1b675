/*
 * Static helpers that return the current moment moved forward by one year, one day or one hour,
 * using the default time zone and locale.
 */
package com.mivirel.reporting.web.util;

import java.util.Calendar;
import java.util.Date;

@SuppressWarnings("PMD.UseUtilityClass")
public class DateUtils {

	private DateUtils() {
		// Throws, so an instance cannot be created even through reflection.
		throw new IllegalStateException("Utility class");
	}

	public static Date getDateAfterYear() {
		Calendar cal = Calendar.getInstance();
		cal.getTime();
		cal.add(Calendar.YEAR, 1);
		return cal.getTime();
	}

	public static Date getTomorrowDate() {
		Calendar cal = Calendar.getInstance();
		cal.getTime();
		cal.add(Calendar.DATE, 1);
		return cal.getTime();
	}

	public static Date getDateAfterOneHour() {
		Calendar cal = Calendar.getInstance();
		cal.getTime();
		cal.add(Calendar.HOUR, 1);
		return cal.getTime();
	}
}
