/*
 * Immutable body for a successful login or token refresh, serialized through its getters. It
 * carries the token, user identity, domain, context path, language key, optional remember-me
 * cookie value and two timing values.
 */
package com.mivirel.reporting.security.token.auth;

import java.io.Serializable;

public class TokenAuthResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String token;
	private final String username;
	private final Long id;
	private final String domain;
	private final String contextPath;
	private final String languageKey;
	private final String rememberMeCookie;
	/**
	 * The controller passes the absolute expiry as epoch milliseconds (now plus lifetime) into
	 * this field.
	 */
	private final long sessionTimeoutMillis;
	/**
	 * The controller passes the lifetime length in milliseconds into this field, e.g. 1,200,000
	 * for 20 minutes.
	 */
	private final long tokenExpireMillis;

	/**
	 * The argument order differs from the field order; rememberMeCookie is null for refreshes and
	 * for logins without remember-me.
	 */
	public TokenAuthResponse(String username, Long id, String token, String rememberMeCookie, String domain,
			String contextPath, String languageKey, long sessionTimeoutMillis, long tokenExpireMillis) {
		this.username = username;
		this.id = id;
		this.token = token;
		this.domain = domain;
		this.contextPath = contextPath;
		this.languageKey = languageKey;
		this.sessionTimeoutMillis = sessionTimeoutMillis;
		this.rememberMeCookie = rememberMeCookie;
		this.tokenExpireMillis = tokenExpireMillis;
	}

	public String getToken() {
		return this.token;
	}

	public String getDomain() {
		return domain;
	}

	public String getContextPath() {
		return contextPath;
	}

	public String getUsername() {
		return this.username;
	}

	public Long getId() {
		return id;
	}

	public long getSessionTimeoutMillis() {
		return this.sessionTimeoutMillis;
	}

	public long getTokenExpireMillis() {
		return tokenExpireMillis;
	}

	public String getLanguageKey() {
		return languageKey;
	}

	public String getRememberMeCookie() {
		return rememberMeCookie;
	}
}
