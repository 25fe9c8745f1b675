/*
 * Shared names and values for token authentication: cookie and header names, the bearer prefix and
 * login failure codes. BEARER_STRING_LENGTH must stay equal to the length of AUTHORIZATION_BEARER,
 * because resolveToken cuts the header at that index.
 */
package com.mivirel.reporting.security.token.auth;

public interface TokenAuthConstants {
	public static final String TOKEN_COOKIE_NAME = "X-Auth-Token";

	public static final String EXCEL_TOKEN_COOKIE_NAME = "XL-Auth-Token";

	public static final String SESSION_TIMEOUT = "sessionTimeOut";

	public static final String TOKEN_EXPIRE_MILLIS = "tokenExpireMillis";

	public static final String LANG_COOKIE_NAME = "ln";

	public static final String REMEMBER_ME_COOKIE_NAME = "remember-me";

	public static final String AUTHORIZATION_HEADER = "Authorization";

	public static final String AUTHORIZATION_BEARER = "Bearer ";

	/**
	 * A token containing either of these texts anywhere is discarded by resolveToken.
	 */
	public static final String UNDEFINED = "undefined";

	public static final String NULL = "null";

	public static final int BEARER_STRING_LENGTH = 7;

	public static final String USER_DISABLED = "USER_DISABLED";

	public static final String TENANT_DISABLED = "TENANT_DISABLED";

	public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";

}
