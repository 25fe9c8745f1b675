/*
 * Checked exception for a failed delivery; the FTP and email deliveries wrap their I/O and mail
 * errors in it.
 */
package com.mivirel.reporting.schedule.service.delivery.exception;

public class DeliveryException extends Exception {

    private static final long serialVersionUID = 1L;

	public DeliveryException(String message) {
		super(message);
	}

	public DeliveryException(String message, Throwable t) {	
		super(message,t);
	}
	
	public DeliveryException(Throwable t) {
		super(t);
	}
}
