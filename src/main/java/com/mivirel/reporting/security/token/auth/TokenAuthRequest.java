/*
 * Bean bound from the sign-in request body. It only stores what is set, with no checks in the
 * accessors. Username and excelLogin carry the NoHtmlScriptAllowed constraint.
 */
package com.mivirel.reporting.security.token.auth;

import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;

/**
 * JSON body of POST /rest/secure/api/authenticate.
 */
public class TokenAuthRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	@NoHtmlScriptAllowed
	private String username;

	private String password;

	/**
	 * A primitive, so a body that omits rememberMe reads as false.
	 */
	private boolean rememberMe;

	/** "true" when the sign-in comes from the Excel add-in. */
	@NoHtmlScriptAllowed
	private String excelLogin;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(boolean rememberMe) {
		this.rememberMe = rememberMe;
	}

	public String getExcelLogin() {
		return excelLogin;
	}

	public void setExcelLogin(String excelLogin) {
		this.excelLogin = excelLogin;
	}
}
