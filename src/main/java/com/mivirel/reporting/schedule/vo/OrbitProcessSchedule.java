/*
 * Holds a scheduled time and a submission time as preformatted strings, plus the next scheduled
 * time as a Date, with plain accessors and a toString for logging.
 */
package com.mivirel.reporting.schedule.vo;

import java.util.Date;

public class OrbitProcessSchedule{
	
	/**
	 * Strings, so whatever format the caller applied is kept; nothing here parses or checks them.
	 */
	private String scheduledTime;
	private String submissionTime;
	private Date nextScheduledTime;

	public String getScheduledTime() {
		return scheduledTime;
	}
	public void setScheduledTime(String scheduledTime) {
		this.scheduledTime = scheduledTime;
	}
	public String getSubmissionTime() {
		return submissionTime;
	}
	public void setSubmissionTime(String submissionTime) {
		this.submissionTime = submissionTime;
	}
	public Date getNextScheduledTime() {
		return nextScheduledTime;
	}
	public void setNextScheduledTime(Date nextScheduledTime) {
		this.nextScheduledTime = nextScheduledTime;
	}
	@Override
	public String toString() {
		return "OrbitProcessSchedule [scheduledTime=" + scheduledTime
				+ ", submissionTime=" + submissionTime
				+ ", nextScheduledTime=" + nextScheduledTime + "]";
	}
	
	
}
