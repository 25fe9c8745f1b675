/*
 * Copies each value of a Quartz SchedulerMetaData into a plain field, turning the three Class
 * values into their names, so the bean holds only strings, booleans, numbers and one Date. The
 * constructor that takes the metadata is the only place that reads from Quartz. The no-argument
 * constructor and the setters let a JSON mapper rebuild the bean on the receiving node. The values
 * are a snapshot taken when the bean is built and do not follow the scheduler after that.
 */
package com.mivirel.reporting.schedule.vo;

import java.util.Date;

import org.quartz.SchedulerMetaData;

/**
 * The Quartz scheduler's metadata, copied into a bean that can travel as JSON between the
 * scheduler node and the web node.
 */
public class OrbitSchedulerMetaDataDTO {

	private String schedulerName;
	private String schedulerInstanceId;
	private String schedulerClass;
	private boolean schedulerRemote;
	private boolean started;
	private boolean inStandbyMode;
	private boolean shutdown;
	private Date runningSince;
	private int numberOfJobsExecuted;
	private String jobStoreClass;
	private boolean jobStoreSupportsPersistence;
	private boolean jobStoreClustered;
	private String threadPoolClass;
	private int threadPoolSize;
	private String version;

	/**
	 * Lets a bean mapper create the object before it calls the setters; until then every String
	 * and Date field is null, every boolean false and every int 0.
	 */
	public OrbitSchedulerMetaDataDTO() {
	}

	/**
	 * metaData must not be null. getSchedulerClass, getJobStoreClass and getThreadPoolClass must
	 * each return a class, since getName() is called on each result and a null would throw
	 * NullPointerException here.
	 */
	public OrbitSchedulerMetaDataDTO(SchedulerMetaData metaData) {
		this.schedulerName = metaData.getSchedulerName();
		this.schedulerInstanceId = metaData.getSchedulerInstanceId();
		// Kept as the fully qualified class name rather than the Class object, so it serializes as
		// plain text; the job store and thread pool classes below are kept the same way.
		this.schedulerClass = metaData.getSchedulerClass().getName();
		this.schedulerRemote = metaData.isSchedulerRemote();
		this.started = metaData.isStarted();
		this.inStandbyMode = metaData.isInStandbyMode();
		this.shutdown = metaData.isShutdown();
		this.runningSince = metaData.getRunningSince();
		// The count read at the moment of copying; it does not grow as the scheduler runs more
		// jobs.
		this.numberOfJobsExecuted = metaData.getNumberOfJobsExecuted();
		this.jobStoreClass = metaData.getJobStoreClass().getName();
		this.jobStoreSupportsPersistence = metaData.isJobStoreSupportsPersistence();
		this.jobStoreClustered = metaData.isJobStoreClustered();
		this.threadPoolClass = metaData.getThreadPoolClass().getName();
		this.threadPoolSize = metaData.getThreadPoolSize();
		// The version text exactly as Quartz reports it.
		this.version = metaData.getVersion();
	}

	public String getSchedulerName() {
		return schedulerName;
	}

	public void setSchedulerName(String schedulerName) {
		this.schedulerName = schedulerName;
	}

	public String getSchedulerInstanceId() {
		return schedulerInstanceId;
	}

	public void setSchedulerInstanceId(String schedulerInstanceId) {
		this.schedulerInstanceId = schedulerInstanceId;
	}

	public String getSchedulerClass() {
		return schedulerClass;
	}

	public void setSchedulerClass(String schedulerClass) {
		this.schedulerClass = schedulerClass;
	}

	public boolean isSchedulerRemote() {
		return schedulerRemote;
	}

	public void setSchedulerRemote(boolean schedulerRemote) {
		this.schedulerRemote = schedulerRemote;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}

	public boolean isInStandbyMode() {
		return inStandbyMode;
	}

	public void setInStandbyMode(boolean inStandbyMode) {
		this.inStandbyMode = inStandbyMode;
	}

	public boolean isShutdown() {
		return shutdown;
	}

	public void setShutdown(boolean shutdown) {
		this.shutdown = shutdown;
	}

	public Date getRunningSince() {
		return runningSince;
	}

	public void setRunningSince(Date runningSince) {
		this.runningSince = runningSince;
	}

	public int getNumberOfJobsExecuted() {
		return numberOfJobsExecuted;
	}

	public void setNumberOfJobsExecuted(int numberOfJobsExecuted) {
		this.numberOfJobsExecuted = numberOfJobsExecuted;
	}

	public String getJobStoreClass() {
		return jobStoreClass;
	}

	public void setJobStoreClass(String jobStoreClass) {
		this.jobStoreClass = jobStoreClass;
	}

	public boolean isJobStoreSupportsPersistence() {
		return jobStoreSupportsPersistence;
	}

	public void setJobStoreSupportsPersistence(boolean jobStoreSupportsPersistence) {
		this.jobStoreSupportsPersistence = jobStoreSupportsPersistence;
	}

	public boolean isJobStoreClustered() {
		return jobStoreClustered;
	}

	public void setJobStoreClustered(boolean jobStoreClustered) {
		this.jobStoreClustered = jobStoreClustered;
	}

	public String getThreadPoolClass() {
		return threadPoolClass;
	}

	public void setThreadPoolClass(String threadPoolClass) {
		this.threadPoolClass = threadPoolClass;
	}

	public int getThreadPoolSize() {
		return threadPoolSize;
	}

	public void setThreadPoolSize(int threadPoolSize) {
		this.threadPoolSize = threadPoolSize;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
