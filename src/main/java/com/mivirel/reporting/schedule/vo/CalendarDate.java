package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;

/**
 * One date excluded by a schedule calendar. Month is 1-based. A holiday is excluded on that date
 * only; any other date is excluded on that day and month every year.
 */
public class CalendarDate implements Serializable {

	private static final long serialVersionUID = 1L;

	private int year;
	private int month;
	private int day;
	private boolean holiday;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public boolean isHoliday() {
		return holiday;
	}

	public void setHoliday(boolean holiday) {
		this.holiday = holiday;
	}
}
