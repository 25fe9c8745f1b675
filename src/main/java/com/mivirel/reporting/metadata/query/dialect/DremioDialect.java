/*
 * Registers a dialect under DREMIO that reuses all of PostgreSQLDialect's behaviour.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class DremioDialect extends PostgreSQLDialect {

	public DremioDialect() {
		super("DREMIO");
	}
	
	
}
