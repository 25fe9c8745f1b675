/*
 * Chooses which login view to serve, treating the first label of the host name as the tenant
 * domain. When web login is disabled it serves a no-login page. When the domain has no SAML SSO
 * setup it serves the internal login page, or redirects home if the remember-me cookie carries a
 * valid JWT with a username. When SAML is configured it redirects to the SAML login or logout
 * endpoint. The license-validation request attributes are read before branching but reach only the
 * internal login page.
 */
package com.mivirel.reporting.web.controllers;

import com.google.common.base.Joiner;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.security.saml.InvalidSamlIdpException;
import com.mivirel.reporting.security.saml.service.ISAMLAuthorityService;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.security.token.auth.TokenCleanupUtil;
import com.mivirel.reporting.web.config.WebLoginConfig;
import com.mivirel.reporting.web.security.OrbitWebSpamProtection;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This class resolves login page as per the tenant configured
 * 
 * i.e.: If SAML SSO configured for the tenant, then IDP domain will be called,
 * else resolves to internal login page
 * 
 *
 */
@Controller
public class LoginPageResolver {

	/**
	 * The Logger.
	 */
	private static final Logger logger = LoggerFactory.getLogger(LoginPageResolver.class);

	@Autowired
	private ISAMLAuthorityService authorityService;

	@Autowired
	private WebLoginConfig webLoginConfig;
	
	@Autowired
	private OrbitWebSpamProtection orbitWebSpamProtection;
	
	@Autowired
	private JotAuthTokenProvider authTokenProvider;
	
	/**
	 * Resolved login page for the given domain
	 * 
	 * @param request
	 * @param response
	 * @param requestParams
	 * @param rememberMeCookie
	 * @return Model and view
	 */
	@GetMapping("/web/public/login-resolver")
	public ModelAndView getLoginPage(HttpServletRequest request, HttpServletResponse response, @RequestParam Map<String, String> requestParams , @CookieValue(value = "remember-me", required = false) String rememberMeCookie) {
		String loggedout = request.getParameter("loggedout");
		String[] urlSplit = request.getServerName().split("\\.");
		// The first label counts as the domain only when the host has at least two labels:
		// "t1.example.org" yields "t1", while "localhost" yields null and leads to the internal
		// login page.
		String domain = urlSplit != null && urlSplit.length > 1 ? urlSplit[0] : null;
		logger.debug("Identifying domain name = [{}]", domain);
		int licenseValidationCode = 0;
		ModelAndView mv = null;
		// internal login page
		mv = new ModelAndView("auth/login");
		// Every path that renders auth/login carries the spam-protection bean, including the SAML
		// fallbacks that return this same view.
		mv.addObject("orbitWebSpamProtection", this.orbitWebSpamProtection);
		// The license flag and code are read from request attributes set before this handler runs.
		// The code stays 0 unless its attribute is a non-blank string, in which case it is parsed
		// as an int.
		boolean licenseValidation = (Boolean) request.getAttribute("licenseValidation");
		if(StringUtils.isNotBlank((String) request.getAttribute("licenseValidationCode"))) {
			licenseValidationCode = Integer.parseInt((String) request.getAttribute("licenseValidationCode"));
		}

		if (webLoginConfig.isEnable()) {
			logger.info("Application web login enabled");
			if (StringUtils.isBlank(domain) || !authorityService.isSAMLSSSOConfigured(domain)) {
				if(licenseValidation){
					mv.addObject("licenseValidation", licenseValidation);
					mv.addObject("licenseValidationCode", licenseValidationCode);
				}
				String token = null;
				if(StringUtils.isNotBlank(rememberMeCookie)) {
					// The cookie value is Base64-decoded and the part before the first colon is
					// taken as the JWT; a decoded value of "abc:xyz" gives the token "abc".
					String decodedRememberMeCookie = new String(Base64.getDecoder().decode(rememberMeCookie));
					if(StringUtils.isNotBlank(decodedRememberMeCookie)){
						token = decodedRememberMeCookie.split(":")[0];
						logger.info("Extracted token from remember me cookie");
						if (StringUtils.isNotBlank(token)) {
							boolean tokenValid = authTokenProvider.isJWTTokenValid(token);
							if (tokenValid) {
								String username = null;
								try {
									username = authTokenProvider.getUsernameFromToken(token);
								} catch (IllegalArgumentException e) {
									// If the username cannot be read from a token that passed
									// validation, the X-Auth-Token is cleared and username stays
									// null, so the login page is shown instead of the home
									// redirect.
									TokenCleanupUtil.cleanToken("X-Auth-Token", response);
									logger.error("Unable to get the JWT token from Bearer token", e);
								} catch (ExpiredJwtException e) {
									TokenCleanupUtil.cleanToken("X-Auth-Token", response);
									logger.error("JWT Token has expired of Bearer token", e);
								}
								if (StringUtils.isNotBlank(username)) {
									logger.info("Extracted username from remember me cookie is : {}",username);
									mv = new ModelAndView("redirect:/web/secure/home");
								}
							}	
						}
					}
				}
			}else{
				try {
					// get the SAML entity id by the given domain 
					String entityId = authorityService.getSamlIdpEntityId(domain);
					if(StringUtils.isBlank(entityId)){
						// Invalid entity id, then returns normal login page and show alert a validation
						logger.debug("Invalid SAML authority metadata found for tenant = [{}], hence redirecting to ORBIT login page..", domain);
						mv.addObject("samlMessage", "Invalid SAML metadata found. Hence redirecting to login page");
						return mv;
					}

					// An explicit loggedout=true, matched case-insensitively, sends the user to
					// the SAML logout endpoint instead of starting a new SAML login.
					if(StringUtils.isNotBlank(loggedout) && loggedout.equalsIgnoreCase("true")){
						logger.info("SAML flow logged out and redirecting to SAML logout");
						mv = new ModelAndView("redirect:/saml/logout");
					}else{
						logger.debug("SAML authority identified for the domain = [{}] and IdP entity id = [{}]", domain, entityId);
						// All request parameters are joined into one query string and URL-escaped
						// so they travel as a single RelayState value. For example, {a=1, b=2}
						// becomes "a=1&b=2" before escaping. The IdP entity id is escaped the same
						// way.
						String mapJoined = Joiner.on("&").withKeyValueSeparator("=").join(requestParams);
						String relayState = EscapeChars.forURL(mapJoined);
						mv = new ModelAndView("redirect:/saml/login?RelayState="+relayState+"&idp="+EscapeChars.forURL(entityId));
					}
				} catch (InvalidSamlIdpException e) {
					// On a lookup failure the error is only logged, and mv is still the internal
					// login page built above, without the license attributes.
					logger.error("Error when getting SAML IDP entity id", e);
				} catch (IOException e) {
					logger.error("Error when getting SAML IDP entity id", e);
				}
			}
		}else{
			logger.info("Application web login disabled");
			mv = new ModelAndView("auth/nologin");
		}
		return mv;
	}

}
