package com.mivirel.reporting.schedule.constant;

/**
 * Constants for Quartz jobs.
 * 
 *
 */
public final class EmailJobConstants {

	/**
	 * Title to be used for scheduled email job metadata.
	 */
	public static final String TITLE = "title";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String EMAIL_JOB_ID = "emailJobId";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String TO_EMAIL = "toEmail";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String EMAIL_TEMPLATE = "emailTemplate";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String NAME = "name";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String JOB_NAME = "jobName";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String STATUS = "status";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String ERROR = "error";

	/**
	 * Key to be used for sending mail as html template
	 */
	public static final String EMAIL_BODY = "emailBody";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String NOTES = "notes";
	
	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String MESSAGE = "message";
	
	/**
	 * Key name to be used for scheduled email jobs. Used as CC email.
	 */
	public static final String CC_EMAIL = "ccEmail";

	/**
	 * Key name to be used for scheduled email jobs. Used as BCC email.
	 */
	public static final String BCC_EMAIL = "bccEmail";

	/**
	 * Key name to be used for scheduled email jobs. Used as Attachment path.
	 */
	public static final String ATTACHEMENT_PATH = "attachmentPath";

	/**
	 * Key to be used for scheduled Email job class
	 */
	public static final String EMAIL_JOB_CLASS = "com.mivirel.reporting.job.SendEmailJob";

	/**
	 * Key name to be used for scheduled email jobs.
	 */
	public static final String PUBLISH_MODEL = "publishModel";

	/**
	 * Key name to be used for scheduled email jobs. And it will be used as subject 
	 * for email.
	 */
	public static final String EMAIL_SUBJECT = "emailSubject";
	
	/** Email To Field Constants */
	public static final String INLINE = "inline";	
	/**
	 * Like the keys above, these are case-sensitive map keys. Code writing and reading job data
	 * must use the same constant value.
	 */
	public static final String URL = "url";
	
	
	public static final String TENANT_NAME = "tenantName";
	
	public static final String TENANT_EMAIL = "tenantEmail";

	public static final String SERVER_PATH = "serverPath";

	public static final String ZIP_OUTPUT = "zipOutput";

	public static final String FROM_TEXT = "fromText";

	
	/**
	 * EMAIL_JOB_CLASS holds the same class name as JobNameConstants.EMAIL_JOB_CLASS, so changing
	 * one leaves the other naming the old class. The constructor throws so no instance is ever
	 * created.
	 */
	private EmailJobConstants() {
		throw new IllegalStateException("Constants class!");
	}
}
