package com.mivirel.reporting.security.token.auth;

/**
 * Failure of a token sign-in; the message is the reason code handed to the client
 * (USER_DISABLED, TENANT_DISABLED or BAD_CREDENTIALS).
 */
public class AuthenticationFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(message);
    }

    public AuthenticationFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
