/*
 * Groups a finance cube id with a set of role entries, where duplicates are judged by the element
 * type's equals and hashCode.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class FinanceCubeRoleListDto implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long financeCubeId;
	
	/**
	 * Starts empty, so the getter returns non-null unless a caller passes null to the setter.
	 */
	private Set<FinanceCubeRoleDto> financeCubeRoleDtoSet = new HashSet<FinanceCubeRoleDto>();

	public Long getFinanceCubeId() {
		return financeCubeId;
	}

	public void setFinanceCubeId(Long financeCubeId) {
		this.financeCubeId = financeCubeId;
	}

	public Set<FinanceCubeRoleDto> getFinanceCubeRoleDtoSet() {
		return financeCubeRoleDtoSet;
	}

	public void setFinanceCubeRoleDtoSet(Set<FinanceCubeRoleDto> financeCubeRoleDtoSet) {
		this.financeCubeRoleDtoSet = financeCubeRoleDtoSet;
	}
	
	
}
