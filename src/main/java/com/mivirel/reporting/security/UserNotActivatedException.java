package com.mivirel.reporting.security;

import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when a user that is not activated tries to authenticate.
 */
public class UserNotActivatedException extends AuthenticationException {

    private static final long serialVersionUID = 1L;

    public UserNotActivatedException(String message) {
        super(message);
    }

    public UserNotActivatedException(String message, Throwable t) {
        super(message, t);
    }
}
