/*
 * Static helpers that read JDBC DatabaseMetaData: schema names filtered in Java by a wildcard
 * pattern, the tables of a schema with dialect-specific catalog handling, and the column names of
 * one table. Other helpers write chains of SQL warnings to the log. getSchemaNamesLike and
 * getTableNamesFromSchema close the connection they are given in their finally blocks, so callers
 * cannot reuse it afterwards, while getColumns leaves it open.
 */
package com.mivirel.reporting.services.util;

import com.mivirel.reporting.dto.SqlObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseMetaDataUtils {
	private static final Logger logger = LoggerFactory.getLogger(DatabaseMetaDataUtils.class);
	private static final String IMPALA = "IMPALA";

	/**
	 * @apiNote Get Databaase/Schemas from provided connection
	 */
	public static List<String> getSchemaNamesLike(Connection conn, String schemaName, String dialectType) {
		List<String> schemas = new ArrayList<>();
		try {
			if (conn != null) {
				DatabaseMetaData databaseMetaData = conn.getMetaData();
				ResultSet rs = databaseMetaData.getSchemas();
				// isBeforeFirst is false when getSchemas returned no rows; then, except for
				// ATHENAC, the databases are listed as catalogs instead. dialectType is only read
				// in that case, and a null value there throws NullPointerException.
				if (!rs.isBeforeFirst() && !dialectType.equalsIgnoreCase("ATHENAC")) {
					logger.info("Retreiving schemas from catalogs.");
					rs = databaseMetaData.getCatalogs();
				}
				while (rs.next()) {
					String name = rs.getString(1);
					// Filtering is done here rather than in the metadata call, so the same pattern
					// also applies when catalog names were read.
					if (matchesPattern(name, schemaName)) {
						schemas.add(name);
					}
				}
				logger.debug("populated schemas are ", schemas);
			} else {
				logger.debug("connection is null!! and schemas are ", schemas);
			}
		} catch (SQLException e) {
			logger.error("Error when getting schemas", e);
			throw new RuntimeException("Error when getting schema names. Error=>" + e.toString());
		} finally {
			DbUtils.closeQuietly(conn);
		}
		return schemas;
	}

	/**
	 * Matches a value against a JDBC-style pattern where "%" and "_" are wildcards; a null pattern
	 * matches everything.
	 */
	private static boolean matchesPattern(String value, String pattern) {
		if (pattern == null)
			return true;
		if (value == null)
			return false;
		// Each literal character is quoted, so regex symbols such as "." or "$" in the pattern
		// only match themselves; e.g. "a_c%" matches "abc" and "abcxyz" but not "ac". DOTALL lets
		// both wildcards match line breaks.
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '%')
				regex.append(".*");
			else if (c == '_')
				regex.append('.');
			else
				regex.append(Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	/**
	 * @apiNote Get tables from schemas
	 */
	public static List<SqlObject> getTableNamesFromSchema(Connection conn, String schema, String dialect, String tableNamePattern) {
		List<SqlObject> tables = new ArrayList<>();
		if (conn != null)
			try {
				final DatabaseMetaData md = conn.getMetaData();
				String[] types;
				// Athena, ATHENAC and Redshift also list external and system tables and views;
				// other dialects list only tables, views and synonyms.
				if ("ATHENA".equalsIgnoreCase(dialect) || "ATHENAC".equalsIgnoreCase(dialect) || "REDSHIFT".equalsIgnoreCase(dialect))
					types = new String[] { "TABLE", "VIEW", "SYNONYM", "EXTERNAL_TABLE", "SYSTEM TABLE", "SYSTEM VIEW" };
				else
					types = new String[] { "TABLE", "VIEW", "SYNONYM" };
				ResultSet rs = null;
				try {
					// These dialects are queried with a null catalog, and the others get schema as
					// both catalog and schema. If that call throws, the lookup is retried once
					// with a null catalog. An error from the retry is a SQLException that the
					// outer handler wraps in RuntimeException.
					if ("ATHENA".equalsIgnoreCase(dialect) || "AS400".equalsIgnoreCase(dialect) || "DREMIO".equalsIgnoreCase(dialect) || IMPALA.equalsIgnoreCase(dialect)
							|| "SNOWFLAKE".equalsIgnoreCase(dialect) || "ATHENAC".equalsIgnoreCase(dialect)) {
						rs = md.getTables(null, schema, tableNamePattern, types);
					} else {
						rs = md.getTables(schema, schema, tableNamePattern, types);
					}
				} catch (Exception emd) {
					rs = md.getTables(null, schema, tableNamePattern, types);
				}
				while (rs.next()) {
					// Each SqlObject carries the requested schema, not the schema column of the
					// row.
					SqlObject table = new SqlObject(schema, rs.getString("TABLE_NAME"), rs.getString("TABLE_TYPE"));
					tables.add(table);
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				DbUtils.closeQuietly(conn);
			}
		else
			logger.debug("connection is null!! and tables are ", tables);

		return tables;
	}

	/**
	 * Returns the column names of tableName in result-set order, reading columns 4 and 5 of
	 * getColumns, the JDBC COLUMN_NAME and DATA_TYPE positions. columnNamePattern stays null, so
	 * the search is not narrowed by column name. A null conn throws NullPointerException, and a
	 * SQLException is wrapped in RuntimeException.
	 */
	public static List<String> getColumns(Connection conn, String tableName) {
		String catalog = null;
		String schemaPattern = null;
		String columnNamePattern = null;
		List<String> columns = new ArrayList<>();
		try {
			final DatabaseMetaData md = conn.getMetaData();
			// The table is looked up in the connection's own catalog and schema, with "_" and "%"
			// in the names escaped so that they are not read as wildcards.
			catalog = conn.getCatalog();
			schemaPattern = escapePattern(conn.getSchema(), md.getSearchStringEscape());
			try (ResultSet result = md.getColumns(catalog, schemaPattern, escapePattern(tableName, md.getSearchStringEscape()), columnNamePattern)) {
			while (result.next()) {
				String columnName = result.getString(4);
				int columnType = result.getInt(5);
				System.err.println(columnName + ":" + columnType);
				columns.add(columnName);
			}
			}
			return columns;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Escapes the escape string, "_" and "%" in a name for a JDBC metadata pattern; a null name or
	 * escape string leaves the name as it is.
	 */
	private static String escapePattern(String name, String escape) {
		if (name == null || escape == null || escape.isEmpty())
			return name;
		// The escape string is doubled first, so the escapes added for "_" and "%" are not doubled
		// again; e.g. with escape "\" the name my_tbl becomes my\_tbl.
		return name.replace(escape, escape + escape).replace("_", escape + "_").replace("%", escape + "%");
	}

	public static void printWarningsFromResultSet(ResultSet rs) throws SQLException {
		printWarnings(rs.getWarnings());
	}

	public static void printWarningsFromStatement(Statement stmt) throws SQLException {
		printWarnings(stmt.getWarnings());
	}

	/**
	 * Logs the header once, then every warning in the chain linked through getNextWarning; a null
	 * warning logs nothing.
	 */
	public static void printWarnings(SQLWarning warning) throws SQLException {
		if (warning != null) {
			logger.warn("\n---Warning---\n");
			while (warning != null) {
				logger.warn("Message: {}", warning.getMessage());
				logger.warn("SQLState: {}", warning.getSQLState());
				logger.warn("Vendor error code: {}", warning.getErrorCode());
				logger.warn("");
				warning = warning.getNextWarning();
			}
		}
	}
}
