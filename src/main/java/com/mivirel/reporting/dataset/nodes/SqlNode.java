/*
 * Holds one SQL-backed data node. The fields cover the query, where it runs (dataSourceKey or
 * physicalModelId, plus connectionName), its named parameters and the preview size. They also
 * cover executedQuery, usedTables and lastRefreshDate. Every field is set through setters with no
 * checks or derived values, so keeping them consistent is up to the callers.
 */
package com.mivirel.reporting.dataset.nodes;

import com.mivirel.reporting.metadata.query.model.Parameter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A data node read by a SQL query on a data source (by key, or through a physical model). The query
 * may use named parameters and ${lastRefreshDate}. previewRowCount limits the preview rows: 0 reads
 * only the columns, -1 runs the query as it is.
 */
public class SqlNode extends DataNode {

	private static final long serialVersionUID = 1L;

	private String sql;
	private String dataSourceKey;
	private Long physicalModelId;
	private String connectionName;
	/**
	 * params starts as an empty map, so a new node can take parameters without a null check.
	 * setParams can still replace it with null. usedTables, by contrast, starts null.
	 */
	private Map<String, Parameter> params = new HashMap<>();
	/**
	 * Left unset, this int is 0, so by the rule above a new SqlNode previews only the columns
	 * until a row count is set.
	 */
	private int previewRowCount;
	private String executedQuery;
	private List<String> usedTables;
	/**
	 * The setter keeps the caller's Date object, so changing that Date afterwards changes this
	 * node's value too.
	 */
	private Date lastRefreshDate;

	public SqlNode() {
		super();
	}

	public SqlNode(String name, String description) {
		super(name, description);
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public String getDataSourceKey() {
		return dataSourceKey;
	}

	public void setDataSourceKey(String dataSourceKey) {
		this.dataSourceKey = dataSourceKey;
	}

	public Long getPhysicalModelId() {
		return physicalModelId;
	}

	public void setPhysicalModelId(Long physicalModelId) {
		this.physicalModelId = physicalModelId;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public Map<String, Parameter> getParams() {
		return params;
	}

	public void setParams(Map<String, Parameter> params) {
		this.params = params;
	}

	public int getPreviewRowCount() {
		return previewRowCount;
	}

	public void setPreviewRowCount(int previewRowCount) {
		this.previewRowCount = previewRowCount;
	}

	public String getExecutedQuery() {
		return executedQuery;
	}

	public void setExecutedQuery(String executedQuery) {
		this.executedQuery = executedQuery;
	}

	public List<String> getUsedTables() {
		return usedTables;
	}

	public void setUsedTables(List<String> usedTables) {
		this.usedTables = usedTables;
	}

	public Date getLastRefreshDate() {
		return lastRefreshDate;
	}

	public void setLastRefreshDate(Date lastRefreshDate) {
		this.lastRefreshDate = lastRefreshDate;
	}
}
