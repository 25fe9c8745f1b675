package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;

/**
 * H2: LIMIT n; dates are parsed and formatted with Java patterns (PARSEDATETIME, FORMATDATETIME).
 */
public class H2Dialect extends DefaultSQLDialect {

	public H2Dialect() {
		this("H2"); //$NON-NLS-1$
	}

	public H2Dialect(String dialectName) {
		super(dialectName);
		customFunctions.put("INSTRING", "INSTR"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("TO_DATE", "PARSEDATETIME"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("DATE_FORMAT", "FORMATDATETIME"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public String getLimitClause(int maxRows) {
		return "LIMIT " + maxRows; //$NON-NLS-1$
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
		return "org.h2.Driver"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaName(SqlDataSource pool) {
		return "PUBLIC"; //$NON-NLS-1$
	}
}
