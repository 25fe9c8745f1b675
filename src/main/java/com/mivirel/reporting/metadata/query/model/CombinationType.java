package com.mivirel.reporting.metadata.query.model;

/**
 * How a constraint joins the constraints before it: AND, OR, AND NOT, OR NOT.
 */
public enum CombinationType {
	AND("AND"), OR("OR"), AND_NOT("AND NOT"), OR_NOT("OR NOT");

	private final String sql;

	CombinationType(String sql) {
		this.sql = sql;
	}

	/** The SQL the combination is written as, e.g. "AND NOT". */
	public String getSql() {
		return sql;
	}
}
