/*
 * Serializable holder for one accounting period's name, year, number, quarter, period set and
 * period type, with no logic beyond getters and setters.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

public class PeriodDto implements Serializable {

	/**
	 * A fixed serial version keeps serialized forms readable across compatible edits to the class.
	 */
	private static final long serialVersionUID = 1L;

	private String periodName;
	/**
	 * The year, period and quarter numbers are boxed `Long` values, so each stays null until it is
	 * set rather than defaulting to zero.
	 */
	private Long periodYear;
	private Long periodNum;
	private Long quarterNum;
	private String periodSetName;
	private String periodType;

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	public Long getPeriodYear() {
		return periodYear;
	}

	public void setPeriodYear(Long periodYear) {
		this.periodYear = periodYear;
	}

	public Long getPeriodNum() {
		return periodNum;
	}

	public void setPeriodNum(Long periodNum) {
		this.periodNum = periodNum;
	}

	public Long getQuarterNum() {
		return quarterNum;
	}

	public void setQuarterNum(Long quarterNum) {
		this.quarterNum = quarterNum;
	}

	public String getPeriodSetName() {
		return periodSetName;
	}

	public void setPeriodSetName(String periodSetName) {
		this.periodSetName = periodSetName;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}
}
