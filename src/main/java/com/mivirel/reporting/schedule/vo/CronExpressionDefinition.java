/*
 * Bundles the ways a trigger can be described: a TriggerType, a cron string, a list of
 * OrbitCalendarDate values, a calendar interval and a simple interval. It also holds optional
 * start and end bounds, a misfire policy and a list of next fire times. Nothing here checks which
 * of these belong together, and each setter stores its argument as given. Callers decide which
 * fields matter for a given trigger type.
 */
package com.mivirel.reporting.schedule.vo;

import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarDate;

import java.io.Serializable;
import java.util.List;

public class CronExpressionDefinition implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private TriggerType triggerType;
	private String cronExpression;
	private List<OrbitCalendarDate> dates;
	private CalnedarInterval calendarInterval;
	private SimpleInterval simpleInterval;
	/**
	 * Start and end are boxed Long values, so either can be null when no bound was set; this class
	 * does not state their unit.
	 */
	private Long startDate;
	private Long endDate;
	private MissFirePolicyType missFireType;
	/**
	 * The list reference is stored and returned as is, not copied, so changes made through it show
	 * up in this object.
	 */
	private List<Long> nextFire;
	
	public String getCronExpression() {
		return cronExpression;
	}
	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
	
	public Long getStartDate() {
		return startDate;
	}
	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}
	public Long getEndDate() {
		return endDate;
	}
	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}
	public List<Long> getNextFire() {
		return nextFire;
	}
	public void setNextFire(List<Long> nextFire) {
		this.nextFire = nextFire;
	}
	public MissFirePolicyType getMissFireType() {
		return missFireType;
	}
	public void setMissFireType(MissFirePolicyType missFireType) {
		this.missFireType = missFireType;
	}
	public List<OrbitCalendarDate> getDates() {
		return dates;
	}
	public void setDates(List<OrbitCalendarDate> dates) {
		this.dates = dates;
	}
	public CalnedarInterval getCalendarInterval() {
		return calendarInterval;
	}
	public void setCalendarInterval(CalnedarInterval calendarInterval) {
		this.calendarInterval = calendarInterval;
	}
	public TriggerType getTriggerType() {
		return triggerType;
	}
	public void setTriggerType(TriggerType triggerType) {
		this.triggerType = triggerType;
	}
	public SimpleInterval getSimpleInterval() {
		return simpleInterval;
	}
	public void setSimpleInterval(SimpleInterval simpleInterval) {
		this.simpleInterval = simpleInterval;
	}
  
  
  
	
}
