/*
 * Renders the login page for the bypass URL unless both web login and its bypass are switched off
 * in configuration, in which case a no-login page is shown.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.web.config.WebLoginConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SAMLLoginBypassController {
	
	private static final Logger logger = LoggerFactory.getLogger(SAMLLoginBypassController.class);
	
	@Autowired
	private WebLoginConfig webLoginConfig;
	
	@GetMapping({"/bypass-saml-login-flow"})
	public ModelAndView bypassWebLoginPage (){
		ModelAndView mv = null;
		// Either flag being on is enough for the login view; only both off gives auth/nologin.
		if (!webLoginConfig.isEnable() && !webLoginConfig.isBypassEnable()) {
			logger.info("Application web bypass login disabled");
			mv = new ModelAndView("auth/nologin");
			return mv;
		}
		logger.info("Application web login enabled");
		mv = new ModelAndView("auth/login");
		return mv;
	}
}
