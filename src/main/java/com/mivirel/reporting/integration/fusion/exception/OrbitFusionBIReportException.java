package com.mivirel.reporting.integration.fusion.exception;

/**
 * A call to the Oracle Fusion BI Publisher services failed: the server could not be reached or
 * answered with a SOAP fault.
 */
public class OrbitFusionBIReportException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrbitFusionBIReportException(String message) {
		super(message);
	}

	public OrbitFusionBIReportException(String message, Throwable cause) {
		super(message, cause);
	}
}
