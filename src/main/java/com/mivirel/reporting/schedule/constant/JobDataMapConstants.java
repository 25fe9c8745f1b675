package com.mivirel.reporting.schedule.constant;

/**
 * Constants for scheduler jobs job data map.
 * 
 *
 */
public final class JobDataMapConstants {

	/**
	 * Key name for job map object.
	 */
	public static final String NO_SECURITY = "NO_SECURITY";
	
	/**
	 * Key name for job map object.
	 */
	public static final String NO_NOTIFICATION = "NO_NOTIFICATION";

	/**
	 * Key to be used to save tokens in OrbitProcess jobs.
	 */
	public static final String TOKENS = "tokens";
	
	/**
	 * Key to be used to save processId in OrbitProcess jobs.
	 */
	public static final String PROCESS_ID = "processId";

	/**
	 * Key to be used to refer orbitProcess entity in OrbitProcess jobs.
	 */
	public static final String ORBIT_PROCESS = "orbitProcess";
	
	/**
	 * Key to be used to refer parent process id in OrbitProcess jobs.
	 */
	public static final String PARENT_PROCESS_ID = "parentProcessId";
	
	/**
	 * Key to be used to refer dates difference of orbitProcess entity for dynamic dates.
	 */
	public static final String DATES_DIFFERENCE = "datesDifference";
	
	/**
	 * Key to be used to refer orbit process configuration.
	 */
	public static final String JOB_CONFIG = "JOB_CONFIG";

	/**
	 * Key to be used in job data map by download jobs.
	 */
	public static final String OUTPUT_TYPE = "outputType";
	

	/**
	 * Values mix upper-case and camel-case forms. Lookups are case-sensitive, so always go through
	 * these constants.
	 */
	public static final String DELIVERY_OPTION = "deliveryOption";
	
	/**
	 * The constant name and its value differ: entries are stored under DATE_PARAM_INCR_INFO, so
	 * readers must use this constant, not its name as a string.
	 */
	public static final String DATE_INCREMENT_INFO = "DATE_PARAM_INCR_INFO";
	

	private JobDataMapConstants() {
		throw new IllegalStateException("Constants class!");
	}
}
