/*
 * Redirects requests that reach the application root without a trailing slash to the same URI with
 * "/" appended, keeping any query string; every other request passes down the chain unchanged.
 */
package com.mivirel.reporting.web.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.GenericFilterBean;

@Component
public class RedirectContextRootFilter  extends GenericFilterBean{
	
	private final Logger myLogger =  LoggerFactory.getLogger(RedirectContextRootFilter.class);
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
	
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		
		String uri=httpRequest.getRequestURI();
		String path = httpRequest.getServletPath();        
		// A bare context-root request has an empty servlet path; for example, /reporting?x=1 has
		// servlet path "" and is redirected to /reporting/?x=1.
		if(StringUtils.isBlank(path) || StringUtils.isBlank(uri ) || ("/reporting".equals(uri))) {
		   myLogger.debug("Context request recieved without forward slash. Appending to URI = [{}] and query string = [{}]", uri, httpRequest.getQueryString());
		   uri += "/";
		   
		   String adjustedURI = uri;
		   if(StringUtils.isNotBlank(httpRequest.getQueryString())) {
			   adjustedURI = uri + "?" + httpRequest.getQueryString();
		   }
		   myLogger.debug("Adjusted URI = [{}]", adjustedURI);
		   // The chain is not called after the redirect, so the client must re-request the URI
		   // with the slash.
		   httpResponse.sendRedirect(adjustedURI);
		}else {
			chain.doFilter(request, response);
		}
	}
	
	
}
