package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * One segment filter inside BalanceDto.segments. All three fields are NotNull, yet an empty
 * segmentValues list still passes validation.
 */
public class BalanceSegmentDto implements Serializable{
	
	private static final long serialVersionUID = 1L;

	@NotNull
	private Long segmentValueSetId;

	@NotNull
	private Long segmentNumber;

	/**
	 * No Valid annotation, so elements are not validated along with this object.
	 */
	@NotNull
	private List<BalanceSegmentValueDto> segmentValues;

	/**
	 * @return the segmentNumber
	 */
	public Long getSegmentNumber() {
		return segmentNumber;
	}

	/**
	 * @return the segmentValues
	 */
	public List<BalanceSegmentValueDto> getSegmentValues() {
		return segmentValues;
	}

	/**
	 * @return the segmentValueSetId
	 */
	public Long getSegmentValueSetId() {
		return segmentValueSetId;
	}

	/**
	 * @param segmentNumber
	 *            the segmentNumber to set
	 */
	public void setSegmentNumber(final Long segmentNumber) {
		this.segmentNumber = segmentNumber;
	}

	/**
	 * @param segmentValues
	 *            the segmentValues to set
	 */
	public void setSegmentValues(final List<BalanceSegmentValueDto> segmentValues) {
		this.segmentValues = segmentValues;
	}

	/**
	 * @param segmentValueSetId
	 *            the segmentValueSetId to set
	 */
	public void setSegmentValueSetId(final Long segmentValueSetId) {
		this.segmentValueSetId = segmentValueSetId;
	}

}
