/*
 * Accepts POSTs to /csp/report and writes the request's data parameter to the debug log as a
 * violation report; nothing is stored and the response has no body.
 */
package com.mivirel.reporting.web.controllers;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/csp")
public class CSPReportController {

    private final Logger LOGGER = LoggerFactory.getLogger(CSPReportController.class);

    public CSPReportController() {

    }

	@PostMapping("/report")
    public void cspReport(HttpServletRequest httpServletRequest){
        // getParameter reads query or form parameters only, so a report sent as a raw JSON body
        // gives null here.
        String data = httpServletRequest.getParameter("data");
        LOGGER.debug("CSP report object violation {}", data);
    }
}
