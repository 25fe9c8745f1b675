/*
 * Holds every field that any supported trigger type can use, and triggerType tells which of them
 * carry meaning. Keys, class name and time zone are text, fire times and bounds are Date values,
 * and the enums name the state, the misfire policy and the interval unit, so the bean can go
 * through Java serialization or JSON. A reader should check triggerType before reading a
 * type-specific field, since the fields a type does not use stay null, 0 or empty.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarDate;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.quartz.DateBuilder;

/**
 * A Quartz trigger flattened into a bean (SchedulerUtils.getTriggerDetail), as stored on a
 * Schedule and passed between the web node and the scheduler node. The trigger key has the form
 * "group.name". Only the fields of the trigger's own type are filled: the cron expression for
 * CRON, the dates for CALENDAR, the repeat fields for SIMPLE and CALENDAR_INTERVAL.
 */
public class TriggerDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Decides which of the type-specific fields below carry meaning; it is null only when the
	 * no-argument constructor is used.
	 */
	private TriggerType triggerType;
	private String triggerKey;
	private String jobKey;
	private String className;
	private String description;
	private Date nextFireTime;
	private Date prevFireTime;
	private Date finalFireTime;
	private Date startTime;
	private Date endTime;
	private String cronExpression;
	private String timeZone;
	/**
	 * Integer, so a trigger read without a priority stays null instead of showing 0.
	 */
	private Integer priority;
	private ScheduleState state;
	private String calendarName;
	private MissFirePolicyType missFirePolicyType;
	private List<OrbitCalendarDate> dates;
	/**
	 * A primitive, so 0 here can also mean the trigger type does not use it; check triggerType
	 * first. For CALENDAR_INTERVAL it is counted in intervalUnit: 2 with WEEK means every two
	 * weeks.
	 */
	private long repeatInterval;
	/**
	 * In Quartz SimpleTrigger terms, -1 means repeat without end, and a count of 3 means four
	 * firings: the first plus three repeats.
	 */
	private int repeatCount;
	/**
	 * Left null for SIMPLE triggers, whose interval Quartz measures in milliseconds.
	 */
	private DateBuilder.IntervalUnit intervalUnit;
	private String schedName;

	/**
	 * Leaves triggerType null, so it must be set before the type-specific fields can be read with
	 * meaning.
	 */
	public TriggerDetail() {
	}

	/**
	 * Sets only the type; the caller fills in the fields that this type uses.
	 */
	public TriggerDetail(TriggerType triggerType) {
		this.triggerType = triggerType;
	}

	public TriggerType getTriggerType() {
		return triggerType;
	}

	public void setTriggerType(TriggerType triggerType) {
		this.triggerType = triggerType;
	}

	public String getTriggerKey() {
		return triggerKey;
	}

	public void setTriggerKey(String triggerKey) {
		this.triggerKey = triggerKey;
	}

	public String getJobKey() {
		return jobKey;
	}

	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getNextFireTime() {
		return nextFireTime;
	}

	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public Date getPrevFireTime() {
		return prevFireTime;
	}

	public void setPrevFireTime(Date prevFireTime) {
		this.prevFireTime = prevFireTime;
	}

	public Date getFinalFireTime() {
		return finalFireTime;
	}

	public void setFinalFireTime(Date finalFireTime) {
		this.finalFireTime = finalFireTime;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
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

	public ScheduleState getState() {
		return state;
	}

	public void setState(ScheduleState state) {
		this.state = state;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public MissFirePolicyType getMissFirePolicyType() {
		return missFirePolicyType;
	}

	public void setMissFirePolicyType(MissFirePolicyType missFirePolicyType) {
		this.missFirePolicyType = missFirePolicyType;
	}

	public List<OrbitCalendarDate> getDates() {
		return dates;
	}

	public void setDates(List<OrbitCalendarDate> dates) {
		this.dates = dates;
	}

	public long getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(long repeatInterval) {
		this.repeatInterval = repeatInterval;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	public void setRepeatCount(int repeatCount) {
		this.repeatCount = repeatCount;
	}

	public DateBuilder.IntervalUnit getIntervalUnit() {
		return intervalUnit;
	}

	public void setIntervalUnit(DateBuilder.IntervalUnit intervalUnit) {
		this.intervalUnit = intervalUnit;
	}

	public String getSchedName() {
		return schedName;
	}

	public void setSchedName(String schedName) {
		this.schedName = schedName;
	}
}
