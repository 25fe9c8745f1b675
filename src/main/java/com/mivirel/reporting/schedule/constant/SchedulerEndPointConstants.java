package com.mivirel.reporting.schedule.constant;

/**
 * All Constants class related to schedule RestEndPoint
 * 
 *
 */
public final class SchedulerEndPointConstants {

	/**
	 * root path related to schedule service.
	 */
	public static final String ROOT_PATH = "/web/secure/schedule";

	/**
	 * root path related to remote schedule service.
	 */
	public static final String REMOTE_ROOT_PATH = "/web/secure/schedule/remote";

	/**
	 * path related to trigger job
	 */
	public static final String TRIGGER_JOB = "/trigger-job";

	/**
	 * path related to schedule job
	 */
	public static final String SCHEDULE_JOB = "/schedule-job";

	/**
	 * path related to pause job
	 */
	public static final String PAUSE_JOB = "/pause-job";

	/**
	 * path related to resume job
	 */
	public static final String RESUME_JOB = "/resume-job";

	/**
	 * path related to add job
	 */
	public static final String ADD_JOB = "/add-job";

	/**
	 * path related to delete job
	 */
	public static final String DELETE_JOB = "/delete-job";

	/**
	 * path related to un-schedule job
	 */
	public static final String UNSCHEDULE_JOB = "/unschedule-job";

	/**
	 * path related to interrupt job
	 */
	public static final String INTERRUPT_JOB = "/interrupt-job";
	
	/**
	 * path related to interrupt fire instance
	 */
	public static final String INTERRUPT_FIREINSTANCE = "/interrupt-fire-instance";

	/**
	 * path related to unschedule trigger
	 */
	public static final String UNSCHEDULE_TRIGGER = "/unschedule-trigger";

	/**
	 * path related to pause trigger.
	 */
	public static final String PAUSE_TRIGGER = "/pause-trigger";

	/**
	 * path related to resume trigger.
	 */
	public static final String RESUME_TRIGGER = "/resume-trigger";

	/**
	 * path related to get node log.
	 */
	public static final String GET_NODE_LOG = "/get-node-log";

	/**
	 * path related to get node status.
	 */
	public static final String GET_NODE_STATUS = "/get-status";

	/**
	 * path related to get trigger detail.
	 */
	public static final String GET_TRIGGER_DETAIL = "/get-trigger-detail";

	/**
	 * path related to get quartz state.
	 */
	public static final String GET_QUARTZ_STATE = "/get-quartz-state";

	/**
	 * path related to start.
	 */
	public static final String START = "/start";

	/**
	 * path related to shutdown.
	 */
	public static final String SHUTDOWN = "/shutdown";

	/**
	 * path related to standby.
	 */
	public static final String STANDBY = "/standby";

	/**
	 * path related to pause all jobs.
	 */
	public static final String PAUSE_ALL = "/pause-all";

	/**
	 * path related to resume all (paused) jobs.
	 */
	public static final String RESUME_ALL = "/resume-all";

	/**
	 * path related to get Meta-data.
	 */
	public static final String GET_METADATA = "/get-meta-data";

	/**
	 * path related to Job's Trigger detail.
	 */
	public static final String GET_TRIGGER_DETAILS_OF_JOB = "/get-trigger-details-of-job";

	/**
	 * path related to Default Group's Trigger detail.
	 */
	public static final String GET_TRIGGER_DETAILS_OF_DEFAULT_GROUP = "/get-trigger-details-of-default-group";

	/**
	 * path related to Add Calendar
	 */
	public static final String ADD_CALENDAR = "/add-calendar";

	/**
	 * path related to delete-calendar calendar
	 */
	public static final String DELETE_CALENDAR = "/delete-calendar";

	/**
	 * path related to get-calendar-names
	 */
	public static final String GET_CALENDAR_NAMES = "/get-calendar-names";

	/**
	 * path related to get-calendar
	 */
	public static final String GET_CALENDAR = "/get-calendar";

	/**
	 * Sub-paths start with a slash and the roots end without one, so plain concatenation gives,
	 * for example, /web/secure/schedule/interrupt-trigger. A trailing slash on a root would double
	 * it.
	 */
	public static final String INTERRUPT_TRIGGER = "/interrupt-trigger";

	/**
	 * Names do not always mirror paths: GET_NODE_STATUS maps to /get-status and
	 * GET_TRIG_GRP_PAUSED_STATE to /get-default-trigger-group-paused-state.
	 */
	public static final String GET_PROCESS_LOG = "/get-process-log";
	
	public static final String GET_PROCESS_OUTPUT = "/get-process-output";
	
	/**
	 * REMOTE_ROOT_PATH is ROOT_PATH plus /remote, so a sub-path of /remote under ROOT_PATH would
	 * share its prefix.
	 */
	public static final String CLEAR = "/clear";

	/** Key for getDefaultTriggerGroupPausedState */
	public static final String GET_TRIG_GRP_PAUSED_STATE = "/get-default-trigger-group-paused-state";

	/**
	 * key for schedulerName.
	 */
	public static final String SCHEDULER_NAME = "scheduler_name";

	/**
	 * key for instanceName.
	 */
	public static final String INSTANCE_NAME = "instance_name";

	/**
	 * key for schedulerState.
	 */
	public static final String SCHEDULER_STATE = "scheduler_state";

	/**
	 * key for runningSince.
	 */
	public static final String RUNNING_SINCE = "running_since";

	/**
	 * Util class
	 */
	private SchedulerEndPointConstants() {
		// SCHEDULER_NAME through RUNNING_SINCE are snake_case keys, not paths, and carry no
		// leading slash. Throwing here blocks instantiation even through reflection.
		throw new IllegalStateException("Utility class!");
	}
}
