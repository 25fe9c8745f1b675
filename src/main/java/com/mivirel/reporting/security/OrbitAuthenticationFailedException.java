/*
 * Checked exception declared by authenticate and getRoles; the login helper converts it into
 * BadCredentialsException, keeping it as the cause.
 */
package com.mivirel.reporting.security;

public class OrbitAuthenticationFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	public OrbitAuthenticationFailedException(String message) {
        super(message);
    }

    public OrbitAuthenticationFailedException(String message, Throwable exception) {
        super(message, exception);
    }

    public OrbitAuthenticationFailedException(Throwable exception) {
        super(exception);
    }
}
