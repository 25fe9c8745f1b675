/*
 * Adapts the inherited SQL generator to SQL Server. The constructor edits the operator and
 * function-name tables the base class set up. The other overrides replace base-class hooks for
 * string joins, date parts, date literals, name quoting and nulls ordering.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.metadata.query.model.Order;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * SQL Server: bracket-quoted names, TOP n, + joins strings, DATEPART for date parts.
 */
public class MSSQLDialect extends DefaultSQLDialect {

	public MSSQLDialect() {
		this("MSSQL"); //$NON-NLS-1$
	}

	public MSSQLDialect(String dialectName) {
		super(dialectName);
		// Maps the formula's & operator to +, which matches what generateStringConcat writes.
		supportedInfixOperators.put("&", new DefaultSQLOperatorGenerator("+")); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("LENGTH", "LEN"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String generateStringConcat(String... vals) {
		// Joins the values with " + ": a, b and c give a + b + c, a single value comes back alone,
		// and no values give an empty string.
		return String.join(" + ", vals); //$NON-NLS-1$
	}

	@Override
	protected String getDatePartSQL(String part, String value) {
		return "DATEPART(" + part + ", " + value + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getDateSQL(int year, int month, int day) {
		// Pads the year to four digits and the month and day to two, so a month of 3 is written 03
		// inside yyyy-MM-dd.
		return "CAST('" + String.format("%04d-%02d-%02d", year, month, day) + "' AS DATE)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getDateSQL(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		// Uses the ISO layout, with a T between date and time and milliseconds padded to three
		// digits.
		return "CAST('" + String.format("%04d-%02d-%02dT%02d:%02d:%02d.%03d", year, month, day, hour, minute, second, //$NON-NLS-1$ //$NON-NLS-2$
				millisecond) + "' AS DATETIME)"; //$NON-NLS-1$
	}

	@Override
	public String getDateQuery(Date date) {
		// Style 120 tells CONVERT to read yyyy-mm-dd hh:mi:ss, the same layout as this pattern.
		// The date is formatted in the JVM's default time zone.
		return "CONVERT(DATETIME, '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "', 120)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/** SQL Server has no NULLS FIRST / NULLS LAST. */
	@Override
	protected void generateNullsOrder(Order.OrderNulls nullsOrder, StringBuilder sql) {
	}

	@Override
	public String getStartQuote() {
		return "["; //$NON-NLS-1$
	}

	@Override
	public String getEndQuote() {
		return "]"; //$NON-NLS-1$
	}

	@Override
	public boolean supportsNLSLiteral() {
		return true;
	}

	@Override
	public int getMaxTableNameLength() {
		return 128;
	}

	@Override
	public String getFunctionStdDev() {
		return "STDEV"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionStdDevPopulation() {
		return "STDEVP"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionVariance() {
		return "VAR"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionVarianceP() {
		return "VARP"; //$NON-NLS-1$
	}

	@Override
	public String getDriverClass() {
		return "com.microsoft.sqlserver.jdbc.SQLServerDriver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return "dbo"; //$NON-NLS-1$
	}
}
