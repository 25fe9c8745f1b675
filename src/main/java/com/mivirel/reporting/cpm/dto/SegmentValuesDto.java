/*
 * One row of a segment value set, with its id, value, description and two flags. The flags are
 * Strings rather than booleans, so callers compare them as text and must expect null when they are
 * unset.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

/**
 * A value of a segment value set; summaryFlag Y marks a parent value.
 */
public class SegmentValuesDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long segmentValueSetId;
	private String segmentValue;
	private String description;
	/**
	 * Kept as a String like summaryFlag; null when unset.
	 */
	private String enabledFlag;
	/**
	 * A plain string compare; any value other than the parent marker, including null, is treated
	 * as not a parent.
	 */
	private String summaryFlag;

	public Long getSegmentValueSetId() {
		return segmentValueSetId;
	}

	public void setSegmentValueSetId(Long segmentValueSetId) {
		this.segmentValueSetId = segmentValueSetId;
	}

	public String getSegmentValue() {
		return segmentValue;
	}

	public void setSegmentValue(String segmentValue) {
		this.segmentValue = segmentValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEnabledFlag() {
		return enabledFlag;
	}

	public void setEnabledFlag(String enabledFlag) {
		this.enabledFlag = enabledFlag;
	}

	public String getSummaryFlag() {
		return summaryFlag;
	}

	public void setSummaryFlag(String summaryFlag) {
		this.summaryFlag = summaryFlag;
	}
}
