/*
 * Defines what each database dialect supplies when formula and query models are turned into SQL.
 * It covers the database type name, quoting of identifiers and literals, and lookup of function
 * and infix operator generators. It also covers date literals, select-statement generation,
 * aggregate function names, row limits, schema and table naming, and parameter replacement text.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.impl.TypeValue;

import java.util.Date;

/**
 * Interface for a SQL dialect.
 * 
 */
public interface SQLDialectInterface {
	
	public String getDatabaseType();
	
	public String quoteStringLiteral(Object stringIntoQuote);

	public boolean isSupportedFunction(String functionName);

	public boolean isAggregateFunction(String functionName);

	public boolean isSupportedInfixOperator(String operatorName);

	/**
	 * Hands back the generator that writes a function's SQL; Redshift's supportedFunctions entries
	 * are instances of the kind returned.
	 */
	public SQLFunctionGeneratorInterface getFunctionSQLGenerator(String unquotedName);

	/**
	 * The returned object's getOperatorSQL gives the operator text, as DefaultSQLOperatorGenerator
	 * does with its stored string.
	 */
	public SQLOperatorGeneratorInterface getInfixOperatorSQLGenerator(String string);

	public String getDateSQL(int year, int month, int day);

	/**
	 * Adds hour, minute, second and millisecond to the same year, month and day as the shorter
	 * overload.
	 */
	public String getDateSQL(int year, int month, int day, int hour, 
			int minute, int second, int millisecond);

	public String generateSelectStatement(SQLQueryModel queryModel);

	public int getMaxTableNameLength();

	public boolean supportsNLSLiteral();

	public boolean isForcingIdentifiersToLowerCase();

	public boolean isForcingIdentifiersToUpperCase();

	public String getStartQuote();

	public String getEndQuote();

	public boolean quoteReservedWords();

	public boolean isQuoteAllFields();

	public boolean isDefaultingToUppercase();

	public String[] getReservedWords();

	public String getFunctionSum();

	public String getFunctionAverage();

	public String getFunctionMaximum();

	public String getFunctionMinimum();

	public String getPreferredSchemaName();

	public String getFunctionCount();

	public String getSchemaTableCombination(String schemaName, String tableName);
	
	public String generateColumnAlias(int columnIndex, String suggestedName);

	/**
	 * Returns the jdbc driver class name.
	 */
	public String getDriverClass();
	
	/**
	 * Produces the row-limit text for at most maxRows rows.
	 */
	public String getLimitClause(int maxRows);

	public String quoteSQLString(String suggestedName);

	public String getDualTable();

	public String getFunctionStdDev();

	public String getFunctionStdDevPopulation();

	public String getFunctionVariance();

	public String getFunctionVarianceP();

	/**
	 * Returns the catalog or schema name according to the connection pool definition.
	 */
	public String getSchemaName(SqlDataSource pool);
	
	/**
	 * Returns a String used to replace parameters in SQL query.
	 * @param typeValue The type and value of parameter
	 */
	public String getParamReplacementString(TypeValue typeValue);
	
	/**
	 * RedshiftDialect answers true here.
	 */
	public boolean isForwardOnly();

	String getDateQuery(Date date);
	
	String getSingleLineComment();
}
