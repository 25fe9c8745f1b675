/*
 * Handles POST requests to /api/service. The JSON body is bound and validated into a
 * WebserviceRequestVO, and a valid request is passed to OrbitWebService, whose result is returned
 * as the response body.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.dto.WebserviceRequestVO;
import com.mivirel.reporting.services.OrbitWebService;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class WebServiceRestController {

	private final Logger logger = LoggerFactory.getLogger(WebServiceRestController.class);

	@Autowired
	private OrbitWebService orbitWebService;

	@PostMapping(value = { "/api/service" }, produces = { "application/json",
			"application/json" })
	public Object getWebServiceReturnValue(@Valid @RequestBody WebserviceRequestVO requestVO,
			BindingResult bindingResult, HttpServletRequest request, HttpServletResponse response)
			throws NoHTMLScriptAllowedException {

		// Any binding or validation error is reported as NoHTMLScriptAllowedException, whichever
		// constraint actually failed.
		if (bindingResult.hasErrors()) {
			// NoHtmlScript validation failed
			throw new NoHTMLScriptAllowedException();
		}
		Object json = null;
		try {
			json = orbitWebService.callWebService(requestVO);
		} catch (Exception e) {
			// A failing service call is only logged by its message, without a stack trace, and the
			// client receives the plain string "ERROR" rather than an exception.
			logger.error("Error :" + e.getMessage());
			json = "ERROR";
		}
		return json;

	}

}
