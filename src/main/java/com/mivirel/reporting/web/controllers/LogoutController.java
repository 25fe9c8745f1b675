/*
 * Provides two logout endpoints, and each returns a status, the configured domain and the context
 * path so the client can navigate after logout. The secure endpoint also blacklists the caller's
 * session for the token in the request. It then records a logout audit event through the inherited
 * auditEventRegister. The public endpoint only returns the same three entries as a JSON string.
 */
package com.mivirel.reporting.web.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.domain.session.UserSessionStoreException;
import com.mivirel.reporting.domain.session.UserSessionStoreService;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.security.token.auth.CurrentlyLoggedUser;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Orbit log out page.
 * All application related usersession cleanup for the logged in user performed
 * in this page.
 * 
 *
 */
@RestController
public class LogoutController extends AbstractController{

	private static final Logger LOGGER = LoggerFactory.getLogger(UserSessionStoreService.class);

	/**
	 * Both values come from application properties and are echoed to the client in every logout
	 * response.
	 */
	@Value("${orbit.license.domain.name}")
	private String domain;
	@Value("${server.servlet.context-path}")
	private String contextPath;
	
	@Autowired 
	private IUserSessionStoreService userSessionStoreService;
	
	@Autowired
	private ObjectMapper objectMapper;
	
	@Autowired
	private JotAuthTokenProvider authTokenProvider;
	
	@GetMapping(value = "/web/secure/applogout")
	public Map<String, String> logoutPage(HttpServletRequest request,
			@CurrentlyLoggedUser UserDetails loggedInUser) {
		Map<String, String> map = new HashMap<>();
		map.put("status", "success");
		map.put("domain", domain);
		map.put("contextPath", contextPath);
		// With no authenticated user, the call still reports success and does no session work.
		if (loggedInUser != null) {
			String jotToken = authTokenProvider.resolveToken(request);
			String login = loggedInUser.getUsername();
			LOGGER.info("Logout request recieved for user : [{}]", login);
			try {
				// The session is identified by both the login and the token resolved from the
				// request. If the store throws, the error is logged, no message or audit event is
				// added, and status stays success.
				userSessionStoreService.blackListUserSession(login, jotToken);
				map.put("message", "Successfully logged out");
				EventContext context = new AuthnticationContextTranslator(AuditActionType.AUTHENTICATION,
						AuditChangeType.LOGOUT, loggedInUser.getUsername(), "User logged out").getContext();
				AuditEventBuilder builder = new AuditEventBuilder(context);
				auditEventRegister.register(builder);
			} catch (UserSessionStoreException e) {
				LOGGER.error("User session does not exist", e);
			}
		}
		return map;
	}

	@GetMapping(value = "/web/public/applogout")
	public String logout() throws JsonProcessingException {
		Map<String, String> map = new HashMap<>();
		map.put("status", "success");
		map.put("domain", domain);
		map.put("contextPath", contextPath);
		// Unlike the secure endpoint, the map is serialized to JSON explicitly and returned as a
		// String rather than as a Map.
		String response = objectMapper.writeValueAsString(map);
		return response;
	}
}
