/*
 * Holds the inputs of one finance report job, mixing plain ids and strings with lists of segment,
 * period and ledger objects and two drilldown flags. It only stores and returns these values;
 * every field starts null, and nothing checks that the id lists and object lists agree.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.List;

public class FinanceReportJobContext implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Long reportId;

	private Long cubeId;
	
	/**
	 * Ledger ids are held apart from cubeLedgers, and nothing here keeps the two in step.
	 */
	private List<Long> ledgerIdList;

	private String period;

	private String currency;

	private Long coaid;

	private String segmentOverride;
	
	/**
	 * Because the class is Serializable, Java serialization of a context succeeds only if the
	 * assigned lists and their SegmentsDto, PeriodDto and LedgerDto elements are serializable too.
	 */
	private List<SegmentsDto> segmentList;

	private List<PeriodDto> periodList;
	
	private List<LedgerDto> cubeLedgers;

	/**
	 * Both flags are Boolean wrappers, null when never set; unboxing either one to boolean in that
	 * state throws a NullPointerException.
	 */
	private Boolean generateDrilldown;
	
	private Boolean isAuthenticatedDrilldown;

	public List<SegmentsDto> getSegmentList() {
		return segmentList;
	}

	public void setSegmentList(List<SegmentsDto> segmentList) {
		this.segmentList = segmentList;
	}

	public List<PeriodDto> getPeriodList() {
		return periodList;
	}

	public void setPeriodList(List<PeriodDto> periodList) {
		this.periodList = periodList;
	}

	public Long getCubeId() {
		return cubeId;
	}

	public void setCubeId(Long cubeId) {
		this.cubeId = cubeId;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getCoaid() {
		return coaid;
	}

	public void setCoaid(Long coaid) {
		this.coaid = coaid;
	}

	public String getSegmentOverride() {
		return segmentOverride;
	}

	public void setSegmentOverride(String segmentOverride) {
		this.segmentOverride = segmentOverride;
	}

	public List<Long> getLedgerIdList() {
		return ledgerIdList;
	}

	public void setLedgerIdList(List<Long> ledgerIdList) {
		this.ledgerIdList = ledgerIdList;
	}

	public List<LedgerDto> getCubeLedgers() {
		return cubeLedgers;
	}

	public void setCubeLedgers(List<LedgerDto> cubeLedgers) {
		this.cubeLedgers = cubeLedgers;
	}

	public Boolean getGenerateDrilldown() {
		return generateDrilldown;
	}

	public void setGenerateDrilldown(Boolean generateDrilldown) {
		this.generateDrilldown = generateDrilldown;
	}

	public Boolean getIsAuthenticatedDrilldown() {
		return isAuthenticatedDrilldown;
	}

	public void setIsAuthenticatedDrilldown(Boolean isAuthenticatedDrilldown) {
		this.isAuthenticatedDrilldown = isAuthenticatedDrilldown;
	}
	
}
