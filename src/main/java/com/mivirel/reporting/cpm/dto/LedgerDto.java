/*
 * Plain data carrier for a ledger, read from JSON and compared by id alone. Jackson fills it
 * through its setters, `ledgerData` holds any extra payload, and `equals` and `hashCode` both
 * depend only on `ledgerId`, so sets and maps treat two ledgers with the same id as one entry.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

/**
 * Jackson skips JSON properties that have no matching field instead of failing, so extra keys in
 * the input are dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LedgerDto implements Serializable {
	
	private long ledgerId;
	private String ledgerName;
	private long coaid;
	private String periodSetName;
	private String currencyCode;
	private String periodType;
	/**
	 * Typed as `Object`, so it accepts whatever the deserializer produces for that key; the class
	 * puts no shape on it.
	 */
	private Object ledgerData;

	public long getLedgerId() {
		return ledgerId;
	}

	public void setLedgerId(long ledgerId) {
		this.ledgerId = ledgerId;
	}

	public String getLedgerName() {
		return ledgerName;
	}

	public void setLedgerName(String ledgerName) {
		this.ledgerName = ledgerName;
	}

	public long getCoaid() {
		return coaid;
	}

	public void setCoaid(long coaid) {
		this.coaid = coaid;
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

	public Object getLedgerData() {
		return ledgerData;
	}

	public void setLedgerData(Object ledgerData) {
		this.ledgerData = ledgerData;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof LedgerDto) {
			LedgerDto led = (LedgerDto) obj;
			// Only `ledgerId` is compared, and both longs are boxed for `Objects.equals`, so
			// ledgers with the same id but different names or currencies count as equal.
			return Objects.equals(this.ledgerId, led.ledgerId);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Matches `equals` by hashing only the id; for example, `ledgerId` 5 gives a `Long` hash
		// of 5, times 31, which is 155.
		return Long.valueOf(this.ledgerId).hashCode() * 31;
	}
}
