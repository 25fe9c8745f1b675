/*
 * Checks a username and password against Spring's configured AuthenticationManager and turns the
 * failures it knows into an AuthenticationFailedException carrying a short code. Disabled accounts
 * yield USER_DISABLED or TENANT_DISABLED, depending on the exception message, and bad credentials
 * yield BAD_CREDENTIALS. On success the method only logs and returns.
 */
package com.mivirel.reporting.security.token.auth;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.stereotype.Component;

@Component
public class TokenAuthenticationManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthenticationManager.class);

    @Autowired
    private AuthenticationManager authenticationManager;

    /**
     * Returns normally only on success. Other AuthenticationException subtypes, such as a locked
     * account, are unchecked and not caught here, so they reach the caller unchanged.
     */
    public void authenticate(final String username, final String password) throws AuthenticationFailedException {
        try {
            authenticationManager
                    .authenticate(new UsernamePasswordAuthenticationToken(username, password));
            LOGGER.info("Authentication is successful for user : [{}]", username);
        } catch (DisabledException e) {
            LOGGER.error("Token based authentication failed due to user disabled for username = [{}]", username, e);
            // The message is matched exactly, case included: "TENANT_DISABLED" maps to its own
            // code, while a blank message or any other text, such as "user_disabled", falls
            // through to USER_DISABLED.
            String message = e.getMessage();
            if (StringUtils.isNotBlank(message)) {
                if ("USER_DISABLED".equals(message)) {
                    throw new AuthenticationFailedException("USER_DISABLED", e);
                }
                if ("TENANT_DISABLED".equals(message)) {
                    throw new AuthenticationFailedException("TENANT_DISABLED", e);
                }
            }
            // any other disabled state must still fail the authentication
            throw new AuthenticationFailedException("USER_DISABLED", e);
        } catch (BadCredentialsException e) {
            LOGGER.error("Token based authentication failed due to invalid credentials of username = [{}]", username, e);
            throw new AuthenticationFailedException("BAD_CREDENTIALS", e);
        }
    }

}
