/*
 * Implements IAuthenticationProvider with an empty authenticate body. For any security object and
 * params the method returns normally and throws neither declared exception.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.IAuthenticationProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;

public class SamlAuthenticationProvider
    implements
    IAuthenticationProvider
{

    public SamlAuthenticationProvider()
    {

    }

    @Override
    public void authenticate(final Object security,
                             final Map<String, Object> params)
        throws BadCredentialsException,
            OrbitAuthenticationFailedException
    {

    }

}
