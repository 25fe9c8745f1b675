package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

/**
 * One dimension of a finance cube: its name and the table that holds it.
 */
public class CubeDimensionDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dimensionName;
	private String dimensionValue;

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getDimensionValue() {
		return dimensionValue;
	}

	public void setDimensionValue(String dimensionValue) {
		this.dimensionValue = dimensionValue;
	}
}
