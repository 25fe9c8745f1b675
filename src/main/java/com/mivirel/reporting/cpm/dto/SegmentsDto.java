/*
 * Serializable description of one chart-of-accounts segment: its owning chart id, value set,
 * security flag, default, display width, delimiter, column name, and an attached list of values.
 * Every member simply stores or returns what it is given, and `toString` gives a one-line dump for
 * logs.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.List;

public class SegmentsDto implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long coaid;
	private String segmentName;
	private Long segmentValueSetId;
	/**
	 * The security flag is a string rather than a boolean, so any check on it depends on the exact
	 * text stored.
	 */
	private String securityEnabledFlag;
	private String defaultType;
	private String defaultValue;
	/**
	 * This is a primitive `int`, so an unset display size reads as 0, not null.
	 */
	private int displaySize;
	private String segmentDelimiter;
	private String applicationColumnName;

	/**
	 * This stays null until it is set; the getter and setter pass the same list reference in and
	 * out, so changes made through either are shared.
	 */
	private List<SegmentValuesDto> segmentValues;
	
	public Long getCoaid() {
		return coaid;
	}

	public void setCoaid(Long coaid) {
		this.coaid = coaid;
	}

	public String getSegmentName() {
		return segmentName;
	}

	public void setSegmentName(String segmentName) {
		this.segmentName = segmentName;
	}

	public Long getSegmentValueSetId() {
		return segmentValueSetId;
	}

	public void setSegmentValueSetId(Long segmentValueSetId) {
		this.segmentValueSetId = segmentValueSetId;
	}

	public String getSecurityEnabledFlag() {
		return securityEnabledFlag;
	}

	public void setSecurityEnabledFlag(String securityEnabledFlag) {
		this.securityEnabledFlag = securityEnabledFlag;
	}

	public String getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(String defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<SegmentValuesDto> getSegmentValues() {
		return segmentValues;
	}

	public void setSegmentValues(List<SegmentValuesDto> segmentValues) {
		this.segmentValues = segmentValues;
	}

	public int getDisplaySize() {
		return displaySize;
	}

	public void setDisplaySize(int displaySize) {
		this.displaySize = displaySize;
	}

	public String getSegmentDelimiter() {
		return segmentDelimiter;
	}

	public void setSegmentDelimiter(String segmentDelimiter) {
		this.segmentDelimiter = segmentDelimiter;
	}

	public String getApplicationColumnName() {
		return applicationColumnName;
	}

	public void setApplicationColumnName(String applicationColumnName) {
		this.applicationColumnName = applicationColumnName;
	}

	/**
	 * The value list is printed through its own `toString`, and `applicationColumnName` is left
	 * out of the output.
	 */
	@Override
	public String toString() {
		return "SegmentsDto [coaid=" + coaid + ", segmentName=" + segmentName + ", segmentValueSetId="
				+ segmentValueSetId + ", securityEnabledFlag=" + securityEnabledFlag + ", defaultType=" + defaultType
				+ ", defaultValue=" + defaultValue + ", displaySize=" + displaySize + ", segmentDelimiter=" + segmentDelimiter
				+ ", segmentValues=" + segmentValues + "]";
	}
}
