/*
 * Pairs an owner type with an owner name, and both equals and hashCode are built from that same
 * pair, which keeps them consistent for hashed keys.
 */
package com.mivirel.reporting.domain.metaobjects.security;

import java.io.Serializable;
import java.util.Objects;

/**
 * The user or role a role-based row-level constraint applies to. Used as a map key, so equality
 * is by owner type and name.
 */
public class SecurityOwner implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum OwnerType {
		USER,
		ROLE
	}

	private OwnerType ownerType;
	private String ownerName;

	public SecurityOwner() {
	}

	public SecurityOwner(OwnerType ownerType, String ownerName) {
		this.ownerType = ownerType;
		this.ownerName = ownerName;
	}

	public OwnerType getOwnerType() {
		return ownerType;
	}

	public void setOwnerType(OwnerType ownerType) {
		this.ownerType = ownerType;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	/**
	 * Classes must match exactly, so a subclass instance never equals a SecurityOwner. Names
	 * compare case-sensitively and two null names count as equal, so (USER, null) equals (USER,
	 * null).
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SecurityOwner other = (SecurityOwner) obj;
		return ownerType == other.ownerType && Objects.equals(ownerName, other.ownerName);
	}

	/**
	 * Changing the type or name of an owner already used as a hash key leaves it stored under its
	 * old hash, where lookups no longer find it.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(ownerType, ownerName);
	}

	@Override
	public String toString() {
		return "SecurityOwner [ownerType=" + ownerType + ", ownerName=" + ownerName + "]";
	}
}
