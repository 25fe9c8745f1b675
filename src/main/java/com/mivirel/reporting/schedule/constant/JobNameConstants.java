package com.mivirel.reporting.schedule.constant;

/**
 *Constants for Job Name
 * 
 *
 */
public final class JobNameConstants {

	/**
	 * jobName constant for ExportImportMetaObjectJob
	 */
	public static final String EXPORT_IMPORT_META_OBJECT_JOB = "com.mivirel.reporting.job.ExportImportMetaObjectJob";

	/**
	 * jobName constant for RefreshDatasetJob
	 */
	public static final String REFRESH_DATASET_JOB = "com.mivirel.reporting.job.RefreshDatasetJob";

	/**
	 * jobName constant for ReportRunJob
	 */
	public static final String REPORT_RUN_JOB = "com.mivirel.reporting.job.ReportRunJob";
	
	/**
	 * jobName constant for EmailJob
	 */
	public static final String EMAIL_JOB_CLASS ="com.mivirel.reporting.job.SendEmailJob";
	
	/**
	 * jobName constant for Oracle concurrent program job
	 */
	public static final String ORACLE_CONCURRENT_PROGRAM_JOB ="com.mivirel.reporting.job.OracleConcurrentProgramJob";

	/**
	 * Values are fully qualified class names held as plain strings, so moving or renaming a job
	 * class is not caught at compile time. Update the matching value here.
	 */
	private JobNameConstants() {
		throw new IllegalStateException("Constants class!");
	}
}
