package com.mivirel.reporting.services.exceptions;

/**
 * Failure while reading the web service metadata of a dataset.
 */
public class WebServiceMetaDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebServiceMetaDataException(String message) {
		super(message);
	}

	public WebServiceMetaDataException(String message, Throwable t) {
		super(message, t);
	}
}
