/*
 * A display view of one schedule. The one-argument constructor copies the schedule's own columns
 * field by field and reads names from the related calendar and job. The two-argument form adds the
 * owner's login on top of that copy. The no-argument constructor leaves every field null for
 * filling through setters. The view holds no reference back to the Schedule after construction,
 * apart from the values its getters returned.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.domain.Schedule;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.enums.TriggerType;

import java.util.Date;

/**
 * Display view of a schedule, filled from a Schedule and, in searches, the login of its owner.
 * The calendar and the job are shown by name; a schedule without them leaves those fields null.
 */
public class NewScheduleDTO {

	/**
	 * The id of the Schedule it came from, copied unchanged.
	 */
	private Long id;
	private String name;
	private String triggerKey;
	private String jobKey;
	private String cronExpression;
	private Date nextFireTime;
	private Date prevFireTime;
	private Date finalFireTime;
	/**
	 * The start and end times are whatever Date objects the schedule's getters return. Changing
	 * one of them here may change the schedule's too if those getters hand out their own fields.
	 */
	private Date startTime;
	private Date endTime;
	/**
	 * The zone is kept as the string the schedule stores, not parsed into a TimeZone, so an
	 * unknown zone id passes through unchecked.
	 */
	private String timeZone;
	private Integer priority;
	private ScheduleState state;
	private MissFirePolicyType missFirePolicyType;
	private TriggerType triggerType;
	private String calendarName;
	private Long jobId;
	private String jobName;
	private Long reportId;
	private Long metaObjectId;
	private String schedName;
	/**
	 * This is filled only by the two-argument constructor or the setter. It stays null for views
	 * built from the schedule alone.
	 */
	private String createdBy;

	public NewScheduleDTO() {
	}

	/**
	 * The schedule must not be null: the first getter call would throw a NullPointerException.
	 */
	public NewScheduleDTO(Schedule schedule) {
		this.id = schedule.getId();
		this.name = schedule.getName();
		this.triggerKey = schedule.getTriggerKey();
		this.jobKey = schedule.getJobKey();
		this.cronExpression = schedule.getCronExpression();
		this.nextFireTime = schedule.getNextFireTime();
		this.prevFireTime = schedule.getPrevFireTime();
		this.finalFireTime = schedule.getFinalFireTime();
		this.startTime = schedule.getStartTime();
		this.endTime = schedule.getEndTime();
		this.timeZone = schedule.getTimeZone();
		this.priority = schedule.getPriority();
		this.state = schedule.getState();
		this.missFirePolicyType = schedule.getMissFirePolicyType();
		this.triggerType = schedule.getTriggerType();
		this.reportId = schedule.getReportId();
		this.metaObjectId = schedule.getMetaObjectId();
		this.schedName = schedule.getSchedName();
		if (schedule.getCalendar() != null) {
			this.calendarName = schedule.getCalendar().getName();
		}
		// jobId and jobName are set together from the same job, so they are both filled or both
		// left null, unless the job's own getters return null.
		if (schedule.getJob() != null) {
			this.jobId = schedule.getJob().getId();
			// The job name is taken in the job's default locale, not the locale of the caller
			// viewing the list.
			this.jobName = schedule.getJob().getDefaultLocaleName();
		}
	}

	/**
	 * createdBy is the owner's login, not a user id.
	 */
	public NewScheduleDTO(Schedule schedule, String createdBy) {
		// The one-argument constructor runs first, so createdBy is the only value this form adds.
		this(schedule);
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

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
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

	public MissFirePolicyType getMissFirePolicyType() {
		return missFirePolicyType;
	}

	public void setMissFirePolicyType(MissFirePolicyType missFirePolicyType) {
		this.missFirePolicyType = missFirePolicyType;
	}

	public TriggerType getTriggerType() {
		return triggerType;
	}

	/**
	 * This can be OTHER when the stored trigger is of a class none of the builders makes. Display
	 * code should expect that value as well as the buildable kinds.
	 */
	public void setTriggerType(TriggerType triggerType) {
		this.triggerType = triggerType;
	}

	public String getCalendarName() {
		return calendarName;
	}

	public void setCalendarName(String calendarName) {
		this.calendarName = calendarName;
	}

	public Long getJobId() {
		return jobId;
	}

	public void setJobId(Long jobId) {
		this.jobId = jobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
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

	public String getSchedName() {
		return schedName;
	}

	public void setSchedName(String schedName) {
		this.schedName = schedName;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Setting this on a view built without an owner fills the value the search constructor would
	 * have supplied.
	 */
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
}
