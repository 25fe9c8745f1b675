/*
 * Static helpers around servlet cookies. getCookieValue scans the request's cookies. Each add
 * method writes one cookie under a name from TokenAuthConstants through addCookie, which gives
 * every cookie the same path and the lifetime the caller passes.
 */
package com.mivirel.reporting.web.util;

import com.mivirel.reporting.security.token.auth.TokenAuthConstants;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads request cookies and writes the session cookies (language, auth token, session timeout,
 * token expiry, remember-me) that the client reads after a sign-in.
 */
public final class CookieUtils {

    private CookieUtils() {
    }

    /**
     * @return the value of the first cookie with that name, or null when the request has none
     */
    public static String getCookieValue(HttpServletRequest request, String cookieName) {
        Cookie[] cookies = request.getCookies();
        // getCookies yields null when the request carries no cookies, so that case also ends in
        // null; names are compared case-sensitively, and when a name appears twice the first one
        // wins.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (cookie.getName().equals(cookieName)) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    public static void addLanguageCookies(String language, int maxAge, HttpServletResponse response) {
        addCookie(TokenAuthConstants.LANG_COOKIE_NAME, language, maxAge, response);
    }

    public static void addFinanceAuthCookies(String token, int maxAge, HttpServletResponse response) {
        addCookie(TokenAuthConstants.EXCEL_TOKEN_COOKIE_NAME, token, maxAge, response);
    }

    public static void addSessionTimeoutCookies(String sessionTimeout, int maxAge, HttpServletResponse response) {
        addCookie(TokenAuthConstants.SESSION_TIMEOUT, sessionTimeout, maxAge, response);
    }

    public static void addTokenExpiryCookies(String tokenExpireMillis, int maxAge, HttpServletResponse response) {
        addCookie(TokenAuthConstants.TOKEN_EXPIRE_MILLIS, tokenExpireMillis, maxAge, response);
    }

    public static void addRememberMeCookies(String rememberMe, int maxAge, HttpServletResponse response) {
        addCookie(TokenAuthConstants.REMEMBER_ME_COOKIE_NAME, rememberMe, maxAge, response);
    }

    private static void addCookie(String name, String value, int maxAge, HttpServletResponse response) {
        Cookie cookie = new Cookie(name, value);
        // Path / sends the cookie with every request to the host, not only to the path that set
        // it.
        cookie.setPath("/");
        // maxAge is in seconds, as the Servlet Cookie defines it: a positive value sets the
        // lifetime, 0 tells the browser to delete the cookie, and a negative value keeps it only
        // until the browser closes.
        cookie.setMaxAge(maxAge);
        response.addCookie(cookie);
    }
}
