/*
 * Holds a date and time of day as separate fields plus an optional time-zone ID, and turns them
 * into a java.util.Date on demand in getDate. Ordering, equality, hashing and toString all go
 * through getDate, so values compare by the instant they denote rather than by their fields.
 */
package com.mivirel.reporting.schedule.trigger;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.Month;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class OrbitCalendarDate implements Serializable, Comparable<OrbitCalendarDate>{

	private static final String DATE_FORMAT = "E, dd MMM yyyy HH:mm:ss z";

	private static final long serialVersionUID = 1L;

	private Integer year;
	private Month month;
	private Integer day;
	/**
	 * Time fields default to 0, so the three-argument constructor denotes midnight.
	 */
	private Integer hour = 0;
	private Integer minute = 0;
	private Integer second = 0;

	/**
	 * Kept as an ID string; getTimeZone resolves it on each call, and an unknown ID resolves to
	 * GMT.
	 */
	private String timezoneID;
	

	public OrbitCalendarDate() {
		
	}

	public OrbitCalendarDate(Integer year, Month month, Integer day, Integer hour, Integer minute, Integer second, TimeZone timezone) {
		this(year, month, day, hour, minute, second);
		this.timezoneID = timezone.getID();
	}

	public OrbitCalendarDate(Integer year, Month month, Integer day,
			Integer hour, Integer minute, Integer second) {
		this(year, month, day);
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	public OrbitCalendarDate(Integer year, Month month, Integer day) {
		super();
		this.year = year;
		this.month = month;
		this.day = day;
	}
	
	
	
	public Integer getYear() {
		return year;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public Month getMonth() {
		return month;
	}

	public void setMonth(Month month) {
		this.month = month;
	}

	public Integer getDay() {
		return day;
	}

	public void setDay(Integer day) {
		this.day = day;
	}

	public Integer getHour() {
		return hour;
	}

	public void setHour(Integer hour) {
		this.hour = hour;
	}

	public Integer getMinute() {
		return minute;
	}

	public void setMinute(Integer minute) {
		this.minute = minute;
	}

	public Integer getSecond() {
		return second;
	}

	public void setSecond(Integer second) {
		this.second = second;
	}

	public TimeZone getTimeZone() {
		if(StringUtils.isNotBlank(timezoneID))
			return TimeZone.getTimeZone(timezoneID);
		else 
			return null;
	}

	public void setTimeZone(TimeZone timezone) {
		this.timezoneID = timezone.getID();
	}

	public String getTimezoneID() {
		return timezoneID;
	}

	public void setTimezoneID(String timezoneID) {
		this.timezoneID = timezoneID;
	}

	@Override
	public String toString(){
		 
		// SimpleDateFormat uses the JVM default zone, so the text shows the instant in that zone,
		// not necessarily the stored one.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT);
		return simpleDateFormat.format(getDate());
		
	}
	
	public Date getDate(){
		// Calendar months are zero-based while Month.getValue runs 1 to 12, so MARCH (3) becomes
		// 2. Non-lenient mode makes getTime throw IllegalArgumentException for impossible fields
		// such as April 31.
		Calendar calendar = new GregorianCalendar(year, month.getValue() -1 , day, hour, minute, second);
		calendar.setLenient(false);
		
		// Setting the zone before getTime makes the fields be read as wall-clock time in that
		// zone; without an ID the JVM default zone applies.
		if(timezoneID != null)
			calendar.setTimeZone(getTimeZone());
		return  calendar.getTime();
	}

	@Override
	public int compareTo(OrbitCalendarDate o) {
		return this.getDate().compareTo(o.getDate());
	}
	
	@Override
	public boolean equals(Object o) {
	    // Equal means the same instant, so 10:00 at UTC+1 equals 09:00 UTC; hashCode uses the same
	    // milliseconds, keeping the two consistent.
	    if (o instanceof OrbitCalendarDate) {
	        return this.getDate().equals(((OrbitCalendarDate) o).getDate());
	    } else
	        return false;
	}

	@Override
	public int hashCode() {
	    return Long.hashCode(getDate().getTime());
	}
	
}
