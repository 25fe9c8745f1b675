package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.util.Const;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;

/**
 * Oracle: rows limited by ROWNUM around the whole statement (works on every Oracle version),
 * TO_DATE literals, the DUAL table.
 */
public class OracleDialect extends DefaultSQLDialect {

	public OracleDialect() {
		super("ORACLE"); //$NON-NLS-1$
		customFunctions.put("NOW", "SYSDATE"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("SUBSTRING", "SUBSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("INSTRING", "INSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("TRUNCATE", "TRUNC"); //$NON-NLS-1$ //$NON-NLS-2$
		// Oracle's LOG takes the base as its first argument
		supportedFunctions.put("LOG", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LOG", 2)); //$NON-NLS-1$
		supportedFunctions.put("TO_DATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "TO_DATE", 2) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				// TO_TIMESTAMP keeps fractions of a second, which TO_DATE rejects
				String pattern = getdateFormatQuery(f.getChildValues()[1].toString().replace("\"", "")); //$NON-NLS-1$ //$NON-NLS-2$
				sb.append(pattern.contains("FF") ? "TO_TIMESTAMP" : getCustomFunctionName("TO_DATE")).append(getOpenBracket()); //$NON-NLS-1$
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append(getSeparator()).append(pattern).append(getCloseBracket());
			}

			@Override
			public boolean isMultiValuedParamAware() {
				return true;
			}
		});
	}

	/** The statement is wrapped: SELECT * FROM ( ... ) WHERE ROWNUM &lt;= n. */
	@Override
	public String generateSelectStatement(SQLQueryModel query) {
		String sql = super.generateSelectStatement(query);
		if (query.getLimit() >= 0) {
			sql = "SELECT * FROM (" + Const.CR + sql + ") " + getLimitClause(query.getLimit()) + Const.CR; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sql;
	}

	/** Written by generateSelectStatement around the statement, not after ORDER BY. */
	@Override
	protected void generatePostOrderBy(SQLQueryModel query, StringBuilder sql) {
	}

	@Override
	public String getLimitClause(int maxRows) {
		return "WHERE ROWNUM <= " + maxRows; //$NON-NLS-1$
	}

	@Override
	protected String convertDateFormat(String javaFormat) {
		return convertDatePattern(javaFormat, ORACLE_DATE_TOKENS);
	}

	@Override
	protected String getDatePartSQL(String part, String value) {
		String format;
		switch (part) {
		case "YEAR":
			format = "YYYY";
			break;
		case "MONTH":
			format = "MM";
			break;
		case "DAY":
			format = "DD";
			break;
		case "HOUR":
			format = "HH24";
			break;
		case "MINUTE":
			format = "MI";
			break;
		case "SECOND":
			format = "SS";
			break;
		default:
			format = "Q";
		}
		return "TO_NUMBER(TO_CHAR(" + value + ", '" + format + "'))"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getDateSQL(int year, int month, int day) {
		return "TO_DATE('" + String.format("%04d-%02d-%02d", year, month, day) + "', 'YYYY-MM-DD')"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getDateSQL(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		return "TO_TIMESTAMP('" + String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month, day, hour, minute, //$NON-NLS-1$ //$NON-NLS-2$
				second, millisecond) + "', 'YYYY-MM-DD HH24:MI:SS.FF3')"; //$NON-NLS-1$
	}

	@Override
	public String getDateQuery(Date date) {
		return "TO_DATE('" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "', 'YYYY-MM-DD HH24:MI:SS')"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public boolean supportsNLSLiteral() {
		return true;
	}

	@Override
	public String getDualTable() {
		return "DUAL"; //$NON-NLS-1$
	}

	@Override
	public String getDriverClass() {
		return "oracle.jdbc.OracleDriver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return pool.getUsername() != null ? pool.getUsername().toUpperCase() : null;
	}
}
