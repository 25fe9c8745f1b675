/*
 * Issues and reads HS512-signed JSON Web Tokens whose subject is the user's login, keyed with a
 * configured secret. It also finds a request's token in the Authorization header or, in some
 * cases, a cookie. Every claim getter goes through getAllClaimsFromToken, which checks the
 * signature and expiry within a configured clock skew. isJWTTokenValid turns only an expiry
 * failure into false.
 */
package com.mivirel.reporting.security.token.auth;

import static com.mivirel.reporting.security.token.auth.TokenAuthConstants.AUTHORIZATION_BEARER;
import static com.mivirel.reporting.security.token.auth.TokenAuthConstants.AUTHORIZATION_HEADER;
import static com.mivirel.reporting.security.token.auth.TokenAuthConstants.BEARER_STRING_LENGTH;
import static com.mivirel.reporting.security.token.auth.TokenAuthConstants.EXCEL_TOKEN_COOKIE_NAME;
import static com.mivirel.reporting.security.token.auth.TokenAuthConstants.NULL;
import static com.mivirel.reporting.security.token.auth.TokenAuthConstants.UNDEFINED;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class JotAuthTokenProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(JotAuthTokenProvider.class);

	@Value("${orbit.token.auth.jot.secret}")
	private String secret;

	/**
	 * Default lifetime in minutes when no expiry date is given; the default 20 gives 20 * 60 *
	 * 1000 = 1,200,000 ms.
	 */
	@Value("${orbit.token.auth.jot.expire.time:20}")
	private int JWT_TOKEN_VALIDITY;

	/**
	 * Seconds of clock difference allowed when checking expiry, 300 by default, so a token still
	 * parses up to five minutes after its expiry.
	 */
	@Value("${orbit.token.auth.jot.clock.skew.time:300}")
	private long allowedClockSkewSeconds;

	/**
	 * When true, a request without a header token may use the XL-Auth-Token cookie on any URI.
	 */
	@Value("${orbit.token.auth.cookie.check.enable:false}")
	private boolean tokenCookieEnabled;

	public String getUsernameFromToken(final String token) {
		return getClaimFromToken(token, Claims::getSubject);
	}

	public Date getExpirationDateFromToken(final String token) {
		return getClaimFromToken(token, Claims::getExpiration);
	}

	public <T> T getClaimFromToken(final String token, final Function<Claims, T> claimsResolver) {
		Claims claims = getAllClaimsFromToken(token);
		return claimsResolver.apply(claims);
	}

	private Claims getAllClaimsFromToken(final String token) {
		return Jwts.parser().setAllowedClockSkewSeconds(allowedClockSkewSeconds).setSigningKey(secret)
				.parseClaimsJws(token).getBody();
	}

	/**
	 * A token the parser rejects as expired counts as expired. One that parses is still compared
	 * with the current time, so inside the skew window it is also reported expired. Other parse
	 * failures, such as a bad signature, leave as exceptions.
	 */
	private Boolean isTokenExpired(final String token) {
		boolean b = true;
		try {
			final Date expiration = getExpirationDateFromToken(token);
			b = expiration.before(new Date());
		} catch (ExpiredJwtException e) {
			b = true;
		}
		return b;
	}

	public String generateToken(final String login, Date tokenExpirationDate) {
		Map<String, Object> claims = new HashMap<>();
		return doGenerateToken(claims, login, tokenExpirationDate);
	}

	/**
	 * A null expiry date becomes now plus JWT_TOKEN_VALIDITY minutes; issued-at is always the
	 * current time.
	 */
	private String doGenerateToken(final Map<String, Object> claims, final String subject, Date tokenExpirationDate) {
		if (tokenExpirationDate == null) {
			tokenExpirationDate = new Date((System.currentTimeMillis()) + JWT_TOKEN_VALIDITY * 60 * 1000);
		}
		return Jwts.builder().setClaims(claims).setSubject(subject).setIssuedAt(new Date())
				.setExpiration(tokenExpirationDate).signWith(SignatureAlgorithm.HS512, secret).compact();
	}

	public boolean isJWTTokenValid(final String token) {
		return !isTokenExpired(token);
	}

	/**
	 * Cookie names match ignoring case, and the first match wins; the result is null for an empty
	 * name, a request without cookies or no match.
	 */
	public String getCookieValue(final HttpServletRequest req, final String cookieName) {

		if (StringUtils.isEmpty(cookieName)) {
			return null;
		}

		Cookie[] cookies = req.getCookies();

		if (cookies != null) {
			for (int i = 0, len = cookies.length; i < len; ++i) {
				Cookie cookie = cookies[i];
				if (cookie != null && cookie.getName().equalsIgnoreCase(cookieName)) {
					return cookie.getValue();
				}
			}
		}

		return null;
	}

	/**
	 * The header comes first: 'Bearer abc' yields 'abc' after cutting the 7-character prefix. A
	 * header that contains 'undefined' or 'null' anywhere is ignored.
	 */
	public String resolveToken(final HttpServletRequest request) {
		String jotToken = null;

		final String uri = request.getRequestURI();

		final String bearerToken = request.getHeader(AUTHORIZATION_HEADER);

		if (bearerToken != null && bearerToken.startsWith(AUTHORIZATION_BEARER) && !bearerToken.contains(UNDEFINED)
				&& !bearerToken.contains(NULL)) {
			jotToken = bearerToken.substring(BEARER_STRING_LENGTH);
		}

		// With no header token, the finance Excel login view always reads the XL-Auth-Token
		// cookie, whatever tokenCookieEnabled says; other URIs read it only when the cookie check
		// is enabled.
		if (StringUtils.isBlank(jotToken) && uri.contains("/web/secure/finance-excel-login-success-view")) {
			if (null != getCookieValue(request, EXCEL_TOKEN_COOKIE_NAME)) {
				jotToken = getCookieValue(request, EXCEL_TOKEN_COOKIE_NAME);
			}
		} else if (StringUtils.isBlank(jotToken) && tokenCookieEnabled) {
			final String tokenCookieVal = getCookieValue(request, EXCEL_TOKEN_COOKIE_NAME);
			if (StringUtils.isNotBlank(tokenCookieVal)) {
				LOGGER.warn("Auth token does not exist in headers and considering from Cookie for URI [{}]", uri);
				jotToken = tokenCookieVal;
			}
		}

		// Cookie values get the same 'undefined' or 'null' check as the header, so such a token
		// resolves to null.
		if (null != jotToken && (jotToken.contains(UNDEFINED) || jotToken.contains(NULL))) {
			return null;
		}

		return jotToken;
	}
}
