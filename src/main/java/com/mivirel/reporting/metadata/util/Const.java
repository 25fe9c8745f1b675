package com.mivirel.reporting.metadata.util;

/**
 * Constants shared by the SQL generation code.
 */
public class Const {

	/** Line break written between the clauses of generated SQL. */
	public static final String CR = "\n";

	private Const() {
	}
}
