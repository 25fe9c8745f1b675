package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.domain.ScheduleCalendar;

import java.io.Serializable;
import java.util.List;

/**
 * A schedule calendar as the client and the scheduler node see it. SchedulerUtils.buildCalendar
 * turns it into the Quartz calendar: the dates are read in the zone of timeOffset, and each cron
 * expression excludes the times it matches.
 */
public class ScheduleCalendarDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	private CalendarDetail calendarDetail;
	private String timeOffset;
	private List<String> cronExpression;
	/**
	 * Login of the user who created the calendar; set only by the repository search.
	 */
	private String createdBy;

	public ScheduleCalendarDTO() {
	}

	public ScheduleCalendarDTO(ScheduleCalendar calendar) {
		this.id = calendar.getId();
		this.name = calendar.getName();
		this.description = calendar.getDescription();
		this.calendarDetail = calendar.getCalendarDetail();
		this.timeOffset = calendar.getTimeOffset();
		this.cronExpression = calendar.getCronExpression();
	}

	public ScheduleCalendarDTO(ScheduleCalendar calendar, String createdBy) {
		this(calendar);
		this.createdBy = createdBy;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CalendarDetail getCalendarDetail() {
		return calendarDetail;
	}

	public void setCalendarDetail(CalendarDetail calendarDetail) {
		this.calendarDetail = calendarDetail;
	}

	public String getTimeOffset() {
		return timeOffset;
	}

	public void setTimeOffset(String timeOffset) {
		this.timeOffset = timeOffset;
	}

	public List<String> getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(List<String> cronExpression) {
		this.cronExpression = cronExpression;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
}
