package com.mivirel.reporting.security.token.auth;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Removes a token cookie from the browser by sending it back empty and already expired.
 */
public final class TokenCleanupUtil {

	private TokenCleanupUtil() {
	}

	public static void cleanToken(String cookieName, HttpServletResponse response) {
		Cookie cookie = new Cookie(cookieName, null);
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}
}
