/*
 * Wraps one SQL dialect and uses its rules to decide how identifiers are cased and quoted, how
 * schema and table names are joined, and which SQL function names and limit clauses to emit. The
 * dialect is set at construction (Oracle by default, a given instance, or one looked up by
 * database name) and can be replaced through setDialect. Every quoting and function call reads the
 * current dialect, so replacing it changes all later output. The schema-table helper runs each
 * name part through quoteField, where the quoting checks happen in a fixed order.
 */
package com.mivirel.reporting.metadata;

import com.mivirel.reporting.metadata.query.dialect.OracleDialect;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectFactory;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Database meta-data
 *
 */
public class DatabaseMeta {
	
  private SQLDialectInterface dialect;

  public DatabaseMeta() {
    this.dialect = new OracleDialect();   
  }

  public DatabaseMeta( SQLDialectInterface dialect ) {
	  this.dialect = dialect;   
  }
  /**
   * Instantiates a new orbit database meta.
   *
   * @param dbName the database name
   */
  public DatabaseMeta(String dbName){
    // If the factory throws, the exception is rethrown as IllegalArgumentException with the
    // original as its cause.
    try {
      this.dialect = SQLDialectFactory.getSQLDialect(dbName);
    } catch (Exception  ex) {
      throw new IllegalArgumentException("Unsupported database: " + dbName, ex);
    }
  }

  
  public SQLDialectInterface getDialect() {
	return dialect;
}

public void setDialect(SQLDialectInterface dialect) {
	this.dialect = dialect;
}

/**
 * Case is forced first, so the later checks see the final text. A name already holding either
 * quote character is returned as it is. A reserved word is quoted and then the whole quoted string
 * is re-cased. Otherwise quotes are added for quote-all dialects, or for spaces, special
 * characters, dots or a leading digit. Example: "order total" has a space and comes back wrapped
 * in the dialect's quotes.
 */
public String quoteField( String field ) {
	    if(StringUtils.isBlank(field))
	    	return null;
	    if ( dialect.isForcingIdentifiersToLowerCase() ) {
	      field = field.toLowerCase();
	    } else if ( dialect.isForcingIdentifiersToUpperCase() ) {
	      field = field.toUpperCase();
	    }

	    if ( field.indexOf( dialect.getStartQuote() ) >= 0 || field.indexOf( dialect.getEndQuote() ) >= 0 ) {
	      // Quotes are in the name, they should be in the correct place...
	      return field;
	    }

	    if ( isReservedWord( field ) && dialect.quoteReservedWords() ) {
	      return handleCase( dialect.getStartQuote() + field + dialect.getEndQuote() );
	    } else if ( dialect.isQuoteAllFields() || hasSpacesInField( field )
	    		|| hasSpecialCharInField( field ) || hasDotInField( field ) || hasNumericAtStart( field ) ) {
	      return dialect.getStartQuote() + field + dialect.getEndQuote();
	    } else {
	      return field;
	    }
  }
  
  /**
   * With no schema, the dialect's preferred schema is used if it has one; otherwise only the
   * quoted table name is returned. Each part passes through environmentSubstitute and quoteField
   * before the dialect joins them.
   */
  public String getQuotedSchemaTableCombination(String schemaName, String tableName) {
	    if( StringUtils.isBlank(schemaName)) {
	        if( StringUtils.isBlank(dialect.getPreferredSchemaName()))
	          return quoteField(environmentSubstitute( tableName ));
	        else  
	          return dialect.getSchemaTableCombination( quoteField(environmentSubstitute( dialect.getPreferredSchemaName() )), quoteField(environmentSubstitute( tableName )) );
	    }else { 
	      return dialect.getSchemaTableCombination( quoteField(environmentSubstitute( schemaName )), quoteField(environmentSubstitute( tableName )) );
	    }
  }
  
  /**
   * Returns its argument unchanged, so substitution has no effect here.
   */
  public String environmentSubstitute(String aString) {
    return aString;
  }
  public String getSchemaTableCombination( String schemaName, String tableName ) {
	    return dialect.getSchemaTableCombination( schemaName, tableName );
  }

  private String handleCase( String field ) {
    if ( dialect.isDefaultingToUppercase() ) {
      return field.toUpperCase();
    } else {
      return field.toLowerCase();
    }
  }


  /**
   * Narrower than the test in quoteField: only reserved words and spaces count, so a name with a
   * dot or a leading digit returns false.
   */
  public boolean isInNeedOfQuoting( String fieldname ) {
    return isReservedWord( fieldname ) || hasSpacesInField(fieldname);
 }

  
  /**
   * Exact, case-sensitive match against the dialect's list; a null list gives false.
   */
  public boolean isReservedWord( String word ) {
    String[] reserved = dialect.getReservedWords();
    return ArrayUtils.contains( reserved, word );
  }
  
  
  /**
   * charAt(0) would throw on an empty string; quoteField reaches this only after its blank check.
   */
  private boolean hasNumericAtStart(String field){
	if(field==null)
	      return false;
	return Character.isDigit(field.charAt(0));
  }

  /**
   * Check if a fieldname has spaces in the name.
   * @param fieldname The name of the field to check
   * @return true if the fieldname contains spaces, false otherwise.
   */
  public boolean hasSpacesInField(String fieldname) {
    if (fieldname == null)
      return false;

    if (fieldname.indexOf(' ') >= 0)
      return true;    
    else
      return false;
  }

	/**
	 * Check if the field contains special characters
	 * @param fieldname
	 */
	public boolean hasSpecialCharInField(String fieldname) {
		if (fieldname == null)
			return false;

		// Any one of these fourteen characters makes the name need quoting; dots and spaces are
		// checked by their own methods.
		if (fieldname.indexOf('/') >= 0)
			return true;
		if (fieldname.indexOf('-') >= 0)
			return true;
		if (fieldname.indexOf('+') >= 0)
			return true;
		if (fieldname.indexOf(',') >= 0)
			return true;
		if (fieldname.indexOf('*') >= 0)
			return true;
		if (fieldname.indexOf('(') >= 0)
			return true;
		if (fieldname.indexOf(')') >= 0)
			return true;
		if (fieldname.indexOf('{') >= 0)
			return true;
		if (fieldname.indexOf('}') >= 0)
			return true;
		if (fieldname.indexOf('[') >= 0)
			return true;
		if (fieldname.indexOf(']') >= 0)
			return true;
		if (fieldname.indexOf('%') >= 0)
			return true;
		if (fieldname.indexOf('@') >= 0)
			return true;
		if (fieldname.indexOf('?') >= 0)
			return true;
		else
			return false;
	}
  /**
   * Check if a table name or field contains a dot 
   * @param fieldname
   */
  public boolean hasDotInField(String fieldname){
		if (fieldname == null)
			return false;
		if (fieldname.indexOf('.') >= 0)
			return true;
		return false;	  
  }

  
  
  /**
   * These getters pass straight through to the current dialect, so their output changes if
   * setDialect is called.
   */
  public String getFunctionSum() {
    return dialect.getFunctionSum();
  }
  public String getFunctionAverage() {
    return dialect.getFunctionAverage();
  }

  public String getFunctionMaximum() {
    return dialect.getFunctionMaximum();
  }

  public String getFunctionMinimum() {
    return dialect.getFunctionMinimum();
  }

  public String getFunctionCount() {
    return dialect.getFunctionCount();
  }

  public String getDatabaseTypeDesc() {
    return dialect.getDatabaseType();
  }
 
  public String generateColumnAlias(int columnIndex, String suggestedName) {
    return dialect.generateColumnAlias(columnIndex, suggestedName);
  }

  public String getLimitClause(int nrRows) {
    return dialect.getLimitClause(nrRows);
  }
  
  public String getFunctionStdDev() {
    return dialect.getFunctionStdDev();
  }

  public String getFunctionStdDevPopulation() {
    return dialect.getFunctionStdDevPopulation();
  }  
  
  public String getFunctionVariance() {
    return dialect.getFunctionVariance();
  }

  
  public String getFunctionVarianceP() {
    return dialect.getFunctionVarianceP();
  }
}
