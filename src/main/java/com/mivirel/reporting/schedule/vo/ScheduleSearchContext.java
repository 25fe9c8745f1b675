/*
 * Holds a set of optional schedule search filters, each of which is null when unused. A caller
 * creates a ScheduleSearchContextBuilder, chains its setters and calls build, which copies every
 * builder field into a new context through the private constructor. The context has getters only,
 * so its filters cannot be changed after it is built. Most setters store their argument as given,
 * but setScheduleName ignores empty names and setState converts text into a ScheduleState. Start,
 * end and next-fire times each come as a pair of from and to Date bounds.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.ScheduleState;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ScheduleSearchContext {

	private Long id;
	private String scheduleName;
	private Long jobId;
	private ScheduleState state;
	private Date startTimeRangeFrom;
	private Date startTimeRangeTo;
	private Date endTimeRangeFrom;
	private Date endTimeRangeTo;
	private Long createdBy;
	private Long notCreatedBy; 
	private Date nextFireRangeFrom;
	private Date nextFireRangeTo;
	private Long scheduleCalendarId;
	private Long reportId;
	private Long metaObjectId;
	private String timeZone;
	private Integer priority;
	private MissFirePolicyType missFirePolicyType;
	
	/**
	 * Carried through build and its getter like the other filters, but toString does not print it.
	 */
	private String schedName;

	/**
	 * Private, so build is the only way to get an instance. Fields are copied one by one, so
	 * reassigning a builder field afterwards does not change a context that was already built.
	 */
	private ScheduleSearchContext(ScheduleSearchContextBuilder searchContext) {
		this.id = searchContext.id;
		this.scheduleName = searchContext.scheduleName;
		this.jobId = searchContext.jobId;
		this.state = searchContext.state;
		this.startTimeRangeFrom = searchContext.startTimeRangeFrom;
		this.startTimeRangeTo = searchContext.startTimeRangeTo;
		this.endTimeRangeFrom = searchContext.endTimeRangeFrom;
		this.endTimeRangeTo = searchContext.endTimeRangeTo;
		this.createdBy = searchContext.createdBy;
		this.notCreatedBy = searchContext.notCreatedBy;
		this.nextFireRangeFrom = searchContext.nextFireRangeFrom;
		this.nextFireRangeTo = searchContext.nextFireRangeTo;
		this.scheduleCalendarId = searchContext.scheduleCalendarId;
		this.reportId = searchContext.reportId;
		this.metaObjectId = searchContext.metaObjectId;
		this.timeZone = searchContext.timeZone;
		this.priority = searchContext.priority;
		this.missFirePolicyType = searchContext.missFirePolicyType;
		this.schedName = searchContext.schedName;
	}

	public Long getId() {
		return id;
	}

	public String getScheduleName() {
		return scheduleName;
	}
	
	public Long getJobId() {
		return jobId;
	}

	public ScheduleState getState() {
		return state;
	}
	public Date getStartTimeRangeFrom() {
		return startTimeRangeFrom;
	}
	public Date getStartTimeRangeTo() {
		return startTimeRangeTo;
	}
	public Date getEndTimeRangeFrom() {
		return endTimeRangeFrom;
	}
	public Date getEndTimeRangeTo() {
		return endTimeRangeTo;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public Date getNextFireRangeFrom() {
		return nextFireRangeFrom;
	}
	public Date getNextFireRangeTo() {
		return nextFireRangeTo;
	}
	
	public Long getScheduleCalendarId() {
		return scheduleCalendarId;
	}

	public Long getReportId() {
		return reportId;
	}
	
	public Long getMetaObjectId() {
		return metaObjectId;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public Integer getPriority() {
		return priority;
	}

	public MissFirePolicyType getMissFirePolicyType() {
		return missFirePolicyType;
	}

	public Long getNotCreatedBy() {
		return notCreatedBy;
	}

	public String getSchedName() {
		return schedName;
	}

	/**
	 * Prints each field on its own line after a newline and ends with a newline; schedName is not
	 * included.
	 */
	@Override
	public String toString() {
		return "ScheduleSearchContext [id=" + id + ", \nscheduleName=" + scheduleName + ", \njobId=" + jobId + ", \nstate=" + state
				+ ", \nstartTimeRangeFrom=" + startTimeRangeFrom + ", \nstartTimeRangeTo=" + startTimeRangeTo
				+ ", \nendTimeRangeFrom=" + endTimeRangeFrom + ", \nendTimeRangeTo=" + endTimeRangeTo
				+ ", \ncreatedBy=" + createdBy + ", \nnotCreatedBy=" + notCreatedBy + ", \nnextFireRangeFrom=" + nextFireRangeFrom
				+ ", \nnextFireRangeTo=" + nextFireRangeTo + ", \nscheduleCalendarId=" + scheduleCalendarId
				+ ", \nreportId=" + reportId + ", \nmetaObjectId=" + metaObjectId + ", \ntimeZone=" + timeZone
				+ ", \npriority=" + priority + ", \nmissFirePolicyType=" + missFirePolicyType + "]\n";
	}

	/**
	 * Every field starts as null. Setters return this for chaining and may be called in any order
	 * or more than once, with the last accepted value winning.
	 */
	public static class ScheduleSearchContextBuilder {

		private Long id;
		private String scheduleName;
		private Long jobId;
		private ScheduleState state;
		private Date startTimeRangeFrom;
		private Date startTimeRangeTo;
		private Date endTimeRangeFrom;
		private Date endTimeRangeTo;
		private Long createdBy;
		private Long notCreatedBy;
		private Date nextFireRangeFrom;
		private Date nextFireRangeTo;
		private Long scheduleCalendarId;
		private Long reportId;
		private Long metaObjectId; 
		private String timeZone;
		private Integer priority;
		private MissFirePolicyType missFirePolicyType;
		private String schedName;

		public ScheduleSearchContextBuilder setId(Long id) {
			this.id = id;
			return this;
		}

		/**
		 * Null or empty input is skipped and leaves any earlier name in place, so
		 * setScheduleName("a") followed by setScheduleName("") keeps "a". A name made only of
		 * spaces is stored, because isNotEmpty checks length only.
		 */
		public ScheduleSearchContextBuilder setScheduleName(String scheduleName) {
			if (StringUtils.isNotEmpty(scheduleName)) {
				this.scheduleName = scheduleName;
			}
			return this;
		}
		
		public ScheduleSearchContextBuilder setJobId(Long jobId) {
			this.jobId = jobId;
			return this;
		}

		/**
		 * Upper-cases the text before Enum.valueOf, so any letter case of a constant's name is
		 * accepted; for example "abc" is looked up as "ABC". Text that matches no constant throws
		 * IllegalArgumentException, and null leaves the previous state unchanged.
		 */
		public ScheduleSearchContextBuilder setState(String state) {
			if (state != null) {
				this.state = ScheduleState.valueOf(state.toUpperCase());
			}
			return this;
		}

		/**
		 * Stores the Date reference itself, so changing that Date object later also changes this
		 * bound and any context built from it.
		 */
		public ScheduleSearchContextBuilder setStartTimeRangeFrom(Date startTimeRangeFrom) {
			this.startTimeRangeFrom = startTimeRangeFrom;
			return this;
		}

		public ScheduleSearchContextBuilder setStartTimeRangeTo(Date startTimeRangeTo) {
			this.startTimeRangeTo = startTimeRangeTo;
			return this;
		}

		public ScheduleSearchContextBuilder setEndTimeRangeFrom(Date endTimeRangeFrom) {
			this.endTimeRangeFrom = endTimeRangeFrom;
			return this;
		}

		public ScheduleSearchContextBuilder setEndTimeRangeTo(Date endTimeRangeTo) {
			this.endTimeRangeTo = endTimeRangeTo;
			return this;
		}

		public ScheduleSearchContextBuilder setCreatedBy(Long createdBy) {
			this.createdBy = createdBy;
			return this;
		}

		public ScheduleSearchContextBuilder setNextFireRangeFrom(Date nextFireRangeFrom) {
			this.nextFireRangeFrom = nextFireRangeFrom;
			return this;
		}

		public ScheduleSearchContextBuilder setNextFireRangeTo(Date nextFireRangeTo) {
			this.nextFireRangeTo = nextFireRangeTo;
			return this;
		}

		public ScheduleSearchContextBuilder setScheduleCalendarId(Long scheduleCalendarId) {
			this.scheduleCalendarId = scheduleCalendarId;
			return this;
		}

		public ScheduleSearchContextBuilder setReportId(Long reportId) {
			this.reportId = reportId;
			return this;
		}
		
		public ScheduleSearchContextBuilder setMetaObjectId(Long metaObjectId) {
			this.metaObjectId = metaObjectId;
			return this;
		}

		public ScheduleSearchContextBuilder setTimeZone(String timeZone) {
			this.timeZone = timeZone;
			return this;
		}

		public ScheduleSearchContextBuilder setPriority(Integer priority) {
			this.priority = priority;
			return this;
		}

		public ScheduleSearchContextBuilder setMissFirePolicyType(MissFirePolicyType missFirePolicyType) {
			this.missFirePolicyType = missFirePolicyType;
			return this;
		}

		public ScheduleSearchContextBuilder setNotCreatedBy(Long notCreatedBy) {
			this.notCreatedBy = notCreatedBy;
			return this;
		}

		public ScheduleSearchContextBuilder setSchedName(String schedName) {
			this.schedName = schedName;
			return this;
		}

		/**
		 * Can be called more than once; each call returns a new context holding the builder's
		 * values at that moment.
		 */
		public ScheduleSearchContext build() {
			return new ScheduleSearchContext(this);
		}
	}
}
