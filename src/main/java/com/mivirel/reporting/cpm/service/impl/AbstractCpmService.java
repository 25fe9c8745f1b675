package com.mivirel.reporting.cpm.service.impl;

import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.Set;

/**
 * The Class AbstractCpmService.
 *
 */
public abstract class AbstractCpmService {
    
    /**
	 * Gets the logged in user id.
	 *
	 * @return the logged in user id
	 */
    protected Long getLoggedInUserId() {
    	// Each getter rereads the logged-in user from SecurityUtils, so results follow the current
    	// security context.
    	return SecurityUtils.loggedInUser().getId();
    }
	
	/**
	 * Gets the logged in roles.
	 *
	 * @return the logged in roles
	 */
	protected Set<Role> getLoggedInRoles() {
		return SecurityUtils.loggedInUser().getRoles();
    }
	
	/**
	 * Gets the logged in user login.
	 *
	 * @return the logged in user login
	 */
	protected String getLoggedInUserLogin() {
		return SecurityUtils.loggedInUser().getLogin();
    }
	
	/**
	 * Gets the tenant id.
	 *
	 * @return the tenant id
	 */
	protected Long getTenantId() {
		// Chains through the user's tenant, which must be set for this call.
		return SecurityUtils.loggedInUser().getTenant().getId();
    }

}
