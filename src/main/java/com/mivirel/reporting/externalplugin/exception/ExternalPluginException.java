/*
 * Checked exception for external plugin failures, built from a message alone or from a message
 * plus the underlying cause.
 */
package com.mivirel.reporting.externalplugin.exception;

/**
 * A exception class for external plugin
 */
public class ExternalPluginException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExternalPluginException(String message) {
		super(message);
	}

	public ExternalPluginException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
