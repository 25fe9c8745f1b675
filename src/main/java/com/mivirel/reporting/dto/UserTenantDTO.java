/*
 * Has only the implicit no-argument constructor and one setter per field, so tools that build
 * beans by property name can fill it. id is a boxed Long and may be null.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;

/**
 * The administrator of a tenant, filled by BeanPropertyRowMapper from orb_user.
 */
public class UserTenantDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String login;
	private String email;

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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
