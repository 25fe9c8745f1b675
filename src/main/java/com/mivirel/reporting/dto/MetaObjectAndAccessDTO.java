/*
 * Pairs a meta object id with an integer access value and gives the pair value equality, so it can
 * serve as a set element or map key.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Objects;

public class MetaObjectAndAccessDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long metaObjectId;

	private int access;

	public MetaObjectAndAccessDTO() {
	}

	public MetaObjectAndAccessDTO(Long metaObjectId, int access) {
		this.metaObjectId = metaObjectId;
		this.access = access;
	}

	public Long getMetaObjectId() {
		return metaObjectId;
	}

	public void setMetaObjectId(Long metaObjectId) {
		this.metaObjectId = metaObjectId;
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	/**
	 * Equal only to an object of exactly this class with the same access value and the same id,
	 * two null ids counting as the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetaObjectAndAccessDTO cmp = (MetaObjectAndAccessDTO) obj;
		return Objects.equals(cmp.getMetaObjectId(), this.metaObjectId) && cmp.getAccess() == this.getAccess();
	}

	/**
	 * Hashes the same two fields that equals compares, so equal pairs always land in the same hash
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(metaObjectId, access);
	}
}
