package com.mivirel.reporting.remote.services;

/**
 * Says which extra entries SchedulerUtils.getJobDataMap puts in a job's data map. DEFAULT adds
 * only the process entries; the others are the e-mail jobs sent by the named caller.
 */
public enum JobDataType {
	DEFAULT,
	LICENSE_MONITORING,
	TENANT_CONTROLLER,
	REGISTRATION_CONFIRM,
	USER_CNTR_SEND_USERDETAILS,
	USER_CNTR_SEND_RESET_USERDETAILS,
	USER_CNTR_SEND_USERACTIVATION,
	SAML_USER_CNTR_SEND_USERACTIVATION,
	AUTHORITY_CONTROLLER
}
