/*
 * Shared base for web controllers that checks an Oracle EBS session token against an authority's
 * ERP data source and sets up a signed-in user's token and cookies. validateErpSession picks the
 * ERP detail through getAuthDetail, then validateERP opens a pooled connection to that detail's
 * data source and passes the token and properties to the "OracleErp" security provider. Each
 * checked failure becomes a BadCredentialsException and records a failed-authentication audit
 * event. initializeUserSessionContext generates a token, stores it in the session store and writes
 * language, auth, timeout and expiry cookies, all timed from the configured token validity in
 * minutes. Two helpers read timezone cookies, and one chooses the Content-Disposition filename
 * prefix by browser.
 */
package com.mivirel.reporting.web.controllers;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.domain.session.UserSessionStoreException;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.security.ISecurityProvider;
import com.mivirel.reporting.security.OrbitAuthenticationFailedException;
import com.mivirel.reporting.security.SecurityProviderFactory;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.web.controllers.launchers.OrbitLaunchSecurityService;
import com.mivirel.reporting.web.session.UserSessionContext;
import com.mivirel.reporting.web.util.CookieUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;

public abstract class AbstractController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractController.class);

    protected final User loggedInUser = SecurityUtils.loggedInUser();

    private static final String USER_AGENT_HEADER_KEY = "User-Agent";
    private static final String FIREFOX_BROWSER_NAME = "firefox";

    private static final String DEFAULT_FILENAME_PREFIX = "filename=";
    /**
     * RFC 5987 extended-parameter form, declaring UTF-8 with an empty language tag.
     */
    private static final String FIREFOX_FILENAME_PREFIX = "filename*=UTF-8''";

    @Autowired
    private SecurityProviderFactory securityProviderFactory;

    @Autowired
    private UserDataSourceManager userDataSourceManager;

    @Autowired
    protected OrbitLaunchSecurityService orbitLaunchSecurityService;

    @Autowired
    protected EventRegister<AuditEvent> auditEventRegister;

    /**
     * Returns the prefix placed before the attachment name in a Content-Disposition header. A
     * User-Agent containing "firefox" in any letter case, such as "Mozilla/5.0 ... Firefox/...",
     * gets the UTF-8 extended form. A missing header or any other browser gets plain "filename=".
     */
    protected static String getResponseHeaderAttachmentFileNameKey(HttpServletRequest request) {
        String filenameKey = DEFAULT_FILENAME_PREFIX;
        String userAgent = request.getHeader(USER_AGENT_HEADER_KEY);
        if(userAgent!=null && userAgent.toLowerCase().contains(FIREFOX_BROWSER_NAME)) {
            filenameKey = FIREFOX_FILENAME_PREFIX;
        }
        return filenameKey;
    }

    /**
     * Token validity in minutes, 20 when the property is absent; initializeUserSessionContext
     * turns it into milliseconds for the timeout and expiry cookies.
     */
    @Value("${orbit.token.auth.jot.expire.time:20}")
    private int jwtTokenValidity;

	@Autowired
	private JotAuthTokenProvider authTokenProvider;
	
    @Autowired
    private IUserSessionStoreService userSessionStoreService;	

    public String getTimeOffset(HttpServletRequest request) {
        return CookieUtils.getCookieValue(request, "TIMEZONE");
    }

    public String getTimezone(HttpServletRequest request) {
        return CookieUtils.getCookieValue(request, "LOCAL_TIMEZONE");
    }

    /**
     * Checks sessionToken against the ERP data source of authority and maps each checked failure
     * to BadCredentialsException with a generic message, so callers see one exception type. A null
     * authority returns without any check. The IllegalStateException from getAuthDetail is not
     * among the caught types, so it propagates without setting authFailed and without an audit
     * event.
     */
    protected void validateErpSession(final String username, Authority authority, String sessionToken) {
        boolean authFailed = false;
        LOGGER.info("Authnicating with EBS session token");
        if (authority != null) {
            try {
                validateERP(sessionToken, getAuthDetail(authority));
            } catch (DataSourceConnectionFailedException e) {
                authFailed = true;
                LOGGER.error("Error when getting connection", e);
                throw new BadCredentialsException("DataSourceConnectionFailedException=>Error when getting connection.");
            } catch (BadCredentialsException e) {
                authFailed = true;
                throw new BadCredentialsException("Bad Credentials");
            } catch (OrbitAuthenticationFailedException oae) {
                authFailed = true;
                throw new BadCredentialsException("Error when authenticating user.");
            } catch (SQLException e) {
                authFailed = true;
                throw new BadCredentialsException("Error when authenticating user, could not get connection");
            }

            finally {
                // authFailed is set only in the catch blocks, so one failure audit event is
                // registered per failed attempt, after the new exception is built and before it
                // leaves the method.
                if (authFailed) {
                    EventContext context = new AuthnticationContextTranslator(AuditActionType.EBS_AUTHENTICATION,
                            AuditChangeType.FAILED, username, "Oracle EBS user authentication failed").getContext();
                    AuditEventBuilder builder = new AuditEventBuilder(context);
                    auditEventRegister.register(builder);
                }
            }
        }
    }

    /**
     * Chooses which detail holds the ERP connection settings. The authority's own authentication
     * detail wins when its type is "OracleErp" or when it names any data source at all. Otherwise
     * the first authorization typed "OracleErp" is used. A null authentication detail or no match
     * throws IllegalStateException.
     */
    private AuthorityDetail getAuthDetail(Authority authority) {
        LOGGER.info("Getting authdetail for checikng session!");
        AuthorityDetail ebsAuthDetail = null;
        AuthorityDetail authorityAuthentication = authority.getAuthentication();
        if (authorityAuthentication != null) {
            if ("OracleErp".equals(authorityAuthentication.getAuthType()) || authorityAuthentication.getDataSource() != null) {
                LOGGER.debug("Third party security provider. Provider name=>{}, Provider type=>{}", authority.getName(),
                        authorityAuthentication.getAuthType());
                ebsAuthDetail = authority.getAuthentication();
            } else if (!authority.getAuthorizations().isEmpty()) {
                LOGGER.debug("Authority is not EBS type : {}, so checking for ebs authorizations", authorityAuthentication.getAuthType());
                for (AuthorityDetail authorityDetail : authority.getAuthorizations()) {
                    if ("OracleErp".equals(authorityDetail.getAuthType())) {
                        LOGGER.debug("Found ERP authorization : {}, using this for session", authorityDetail.getAuthKey());
                        ebsAuthDetail = authorityDetail;
                        break;
                    }

                }
            }
        }
        if (ebsAuthDetail == null) {
            LOGGER.error("Could not find ERP datasource details for authority");
            throw new IllegalStateException("Not an Oracle EBS Authority or Authority dose not contain any oracle EBS authorization.");
        }
        return ebsAuthDetail;
    }

    /**
     * Try-with-resources closes the pooled connection whether or not authenticate succeeds. The
     * token is put into props before the detail's own properties are copied in, so a detail
     * property keyed AUTHENTICATE_TOKEN replaces the session token.
     */
    private void validateERP(String sessionToken, AuthorityDetail authorityAuthentication)
            throws DataSourceConnectionFailedException, OrbitAuthenticationFailedException, SQLException {
        ISecurityProvider securityProvider = securityProviderFactory.getSecurityProvider("OracleErp");
        try (Connection conn = userDataSourceManager.getPooledConnection(authorityAuthentication.getDataSource())) {
            Map<String, Object> props = new HashMap<>();
            props.put("AUTHENTICATE_TOKEN", sessionToken);
            Map<String, Object> authProps = authorityAuthentication.getProperties();
            if (authProps != null) {
                props.putAll(authProps);
            }
            securityProvider.authenticate(conn, props);
            LOGGER.debug("User authenticated successfully in Oracle ERP");
        } 
    }    
    
	/**
	 * Generates a token for login and saves it in the session store. Only if that save succeeds
	 * does it write the four cookie groups and return true. A UserSessionStoreException is logged
	 * and false is returned with no cookies written. userSessionContext is used only in the log
	 * line.
	 */
	protected boolean initializeUserSessionContext(HttpServletResponse httpServletResponse, UserSessionContext userSessionContext, String login, String language) {
		boolean created = false;
		// initialize cookie expiry with 1 day/24 hours (in seconds)
		int expireTime = 86400;		
        Instant instant = Instant.now();
        // use the token validity minutes to initialize the session timeout
        long expireTimeMillis = instant.toEpochMilli() + jwtTokenValidity * 60 * 1000;
        String jotToken = authTokenProvider.generateToken(login, null);
        try {
            userSessionStoreService.saveUserSession(login, jotToken);
            CookieUtils.addLanguageCookies(language, expireTime, httpServletResponse);
            CookieUtils.addFinanceAuthCookies(jotToken, expireTime, httpServletResponse);
            CookieUtils.addSessionTimeoutCookies(String.valueOf(expireTimeMillis), expireTime, httpServletResponse);
            CookieUtils.addTokenExpiryCookies(String.valueOf(jwtTokenValidity * 60 * 1000L), expireTime, httpServletResponse);
            created=true;
          
        } catch (UserSessionStoreException e) {
            LOGGER.error("Unable to save user session for user : {}", login, e);
        }
        LOGGER.info("Initializing user session cookies for login : {} and session context : {}", login, userSessionContext.value());
		return created;
	}    

}
