package com.mivirel.reporting.domain.session;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * What a signed-in session carries between cluster nodes: the user, the role names and the
 * licence-filtered permissions worked out at sign-in. Stored serialized in
 * orb_user_session_store and cached per token.
 */
public class UserSessionData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String login;
	private Long userId;
	private Map<String, Boolean> permissions;
	private Set<String> roles;

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Map<String, Boolean> getPermissions() {
		return permissions;
	}

	public void setPermissions(Map<String, Boolean> permissions) {
		this.permissions = permissions;
	}

	public Set<String> getRoles() {
		return roles;
	}

	public void setRoles(Set<String> roles) {
		this.roles = roles;
	}
}
