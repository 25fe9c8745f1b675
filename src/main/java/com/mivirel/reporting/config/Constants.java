/*
 * Shared string constants: an HTTP header name, Spring profile names, status values, and keys for
 * the logging context and process data.
 */
package com.mivirel.reporting.config;

public final class Constants {
	
    public static final String  CONTENT_DISPOSITION                             = "Content-Disposition";
    public static final String SPRING_PROFILE_DEVELOPMENT = "dev";
    public static final String SPRING_PROFILE_PRODUCTION = "prod";
    public static final String SPRING_PROFILE_FAST = "fast";
    public static final String SPRING_PROFILE_CLOUD = "cloud";    

	public static final String SYSTEM_ACCOUNT = "system";
	
	public static final String FAIL_STATUS="failed";
	public static final String SUCCESS_STATUS="success";

	public static final String PERSISTENCE_UNIT = "punit";
	/**
	 * Used as the MDC key for the log file name; OrbitApplicationListener puts it before metadata
	 * population and removes it afterwards.
	 */
	public static final String LOG_FILE_NAME = "logFileName";
	public static final String PROCESS_ID = "processId";
	public static final String USERNAME_KEY = "username";
	/**
	 * Upper-case process results, separate from the lower-case FAIL_STATUS and SUCCESS_STATUS
	 * values above.
	 */
	public static final String PROCESS_SUCCESS = "SUCCESS";
	public static final String PROCESS_FAILURE = "FAILURE";
	public static final String PROCESS_STATUS = "process_status";

    private Constants() {
    }
}
