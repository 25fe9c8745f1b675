/*
 * Groups the security entries for one meta object id into a set, so duplicates are judged by
 * MetaObjectSecurityDTO's own equality.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class MetaObjectSecurityListDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long metaObjectId;

	/**
	 * Starts as an empty HashSet, so getSecurity returns a non-null set until a caller passes null
	 * to the setter.
	 */
	private Set<MetaObjectSecurityDTO> security = new HashSet<>();

	public Long getMetaObjectId() {
		return metaObjectId;
	}

	public void setMetaObjectId(Long metaObjectId) {
		this.metaObjectId = metaObjectId;
	}

	public Set<MetaObjectSecurityDTO> getSecurity() {
		return security;
	}

	public void setSecurity(Set<MetaObjectSecurityDTO> security) {
		this.security = security;
	}

}
