/*
 * Servlet filter that runs once per request and admits a request only if its token is valid and
 * the session store still whitelists it. The filter is skipped for public, static and
 * login-related paths. For an admitted request it fills the Spring security context if that is
 * still empty, and puts the username into the logging MDC for the rest of the chain. A blank,
 * invalid, non-whitelisted or failing token clears the security context and hands the response to
 * the entry point's redirect. In that case the chain is never continued.
 */
package com.mivirel.reporting.security.token.auth;

import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.domain.session.UserSessionStoreException;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class TokenAuthRequestFilter extends OncePerRequestFilter {

	private static final Logger LOGGER = LoggerFactory.getLogger(TokenAuthRequestFilter.class);
	
	@Value("${orbit.reporting.base.url}")
	private String baseURL;

	@Autowired
	private TokenAuthUserDetailsService tokenAuthUserDetailsService;

	@Autowired
	private JotAuthTokenProvider authTokenProvider;
	
	@Autowired
	private IUserSessionStoreService userSessionStoreService;

	@Autowired
	private TokenAuthEntryPoint authEntryPoint;

	@Override
	protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
		String path = request.getServletPath();
		String uri = request.getRequestURI();
		// App logout is filtered only while the caller still holds a valid token; a blank or
		// invalid token means the user is already logged out, so the request passes through
		// unchecked.
		if(path.equals("/web/secure/applogout")){
			String jotToken = authTokenProvider.resolveToken(request);
			if(StringUtils.isBlank(jotToken) || !authTokenProvider.isJWTTokenValid(jotToken)) {
				//no filter if user is already logged out
				return true;
			}
		}
		
		// Matches any URI with a resources, orbitui or locale segment anywhere in it.
		String staticFilesFolderRegex = "^(.*)?\\/?(resources|orbitui|locale)[\\/]?(?:(.*)?[\\/]?)$";
		// Matches URIs ending in one of the listed static asset extensions; the check is
		// case-sensitive, so ".PNG" does not match.
		String staticFilesRegex = ".*\\.(js|css|gif|png|jpg|jpeg|json|ico|bmp|svg|ttf|woff2)$";
		boolean shouldNotFilter = path.startsWith("/saml") || path.equals("/") || path.equals("/error")
				|| Pattern.matches(staticFilesFolderRegex, uri) || Pattern.matches(staticFilesRegex, uri)
				|| path.contains("/web/public/") || path.contains(".jsp") || path.contains("/error")
				|| path.contains("/rest/public/")
				|| path.contains("getprofilepic")|| path.contains("getImageWidgetpic")
				|| path.contains("/rest/secure/api/authenticate") || path.contains("/web/secure/home")
				|| path.contains("/bypass-saml-login-flow") || path.contains("/web/runtime/")
				|| path.contains("/web/private/report") || path.contains("/web/secure/logout-saml")
				|| path.contains("/web/secure/download") || path.contains("/web/secure/report/file")
				|| path.contains("/web/secure/report/download");

		return shouldNotFilter;
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		String username = null;
		boolean logPopulated = false;
		String uri = request.getRequestURI();
		String contentType = request.getContentType();

		String jotToken = authTokenProvider.resolveToken(request);

		if (StringUtils.isNotBlank(jotToken)) {
			boolean tokenValid = authTokenProvider.isJWTTokenValid(jotToken);
			if (tokenValid) {
				// Parsing can still fail after validation; then username is null and is still
				// passed to the whitelist check.
				username = resolveUsernameFromToken(response, jotToken);
				LOGGER.debug("Resolved username [{}] for request url [{}]", username, uri);
				try {
					boolean flag = userSessionStoreService.isWhiteListUserSession(username, jotToken);
					if (flag) {
						//build security auth context when its not available and auth token is valid
						if (username != null && SecurityContextHolder.getContext().getAuthentication() == null) {
									buildSecurityAuthContext(request, jotToken);
						} 
						
						// The MDC key is removed in finally only when this filter put it there, so
						// a blank username leaves any existing MDC value alone.
						logPopulated = insertIntoMDC(username);
						try{
							chain.doFilter(request, response);
						}
						finally{
							if(logPopulated){
								clearMDC();
							}
						}
					} else {
						LOGGER.debug("Content type [{}] of request [{}]", contentType, uri);
						SecurityContextHolder.clearContext();
						LOGGER.warn("Token is blacklisted for request url [{}], hence clearing security context", uri);
						// The entry point sends a redirect and the chain is not continued, so the
						// request never reaches its controller.
						authEntryPoint.commence(request, response, null);
					} 
				} catch (UserSessionStoreException e) {
					LOGGER.error("User session does not exist", e);
					SecurityContextHolder.clearContext();
					authEntryPoint.commence(request, response, null);
				}
			} else {
				SecurityContextHolder.clearContext();
				LOGGER.warn("Token is invalid for request url [{}], hence clearing security context", uri);
				authEntryPoint.commence(request, response, null);
			}
		} else {
			LOGGER.debug("Content type [{}] of request [{}]", contentType, uri);
			SecurityContextHolder.clearContext();
			LOGGER.warn("Token is blank for request url [{}], hence clearing security context", uri);
			authEntryPoint.commence(request, response, null);
		}
	}

	private boolean insertIntoMDC(String username){
		if(username!=null && username.trim().length()>0){
			MDC.put("username",username);
			return true;
		}
		return false;
	}

	private void clearMDC(){
		MDC.remove("username");
	}

	/**
	 * Returns null on a malformed or expired token, and in that case also clears the X-Auth-Token
	 * holder on the response.
	 */
	private String resolveUsernameFromToken(HttpServletResponse response, final String jotToken) {
		String username = null;
		try {
			username = authTokenProvider.getUsernameFromToken(jotToken);
		} catch (IllegalArgumentException e) {
			TokenCleanupUtil.cleanToken("X-Auth-Token", response);
			LOGGER.error("Unable to get the JWT token from Bearer token", e);
		} catch (ExpiredJwtException e) {
			TokenCleanupUtil.cleanToken("X-Auth-Token", response);
			LOGGER.error("JWT Token has expired of Bearer token", e);
		}
		return username;
	}

	private void buildSecurityAuthContext(HttpServletRequest request, String jotToken) {
		String servletPath = request.getServletPath();
		// The lookup key passed here is the raw token string, not the username.
		UserDetails userDetails = tokenAuthUserDetailsService.loadUserByUsername(jotToken);
		// Credentials are left null; the authorities come from the loaded user details and the
		// request details come from the servlet request.
		UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(userDetails, null,
				userDetails.getAuthorities());

		authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
		SecurityContextHolder.getContext().setAuthentication(authentication);
		LOGGER.debug("Security auth context built for request URI : {}", servletPath);
	}

}
