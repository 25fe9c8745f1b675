/*
 * Serves the anonymous public view. The GET /public handler puts the formatted server time into
 * the model, validates the license for the host, and finds the user with login anonymous in the
 * tenant named by the host's first label. It then applies default settings if that user has none,
 * starts a session for the user and renders the home view.
 */
package com.mivirel.reporting.web.controllers.launchers;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.services.UserService;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicLaunchController {

	private final Logger logger = LoggerFactory.getLogger(PublicLaunchController.class);

	@Autowired
	private OrbitLaunchSecurityService orbitLaunchSecurityService;

	@Autowired
	private UserService userService;

	@RequestMapping(value="/public", method = RequestMethod.GET)
	public String launch(	HttpServletRequest httpRequest, HttpServletResponse httpResponse,
            				Locale locale, Model model) {

		logger.info("Welcome to public view port! The client locale is {}.", locale);

		Date date = new Date();
		// Uses LONG date and time styles in the client's locale, so the text shown follows the
		// browser's language.
		DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, locale);

		String formattedDate = dateFormat.format(date);

		model.addAttribute("serverTime", formattedDate );

		// do the validations for the license
		orbitLaunchSecurityService.getLicense(httpRequest.getServerName());


		// gets subdomain from server name.
		String subDomain = httpRequest.getServerName().split("\\.")[0];
		logger.debug("Getting tenant from subdomain=>{}",subDomain);
		// Rejects an empty first label, such as the one produced when the host name starts with a
		// dot.
		if(StringUtils.isEmpty(subDomain)) {
			throw new RuntimeException("Invalid Business unit name key");
		}

		// get default user
		User user = userService.findUserByLoginAndTenant("anonymous", subDomain);

		// Missing settings are filled with the defaults before the session is initialised.
		if(user.getSettings() == null) {
			user.setSettings(userService.getDefaultSettings());
		}

		// Must run after the settings are set, because it builds the session from this user.
		orbitLaunchSecurityService.initializeOrbitSession(user, httpRequest);

		return "home";
	}
}
