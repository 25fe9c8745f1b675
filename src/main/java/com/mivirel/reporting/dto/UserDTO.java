/*
 * Carries a user's id, login, first name and language key, plus a string map in authUsernamePool.
 * The two-argument constructor sets only id and login and leaves the rest null.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Map;

public class UserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String login;
	private String firstName;
	private String langKey;
	/**
	 * A String-to-String map that is null until set, not empty, so callers must check for null
	 * before looking up keys.
	 */
	private Map<String, String> authUsernamePool;

	public UserDTO() {
	}

	public UserDTO(Long id, String login) {
		this.id = id;
		this.login = login;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLangKey() {
		return langKey;
	}

	public void setLangKey(String langKey) {
		this.langKey = langKey;
	}

	public Map<String, String> getAuthUsernamePool() {
		return authUsernamePool;
	}

	public void setAuthUsernamePool(Map<String, String> authUsernamePool) {
		this.authUsernamePool = authUsernamePool;
	}
}
