/*
 * Enum of process kinds with string values. For several constants the value drops the underscores,
 * so EMAIL_NOTIFICATION maps to EMAILNOTIFICATION and getValue and name() are not interchangeable.
 */
package com.mivirel.reporting.schedule.enums;

public enum OrbitProcessType {
	DUMMY ("DUMMY"),
	BEGIN ("BEGIN"),
	EMAIL_NOTIFICATION ("EMAILNOTIFICATION"),
	JOB_STATUS_NOTIFICATION ("JOBSTATUSNOTIFICATION"),
	EMAIL_ATTACHMENT ("EMAILATTACHMENT"),
	PUBLISH_MODEL_GENERATION ("PUBLISHMODELGENERATION"),
	OUTPUT  ("OUTPUT"),
	PUBLISH ("PUBLISH"),
	DELIVERY ("DELIVERY"),
	DATA_LOAD ("DATA_LOAD"),
	TENANT_ACTIVATION_EMAIL("TENANTACTIVATIONEMAIL"),
	TENANT_ACTIVATION_CONFIRM("TENANTACTIVATIONCONFIRM"),
	USER_ACTIVATION_EMAIL("USERACTIVATIONEMAIL"),
	/**
	 * The value is USERIMPORTEMAIL, which is not formed from the constant name USER_IMPORTS.
	 */
	USER_IMPORTS("USERIMPORTEMAIL"),
	USER_PASSWORD_RESET("USERPASSWORDRESET");

	private final String value;

	public String getValue() {
		return this.value;
	}

	OrbitProcessType(String value) {
		this.value = value;
	}



}
