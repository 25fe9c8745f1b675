/*
 * Builds a set of process search criteria. Callers chain setters on the nested
 * ProcessSearchContextBuilder, then call build, which copies every builder field into a new
 * ProcessSearchContext through its package-private constructor. The context has only getters, so
 * its fields cannot be reassigned after build. Phase and status are upper-cased and a null for
 * either is ignored, and an empty or null name is ignored, so those calls never clear an earlier
 * value. Any criterion never set stays null.
 */
package com.mivirel.reporting.schedule.vo;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class ProcessSearchContext{
	
	private Long processId;
	private String name;
	private Long jobId;
	private Date startTimeRangeFrom;	
	private Date startTimeRangeTo;	
	private Date endTimeRangeFrom;
	private Date endTimeRangeTo;
	private String phase;
	private String status;
	/**
	 * The createdBy and notCreatedBy criteria are separate Long values; both can be set at once,
	 * and nothing here checks them against each other.
	 */
	private Long createdBy;
	private Long notCreatedBy;
	private Long scheduleId;
	private String outputType;
	private Long reportId;
	private Long metaObjectId;
	private String schedName;
	
	/**
	 * Package-private, so code outside the package gets instances only from the builder's build
	 * method. It copies field by field, so later builder changes do not reach this object, though
	 * the Date values are shared references.
	 */
	ProcessSearchContext(ProcessSearchContextBuilder searchContext){
		this.processId=searchContext.processId;
		this.name=searchContext.name;
		this.jobId=searchContext.jobId;
		this.startTimeRangeFrom = searchContext.startTimeRangeFrom;
		this.startTimeRangeTo = searchContext.startTimeRangeTo;
		this.endTimeRangeFrom = searchContext.endTimeRangeFrom;
		this.endTimeRangeTo = searchContext.endTimeRangeTo;
		this.phase=searchContext.phase;
		this.status=searchContext.status;
		this.createdBy=searchContext.createdBy;
		this.notCreatedBy=searchContext.notCreatedBy;
		this.scheduleId=searchContext.scheduleId;
		this.outputType=searchContext.outputType;
		this.reportId=searchContext.reportId;
		this.metaObjectId=searchContext.metaObjectId;
		this.schedName=searchContext.schedName;
	}
	public Long getProcessId() {
		return processId;
	}
	public String getName() {
		return name;
	}
	public Long getJobId() {
		return jobId;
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
	public String getPhase() {
		return phase;
	}
	public String getStatus() {
		return status;
	}
	public Long getCreatedBy() {
		return createdBy;
	}
	public Long getScheduleId() {
		return scheduleId;
	}
	public String getOutputType() {
		return outputType;
	}
	public Long getNotCreatedBy() {
		return notCreatedBy;
	}
	
	public Long getReportId() {
		return reportId;
	}
	
	public Long getMetaObjectId() {
		return metaObjectId;
	}
	
	
	
	public String getSchedName() {
		return schedName;
	}
	@Override
	public String toString() {
		return "ProcessSearchContext [processId=" + processId + ", \nname="
				+ name + ", \njobId=" + jobId + ", \nstartTimeRangeFrom="
				+ startTimeRangeFrom + ", \nstartTimeRangeTo="
				+ startTimeRangeTo + ", \nendTimeRangeFrom="
				+ endTimeRangeFrom + ", \nendTimeRangeTo=" + endTimeRangeTo
				+ ", \nphase=" + phase + ", \nstatus=" + status
				+ ", \ncreatedBy=" + createdBy + ", \nnotCreatedBy="
				+ notCreatedBy + ", \nscheduleId=" + scheduleId
				+ ", \noutputType=" + outputType + ", \nreportId=" + reportId
				+ ", \nmetaObjectId=" + metaObjectId + "]";
	}
	
	
	/**
	 * Collects criteria in fields that mirror the outer class, and every setter returns this for
	 * chaining. The same builder can be built more than once, and each call snapshots its current
	 * values.
	 */
	public static class ProcessSearchContextBuilder {
		
		
		
		private Long processId;
		private String name;
		private Long jobId;
		private Date startTimeRangeFrom;	
		private Date startTimeRangeTo;	
		private Date endTimeRangeFrom;
		private Date endTimeRangeTo;
		private String phase;
		private String status;
		private Long createdBy;
		private Long notCreatedBy;
		private Long scheduleId;
		private String outputType;
		private Long reportId;
		private Long metaObjectId;
		private String schedName;
		
		public ProcessSearchContextBuilder setProcessId(Long processId) {
			this.processId = processId;
			return this;
		}

		/**
		 * Skips null and empty strings, so setName("") after setName("abc") keeps "abc"; a blank
		 * string such as " " is still stored.
		 */
		public ProcessSearchContextBuilder setName(String name) {
			if(StringUtils.isNotEmpty(name))
				this.name = name;
			return this;
		}

		public ProcessSearchContextBuilder setJobId(Long jobId) {
			this.jobId = jobId;
			return this;
		}

		public ProcessSearchContextBuilder setStartTimeRangeFrom(Date startTimeRangeFrom) {
			this.startTimeRangeFrom = startTimeRangeFrom;
			return this;
		}

		public ProcessSearchContextBuilder setStartTimeRangeTo(Date startTimeRangeTo) {
			this.startTimeRangeTo = startTimeRangeTo;
			return this;
		}

		public ProcessSearchContextBuilder setEndTimeRangeFrom(Date endTimeRangeFrom) {
			this.endTimeRangeFrom = endTimeRangeFrom;
			return this;
		}

		public ProcessSearchContextBuilder setEndTimeRangeTo(Date endTimeRangeTo) {
			this.endTimeRangeTo = endTimeRangeTo;
			return this;
		}

		/**
		 * Upper-cases with the default locale, so "running" becomes "RUNNING"; a null leaves any
		 * earlier phase in place.
		 */
		public ProcessSearchContextBuilder setPhase(String phase) {
			if( phase != null ){
				this.phase = phase.toUpperCase();
			}
			return this;
		}
		
		/**
		 * Same rule as setPhase: upper-cased when present, ignored when null.
		 */
		public ProcessSearchContextBuilder setStatus(String status) {
			if( status != null ){
				this.status = status.toUpperCase();
			}
			return this;
		}

		public ProcessSearchContextBuilder setCreatedBy(Long createdBy) {
			this.createdBy = createdBy;
			return this;
		}

		public ProcessSearchContextBuilder setScheduleId(Long scheduleId) {
			this.scheduleId = scheduleId;
			return this;
		}

		/**
		 * Unlike phase and status, outputType and the remaining setters store their argument
		 * unchanged, so passing null clears an earlier value.
		 */
		public ProcessSearchContextBuilder setOutputType(String outputType) {
			this.outputType = outputType;
			return this;
		}
		
		public ProcessSearchContextBuilder setNotCreatedBy(Long notCreatedBy) {
			this.notCreatedBy = notCreatedBy;
			return this;
		}
		
		public ProcessSearchContextBuilder setReportId(Long reportId) {
			this.reportId = reportId;
			return this;
		}

		public ProcessSearchContextBuilder setMetaObjectId(Long metaObjectId) {
			this.metaObjectId = metaObjectId;
			return this;
		}
		
		
		public ProcessSearchContextBuilder setSchedName(String schedName) {
			this.schedName = schedName;
			return this;
		}

		/**
		 * Each call creates a new context from the builder's current fields.
		 */
		public ProcessSearchContext build(){
			return new ProcessSearchContext(this);
		}
		
	}


	}
