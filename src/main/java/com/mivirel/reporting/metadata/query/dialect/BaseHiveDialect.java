package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

/**
 * Hive and Hive-like engines (Impala): back-quoted names, LIMIT n, CONCAT() for strings, and
 * forward-only result sets (the Hive driver cannot scroll).
 */
public class BaseHiveDialect extends DefaultSQLDialect {

	public BaseHiveDialect() {
		this("HIVE"); //$NON-NLS-1$
	}

	public BaseHiveDialect(String dialectName) {
		super(dialectName);
		supportedInfixOperators.remove("&"); //$NON-NLS-1$
		customFunctions.put("INSTRING", "INSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("DATE_FORMAT", "DATE_FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
		// text read with a Java date pattern: CAST(FROM_UNIXTIME(UNIX_TIMESTAMP(x, 'pattern')) AS TIMESTAMP)
		supportedFunctions.put("TO_DATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "TO_DATE", 2) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				sb.append("CAST(FROM_UNIXTIME(UNIX_TIMESTAMP("); //$NON-NLS-1$
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append(getSeparator()).append(getdateFormatQuery(f.getChildValues()[1].toString().replace("\"", ""))); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(")) AS TIMESTAMP)"); //$NON-NLS-1$
			}

			@Override
			public boolean isMultiValuedParamAware() {
				return true;
			}
		});
	}

	@Override
	public String generateStringConcat(String... vals) {
		return "CONCAT(" + String.join(", ", vals) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getLimitClause(int maxRows) {
		return "LIMIT " + maxRows; //$NON-NLS-1$
	}

	@Override
	public String getStartQuote() {
		return "`"; //$NON-NLS-1$
	}

	@Override
	public String getEndQuote() {
		return "`"; //$NON-NLS-1$
	}

	@Override
	public boolean isDefaultingToUppercase() {
		return false;
	}

	@Override
	public String getDriverClass() {
		return "org.apache.hive.jdbc.HiveDriver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return pool.getDatabaseName();
	}

	@Override
	public boolean isForwardOnly() {
		return true;
	}
}
