/*
 * Registers under the bean name SALESFORCE as an ISecurityProvider. Its authenticate method reads
 * AUTHENTICATE_URL from params and then ends by throwing BadCredentialsException for every token.
 * The three lookup methods return null rather than lists, so a caller of any lookup has to handle
 * a null result.
 */
package com.mivirel.reporting.security.impl;

import com.mivirel.reporting.security.AuthorityRole;
import com.mivirel.reporting.security.AuthorityUser;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;

import java.util.List;
import java.util.Map;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Component;

@Component(value = "SALESFORCE")
public class SalesForceSecurityProvider
    implements
    ISecurityProvider
{

    @Override
    public void authenticate(final Object token,
                             final Map<String, Object> params)
        throws BadCredentialsException,
            OrbitAuthenticationFailedException
    {
        // The params map is read here for the AUTHENTICATE_URL key. If the key is absent the value
        // is null, and because the method throws right after, the outcome is the same either way.
        String authUrl = (String) params.get("AUTHENTICATE_URL");
        // nothing here checks the credentials against authUrl, so none pass
        throw new BadCredentialsException("Salesforce authentication cannot verify the credentials");
    }

    @Override
    public List<String> getUserNames(final Object token,
                                     final String userName,
                                     final Map<String, Object> params)
    {
        // A caller iterating this result without a null check gets a NullPointerException.
        return null;
    }

    @Override
    public List<AuthorityUser> getUsers(final Object token,
                                        final List<String> userNames,
                                        final Map<String, Object> params)
    {
        return null;
    }

    @Override
    public List<AuthorityRole> getRoles(final Object token,
                                        final Object userName,
                                        final Map<String, Object> params)
    {
        return null;
    }

}
