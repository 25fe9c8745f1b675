/*
 * Serializable request or response holder for a subledger drill-down: a view name, one journal
 * header id and the journal line numbers under that header.
 */
package com.mivirel.reporting.cpm.dto;

import java.io.Serializable;
import java.util.List;

public class SubLedgerDrillDownDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private String subledgerViewName;
	/**
	 * The header id is a string, while the line numbers are `Long` values.
	 */
	private String journalHeaderId;
	
	/**
	 * The list reference is stored and returned as is, so a caller that changes the list after
	 * setting it also changes this object's contents.
	 */
	private List<Long>	jounalLineNumberList;

	
	public String getSubledgerViewName() {
		return subledgerViewName;
	}

	public void setSubledgerViewName(String subledgerViewName) {
		this.subledgerViewName = subledgerViewName;
	}

	public List<Long> getJounalLineNumberList() {
		return jounalLineNumberList;
	}

	public void setJounalLineNumberList(List<Long> jounalLineNumberList) {
		this.jounalLineNumberList = jounalLineNumberList;
	}

	public String getJournalHeaderId() {
		return journalHeaderId;
	}

	public void setJournalHeaderId(String journalHeaderId) {
		this.journalHeaderId = journalHeaderId;
	}
	@Override
	public String toString() {
		return "SubLedgerDrillDownDto [subledgerViewName=" + subledgerViewName + ", journalHeaderId=" + journalHeaderId
				+ ", jounalLineNumberList=" + jounalLineNumberList + "]";
	}
	
	
}
