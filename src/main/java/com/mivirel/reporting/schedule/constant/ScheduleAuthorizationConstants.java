package com.mivirel.reporting.schedule.constant;

/**
 * Constants for Schedule Authorization.
 *
 *
 *
 */
public final class ScheduleAuthorizationConstants {

	/**
	 *  Unauthorized
	 */
	public static final String UNAUTHORIZED = "UNAUTHORIZED";

	/**
	 *  All Processes Access
	 */
	public static final String ALLPROCESSESACCESS_PROCESSES = "ALLPROCESSESACCESS_PROCESSES";

	/**
	 *  Maintenance Scheduler
	 */
	public static final String MAINTENANCE_SCHEDULER = "MAINTENANCE_SCHEDULER";

	/**
	 *  Allow Stop, Clear
	 */
	public static final String ALLOW_STOP_CLEAR ="ALLOW_STOP_CLEAR";

	/**
	 *  Scheduling Options
	 */
	public static final String SCHEDULING_OPTIONS ="SCHEDULING_OPTIONS";

	/**
	 *  Jobs
	 */
	public static final String JOBS = "JOBS";

	/**
	 *  Create Job
	 */
	public static final String CREATE_JOB = "CREATE_JOB";


	/**
	 * Each value equals its constant name, including ALLPROCESSESACCESS_PROCESSES, and comparisons
	 * are on these exact strings. The constructor throws to block instantiation.
	 */
	private ScheduleAuthorizationConstants() {
		throw new IllegalStateException("Constants class!");
	}
}
