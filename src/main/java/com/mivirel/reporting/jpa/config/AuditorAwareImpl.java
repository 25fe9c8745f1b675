package com.mivirel.reporting.jpa.config;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.AuditorAware;
import org.springframework.stereotype.Component;

/**
 * Orbit's implementation to provide audit auditors. This
 * implementation returns the id of the logged-in Orbit user,
 * or 0 when no user is logged in.
 * 
 */
@Component
public class AuditorAwareImpl implements AuditorAware<Long> {
    private final static Logger logger = LoggerFactory.getLogger(AuditorAwareImpl.class);

    /**
     * Never returns an empty Optional; with no logged-in user the auditor is 0.
     */
    @Override
    public Optional<Long> getCurrentAuditor() {
        Long userId=0L;
        User user = SecurityUtils.loggedInUser();
        // A logged-in user must have a non-null id.
        userId=user != null ? user.getId().longValue() : 0L;
        // Only real users with a positive id are traced.
        if(userId != null && userId > 0){
            logger.trace("Orbit JPA Auditor's username = [{}] and user id = [{}]",user.getLogin(),user.getId());
        }
        return Optional.of(userId);
    }

}
