package com.mivirel.reporting.metadata.query.dialect;

/**
 * The Class AthenaCDialect.
 */
public class AthenaCDialect extends AthenaDialect {

	/**
	 * Instantiates a new athena C dialect.
	 */
	public AthenaCDialect() {
		// The name-only super constructor skips the function mappings registered by the no-arg
		// AthenaDialect.
		super("ATHENAC");		
	}
	
	 @Override
	 public boolean isForwardOnly() {
		    return true;
		  }
}
