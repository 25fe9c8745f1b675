package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * The dimensions and measure columns a dataset is cubified into; stored on the logical model under
 * CUBIFY_MODEL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetCubifyModelDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<DatasetDimensionDTO> dimensions;
	private List<String> measures;

	public List<DatasetDimensionDTO> getDimensions() {
		return dimensions;
	}

	public void setDimensions(List<DatasetDimensionDTO> dimensions) {
		this.dimensions = dimensions;
	}

	public List<String> getMeasures() {
		return measures;
	}

	public void setMeasures(List<String> measures) {
		this.measures = measures;
	}
}
