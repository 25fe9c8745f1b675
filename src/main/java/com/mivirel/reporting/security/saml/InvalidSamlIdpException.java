/*
 * Checked exception for an invalid SAML IdP, carrying a message and optionally the throwable that
 * caused it.
 */
package com.mivirel.reporting.security.saml;

public class InvalidSamlIdpException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSamlIdpException(String message) {
		super(message);
	}

	public InvalidSamlIdpException(String message, Throwable t) {
		super(message, t);
	}
}
