/*
 * Registers a dialect under MARIA that reuses all of MySQLDialect's behaviour.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class MariaDialect extends MySQLDialect {

	public MariaDialect() {
		super("MARIA");
	}
	
	
}
