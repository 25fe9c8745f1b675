/*
 * Simple recurrence settings for a schedule, extending CronScheduler with a recurrence type, a
 * repeat value and repeat type, a repeat start point, a last-day-of-month flag and an optional
 * list of calendar dates. getScheduleType always returns SIMPLE, which gives a fixed way to
 * identify this variant.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.mivirel.reporting.schedule.enums.RecurenceType;
import com.mivirel.reporting.schedule.enums.RepeatType;
import com.mivirel.reporting.schedule.enums.ScheduleType;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarDate;

import java.util.List;

/**
 * NON_NULL leaves out the null enums and a null dates list, but the int and boolean fields are
 * always written, as 0 or false when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleCronScheduler extends CronScheduler {

	private static final long serialVersionUID = 6730945820584172678L;
	private RecurenceType recurenceType;
	private int repeatValue;
	private RepeatType repeatType;
	private int repeatStartAt;
	private boolean lastDayOfMonth;
	private List<OrbitCalendarDate> dates;
	
	public int getRepeatValue() {
		return repeatValue;
	}

	public void setRepeatValue(int repeatValue) {
		this.repeatValue = repeatValue;
	}

	public RecurenceType getRecurenceType() {
		return recurenceType;
	}

	public void setRecurenceType(RecurenceType recurenceType) {
		this.recurenceType = recurenceType;
	}

	public RepeatType getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(RepeatType repeatType) {
		this.repeatType = repeatType;
	}
	public boolean isLastDayOfMonth() {
		return lastDayOfMonth;
	}

	public void setLastDayOfMonth(boolean lastDayOfMonth) {
		this.lastDayOfMonth = lastDayOfMonth;
	}

	/**
	 * Has no backing field or setter; the value depends only on the class.
	 */
	public ScheduleType getScheduleType() {
		return ScheduleType.SIMPLE;
	}
	
	public int getRepeatStartAt() {
		return repeatStartAt;
	}

	public void setRepeatStartAt(int repeatStartAt) {
		this.repeatStartAt = repeatStartAt;
	}

	public List<OrbitCalendarDate> getDates() {
		return dates;
	}

	public void setDates(List<OrbitCalendarDate> dates) {
		this.dates = dates;
	}
}
