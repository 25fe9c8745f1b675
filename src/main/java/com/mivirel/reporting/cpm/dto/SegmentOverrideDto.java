package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A segment of the chart of accounts with the values the user may choose to override it with.
 */
public class SegmentOverrideDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String segmentName;
	private List<String> flexValues;

	public String getSegmentName() {
		return segmentName;
	}

	public void setSegmentName(String segmentName) {
		this.segmentName = segmentName;
	}

	public List<String> getFlexValues() {
		return flexValues;
	}

	public void setFlexValues(List<String> flexValues) {
		this.flexValues = flexValues;
	}
}
