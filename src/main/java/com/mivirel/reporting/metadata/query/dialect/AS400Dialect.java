package com.mivirel.reporting.metadata.query.dialect;

/**
 * The Class AS400Dialect.
 */
public class AS400Dialect extends DB2Dialect{


	  /**
	   * Instantiates a new AS400 dialect.
	   */
	  public AS400Dialect() {
	    // Reuses DB2 dialect behaviour under the name AS400.
	    super("AS400");
	  }


	  
}
