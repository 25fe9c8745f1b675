package com.mivirel.reporting.schedule.vo;

/**
 * A schedule with an upcoming run, by id and name.
 */
public class NextSchedule {

	private Long scheduleId;
	private String name;

	public NextSchedule(Long scheduleId, String name) {
		this.scheduleId = scheduleId;
		this.name = name;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public String getName() {
		return name;
	}
}
