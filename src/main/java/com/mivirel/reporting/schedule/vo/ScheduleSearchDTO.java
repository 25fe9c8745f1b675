/*
 * Carries schedule search filters as plain fields with no logic of its own; the values reach the
 * search code unparsed. Beyond the filters a process search shares, it filters on trigger data:
 * state, next fire time, time zone, priority, misfire policy and scheduler name. These are the
 * same kinds of values that TriggerDetail holds.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.schedule.enums.MissFirePolicyType;

/**
 * Schedule search filters as the client sends them; a null field does not filter. The times and
 * the owner are in the UI search format that Util reads (owner -1000 means not the logged-in user).
 */
public class ScheduleSearchDTO {

	private Long id;
	private String name;
	private Long jobId;
	/**
	 * Text here, whereas TriggerDetail keeps the state as a ScheduleState enum, so the reader has
	 * to map between the two.
	 */
	private String state;
	private String startTime;
	private String endTime;
	/**
	 * Kept as text in the UI search format, like startTime and endTime, rather than as a Date.
	 */
	private String nextFireTime;
	private String owner;
	private Long scheduleCalendarId;
	private Long reportId;
	private Long metaObjectId;
	private String timeZone;
	/**
	 * Integer rather than int, so a missing priority stays null and does not filter. An int would
	 * default to 0 and would filter on priority 0.
	 */
	private Integer priority;
	private MissFirePolicyType missFirePolicyType;
	/**
	 * Same kind of value as QuartzSchedulerInstance.schedName and TriggerDetail.schedName.
	 */
	private String schedName;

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

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getNextFireTime() {
		return nextFireTime;
	}

	public void setNextFireTime(String nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Long getScheduleCalendarId() {
		return scheduleCalendarId;
	}

	public void setScheduleCalendarId(Long scheduleCalendarId) {
		this.scheduleCalendarId = scheduleCalendarId;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getMetaObjectId() {
		return metaObjectId;
	}

	public void setMetaObjectId(Long metaObjectId) {
		this.metaObjectId = metaObjectId;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public MissFirePolicyType getMissFirePolicyType() {
		return missFirePolicyType;
	}

	public void setMissFirePolicyType(MissFirePolicyType missFirePolicyType) {
		this.missFirePolicyType = missFirePolicyType;
	}

	public String getSchedName() {
		return schedName;
	}

	public void setSchedName(String schedName) {
		this.schedName = schedName;
	}
}
