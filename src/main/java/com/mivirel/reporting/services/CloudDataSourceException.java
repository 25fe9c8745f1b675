package com.mivirel.reporting.services;

/**
 * Failure while saving a cloud (NetSuite, Fusion) data source.
 */
public class CloudDataSourceException extends Exception {

	private static final long serialVersionUID = 1L;

	public CloudDataSourceException(String message) {
		super(message);
	}

	public CloudDataSourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
