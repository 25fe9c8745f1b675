package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;

/**
 * DB2 (and DB2 for i): FETCH FIRST n ROWS ONLY, TIMESTAMP_FORMAT / VARCHAR_FORMAT date patterns,
 * the SYSIBM.SYSDUMMY1 table.
 */
public class DB2Dialect extends DefaultSQLDialect {

	public DB2Dialect() {
		this("DB2"); //$NON-NLS-1$
	}

	public DB2Dialect(String dialectName) {
		super(dialectName);
		customFunctions.put("SUBSTRING", "SUBSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("INSTRING", "LOCATE_IN_STRING"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("TRUNCATE", "TRUNC"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("TO_DATE", "TIMESTAMP_FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("DATE_FORMAT", "VARCHAR_FORMAT"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getLimitClause(int maxRows) {
		return "FETCH FIRST " + maxRows + " ROWS ONLY"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected String convertDateFormat(String javaFormat) {
		return convertDatePattern(javaFormat, ORACLE_DATE_TOKENS).replace("FF3", "FF"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getDualTable() {
		return "SYSIBM.SYSDUMMY1"; //$NON-NLS-1$
	}

	@Override
	public String getDriverClass() {
		return "com.ibm.db2.jcc.DB2Driver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return pool.getUsername() != null ? pool.getUsername().toUpperCase() : null;
	}
}
