/*
 * Flattens a Role into one list row. The two-argument constructor copies id, name, description and
 * last modified date from the role and takes the login of the modifier from the caller. The empty
 * constructor leaves every field null for setter-based binding.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.security.Role;

import java.io.Serializable;
import java.util.Date;

/**
 * A role as the role list shows it; lastModifiedBy is the login of the user who last changed it.
 */
public class RoleEntityDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	private String description;
	private String lastModifiedBy;
	private Date lastModifiedDate;

	public RoleEntityDTO() {
	}

	/**
	 * role must not be null, because its getters are called directly. Values are read once here,
	 * so later changes to the role's fields are not reflected in this object.
	 */
	public RoleEntityDTO(Role role, String lastModifiedBy) {
		this.id = role.getId();
		this.name = role.getName();
		this.description = role.getDescription();
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedDate = role.getLastModifiedDate();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
}
