/*
 * Spring Security entry point that sends every rejected request to a page under the configured
 * base URL. The request filter calls it directly with a null exception, which this code never
 * reads. Only the home page URI gets the invalid-session redirect; all other URIs go to the
 * access-denied error page.
 */
package com.mivirel.reporting.security.token.auth;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;

@Component
public class TokenAuthEntryPoint implements AuthenticationEntryPoint, Serializable {

	private static final long serialVersionUID = 1L;
	
	@Value("${orbit.reporting.base.url}")
	private String baseURL;

	@Override
	public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException)
			throws IOException, ServletException {
		
		String uri = request.getRequestURI();
		// getRequestURI includes the context path, so this matches only when the full URI is
		// exactly /web/secure/home.
		if(StringUtils.isNotBlank(uri) && "/web/secure/home".equals(uri)) {
			response.sendRedirect(baseURL+"?invalidsession=true");
		}else {
			response.sendRedirect(baseURL+"/error?access-denied=true");
		}
		
	}
}
