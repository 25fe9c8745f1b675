/*
 * Serializable wrapper around a list of dimension attribute names. The list is stored and returned
 * by reference, never copied.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.List;

public class DatasetDimensionDTO implements Serializable{

	private static final long serialVersionUID = 1L;
	
	List<String> dimensionAttributes;

	public List<String> getDimensionAttributes() {
		return dimensionAttributes;
	}

	public void setDimensionAttributes(List<String> dimensionAttributes) {
		this.dimensionAttributes = dimensionAttributes;
	}
}
