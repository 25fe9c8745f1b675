/*
 * Base for plugin controllers: reads the current user's id and login from SecurityUtils and holds
 * a Spring context that a caller supplies through setContext.
 */
package com.mivirel.reporting.externalplugin.controller;

import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.web.controllers.AbstractController;

import org.springframework.context.ApplicationContext;

public abstract class AbstractExternalPluginBaseController extends AbstractController {	
	
	/**
	 * Null until setContext runs.
	 */
	protected ApplicationContext applicationContext;

	public Long getLoggedInUserId(){
		return SecurityUtils.loggedInUser().getId();
	}
	
	public String getLoggedInUserLogin(){
		return SecurityUtils.loggedInUser().getLogin();
	}
	
	public void setContext(ApplicationContext context) {
		applicationContext = context;
	}
	
}
