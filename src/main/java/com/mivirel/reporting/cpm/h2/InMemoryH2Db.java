/*
 * Keeps one JDBC connection to a named in-memory H2 database, opened in the constructor. It offers
 * helpers to run DML, run parameterised queries and bulk-copy rows in with batched inserts.
 * DB_CLOSE_DELAY=-1 keeps the database's contents for as long as the JVM runs, even after
 * connections close. Every helper uses the one connection in conn, which setConn can replace.
 */
package com.mivirel.reporting.cpm.h2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class InMemoryH2Db {
	static final String DB_DRIVER = "org.h2.Driver";
	static final String DB_CONNECTION = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
	static final String DB_USER = "";
	static final String DB_PASSWORD = "";

	private Connection conn = null;

	public Connection getDBConnection() throws SQLException, ClassNotFoundException {

		// Loading the driver class throws ClassNotFoundException when H2 is not on the classpath.
		Class.forName(DB_DRIVER);
		Properties dbProps = new Properties();
		dbProps.put("user", DB_USER);
		dbProps.put("", DB_PASSWORD);
		return DriverManager
				.getConnection(DB_CONNECTION, dbProps);
	}

	public InMemoryH2Db() throws ClassNotFoundException, SQLException {
		conn = getDBConnection();
	}

	public void executeH2DML(String query) throws SQLException {
		PreparedStatement createPreparedStatement = null;
		try {
			// Auto-commit stays off on the shared connection after this call, so later work is
			// committed only by explicit commits such as those in insertTableRecords.
			conn.setAutoCommit(false);
			createPreparedStatement = conn.prepareStatement(query);
			createPreparedStatement.executeUpdate();
			conn.commit();
		} finally {
			if (createPreparedStatement != null) {
				createPreparedStatement.close();
			}
		}

	}

	/**
	 * Binds params in array order to 1-based positions, and a null array binds nothing. The caller
	 * owns the statement and the returned ResultSet and must close them.
	 */
	public ResultSet executeQuery(PreparedStatement pstmt, Object[] params)
			throws SQLException {

		ResultSet rs = null;
		for (int i = 0; params != null && i < params.length; i++) {

			pstmt.setObject(i + 1, params[i]);
		}
		rs = pstmt.executeQuery();
		return rs;
	}

	/**
	 * Reads the first colcount columns of each source row as strings and binds them as strings.
	 * h2Sql needs exactly colcount placeholders.
	 */
	public void insertTableRecords(ResultSet rs, int colcount, String h2Sql) throws SQLException {

		/* Copy the result set rows into the h2 db in batches. */
		PreparedStatement h2Stmt = null;
		try {
			h2Stmt = conn.prepareStatement(h2Sql);
			int n = 0;
			while (rs.next()) {

				for (int i = 0; i < colcount; i++) {
					h2Stmt.setString(i + 1, rs.getString(i + 1));
				}

				h2Stmt.addBatch();

				// Because n is checked before it is incremented, the first flush holds one row and
				// later flushes hold 1000 rows each: row 0 alone, then rows 1 to 1000 when n is
				// 1000.
				if (n % 1000 == 0) {
					h2Stmt.executeBatch();
				}
				n++;
			}
			// Flushes whatever is left over after the last full batch, then commits the whole
			// copy.
			h2Stmt.executeBatch();
			conn.commit();
		} finally {
			if (h2Stmt != null) {
				h2Stmt.close();
			}
		}
	}
	
	/**
	 * Columns are bound by each map's iteration order, so every map must iterate its entries in
	 * the column order of h2Sql.
	 */
	public void insertTableRecords(List<Map<String, Object>> rows, String h2Sql) throws SQLException {

		/* Copy the rows into the h2 db in batches, binding columns in map entry order. */
		PreparedStatement h2Stmt = null;
		try {
			h2Stmt = conn.prepareStatement(h2Sql);
			int batchSize = 0;
			int colNumber = 0;
			for (Map<String, Object> row : rows) {
					colNumber = 0;
					for (Map.Entry<String, Object> entry : row.entrySet()){
						colNumber++;
						// A null value is bound as SQL NULL, and any other value is bound through
						// its toString().
						h2Stmt.setString(colNumber, entry.getValue()!=null?entry.getValue().toString():null);
					}

				h2Stmt.addBatch();

				// Same batching as the ResultSet version: one row first, then 1000 per flush, with
				// the remainder flushed after the loop.
				if (batchSize % 1000 == 0) {
					h2Stmt.executeBatch();
				}
				batchSize++;
			}
			h2Stmt.executeBatch();
			conn.commit();
		} finally {
			if (h2Stmt != null) {
				h2Stmt.close();
			}
		}
	}

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

}
