/*
 * Serializable bean for one access entry. It is built either empty, to be filled through the
 * setters, or in one call with all five values.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;

/**
 * One security entry of a meta object: ownerType 1 is a role (ownerId/ownerName its id and name),
 * 2 a user (its id and login).
 */
public class MetaObjectSecurityAliasDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private Long ownerId;
	private String ownerName;
	/**
	 * access and ownerType are primitive ints, so an unset entry reads 0, which is neither owner
	 * type 1 nor 2. This class gives no meaning to access values.
	 */
	private int access;
	private int ownerType;

	public MetaObjectSecurityAliasDTO() {
	}

	public MetaObjectSecurityAliasDTO(Long id, Long ownerId, String ownerName, int access, int ownerType) {
		this.id = id;
		this.ownerId = ownerId;
		this.ownerName = ownerName;
		this.access = access;
		this.ownerType = ownerType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Long ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	public int getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(int ownerType) {
		this.ownerType = ownerType;
	}
}
