/*
 * Carries four string criteria bound from JSON, with unknown properties ignored. Every field
 * carries @NoHtmlScriptAllowed. conversionDate stays a plain String; nothing here parses or checks
 * its format.
 */
package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;

/**
 * Look-up of GL daily currency rates: from and to currency, conversion type and date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GLDailyRateDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All four fields carry this same marker, so a new string field would need it added explicitly
	 * to be treated alike.
	 */
	@NoHtmlScriptAllowed
	private String fromCurrency;

	@NoHtmlScriptAllowed
	private String toCurrency;

	@NoHtmlScriptAllowed
	private String conversionType;

	/**
	 * Kept as text. Parsing and format checks happen wherever the value is used, not in this
	 * class.
	 */
	@NoHtmlScriptAllowed
	private String conversionDate;

	public String getFromCurrency() {
		return fromCurrency;
	}

	public void setFromCurrency(String fromCurrency) {
		this.fromCurrency = fromCurrency;
	}

	public String getToCurrency() {
		return toCurrency;
	}

	public void setToCurrency(String toCurrency) {
		this.toCurrency = toCurrency;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}

	public String getConversionDate() {
		return conversionDate;
	}

	public void setConversionDate(String conversionDate) {
		this.conversionDate = conversionDate;
	}

	@Override
	public String toString() {
		// Prints all four fields; null values appear as "null".
		return "GLDailyRateDTO [fromCurrency=" + fromCurrency + ", toCurrency=" + toCurrency + ", conversionType="
				+ conversionType + ", conversionDate=" + conversionDate + "]";
	}
}
