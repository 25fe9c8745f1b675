/*
 * Holds a schedule calendar's numeric id and display name as a serializable pair, with plain
 * getters and setters and no validation.
 */
package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;

public class CalendarTypesDTO implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Boxed Long, so an unset id stays null rather than zero.
	 */
	private Long scheduleCalendarId;
	private String scheduleCalendarName;
	
	
	public Long getScheduleCalendarId() {
		return scheduleCalendarId;
	}
	public void setScheduleCalendarId(Long scheduleCalendarId) {
		this.scheduleCalendarId = scheduleCalendarId;
	}
	public String getScheduleCalendarName() {
		return scheduleCalendarName;
	}
	public void setScheduleCalendarName(String scheduleCalendarName) {
		this.scheduleCalendarName = scheduleCalendarName;
	}

	
	

}
