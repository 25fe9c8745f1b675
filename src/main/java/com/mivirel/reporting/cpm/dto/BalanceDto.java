package com.mivirel.reporting.cpm.dto;

import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

/**
 * One balance request. Validation requires periodName, currencyCode, actualFlag, balanceType,
 * ledgerIdList and coaid. String fields marked NoHtmlScriptAllowed are checked by that constraint.
 * The fixed serialVersionUID means field changes affect compatibility with previously serialized
 * instances.
 */
public class BalanceDto implements Serializable{
	
	private static final long serialVersionUID = 1L;

	@NoHtmlScriptAllowed
	@NotNull
	private String periodName;

	@NoHtmlScriptAllowed
	@NotNull
	private String currencyCode;

	@NoHtmlScriptAllowed
	@NotNull
	private String actualFlag;

	@NoHtmlScriptAllowed
	@NotNull
	private String balanceType;

	@NoHtmlScriptAllowed
	private String translatedFlag;

	/**
	 * No constraint, so the value may be null.
	 */
	private Double balanceValue;

	@NoHtmlScriptAllowed
	private String budgetName;

	@NoHtmlScriptAllowed
	private String encumbranceName;

	/**
	 * NotNull checks only the reference, so an empty list passes validation.
	 */
	@NotNull
	private List<Long> ledgerIdList;

	@NotNull
	private Long coaid;

	@NoHtmlScriptAllowed
	private String excelSheet;

	/**
	 * Unlike excelSheet, this field has no validation annotation, so any string or null is
	 * accepted.
	 */
	private String excelCell;

	@NoHtmlScriptAllowed
	private String cellSign;

	/**
	 * No Valid annotation, so the constraints on BalanceSegmentDto are not cascaded when this
	 * object is validated.
	 */
	private List<BalanceSegmentDto> segments;

	@NoHtmlScriptAllowed
	private String inputFormula;

	/**
	 * @return the actualFlag
	 */
	public String getActualFlag() {
		return actualFlag;
	}

	/**
	 * @return the balanceType
	 */
	public String getBalanceType() {
		return balanceType;
	}

	/**
	 * @return the balanceValue
	 */
	public Double getBalanceValue() {
		return balanceValue;
	}

	/**
	 * @return the budgetName
	 */
	public String getBudgetName() {
		return budgetName;
	}

	/**
	 * @return the coaid
	 */
	public Long getCoaid() {
		return coaid;
	}

	/**
	 * @return the currencyCode
	 */
	public String getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * @return the encumbranceName
	 */
	public String getEncumbranceName() {
		return encumbranceName;
	}

	/**
	 * @return the periodName
	 */
	public String getPeriodName() {
		return periodName;
	}

	/**
	 * @return the segments
	 */
	public List<BalanceSegmentDto> getSegments() {
		return segments;
	}

	/**
	 * @return the translatedFlag
	 */
	public String getTranslatedFlag() {
		return translatedFlag;
	}

	/**
	 * @param actualFlag
	 *            the actualFlag to set
	 */
	public void setActualFlag(final String actualFlag) {
		this.actualFlag = actualFlag;
	}

	/**
	 * @param balanceType
	 *            the balanceType to set
	 */
	public void setBalanceType(final String balanceType) {
		this.balanceType = balanceType;
	}

	/**
	 * @param balanceValue
	 *            the balanceValue to set
	 */
	public void setBalanceValue(final Double balanceValue) {
		this.balanceValue = balanceValue;
	}

	/**
	 * @param budgetName
	 *            the budgetName to set
	 */
	public void setBudgetName(final String budgetName) {
		this.budgetName = budgetName;
	}

	/**
	 * @param coaid
	 *            the coaid to set
	 */
	public void setCoaid(final Long coaid) {
		this.coaid = coaid;
	}

	public String getExcelSheet() {
		return excelSheet;
	}

	public void setExcelSheet(final String excelSheet) {
		this.excelSheet = excelSheet;
	}

	/**
	 * @param currencyCode
	 *            the currencyCode to set
	 */
	public void setCurrencyCode(final String currencyCode) {
		this.currencyCode = currencyCode;
	}

	/**
	 * @param encumbranceName
	 *            the encumbranceName to set
	 */
	public void setEncumbranceName(final String encumbranceName) {
		this.encumbranceName = encumbranceName;
	}

	/**
	 * @param periodName
	 *            the periodName to set
	 */
	public void setPeriodName(final String periodName) {
		this.periodName = periodName;
	}

	/**
	 * @param segments
	 *            the segments to set
	 */
	public void setSegments(final List<BalanceSegmentDto> segments) {
		this.segments = segments;
	}

	/**
	 * @param translatedFlag
	 *            the translatedFlag to set
	 */
	public void setTranslatedFlag(final String translatedFlag) {
		this.translatedFlag = translatedFlag;
	}

	public String getExcelCell() {
		return excelCell;
	}

	public void setExcelCell(final String excelCell) {
		this.excelCell = excelCell;
	}

	public String getCellSign() {
		return cellSign;
	}

	public void setCellSign(final String cellSign) {
		this.cellSign = cellSign;
	}

	/**
	 * @return the inputFormula
	 */
	public String getInputFormula() {
		return inputFormula;
	}

	/**
	 * @param inputFormula the inputFormula to set
	 */
	public void setInputFormula(String inputFormula) {
		this.inputFormula = inputFormula;
	}

	/**
	 * @return the ledgerIdList
	 */
	public List<Long> getLedgerIdList() {
		return ledgerIdList;
	}

	/**
	 * @param ledgerIdList the ledgerIdList to set
	 */
	public void setLedgerIdList(List<Long> ledgerIdList) {
		this.ledgerIdList = ledgerIdList;
	}

	@Override
	public String toString() {
		return "BalanceDto [periodName=" + periodName + ", currencyCode=" + currencyCode + ", actualFlag=" + actualFlag
				+ ", balanceType=" + balanceType + ", translatedFlag=" + translatedFlag + ", balanceValue="
				+ balanceValue + ", budgetName=" + budgetName + ", encumbranceName=" + encumbranceName
				+ ", ledgerIdList=" + ledgerIdList + ", coaid=" + coaid + ", excelSheet=" + excelSheet + ", excelCell="
				+ excelCell + ", cellSign=" + cellSign + ", segments=" + segments + ", inputFormula=" + inputFormula
				+ "]";
	}

}
