/*
 * Serializable settings for one schedule: its name, a run-immediately flag, a simple or an
 * advanced cron definition, a completion-notification flag, notes and a scheduler node name. When
 * Jackson writes it, null fields are left out, so an unset scheduler or unset notes produce no key
 * at all.
 */
package com.mivirel.reporting.schedule.vo;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * NON_NULL drops only null references; both boolean flags are always written, as false when they
 * were never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScheduleInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String scheduleName;
	private boolean runImmediately = false;
	/**
	 * Both scheduler slots can be filled at once, because nothing in this class makes them
	 * exclusive.
	 */
	private SimpleCronScheduler simpleScheduler = null;
	private AdvanceCronScheduler advanceScheduler = null;
	private boolean sendRequestCompleteNotification = false;
	private String notes = null; // Schedule notes
	

	/**
	 * This field has no initializer, so it starts as null and is left out of JSON until it is set.
	 */
	private String schedulerNodeName;

	public boolean isRunImmediately() {
		return runImmediately;
	}

	public void setRunImmediately(boolean runImmediately) {
		this.runImmediately = runImmediately;
	}

	public SimpleCronScheduler getSimpleScheduler() {
		return simpleScheduler;
	}

	public void setSimpleScheduler(SimpleCronScheduler simpleScheduler) {
		this.simpleScheduler = simpleScheduler;
	}

	public AdvanceCronScheduler getAdvanceScheduler() {
		return advanceScheduler;
	}

	public void setAdvanceScheduler(AdvanceCronScheduler advanceScheduler) {
		this.advanceScheduler = advanceScheduler;
	}

	public boolean isSendRequestCompleteNotification() {
		return sendRequestCompleteNotification;
	}

	public void setSendRequestCompleteNotification(
			boolean sendRequestCompleteNotification) {
		this.sendRequestCompleteNotification = sendRequestCompleteNotification;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getScheduleName() {
		return scheduleName;
	}

	public void setScheduleName(String scheduleName) {
		this.scheduleName = scheduleName;
	}

	public String getSchedulerNodeName() {
		return schedulerNodeName;
	}

	public void setSchedulerNodeName(String schedulerNodeName) {
		this.schedulerNodeName = schedulerNodeName;
	}
}
