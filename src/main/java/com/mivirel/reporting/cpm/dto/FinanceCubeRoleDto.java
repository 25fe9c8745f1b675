/*
 * A role DTO whose equality and hash code depend only on roleId, so it behaves as a key in sets
 * and maps.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.Objects;

/**
 * A role given access to a finance cube. Two DTOs of the same role are equal.
 */
public class FinanceCubeRoleDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long roleId;
	private String roleName;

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

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FinanceCubeRoleDto)) {
			return false;
		}
		// roleName is ignored, so the same id with different names is equal. Two DTOs whose roleId
		// is null are also equal.
		return Objects.equals(roleId, ((FinanceCubeRoleDto) obj).roleId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals: it uses roleId alone, and a null roleId hashes to 0.
		return Objects.hashCode(roleId);
	}
}
