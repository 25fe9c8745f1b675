/*
 * Serves private report views under /web/private, and both handlers first reject a missing or
 * expired access token. The POST handler then needs a username and password, checks them through
 * the token authentication manager, and on success builds the embedded or navigation view based on
 * the portal flag. The GET handler expects an ERP launch instead. A RESP_ID is kept in the
 * session, an auth key is resolved to an authority, and the login's user is synced if it is
 * missing or its authority asks for it. The ERP session is then validated before the same view
 * choice is made. Failures fall back to the "invalid-token" or "secure-report-entry" views.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.token.auth.AuthenticationFailedException;
import com.mivirel.reporting.security.token.auth.TokenAuthenticationManager;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/web/private")
public class SecureAuthReportViewController extends AbstractReportViewController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecureAuthReportViewController.class);

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private TokenAuthenticationManager authenticationManager;
    @Autowired
    private UserService userService;

    @Value("${orbit.token.auth.jot.expire.time:20}")
    private int JWT_TOKEN_VALIDITY;

    /**
     * Has four outcomes: "invalid-token" when no stored, unexpired token matches; a plain
     * "secure-report-entry" when a credential is blank; the same entry view with invalidaccess and
     * the exception message when authentication fails; otherwise the portal-dependent report view.
     */
    @PostMapping("/report")
    public ModelAndView reportAuthView(@RequestParam Map<String, String> requestParams) {

	ModelAndView mv = new ModelAndView("reporting");
	String username;

	AccessToken accessToken = userService.findToken(requestParams.get("token"));
	if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired()) {
	    mv = new ModelAndView("invalid-token");
	    return mv;
	}
	username = requestParams.get("username");
	String password = requestParams.get("password");

	// A blank username or password shows the entry form without the invalidaccess flag, unlike a
	// failed login, which sets it.
	if((!StringUtils.isBlank(username) && !StringUtils.isBlank(password))) {
	    try {
		authenticationManager.authenticate(username, password);
		LOGGER.info("Username : [{}] is successfully authenticated using token based authentication flow.", username);
	    } catch (AuthenticationFailedException e) {
		LOGGER.error("Token authentication has failed for username: {}", username, e);
		mv = new ModelAndView("secure-report-entry");
		mv.addObject("invalidaccess", true);// invalid credentials, so show error message to user do not redirect
		mv.addObject("error", e.getMessage());
		return mv;
	    }
	    requestParams.put("username", username);
	    String portal = requestParams.get("portal");
	    // Only a portal value of "y", in any letter case, picks the embedded view; any other
	    // value, or none, picks the navigation view.
	    if(StringUtils.isNotBlank(portal) && "y".equalsIgnoreCase(portal)) {

		mv = getPrivateEmbeddedView(requestParams);

	    }else {

		mv = getPrivateNavigationView(requestParams);

	    }
	}else {
	    mv = new ModelAndView("secure-report-entry");
	}
	return mv;
    }

    /**
     * An ERP-style launch: the token, RESP_ID, ORACLE_EBS_SESSION_ID, AUTHKEY and LOGIN parameters
     * together replace a password check.
     */
    @GetMapping("/report")
    public ModelAndView reportAuthRedirect(@RequestParam String token,
	    @RequestParam Map<String, String> requestParams, Model model, HttpServletRequest request)
	    throws DataSourceConnectionFailedException,UserExceededException,NameAlreadyExistException {
	ModelAndView mv = null;
	String responseId = null;
	AccessToken accessToken = userService.findToken(requestParams.get("token"));
	if (requestParams.get("token") == null || accessToken == null || accessToken.isExpired()) {
	    mv = new ModelAndView("invalid-token");
	    return mv;
	}
	if (requestParams != null) {
	    responseId = requestParams.get("RESP_ID");
	}
	// Without RESP_ID the entry form is returned before any user lookup; with it, the value is
	// stored in the session as ORACLE_RESP_ID for later requests.
	if (StringUtils.isNotBlank(responseId)) {
	    mv = new ModelAndView("reporting");
	    request.getSession().setAttribute("ORACLE_RESP_ID", "" + responseId);
	} else {
	    mv = new ModelAndView("secure-report-entry");
	    return mv;
	}

	String sessionToken = requestParams.get("ORACLE_EBS_SESSION_ID");
	String authKey = requestParams.get("AUTHKEY");
	String userName = requestParams.get("LOGIN");
	String domain = request.getServerName();
	LicenseObject license = orbitLaunchSecurityService.getLicense(domain);
	// The auth key picks the authority, which scopes the case-insensitive login lookup, so one
	// login under two authorities matches two different users.
	Authority authority=orbitLaunchSecurityService.getAuthorityFromAuthkey(authKey);
	User user=userRepository.findOneByLoginIgnoreCaseAndAuthority(userName, authority);
	// A missing user, or an authority with sync on login set, is synced with the license found for
	// the request's server name. Any of the four sync exceptions shows the entry form with
	// invalidaccess but no message.
	if (user == null || authority.getSyncOnLogin()) {
	    try {
		user = orbitLaunchSecurityService.syncUser(userName, authority.getId(), license);
	    } catch (DataSourceConnectionFailedException  | UserExceededException | NameAlreadyExistException | OrbitAuthenticationFailedException e) {
		mv = new ModelAndView("secure-report-entry");
		mv.addObject("invalidaccess", true);// invalid credentials, so show error message to user do not redirect
	    	return mv;
	    }
	}
	// Reached only after the user exists locally, either found or just synced; it checks the ERP
	// session id against the login and authority.
	validateErpSession(userName, authority, sessionToken);
	requestParams.put("username", userName);
	String portal = requestParams.get("portal");
	if (StringUtils.isNotBlank(portal) && "y".equalsIgnoreCase(portal)) {

	    mv = getPrivateEmbeddedView(requestParams);

	} else {

	    mv = getPrivateNavigationView(requestParams);

	}
	return mv;
    }

}
