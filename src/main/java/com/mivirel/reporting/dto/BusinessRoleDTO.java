/*
 * Pairs a business role id with its name. The two-argument constructor sets both at once, and the
 * no-argument one with the setters lets a framework fill the bean field by field.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;

public class BusinessRoleDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long roleId;
	private String roleName;

	public BusinessRoleDTO() {
	}

	public BusinessRoleDTO(Long roleId, String roleName) {
		this.roleId = roleId;
		this.roleName = roleName;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
