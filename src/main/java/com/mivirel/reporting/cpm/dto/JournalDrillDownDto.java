/*
 * Identifies one drill-down target by ledger id, code-combination id, period name, an actual flag
 * and a balance type, all held as plain values with no checks.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;

public class JournalDrillDownDto implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private Long ledgerId; 
	
	private Long codeCombinationId; 
	
	private String periodName; 
	
	/**
	 * Stored as free text; no set of allowed values is enforced here.
	 */
	private String actualFlag;
	
	private String balanceType;

	public Long getLedgerId() {
		return ledgerId;
	}

	public void setLedgerId(Long ledgerId) {
		this.ledgerId = ledgerId;
	}

	public Long getCodeCombinationId() {
		return codeCombinationId;
	}

	public void setCodeCombinationId(Long codeCombinationId) {
		this.codeCombinationId = codeCombinationId;
	}

	public String getPeriodName() {
		return periodName;
	}

	public void setPeriodName(String periodName) {
		this.periodName = periodName;
	}

	public String getActualFlag() {
		return actualFlag;
	}

	public void setActualFlag(String actualFlag) {
		this.actualFlag = actualFlag;
	}

	public String getBalanceType() {
		return balanceType;
	}

	public void setBalanceType(String balanceType) {
		this.balanceType = balanceType;
	}

	@Override
	public String toString() {
		// Lists all five fields in declaration order, printing null for any that are unset.
		return "JournalDrillDownDto [ledgerId=" + ledgerId + ", codeCombinationId=" + codeCombinationId
				+ ", periodName=" + periodName + ", actualFlag=" + actualFlag + ", balanceType=" + balanceType + "]";
	}
	
}
