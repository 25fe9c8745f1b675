package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * One role-based row-level constraint: the owner type and name of a SecurityOwner, and its formula.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleBasedConstraintsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String name;
	private String formula;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}
}
