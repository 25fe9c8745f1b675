/*
 * Immutable single-message error body that the token controller returns, with HTTP 200, for
 * refused logins.
 */
package com.mivirel.reporting.security.token.auth;

import java.io.Serializable;

public class TokenAuthErrorResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	private final String error;

	public TokenAuthErrorResponse(String error) {
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
