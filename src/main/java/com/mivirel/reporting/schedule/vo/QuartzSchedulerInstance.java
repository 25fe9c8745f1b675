/*
 * Holds one scheduler instance row with its check-in data, built either through the setters or all
 * at once through the four-argument constructor. compareTo orders instances by lastCheckinTime
 * ascending, so after a sort the instance that checked in longest ago comes first.
 */
package com.mivirel.reporting.schedule.vo;

import java.util.Date;

/**
 * One row of the Quartz SCHEDULER_STATE table: a scheduler instance of the cluster and when it
 * last checked in. Ordered by check-in time.
 */
public class QuartzSchedulerInstance implements Comparable<QuartzSchedulerInstance> {

	private String schedName;
	private String instanceName;
	private Date lastCheckinTime;
	private long checkinInterval;

	public QuartzSchedulerInstance() {
	}

	public QuartzSchedulerInstance(String schedName, String instanceName, Date lastCheckinTime, long checkinInterval) {
		this.schedName = schedName;
		this.instanceName = instanceName;
		this.lastCheckinTime = lastCheckinTime;
		this.checkinInterval = checkinInterval;
	}

	public String getSchedName() {
		return schedName;
	}

	public void setSchedName(String schedName) {
		this.schedName = schedName;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public Date getLastCheckinTime() {
		return lastCheckinTime;
	}

	public void setLastCheckinTime(Date lastCheckinTime) {
		this.lastCheckinTime = lastCheckinTime;
	}

	public long getCheckinInterval() {
		return checkinInterval;
	}

	public void setCheckinInterval(long checkinInterval) {
		this.checkinInterval = checkinInterval;
	}

	@Override
	public int compareTo(QuartzSchedulerInstance o) {
		// Both lastCheckinTime values must be non-null, or getTime() throws NullPointerException.
		// Check-ins at 1000 and 2000 ms give -1. Names are not compared, so two different
		// instances with the same check-in time compare as 0, and a sorted set would keep only one
		// of them.
		return Long.compare(lastCheckinTime.getTime(), o.lastCheckinTime.getTime());
	}
}
