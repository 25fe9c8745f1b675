/*
 * Carries one filter clause for a balance segment: an operator, a summary flag and a list of
 * values, all required under bean validation.
 */
package com.mivirel.reporting.cpm.dto;

import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotNull;

public class BalanceSegmentValueDto implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only the operator string carries NoHtmlScriptAllowed; values is an untyped list without that
	 * check.
	 */
	@NoHtmlScriptAllowed
	@NotNull
	private String operator;

	@NotNull
	private Boolean summaryEnabled;

	@NotNull
	private List<Object> values;

	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }

	public Boolean getSummaryEnabled() { return summaryEnabled; }
	public void setSummaryEnabled(Boolean summaryEnabled) { this.summaryEnabled = summaryEnabled; }

	public List<Object> getValues() { return values; }
	public void setValues(List<Object> values) { this.values = values; }
}
