/*
 * Gives CPM controllers shortcuts to the logged-in user's id, login, tenant id and roles; each
 * getter calls SecurityUtils.loggedInUser() anew, so nothing is cached in the controller.
 */
package com.mivirel.reporting.cpm.controller;

import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.AbstractController;

import java.util.Set;

public abstract class AbstractCpmController extends  AbstractController 
{
	public Long getLoggedInUserId()
	{
		return SecurityUtils.loggedInUser().getId();
	}
	
	public String getLoggedInUserLogin()
	{
		return SecurityUtils.loggedInUser().getLogin();
	}
	
	public Long getLoggedInUserTenantId()
	{
		return SecurityUtils.loggedInUser().getTenant().getId();
	}
	
	public Set<Role> getUserRoles()
	{
		return SecurityUtils.loggedInUser().getRoles();
	}
}
