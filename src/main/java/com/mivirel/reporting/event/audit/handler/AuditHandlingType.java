package com.mivirel.reporting.event.audit.handler;

/**
 * Mapping from the supported implementation types for auditing.
 */
public enum AuditHandlingType {
	
	/**
	 * Implemented by EventAuditFileHandler.
	 * @see EventAuditFileHandler
	 */
	FILE,
	/**
	 * Implemented by EventAuditDatabaseHandler.
	 * @see EventAuditDatabaseHandler
	 */
	JDBC,
	/**
	 * Implemented by EventAuditJPAHandler.
	 * @see EventAuditJPAHandler
	 */
	JPA
}
