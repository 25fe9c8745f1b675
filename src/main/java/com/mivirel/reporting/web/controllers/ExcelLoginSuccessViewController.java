/*
 * After a successful login for the finance Excel flow, issues an auth token for the current login
 * and hands it to the login-success view as a cookie object in the model.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class ExcelLoginSuccessViewController extends AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelLoginSuccessViewController.class);

    @Autowired
    private JotAuthTokenProvider authTokenProvider;
    
    @GetMapping(value = "/web/secure/finance-excel-login-success-view")
    public ModelAndView successView(HttpServletRequest request) {
        String login = SecurityUtils.getCurrentLogin();
        LOGGER.info("Finance excel login success view request recieved for login : [{}]", login);
        final ModelAndView view = new ModelAndView("auth/saml/login-success");
        String token = authTokenProvider.generateToken(login, null);
        // The cookie is only placed in the model under "XL-Auth-Token" and is not added to the
        // response, so the view has to use it; its path "/" would cover the whole site.
        Cookie cookie = new Cookie("XL-Auth-Token", token);
        cookie.setPath("/");
        view.addObject("XL-Auth-Token", cookie);
        LOGGER.debug("Adding [{}] cookie to pass auth token for subsequent calls for login [{}]", "XL-Auth-Token", login);
        LOGGER.info("Finance excel login success view redirecting for login : [{}]", login);
        return view;
    }
}
