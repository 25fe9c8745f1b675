/*
 * Turns a username/password sign-in request into an authenticated token. The submitted name and
 * credentials go to the helper, and a null answer from it becomes a BadCredentialsException. On
 * success, the new token holds the helper's UserDetails as principal, the submitted password as
 * credentials, and the UserDetails authorities. The request's details are copied onto it.
 */
package com.mivirel.reporting.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

/**
 * The username/password provider of the application's AuthenticationManager. The check itself is
 * done by CustomSecurityHelper: the BCrypt password of a local user, or the security provider of
 * the user's authority. Failures surface as BadCredentialsException or DisabledException.
 */
@Component
public class CustomSecurityProvider implements AuthenticationProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(CustomSecurityProvider.class);

    @Autowired
    private CustomSecurityHelper customSecurityHelper;

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        String name = authentication.getName();
        Object credentials = authentication.getCredentials();
        // Null credentials are passed on as a null password rather than the string "null".
        String password = credentials != null ? credentials.toString() : null;

        LOGGER.debug("Authenticating user : [{}]", name);
        UserDetails userDetails = customSecurityHelper.getUserDetailsObject(name, password);
        if (userDetails == null) {
            throw new BadCredentialsException("Bad Credentials");
        }

        // The three-argument constructor marks the token as authenticated.
        UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(userDetails, password,
                userDetails.getAuthorities());
        // The new token starts with no details, so the request's details are carried over here.
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // isAssignableFrom also accepts subclasses of UsernamePasswordAuthenticationToken.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
