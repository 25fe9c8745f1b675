/*
 * Lists the aggregation functions a column can apply; each constant carries a fixed lowercase code
 * that getCode returns.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum AggregationType {
	NONE("none"),
	SUM("sum"),
	AVG("avg"),
	COUNT("count"),
	COUNT_DISTINCT("count_distinct"),
	MIN("min"),
	MAX("max"),
	STDDEV("stddev"),
	STDDEVP("stddevp"),
	VARIANCE("variance"),
	VARIANCEP("variancep");

	private final String code;

	private AggregationType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
