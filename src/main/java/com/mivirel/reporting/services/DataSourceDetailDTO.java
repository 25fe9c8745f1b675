/*
 * Serializable bean carrying one pool's identity (id, name, key, dialect) and its three connection
 * counts. It has no logic and returns only what was set.
 */
package com.mivirel.reporting.services;

import java.io.Serializable;

/**
 * Connection pool state of the metadata pool or of one data source pool (Hikari MXBean counts).
 */
public class DataSourceDetailDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String dataSourceName;
	private String dataSourceKey;
	private String dialect;
	/**
	 * The counts are primitives and read 0 until set, which looks the same as a pool with no
	 * connections.
	 */
	private int activeConnections;
	private int idleConnections;
	/**
	 * Nothing here ties the total to active plus idle; each count is stored exactly as given.
	 */
	private int totalConnections;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getDataSourceKey() {
		return dataSourceKey;
	}

	public void setDataSourceKey(String dataSourceKey) {
		this.dataSourceKey = dataSourceKey;
	}

	public String getDialect() {
		return dialect;
	}

	public void setDialect(String dialect) {
		this.dialect = dialect;
	}

	public int getActiveConnections() {
		return activeConnections;
	}

	public void setActiveConnections(int activeConnections) {
		this.activeConnections = activeConnections;
	}

	public int getIdleConnections() {
		return idleConnections;
	}

	public void setIdleConnections(int idleConnections) {
		this.idleConnections = idleConnections;
	}

	public int getTotalConnections() {
		return totalConnections;
	}

	public void setTotalConnections(int totalConnections) {
		this.totalConnections = totalConnections;
	}
}
