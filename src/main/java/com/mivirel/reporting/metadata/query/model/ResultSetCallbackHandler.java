/*
 * Callback that receives a JDBC result set and may throw SQLException.
 */
package com.mivirel.reporting.metadata.query.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetCallbackHandler {
	void processResultSet( ResultSet result ) throws SQLException;
}
