package com.mivirel.reporting.metadata.query.dialect;

/**
 * The Class ApacheIngiteDialect.
 */
public class ApacheIngiteDialect extends H2Dialect {

	/**
	 * Instantiates a new apache ingite dialect.
	 */
	public ApacheIngiteDialect() {
	    // Reuses H2 dialect behaviour under the name IGNITE.
	    super("IGNITE");
	  }
}
