package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.List;

/**
 * Access granted on a meta object to a role or to a user (one of the two is set). accessPermission is
 * the sum of the access flags; metaObjectAndAccessList carries the objects shared in one go.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaObjectSecurityDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Role role;
	private User user;
	private int accessPermission;
	private List<MetaObjectAndAccessDTO> metaObjectAndAccessList;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Role getRole() {
		return role;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public int getAccessPermission() {
		return accessPermission;
	}

	public void setAccessPermission(int accessPermission) {
		this.accessPermission = accessPermission;
	}

	public List<MetaObjectAndAccessDTO> getMetaObjectAndAccessList() {
		return metaObjectAndAccessList;
	}

	public void setMetaObjectAndAccessList(List<MetaObjectAndAccessDTO> metaObjectAndAccessList) {
		this.metaObjectAndAccessList = metaObjectAndAccessList;
	}
}
