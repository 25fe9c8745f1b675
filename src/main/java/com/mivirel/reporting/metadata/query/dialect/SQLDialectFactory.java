package com.mivirel.reporting.metadata.query.dialect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Picks the SQL dialect for a data source's dialect type (SqlDataSource.getDialectType(), e.g.
 * "ORACLE", "MSSQL", "POSTGRESQL"). The dialects hold no state per query, so one instance of each
 * is shared. A type without a dialect of its own gets the generic ANSI dialect under its name.
 */
public class SQLDialectFactory {

	private static final Map<String, SQLDialectInterface> DIALECTS = new ConcurrentHashMap<String, SQLDialectInterface>();

	static {
		for (SQLDialectInterface dialect : new SQLDialectInterface[] { new OracleDialect(), new PostgreSQLDialect(),
				new MySQLDialect(), new MariaDialect(), new H2Dialect(), new ApacheIngiteDialect(), new MSSQLDialect(),
				new MSSQLNativeDialect(), new DB2Dialect(), new AS400Dialect(), new HiveDialect(),
				new BaseHiveDialect("IMPALA"), new AthenaDialect(), new AthenaCDialect(), new RedshiftDialect(), //$NON-NLS-1$
				new TeraDataDialect(), new DremioDialect(), new PostgreSQLDialect("SNOWFLAKE"), new TeiidDialect(), //$NON-NLS-1$
				new SybaseDialect(), new IngresDialect() }) {
			DIALECTS.put(dialect.getDatabaseType(), dialect);
		}
	}

	private SQLDialectFactory() {
	}

	/**
	 * The dialect for the type, matched without regard to case; null for a null type.
	 */
	public static SQLDialectInterface getSQLDialect(String databaseType) {
		if (databaseType == null) {
			return null;
		}
		return DIALECTS.computeIfAbsent(databaseType.trim().toUpperCase(), DefaultSQLDialect::new);
	}
}
