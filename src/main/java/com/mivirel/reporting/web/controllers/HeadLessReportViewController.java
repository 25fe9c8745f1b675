/*
 * Serves a public snapshot page for headless image rendering by marking the request parameters
 * with screenshot=Y and handing page building to the inherited getPublicHeadLessReport.
 */
package com.mivirel.reporting.web.controllers;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This class is meant for pages which needs to be served to headless browser
 * for image rendering.
 */
@Controller
@RequestMapping("/web/public")
public class HeadLessReportViewController extends AbstractReportViewController {

	private static final Logger LOGGER = LoggerFactory.getLogger(HeadLessReportViewController.class);

	/** Url to serve phantomjs image rendering. */
	@GetMapping("/snapshot")
	public ModelAndView reportView(@RequestParam Map<String, String> requestParams) {
		LOGGER.info("Phantomjs image snapshot request recieved for Report Id : [{}] and Process Id : [{}]", requestParams.get("reportId"), requestParams.get("processId"));
		// The flag goes into the same request map, so the inherited builder sees it together with
		// reportId and processId.
		requestParams.put("screenshot", "Y");
		ModelAndView view = getPublicHeadLessReport(requestParams);
		LOGGER.info("Phantomjs image snapshot request completed for Report Id : [{}] and Process Id : [{}]", requestParams.get("reportId"), requestParams.get("processId"));
		return view;
	}
}
