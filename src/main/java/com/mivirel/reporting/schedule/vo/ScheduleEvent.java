/*
 * Represents one firing of a schedule at a millisecond timestamp, with the schedule's name and id
 * copied in when the event is built. Events sort by time alone, but equality also needs the same
 * schedule id, so two schedules firing at the same instant compare as 0 and are still unequal.
 */
package com.mivirel.reporting.schedule.vo;

import java.util.Date;

public class ScheduleEvent implements Comparable<ScheduleEvent> {
	private Long eventTime;
	private String title;
	private Long scheduleId;
	private NewScheduleDTO schedule;

	/**
	 * The schedule must be non-null because its name and id are read here; a later setSchedule
	 * call does not refresh title or scheduleId.
	 */
	public ScheduleEvent(Long eventTime, NewScheduleDTO schedule) {
		super();
		this.eventTime = eventTime;
		this.title = schedule.getName();
		this.schedule = schedule;
		this.scheduleId =schedule.getId();
	}

	public Long getEventTime() {
		return eventTime;
	}

	public void setEventTime(Long eventTime) {
		this.eventTime = eventTime;
	}

	public NewScheduleDTO getSchedule() {
		return schedule;
	}

	public void setSchedule(NewScheduleDTO schedule) {
		this.schedule = schedule;
	}

	/**
	 * Unboxes eventTime, so a null time makes toString, compareTo and equals throw
	 * NullPointerException.
	 */
	private Date getDate() {
		return new Date(eventTime);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	@Override
	public String toString() {
		return "ScheduleEvent [eventTime=" + getDate() + ", schedule="
				+ schedule.getId() + "-" + schedule.getName() + "]";
	}

	@Override
	public int compareTo(ScheduleEvent o) {
		return getDate().compareTo(o.getDate());
	}

	/**
	 * Reads the id from the current schedule, not from the scheduleId field, so setScheduleId has
	 * no effect on equality.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof ScheduleEvent) {
			return getDate().equals(((ScheduleEvent) o).getDate())
					&& getSchedule().getId().equals(
							((ScheduleEvent) o).getSchedule().getId());
		}
		return false;
	}

	/**
	 * Hashes the time alone; this stays consistent with equals because equal events share an
	 * eventTime.
	 */
	@Override
	public int hashCode() {
		return eventTime.hashCode();
	}
}
