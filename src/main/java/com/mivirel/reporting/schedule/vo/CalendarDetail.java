package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;
import java.util.List;

/**
 * What a schedule calendar excludes: single dates, and the times matched by its schedules (each
 * turned into cron expressions when the calendar is saved).
 */
public class CalendarDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<CalendarDate> calendarDates;
	private List<AdvanceCronScheduler> calendarSchedule;

	public List<CalendarDate> getCalendarDates() {
		return calendarDates;
	}

	public void setCalendarDates(List<CalendarDate> calendarDates) {
		this.calendarDates = calendarDates;
	}

	public List<AdvanceCronScheduler> getCalendarSchedule() {
		return calendarSchedule;
	}

	public void setCalendarSchedule(List<AdvanceCronScheduler> calendarSchedule) {
		this.calendarSchedule = calendarSchedule;
	}
}
