/*
 * Checked exception that only carries a message and, optionally, an underlying cause; it adds no
 * fields or behaviour of its own.
 */
package com.mivirel.reporting.web.controllers;

public class UnAuthorizedOrbitActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnAuthorizedOrbitActionException(String message) {
        super(message);
    }

    public UnAuthorizedOrbitActionException(String message, Throwable t) {
        super(message, t);
    }
}
