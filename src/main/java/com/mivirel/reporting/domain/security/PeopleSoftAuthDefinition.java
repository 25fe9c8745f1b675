package com.mivirel.reporting.domain.security;

/**
 * Where and as whom Orbit authenticates against PeopleSoft; stored serialized in its
 * AuthorityDetail.
 */
public class PeopleSoftAuthDefinition implements AuthDefinition {

	private static final long serialVersionUID = 1L;

	private String url;
	private String userName;
	private String password;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
