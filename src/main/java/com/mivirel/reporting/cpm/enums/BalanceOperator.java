package com.mivirel.reporting.cpm.enums;

/**
 * Operators of a balance segment criterion. The constant names are the operator values a criterion
 * carries (EQUALS, IN, ...); getCode gives the SQL operator the balance queries are built with.
 */
public enum BalanceOperator {

	EQUALS("="),
	NOTEQUALS("<>"),
	IN("IN"),
	NOTIN("NOT IN"),
	BETWEEN("BETWEEN"),
	NOTBETWEEN("NOT BETWEEN");

	private final String code;

	BalanceOperator(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
