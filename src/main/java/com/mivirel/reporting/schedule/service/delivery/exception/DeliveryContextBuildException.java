/*
 * Checked exception for failures while building a delivery context; it carries a message, a cause,
 * or both.
 */
package com.mivirel.reporting.schedule.service.delivery.exception;

public class DeliveryContextBuildException extends Exception {

    private static final long serialVersionUID = 1L;

	public DeliveryContextBuildException(String message) {
		super(message);
	}

	public DeliveryContextBuildException(String message, Throwable t) {	
		super(message,t);
	}
	
	public DeliveryContextBuildException(Throwable t) {
		super(t);
	}
}
