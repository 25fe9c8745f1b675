/*
 * Handles the /private entry point. A request carrying a Salesforce session id is redirected to
 * the Salesforce OAuth authorize page, using the client id and redirect URL of the first authority
 * whose auth type is SALESFORCE. The other request parameters are packed into the state value so
 * they come back on the callback. Without a session id, or if encoding fails, the login view is
 * returned.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.SalesForceAuthDefinition;
import com.mivirel.reporting.repositories.AuthorityRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class EmbededPrivateController {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmbededPrivateController.class);

    @Autowired
    private AuthorityRepository authorityRepository;

    /**
     * Redirects a request coming from a Salesforce web tab to the Salesforce OAuth authorization page,
     * passing the remaining request parameters on as state; otherwise shows the login page.
     *
     * @return ModelAndView
     */
    @RequestMapping(value = "/private")
    public ModelAndView getPage(@RequestParam(name = "sfdc_session_id", required = false) final String forceSessionId,
        @RequestParam final Map<String, String> allRequestParams) {
        final ModelAndView mv = new ModelAndView("auth/login");
        if(StringUtils.isNotBlank(forceSessionId)) {
            String state = "";
            if (allRequestParams != null) {
                // Builds state as key=value pairs joined by &, in the map's iteration order. For
                // {sfdc_session_id=x, reportId=7, mode=view} it gives "reportId=7&mode=view&",
                // because the session id key is skipped case-insensitively.
                for(Map.Entry<String,String> entry : allRequestParams.entrySet()) {
                    if(!entry.getKey().equalsIgnoreCase("sfdc_session_id")) {
                        state += entry.getKey() + "=" + entry.getValue() + "&";
                    }
                }
            }

            // Cuts the trailing &; with no other parameters the empty state is returned unchanged.
            state = removeLastCharOptional(state );
            LOGGER.debug("state {}", state);
            final SalesForceAuthDefinition authDefinition = getForceContextData();
            try {
                LOGGER.info("Request from SFDC web tab for private link report with session id = [{}]", forceSessionId);
                final String url = "https://login.salesforce.com/services/oauth2/authorize?response_type=code&client_id=" + URLEncoder
                    .encode(authDefinition.getClientId(), "UTF-8")
                    +"&redirect_uri=" + URLEncoder.encode(authDefinition.getRedirectUrl(), "UTF-8") + "&state=" + URLEncoder.encode(state, "UTF-8");
                return new ModelAndView("redirect:" + url);
            } catch (final UnsupportedEncodingException e) {
                LOGGER.error("message", e);
            }
        }
        return mv;
    }

    /**
     * Scans all authorities and returns the definition of the first one with auth type SALESFORCE,
     * or null when there is none.
     */
    private SalesForceAuthDefinition getForceContextData() {
        final List<Authority> samlAuthorities = authorityRepository.findAll();
        for(final Authority authority : samlAuthorities) {
            if("SALESFORCE".equals(authority.getAuthentication().getAuthType())) {
                final SalesForceAuthDefinition salesForceAuthDefinition = (SalesForceAuthDefinition) authority
                    .getAuthentication()
                    .getAuthorityDefinition();
                return salesForceAuthDefinition;
            }
        }
        return null;
    }

    /**
     * Drops the last character, so "a=1&" becomes "a=1"; null and empty strings are returned as
     * given.
     */
    public static String removeLastCharOptional(final String s) {
        return Optional.ofNullable(s)
            .filter(str -> str.length() != 0)
            .map(str -> str.substring(0, str.length() - 1))
            .orElse(s);
    }
}
