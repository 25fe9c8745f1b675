package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Row-level security of a logical model: type is NONE, ROLEBASED, GLOBAL or INIT_BLOCK. The role
 * constraints list starts empty, so constraints can be added to a new instance.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSecurityDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String globalConstraint;
	private String initializationBlock;
	private List<RoleBasedConstraintsDTO> roleConstraints = new ArrayList<>();

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGlobalConstraint() {
		return globalConstraint;
	}

	public void setGlobalConstraint(String globalConstraint) {
		this.globalConstraint = globalConstraint;
	}

	public String getInitializationBlock() {
		return initializationBlock;
	}

	public void setInitializationBlock(String initializationBlock) {
		this.initializationBlock = initializationBlock;
	}

	public List<RoleBasedConstraintsDTO> getRoleConstraints() {
		return roleConstraints;
	}

	public void setRoleConstraints(List<RoleBasedConstraintsDTO> roleConstraints) {
		this.roleConstraints = roleConstraints;
	}
}
