package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

/**
 * Writes the SQL of one formula function in one dialect.
 */
public interface SQLFunctionGeneratorInterface {

	/**
	 * Checks the function's arguments before any SQL is written.
	 */
	void validateFunction(FormulaFunction f) throws OrbitMetadataException;

	/**
	 * Appends the function's SQL to sb; the arguments are written through formula.generateSQL.
	 */
	void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f)
			throws OrbitMetadataException;

	/**
	 * True when the function takes a parameter with several values as it is (for example IN). For
	 * other functions the caller writes the function once per value, joined by OR.
	 */
	boolean isMultiValuedParamAware();
}
