/*
 * Groups the security lookups used by launch controllers. It resolves an Authority from its key,
 * turns a request's access token into a user and report-link attributes, initialises the security
 * context for a user, and delegates user sync and license lookup. Only processAuthToken reads the
 * request: it takes the token from the X-Access-Token header or, if that header is absent, from
 * the token query parameter.
 */
package com.mivirel.reporting.web.controllers.launchers;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.SecurityContextProvider;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.web.controllers.AuthorityHelper;
import com.mivirel.reporting.web.util.OrbitLicenses;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * 
 * Security helpers used when Orbit is launched from an external system.
 * 
 */

@Service
public class OrbitLaunchSecurityService {

    private final Logger logger = LoggerFactory.getLogger(OrbitLaunchSecurityService.class);

    @Autowired
    private UserService userService;

    @Autowired
    private AuthorityHelper authorityHelper;

    @Autowired
    private AuthorityRepository authorityRepository;

    @Autowired
    private SecurityContextProvider securityContextProvider;

    /**
     * Never returns null: an unknown key throws UsernameNotFoundException, with the key quoted in
     * the message.
     */
    public Authority getAuthorityFromAuthkey(String authKey){
        Authority authority = authorityRepository.findByAuthKey(authKey);
        if (authority == null) {
            throw new UsernameNotFoundException("Authority \"" + authKey + "\" not found.");
        } else {
            logger.debug("Authority found : {}", authority.getName());
        }
        return authority;
    }

    private String extractAuthTokenFromRequest(HttpServletRequest httpRequest) {
        // 1. fetching X-Access-Token from the request header
        String authToken = httpRequest.getHeader("X-Access-Token");
        // The parameter is used only when the header is absent. An empty header is returned as it
        // is, and the caller then treats it as blank.
        if (authToken == null) {
            // 2. fetching token from query parameter
            authToken = httpRequest.getParameter("token");
        }

        return authToken;
    }

    /**
     * Returns null when there is no token, when the token has no report id, or when it is a
     * security token. An unknown or expired token throws IllegalStateException. For example, a
     * token with report id 42 and security off sets reportId "42" and isPrivateLink false, sets
     * session TOKEN and PUBLIC_LINK to "Y" and REPORT_ID to "42", and returns the user found for
     * that token.
     */
    public User processAuthToken(HttpServletRequest httpRequest) {
        String accessToken = extractAuthTokenFromRequest(httpRequest);
        User user = null;
        if (StringUtils.isNotBlank(accessToken)) {
            AccessToken token = userService.findToken(accessToken);
            if (token != null && !token.isExpired()) {
                // A valid token without a report id passes the check but sets no attributes and
                // yields null.
                if (token.getReportId() != null) { // if this token is against reportId...
                    logger.debug("This token should be used for report output only.");
                    // ...populating report id, token and public link flags in request and session
                    httpRequest.setAttribute("reportId", "" + token.getReportId());
                    httpRequest.setAttribute("token", accessToken);
                    httpRequest.getSession().setAttribute("TOKEN", "Y");
                    httpRequest.getSession().setAttribute("PUBLIC_LINK", "Y");
                    httpRequest.setAttribute("isPrivateLink", token.isSecurity());
                    // For a security token no user is loaded here, and null is returned.
                    if(!token.isSecurity()){
                        user = userService.findUserByAccessToken(accessToken);
                    }
                    logger.debug("Token validation is done successfully.");
                    httpRequest.getSession().setAttribute("REPORT_ID", "" + token.getReportId());
                    // RESP_ID is copied into the session as ORACLE_RESP_ID only when it is
                    // non-blank.
                    if (StringUtils.isNotBlank(httpRequest.getParameter("RESP_ID"))){
                        String respId =  httpRequest.getParameter("RESP_ID");
                        logger.debug("ResponsibilityId=>{}",respId);
                        httpRequest.getSession().setAttribute("ORACLE_RESP_ID", "" + respId);
                    }
                }
            } else {
                throw new IllegalStateException("Invalid token");
            }
        }
        return user;
    }

    /**
     * user must be non-null, because its login is read for the log line before the security
     * context is initialised.
     */
    public void initializeOrbitSession(User user, HttpServletRequest request){
        logger.debug("Initializing security for user {} for domain {}", user.getLogin(), request.getServerName());
        securityContextProvider.initializeSecurity(user);

    }

    public User syncUser(String userName, Long authorityId, LicenseObject licenseObject)
            throws DataSourceConnectionFailedException, UserExceededException, NameAlreadyExistException,
            OrbitAuthenticationFailedException {
        // Passes the arguments straight through to AuthorityHelper.syncUser and returns its user.
        return authorityHelper.syncUser(userName, authorityId, licenseObject);
    }


    public LicenseObject getLicense(String domain) {
        // Looks up the license for the domain through the static OrbitLicenses registry.
        return OrbitLicenses.getLicense(domain);
    }

}
