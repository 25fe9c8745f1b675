/*
 * Serializable holder for one rule that ties a segment value set and a role to a range of segment
 * values, marked by an include/exclude indicator. The class stores the values without checking
 * them.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

public class SegmentValueRulesDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long segmentValueSetId;
	private Long roleId;
	/**
	 * This is kept as free text, and nothing here limits the values it may take.
	 */
	private String includeExcludeIndicator;
	/**
	 * The low and high bounds are held as strings, and the class checks neither that both are set
	 * nor that the low bound comes before the high one.
	 */
	private String segmentValueLow;
	private String segmentValueHigh;

	public Long getSegmentValueSetId() {
		return segmentValueSetId;
	}

	public void setSegmentValueSetId(Long segmentValueSetId) {
		this.segmentValueSetId = segmentValueSetId;
	}

	public Long getRoleId() {
		return roleId;
	}

	public void setRoleId(Long roleId) {
		this.roleId = roleId;
	}

	public String getIncludeExcludeIndicator() {
		return includeExcludeIndicator;
	}

	public void setIncludeExcludeIndicator(String includeExcludeIndicator) {
		this.includeExcludeIndicator = includeExcludeIndicator;
	}

	public String getSegmentValueLow() {
		return segmentValueLow;
	}

	public void setSegmentValueLow(String segmentValueLow) {
		this.segmentValueLow = segmentValueLow;
	}

	public String getSegmentValueHigh() {
		return segmentValueHigh;
	}

	public void setSegmentValueHigh(String segmentValueHigh) {
		this.segmentValueHigh = segmentValueHigh;
	}
}
