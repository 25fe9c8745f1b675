package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.services.UserService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This <b>PublicReportViewController</b> serves the public page for the
 * received token.
 */
@Controller
@RequestMapping("/web/public")
public class PublicReportViewController extends AbstractReportViewController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PublicReportViewController.class);

	@Autowired
	private UserService userService;

	/**
	 * <p>
	 * This method serves the report view page with report parameter not supplied.
	 * <p>
	 * 
	 * @param requestParams
	 * @return {@link ModelAndView} object containing the required model
	 */
	@GetMapping("/report")
	public ModelAndView viewReportWithoutReportParameters(@RequestParam Map<String, String> requestParams) {
		ModelAndView mv = null;
		LOGGER.info("Public report view request processing started for token : [{}]", requestParams.get("token"));

		// check for null token and process only for the valid token
		AccessToken accessToken = userService.findToken(requestParams.get("token"));
		if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired()) {
			mv = new ModelAndView("invalid-token");
		}
		else {
			mv = reportViewModel(requestParams);
		}
		return mv;
	}

	@PostMapping("/report")
	public ModelAndView reportViewWithReportParameters(@RequestParam Map<String, String> requestParams) {
		LOGGER.info("Public report view with params request processing started for token : [{}]", requestParams.get("token"));
		ModelAndView mv = null;
		// check for null token and process only for the valid token
		AccessToken accessToken = userService.findToken(requestParams.get("token"));
		if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired()) {
			mv = new ModelAndView("invalid-token");
		}
		else {
			mv = reportViewModel(requestParams);
		}
		return mv;
	}

	private ModelAndView reportViewModel(Map<String, String> requestParams) {
		ModelAndView mv = null;
		String portal = requestParams.get("portal");
		if (StringUtils.isNotBlank(portal) && "y".equalsIgnoreCase(portal)) {
			mv = getPublicEmbeddedView(requestParams);
		}
		else {
			mv = getPublicNavigationView(requestParams);
		}
		return mv;
	}

}
