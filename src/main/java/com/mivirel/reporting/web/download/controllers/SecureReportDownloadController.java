/*
 * Secure report downloads gated by username and password. POST to /file checks the token, then
 * authenticates the credentials through the token authentication manager. On success it redirects
 * to GET /download with the remaining parameters minus the password, and that handler runs the
 * shared report flow. Failures render the secure report page with an invalidaccess flag and, for
 * authentication errors, the error message. GET /file skips the credential check and goes straight
 * to the shared flow.
 */
package com.mivirel.reporting.web.download.controllers;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.security.token.auth.AuthenticationFailedException;
import com.mivirel.reporting.security.token.auth.TokenAuthenticationManager;
import com.mivirel.reporting.services.UserService;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@RestController
@RequestMapping(value = "/web/secure/report")
public class SecureReportDownloadController extends AbstractDownloadFileController {

	private static final Logger LOGGER = LoggerFactory.getLogger(SecureReportDownloadController.class);

	@Autowired
	private TokenAuthenticationManager authenticationManager;

	@Autowired
	private UserService userService;

	@GetMapping(value = "/file")
	public ResponseEntity<StreamingResponseBody> getFileAsResponseStream(@RequestParam Map<String, String> requestParams)
			throws IOException {

		return getFileAsResponse(requestParams);
	}

	@PostMapping(value = "/file")
	public ModelAndView getFileAsResponseStreamData(@RequestParam Map<String, String> requestParams) throws IOException {

		ModelAndView mv = null;
		AccessToken accessToken = userService.findToken(requestParams.get("token"));
		// An expired or unknown token is rejected before any credentials are checked, so the
		// authenticator is never called for a dead token.
		if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired() == true) {
			mv = new ModelAndView("invalid-token");
			return mv;
		}

		mv = auth(requestParams);
		// auth puts a Boolean under invalidaccess on every path, so this cast and unboxing never
		// meet null.
		if ((boolean) (mv.getModel().get("invalidaccess")) == true) {
			return mv;
		}
		// The redirect turns the POST into a GET on /download; the model entries added below
		// become query parameters of that redirect.
		mv = new ModelAndView("redirect:/web/secure/report/download");
		// The password is dropped so it does not appear in the redirect URL; the token, username
		// and other parameters are carried over.
		requestParams.remove("password");
		mv.addAllObjects(requestParams);
		return mv;

	}

	@GetMapping(value = "/download")
	public ResponseEntity<StreamingResponseBody> downloadFileAsResponseStreamData(@RequestParam Map<String, String> requestParams)
			throws IOException {
		return getFileAsResponse(requestParams);
	}

	/**
	 * On success this returns the secure report page view with invalidaccess false; callers then
	 * discard that view and build the redirect.
	 */
	private ModelAndView auth(Map<String, String> requestParams) {
		ModelAndView mv = new ModelAndView("secure-report-page");
		mv.addObject("invalidaccess", false);
		String username = requestParams.get("username");
		String password = requestParams.get("password");

		// Blank credentials are rejected without calling the authenticator, so no error message is
		// set in that case.
		if (StringUtils.isBlank(username) || StringUtils.isBlank(password)) {
			mv = new ModelAndView("secure-report-page");
			mv.addObject("invalidaccess", true);
			return mv;
		}

		try {
			authenticationManager.authenticate(username, password);
			LOGGER.info("Username : [{}] is successfully authenticated using token based authentication flow.", username);
		} catch (AuthenticationFailedException e) {
			// AuthenticationFailedException is the only failure caught here; its message is passed
			// to the view under the error key.
			LOGGER.error("Token authentication has failed for username: {}", username, e);
			mv = new ModelAndView("secure-report-page");
			mv.addObject("invalidaccess", true);
			mv.addObject("error", e.getMessage());
			return mv;
		}
		requestParams.put("username", username);
		return mv;
	}
}
