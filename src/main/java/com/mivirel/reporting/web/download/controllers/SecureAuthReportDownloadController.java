/*
 * Gate pages for secure report downloads: GET and POST on the same path each look up the token
 * parameter. Each renders the secure report page view, or the invalid-token view when the token is
 * missing, unknown or expired. Neither handler streams a file or checks credentials; each only
 * picks a view.
 */
package com.mivirel.reporting.web.download.controllers;

import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.services.UserService;

import java.io.FileNotFoundException;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
@RequestMapping(value = "/web/secure")
public class SecureAuthReportDownloadController extends AbstractDownloadFileController {

	/**
	 * This class has its own injected field because the base class keeps its UserService private.
	 */
	@Autowired
	private UserService userService;

	@GetMapping(value = "/download")
	public ModelAndView getFileAsResponseStream(@RequestParam Map<String, String> requestParams) throws FileNotFoundException {
		ModelAndView mv = null;
		// This is the default view, replaced only when the token check below fails.
		mv = new ModelAndView("secure-report-page");
		AccessToken accessToken = userService.findToken(requestParams.get("token"));
		// The lookup runs before the null test, so findToken receives whatever the request
		// carried, null included.
		if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired() == true) {
			mv = new ModelAndView("invalid-token");
			return mv;
		}
		return mv;
	}

	@PostMapping(value = "/download")
	public ModelAndView getFileAsResponseStreamData(@RequestParam Map<String, String> requestParams) throws FileNotFoundException {
		ModelAndView mv = new ModelAndView("secure-report-page");
		AccessToken accessToken = userService.findToken(requestParams.get("token"));
		if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired() == true) {
			mv = new ModelAndView("invalid-token");
			return mv;
		}

		return mv;

	}

}
