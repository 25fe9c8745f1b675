package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.model.Order;

import java.util.Map;

/**
 * MySQL: back-quoted names, LIMIT n, CONCAT() for strings, %-style date patterns, backslashes
 * escaped in string literals.
 */
public class MySQLDialect extends DefaultSQLDialect {

	private static final Map<String, String> MYSQL_DATE_TOKENS = Map.ofEntries(Map.entry("yyyy", "%Y"), //$NON-NLS-1$
			Map.entry("yy", "%y"), Map.entry("MMMM", "%M"), Map.entry("MMM", "%b"), Map.entry("MM", "%m"),
			Map.entry("M", "%c"), Map.entry("dd", "%d"), Map.entry("d", "%e"), Map.entry("HH", "%H"),
			Map.entry("H", "%k"), Map.entry("hh", "%h"), Map.entry("h", "%l"), Map.entry("mm", "%i"),
			Map.entry("ss", "%s"), Map.entry("SSS", "%f"), Map.entry("a", "%p"), Map.entry("EEEE", "%W"),
			Map.entry("EEE", "%a"));

	public MySQLDialect() {
		this("MYSQL"); //$NON-NLS-1$
	}

	public MySQLDialect(String dialectName) {
		super(dialectName);
		// strings are joined with CONCAT(), not an operator
		supportedInfixOperators.remove("&"); //$NON-NLS-1$
		customFunctions.put("INSTRING", "INSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("TO_DATE", "STR_TO_DATE"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("DATE_FORMAT", "DATE_FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String generateStringConcat(String... vals) {
		return "CONCAT(" + String.join(", ", vals) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** Also doubles backslashes, which MySQL reads as escapes inside string literals. */
	@Override
	public String quoteStringLiteral(Object stringIntoQuote) {
		return super.quoteStringLiteral(String.valueOf(stringIntoQuote).replace("\\", "\\\\")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getLimitClause(int maxRows) {
		return "LIMIT " + maxRows; //$NON-NLS-1$
	}

	@Override
	protected String convertDateFormat(String javaFormat) {
		return convertDatePattern(javaFormat, MYSQL_DATE_TOKENS);
	}

	/** MySQL has no NULLS FIRST / NULLS LAST. */
	@Override
	protected void generateNullsOrder(Order.OrderNulls nullsOrder, StringBuilder sql) {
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
	public int getMaxTableNameLength() {
		return 64;
	}

	@Override
	public boolean isDefaultingToUppercase() {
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
		return "com.mysql.cj.jdbc.Driver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return pool.getDatabaseName();
	}
}
