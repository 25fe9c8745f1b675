/*
 * Base for report views that turns request parameters into ReportAccessTypeData for one access
 * type and places it in the "reporting" view under "accessTypeData". Every builder goes through
 * buildReportAccessTypeData, which logs a ReportAccessException along with the request's token
 * parameter and yields null. Public views and the two data getters pass that null on. Private
 * views switch to the "invalid-token" view instead and stamp the data with session timing taken
 * from the configured token validity.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.web.reporting.ReportAccessException;
import com.mivirel.reporting.web.reporting.ReportAccessType;
import com.mivirel.reporting.web.reporting.ReportAccessTypeData;
import com.mivirel.reporting.web.reporting.ReportAccessTypeDataContext;

import java.time.Instant;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.servlet.ModelAndView;

public abstract class AbstractReportViewController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReportViewController.class);

    /**
     * Same property and default as the token validity in AbstractController, whose field is
     * private, so both classes compute the same timings.
     */
    @Value("${orbit.token.auth.jot.expire.time:20}")
    private int JWT_TOKEN_VALIDITY;

    @Autowired
    private ReportAccessTypeDataContext accessTypeDataContext;

    protected ModelAndView getPublicNavigationView(Map<String, String> requestParams) {
        ModelAndView mv = new ModelAndView("reporting");
        mv.addObject("accessTypeData", buildReportAccessTypeData(requestParams, ReportAccessType.getPublicNavigationReportContext()));
        return mv;
    }

    protected ReportAccessTypeData getPublicReportData(Map<String, String> requestParams) {
        return buildReportAccessTypeData(requestParams, ReportAccessType.getPublicDownloadReportContext());
    }

    protected ReportAccessTypeData getPrivateReportData(Map<String, String> requestParams) {
        return buildReportAccessTypeData(requestParams, ReportAccessType.getPrivateDownloadReportContext());
    }

    protected ModelAndView getPublicEmbeddedView(Map<String, String> requestParams) {
        ModelAndView mv = new ModelAndView("reporting");
        mv.addObject("accessTypeData", buildReportAccessTypeData(requestParams, ReportAccessType.getPublicEmbeddedReportContext()));
        return mv;
    }

    protected ModelAndView getPublicHeadLessReport(Map<String, String> requestParams) {
        ModelAndView mv = new ModelAndView("reporting");
        mv.addObject("accessTypeData", buildReportAccessTypeData(requestParams, ReportAccessType.getPublicHeadLessReportContext()));
        return mv;
    }

    /**
     * Returns null instead of throwing when access is refused, so each caller decides how to treat
     * a missing result.
     */
    private ReportAccessTypeData buildReportAccessTypeData(Map<String, String> requestParams, ReportAccessType reportAccessType) {
        ReportAccessTypeData accessTypeData = null;
        try {
            accessTypeData = accessTypeDataContext.buildReportAccessTypeData(requestParams, reportAccessType);
        } catch (ReportAccessException exception) {
            LOGGER.error("Report access exception for token : [{}]", requestParams.get("token"), exception);
        }
        return accessTypeData;
    }

    /**
     * With validity 20, the session timeout is now plus 1,200,000 ms as an epoch time, and the
     * token expiry is the 1,200,000 ms duration. fromPortal is set to true for every private view.
     * The "reporting" view is created before the check but is dropped when the data is null.
     */
    protected ModelAndView getPrivateReportView(Map<String, String> requestParams, ReportAccessType reportAccessType) {


        ModelAndView mv = new ModelAndView("reporting");
        ReportAccessTypeData accessTypeData = buildReportAccessTypeData(requestParams, reportAccessType);
        if (accessTypeData == null) {
            return new ModelAndView("invalid-token");
        }
        Instant instant = Instant.now();
        long sessionTimeOut = instant.toEpochMilli() + JWT_TOKEN_VALIDITY * 60 * 1000;
        accessTypeData.setSessionTimeOut(sessionTimeOut);
        accessTypeData.setTokenExpireMillis(JWT_TOKEN_VALIDITY * 60 * 1000L);
        accessTypeData.setFromPortal(true);
        mv.addObject("accessTypeData", accessTypeData);
        return mv;
    }

    protected ModelAndView getPrivateEmbeddedView(Map<String, String> requestParams) {
        return getPrivateReportView(requestParams, ReportAccessType.getPrivateEmbeddedReportContext());
    }

    protected ModelAndView getPrivateNavigationView(Map<String, String> requestParams) {
        return getPrivateReportView(requestParams, ReportAccessType.getPrivateNavigationReportContext());
    }

}
