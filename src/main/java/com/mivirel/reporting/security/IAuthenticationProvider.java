/*
 * Contract for checking credentials against a source object using a property map whose keys are
 * the constants below. authenticate returns nothing, so failure is reported only by throwing.
 */
package com.mivirel.reporting.security;

import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;

public interface IAuthenticationProvider {

    static final String AUTHENTICATE_USER_NAME = "AUTHENTICATE_USER_NAME";
    static final String AUTHENTICATE_SECRET = "AUTHENTICATE_PASSWORD";
    static final String AUTHENTICATE_TOKEN = "AUTHENTICATE_TOKEN";
    static final String AUTHENTICATE_URL = "AUTHENTICATE_URL";

    void authenticate(Object source, Map<String, Object> properties) throws BadCredentialsException, OrbitAuthenticationFailedException;

}
