package com.mivirel.reporting.services;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * The rows of an executed report query, read from the JDBC result set: column names, each row by
 * index and as a case-insensitive map of column name to value, the row count, whether the row limit
 * cut the result, the executed SQL and its execution time.
 * <p>
 * Outside the "default" (date) mode, DATE and TIMESTAMP values are epoch milliseconds (read in
 * UTC), as the client and the internal data loader expect; in date mode (YARG outputs) they stay
 * date objects.
 */
public class OrbitQueryResult {

	private String[] columnNames = new String[0];
	private final List<Object[]> rowsByIndex = new ArrayList<>();
	private final List<SortedMap<String, Object>> rowMap = new ArrayList<>();
	private int rowCount;
	private boolean limitedByMaxRows;
	private final String executedQuery;
	private long executionTime;
	private String dataRefreshDate;

	/**
	 * A result whose rows went to a row callback handler: only the query, the time and the count.
	 */
	public OrbitQueryResult(String executedQuery, long executionTime, int rowCount) {
		this.executedQuery = executedQuery;
		this.executionTime = executionTime;
		this.rowCount = rowCount;
	}

	/**
	 * Reads the result set, skipping startRow rows and keeping at most maxRows rows (no limit when
	 * maxRows is not positive).
	 */
	public OrbitQueryResult(ResultSet rs, int startRow, int maxRows, String executedQuery, long executionTime,
			boolean dateMode) throws SQLException {
		this.executedQuery = executedQuery;
		this.executionTime = executionTime;

		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		columnNames = new String[columnCount];
		int[] columnTypes = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			columnNames[i] = metaData.getColumnLabel(i + 1);
			columnTypes[i] = metaData.getColumnType(i + 1);
		}

		for (int i = 0; i < startRow && rs.next(); i++) {
			// skip the rows before the start row
		}

		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		while ((maxRows <= 0 || rowCount < maxRows) && rs.next()) {
			Object[] row = new Object[columnCount];
			SortedMap<String, Object> mappedRow = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			for (int i = 0; i < columnCount; i++) {
				Object value = dateMode ? rs.getObject(i + 1) : getValue(rs, i + 1, columnTypes[i], utc);
				row[i] = value;
				mappedRow.put(columnNames[i], value);
			}
			rowsByIndex.add(row);
			rowMap.add(mappedRow);
			rowCount++;
		}
		limitedByMaxRows = maxRows > 0 && rowCount == maxRows;
	}

	private static Object getValue(ResultSet rs, int index, int columnType, Calendar utc) throws SQLException {
		if (columnType == Types.DATE) {
			java.sql.Date date = rs.getDate(index, utc);
			return date != null ? date.getTime() : null;
		}
		if (columnType == Types.TIMESTAMP) {
			java.sql.Timestamp timestamp = rs.getTimestamp(index, utc);
			return timestamp != null ? timestamp.getTime() : null;
		}
		return rs.getObject(index);
	}

	public String[] getColumnNames() {
		return columnNames;
	}

	public Object[][] getRowsByIndex() {
		return rowsByIndex.toArray(new Object[0][]);
	}

	/**
	 * @return the rows as maps of column name (case-insensitive) to value
	 */
	@SuppressWarnings("unchecked")
	public SortedMap<String, Object>[] getRows() {
		return rowMap.toArray(new SortedMap[0]);
	}

	/**
	 * @return the live list of rows as maps of column name (case-insensitive) to value
	 */
	@SuppressWarnings("unchecked")
	public <M extends Map<String, Object>> List<M> getRowMap() {
		return (List<M>) (List<?>) rowMap;
	}

	public int getRowCount() {
		return rowCount;
	}

	public boolean isLimitedByMaxRows() {
		return limitedByMaxRows;
	}

	public String getExecutedQuery() {
		return executedQuery;
	}

	public long getExecutionTime() {
		return executionTime;
	}

	public void setExecutionTime(long executionTime) {
		this.executionTime = executionTime;
	}

	public String getDataRefreshDate() {
		return dataRefreshDate;
	}

	public void setDataRefreshDate(String dataRefreshDate) {
		this.dataRefreshDate = dataRefreshDate;
	}
}
