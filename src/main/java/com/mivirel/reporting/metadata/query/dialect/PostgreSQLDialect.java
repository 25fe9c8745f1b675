/*
 * Adapts the inherited SQL generator to PostgreSQL. The constructor renames three formula
 * functions and swaps in its own ROUND generator. Date patterns reuse the Oracle token table with
 * one token changed.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

/**
 * PostgreSQL: LIMIT n, TO_CHAR/TO_DATE date patterns, names in lower case.
 */
public class PostgreSQLDialect extends DefaultSQLDialect {

	public PostgreSQLDialect() {
		this("POSTGRESQL"); //$NON-NLS-1$
	}

	public PostgreSQLDialect(String dialectName) {
		super(dialectName);
		customFunctions.put("SUBSTRING", "SUBSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		// STRPOS is PostgreSQL's position-of-substring function.
		customFunctions.put("INSTRING", "STRPOS"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("TRUNCATE", "TRUNC"); //$NON-NLS-1$ //$NON-NLS-2$
		// ROUND(x, n) is defined for NUMERIC only
		supportedFunctions.put("ROUND", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "ROUND", 2) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				// Writes ROUND(CAST(x AS NUMERIC), n) using the dialect's bracket and separator
				// strings. It reads children 0 and 1 without a count check of its own, leaving
				// other argument counts to validateFunction.
				sb.append(getCustomFunctionName("ROUND")).append(getOpenBracket()).append("CAST").append(getOpenBracket()); //$NON-NLS-1$
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append(" AS NUMERIC").append(getCloseBracket()).append(getSeparator()); //$NON-NLS-1$
				formula.generateSQL(f, f.getChildValues()[1], sb, locale);
				sb.append(getCloseBracket());
			}
		});
	}

	@Override
	public String getLimitClause(int maxRows) {
		return "LIMIT " + maxRows; //$NON-NLS-1$
	}

	@Override
	protected String convertDateFormat(String javaFormat) {
		// Any FF3 the Oracle tokens produce for milliseconds becomes MS, PostgreSQL's millisecond
		// field.
		return convertDatePattern(javaFormat, ORACLE_DATE_TOKENS).replace("FF3", "MS"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public int getMaxTableNameLength() {
		// 63 bytes is PostgreSQL's default identifier length limit.
		return 63;
	}

	@Override
	public boolean isDefaultingToUppercase() {
		// PostgreSQL folds unquoted names to lower case.
		return false;
	}

	@Override
	public String getFunctionStdDev() {
		return "STDDEV_SAMP"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionVariance() {
		return "VAR_SAMP"; //$NON-NLS-1$
	}

	@Override
	public String getDriverClass() {
		return "org.postgresql.Driver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return "public"; //$NON-NLS-1$
	}
}
