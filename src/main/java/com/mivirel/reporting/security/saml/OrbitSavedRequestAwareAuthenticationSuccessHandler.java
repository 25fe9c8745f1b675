/*
 * Handles a successful SAML login by choosing a redirect target and preparing the session, cookies
 * and audit trail. The chosen URL is stored in a request attribute, and the overridden
 * determineTargetUrl reads it when the inherited saved-request handler asks for a target. Missing
 * user details send the user to the SAML error page. An inactive user has the security context
 * cleared and is redirected there directly. An active user gets language, auth-token, timeout and
 * expiry cookies and a SUCCESS audit event. A RelayState carrying excel flags then switches the
 * target away from the home page.
 */
package com.mivirel.reporting.security.saml;

import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.AuthnticationContextTranslator;
import com.mivirel.reporting.security.CustomUserDetails;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.web.util.CookieUtils;
import com.mivirel.reporting.web.util.DateUtils;

import java.io.IOException;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;

public class OrbitSavedRequestAwareAuthenticationSuccessHandler
        extends SavedRequestAwareAuthenticationSuccessHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(OrbitSavedRequestAwareAuthenticationSuccessHandler.class);

    /**
     * The key is prefixed with the class name so it cannot collide with other request attributes.
     * It is written by onAuthenticationSuccess and read only by determineTargetUrl.
     */
    private static final String TARGET_URL_ATTRIBUTE = OrbitSavedRequestAwareAuthenticationSuccessHandler.class.getName() + ".TARGET_URL";

    @Value("${orbit.reporting.base.url}")
    private String baseURL;

    @Autowired
    private JotAuthTokenProvider authTokenProvider;

    @Autowired
    private EventRegister<AuditEvent> auditEventRegister;

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws ServletException, IOException {

        // 24 * 60 * 60 = 86,400 seconds, which is one day. Multiplied by 1000 this gives
        // 86,400,000 ms, which still fits in an int.
        int expireTime = 24 * 60 * 60;
        Instant instant = Instant.now();
        long expireTimeMillis = instant.toEpochMilli() + (expireTime * 1000);
        // The home page is the default target. Later branches overwrite this attribute, and the
        // last write wins.
        request.setAttribute(TARGET_URL_ATTRIBUTE, baseURL + "/web/secure/home");

        // Throws ClassCastException if the details are some other type. A null value passes the
        // cast and is handled below.
        CustomUserDetails customUserDetails = (CustomUserDetails) authentication.getDetails();

        if (customUserDetails == null) {
            String message = "User is not authenticated in the SSO flow. Unable to build spring custom user details";
            LOGGER.warn("User is not authenticated in the SSO flow. Unable to build spring custom user details");
            request.setAttribute(TARGET_URL_ATTRIBUTE, "/web/public/saml-error");
            request.getSession().setAttribute("error", "User is not authenticated in the SSO flow. Unable to build spring custom user details");
            request.getSession().setAttribute("errorMessage", "User is not authenticated in the SSO flow. Unable to build spring custom user details");
            // The target here is a relative path, unlike the baseURL-prefixed ones. The inherited
            // handler calls determineTargetUrl only when it does not redirect to a saved request.
            super.onAuthenticationSuccess(request, response, authentication);
            return;
        }
        String username = customUserDetails.getUsername();
        LOGGER.info("SAML Auth success handler callback recieved for user : {}", username);

        String languageKey = customUserDetails.getUser().getLangKey();
        if (StringUtils.isBlank(languageKey)) {
            LOGGER.warn("SSO user : [{}] has empty lauguage key. Defaulting to US-en.", username);
            // Locale.ENGLISH.getLanguage() yields "en", so a blank key becomes "en".
            languageKey = Locale.ENGLISH.getLanguage();
        }
        LOGGER.info("User language key for SSO is : [{}]", languageKey);

        String authToken = authTokenProvider.generateToken(username, DateUtils.getTomorrowDate());
        // The token and username are stored before the activation check, so they are written to
        // the session for inactive users as well.
        request.getSession().setAttribute("jotAuthToken", authToken);
        request.getSession().setAttribute("username", username);

        boolean userActive = customUserDetails.getUser().getActivated();

        if (userActive) {
            LOGGER.info("SSO user [{}] is active in ORBIT.", username);
            // All four cookies get a max age of 86,400 seconds. The session timeout cookie holds
            // an absolute instant, now plus 86,400,000 ms in epoch millis. The token expiry cookie
            // holds the duration "86400000", computed as a long via 1000L.
            CookieUtils.addLanguageCookies(languageKey, expireTime, response);
            CookieUtils.addFinanceAuthCookies(authToken, expireTime, response);
            CookieUtils.addSessionTimeoutCookies(String.valueOf(expireTimeMillis), expireTime, response);
            CookieUtils.addTokenExpiryCookies(String.valueOf(expireTime * 1000L), expireTime, response);

            EventContext context = new AuthnticationContextTranslator(AuditActionType.SAML_AUTHENTICATION, AuditChangeType.SUCCESS, username, "User is authenticated successfully").getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        } else {
            String message = "User is not activated yet so not allowing into the application";
            LOGGER.info("User is not activated yet so not allowing into the application : [{}]", username);
            request.getSession().setAttribute("error", "User is not activated yet");
            request.getSession().setAttribute("errorMessage", "The user is not activated yet to access the application. Please contact administrator to activate the user");
            // The context is cleared before redirecting so the rejected user is not left
            // authenticated. The code redirects itself instead of calling super, so no saved
            // request or target attribute applies. The return keeps the relay-state handling from
            // running.
            SecurityContextHolder.clearContext();
            getRedirectStrategy().sendRedirect(request, response, "/web/public/saml-error");
            return;
        }

        // RelayState arrives as a request parameter and, if non-blank, is URL-decoded as UTF-8.
        String relayState = request.getParameter("RelayState");

        if (StringUtils.isNotBlank(relayState)) {
            LOGGER.info("Recieved relay state value from SAML SSO request is : [{}]", relayState);
            String decodedRelayState = URLDecoder.decode(relayState, "UTF-8");

            // The finance check must come first because "finance_excel=Y" also contains "excel=Y".
            // For example, "a=1&finance_excel=Y" takes this branch, while "excel=Y" alone takes
            // the next one. A value matching neither leaves the home target unchanged.
            if (StringUtils.isNotBlank(decodedRelayState) && decodedRelayState.contains("finance_excel=Y")) {
                LOGGER.debug("Relaystate recieved with finance excel true value");
                request.setAttribute(TARGET_URL_ATTRIBUTE, baseURL + "/web/secure/finance-excel-login-success-view");
            } else if (StringUtils.isNotBlank(decodedRelayState) && decodedRelayState.contains("excel=Y")) {
                LOGGER.debug("Relaystate recieved with excel true value");
                request.setAttribute(TARGET_URL_ATTRIBUTE, baseURL + "/web/secure/home" + "?excel=Y");
            }
        }

        super.onAuthenticationSuccess(request, response, authentication);
    }

    @Override
    protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response) {
        Object targetUrl = request.getAttribute(TARGET_URL_ATTRIBUTE);
        // Falls back to the inherited target logic when no attribute was set.
        return targetUrl != null ? targetUrl.toString() : super.determineTargetUrl(request, response);
    }

}
