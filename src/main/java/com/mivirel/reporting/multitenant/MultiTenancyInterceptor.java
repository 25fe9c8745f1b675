/*
 * Tags each web request with a customer code taken from the host name and always lets the request
 * proceed.
 */
package com.mivirel.reporting.multitenant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class MultiTenancyInterceptor extends HandlerInterceptorAdapter {

	private static final Logger logger = LoggerFactory.getLogger(MultiTenancyInterceptor.class);
	
	@Override
	public boolean preHandle(HttpServletRequest req,
			HttpServletResponse res, Object handler) throws Exception {
		
		 // The split takes a regex, hence the escaped dot; host a.b.c gives a, and a host without
		 // dots gives itself.
		 String subDomain = req.getServerName().split("\\.")[0];
		 logger.debug("Customer code=>" + subDomain);
		 req.setAttribute("CURRENT_TENANT_IDENTIFIER", subDomain);
		  return true;
	}
}
