package com.mivirel.reporting.metadata.query.model;

import java.io.Serializable;
import java.util.Map;

/**
 * A filter of a query as a formula, e.g. "[orders.amount] &gt; [param:min]", combined with the
 * filters before it by its combination type. Formulas with aggregates filter the groups (HAVING).
 */
public class Constraint implements Serializable {
	private static final long serialVersionUID = 1L;

	private CombinationType combinationType;
	private String formula;
	/** See {@link Selection#getBaseReportColumnsMap()}. */
	private Map<String, String> baseReportColumnsMap;

	public Constraint(CombinationType combinationType, String formula) {
		this.combinationType = combinationType;
		this.formula = formula;
	}

	public CombinationType getCombinationType() {
		return combinationType;
	}

	public String getFormula() {
		return formula;
	}

	public Map<String, String> getBaseReportColumnsMap() {
		return baseReportColumnsMap;
	}

	public void setBaseReportColumnsMap(Map<String, String> baseReportColumnsMap) {
		this.baseReportColumnsMap = baseReportColumnsMap;
	}
}
