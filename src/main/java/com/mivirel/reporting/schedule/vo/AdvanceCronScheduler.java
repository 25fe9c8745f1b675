/*
 * A plain bean that holds a cron selection as one array of chosen values per field, plus flags. It
 * inherits the start, end and missed-fire policy from CronScheduler and has no logic of its own,
 * so any check on the values is left to whatever reads it. Because of NON_NULL, a null array or a
 * null dayOfMonth is left out of the JSON. The primitive flags are never null, so they are always
 * written and read back as false when absent.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.schedule.enums.DayOfMonthType;

/**
 * The values picked for each cron field (CronExpressionGenerator turns them into expressions). An
 * "all" flag stands for every value of its field. Days are weekday numbers, used with
 * dayOfMonth (every, first ... fifth or last such weekday of the month).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdvanceCronScheduler extends CronScheduler {

	private static final long serialVersionUID = 1L;

	/**
	 * Each array getter returns the stored array itself, not a copy, so changing its elements
	 * changes this object.
	 */
	private Integer[] seconds;
	private Integer[] minutes;
	private Integer[] hours;
	private Integer[] dates;
	private Integer[] months;
	/**
	 * There is no "all" flag for days, unlike the other fields. A null or empty days array is the
	 * only way to leave weekdays unselected.
	 */
	private Integer[] days;
	private boolean allSeconds;
	private boolean allMinutes;
	private boolean allHours;
	private boolean allDates;
	private boolean allMonths;
	/**
	 * This flag is kept apart from dates, so a caller can set it together with chosen dates or
	 * with allDates; the bean does not stop both being set.
	 */
	private boolean lastDayOfMonth;
	private DayOfMonthType dayOfMonth;

	public Integer[] getSeconds() {
		return seconds;
	}

	public void setSeconds(Integer[] seconds) {
		this.seconds = seconds;
	}

	public Integer[] getMinutes() {
		return minutes;
	}

	public void setMinutes(Integer[] minutes) {
		this.minutes = minutes;
	}

	public Integer[] getHours() {
		return hours;
	}

	public void setHours(Integer[] hours) {
		this.hours = hours;
	}

	public Integer[] getDates() {
		return dates;
	}

	public void setDates(Integer[] dates) {
		this.dates = dates;
	}

	public Integer[] getMonths() {
		return months;
	}

	public void setMonths(Integer[] months) {
		this.months = months;
	}

	public Integer[] getDays() {
		return days;
	}

	public void setDays(Integer[] days) {
		this.days = days;
	}

	public boolean isAllSeconds() {
		return allSeconds;
	}

	public void setAllSeconds(boolean allSeconds) {
		this.allSeconds = allSeconds;
	}

	public boolean isAllMinutes() {
		return allMinutes;
	}

	public void setAllMinutes(boolean allMinutes) {
		this.allMinutes = allMinutes;
	}

	public boolean isAllHours() {
		return allHours;
	}

	public void setAllHours(boolean allHours) {
		this.allHours = allHours;
	}

	public boolean isAllDates() {
		return allDates;
	}

	public void setAllDates(boolean allDates) {
		this.allDates = allDates;
	}

	public boolean isAllMonths() {
		return allMonths;
	}

	public void setAllMonths(boolean allMonths) {
		this.allMonths = allMonths;
	}

	public boolean isLastDayOfMonth() {
		return lastDayOfMonth;
	}

	public void setLastDayOfMonth(boolean lastDayOfMonth) {
		this.lastDayOfMonth = lastDayOfMonth;
	}

	public DayOfMonthType getDayOfMonth() {
		return dayOfMonth;
	}

	public void setDayOfMonth(DayOfMonthType dayOfMonth) {
		this.dayOfMonth = dayOfMonth;
	}
}
