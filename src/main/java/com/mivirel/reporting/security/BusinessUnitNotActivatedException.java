/*
 * An unchecked Spring Security AuthenticationException that carries only a message and an optional
 * cause, adding nothing else.
 */
package com.mivirel.reporting.security;

import org.springframework.security.core.AuthenticationException;

public class BusinessUnitNotActivatedException extends AuthenticationException {

    public BusinessUnitNotActivatedException(String msg) {
        super(msg);
    }

    public BusinessUnitNotActivatedException(String msg, Throwable t) {
        super(msg, t);
    }
}
