/*
 * Registers a dialect under MSSQLNATIVE that reuses all of MSSQLDialect's behaviour.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class MSSQLNativeDialect extends MSSQLDialect {

	public MSSQLNativeDialect() {
		super("MSSQLNATIVE");
	}
	
	
}
