/*
 * Holds a dataset node's configuration as a mutable Serializable bean: source identity, columns,
 * reader options, sync and merge settings, index and staging flags, and preview rows. Defaults are
 * set at declaration: FULL sync mode, modified true, index on primary key true, staging true.
 * previewData, tempChildren and metadataLoadErrorMessage are transient, so Java serialization
 * drops them. Loaders fill them at runtime, as SqlDataLoader does with preview rows and columns.
 */
package com.mivirel.reporting.dataset.nodes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataNode implements IDataNode {

	private static final long serialVersionUID = 1L;
	
	private String logicalTableKey;
	private String name;
	private String description;
	private String connectorType;
	/**
	 * Starts as an empty map, so getReaderOptions never returns null unless a caller sets null.
	 */
	private Map<String, Object> readerOptions = new HashMap<>();
	/**
	 * Initialised here, so addColumn works on a fresh node. addColumn appends to whichever list is
	 * currently set.
	 */
	private List<NodeColumn> columns = new ArrayList<NodeColumn>();

	/**
	 * Default sync mode for new nodes.
	 */
	private String dataLoadSyncMode = "FULL";
	private String incrementalColumnName;
	private List<String> primaryKeyColumns;
	/**
	 * Filled by loaders as rows of string values. Being transient, it is lost when the node is
	 * Java-serialized.
	 */
	private transient List<String[]> previewData;
	private String tableName;
	private String stagingTableName;
	private String mergeSqlCommands;
	/**
	 * Starts true, so a newly built node counts as modified.
	 */
	private boolean modified = true;
	private boolean indexOnIncrementColumn = false;
	private boolean indexOnPrimaryKey = true;
	private boolean enableCustomMergeSqlCommands = false;
	private int totalRows = 0;
	/**
	 * Defaults to true. ReportNode's constructors turn it off.
	 */
	private boolean staging = true;

	@JsonIgnore
	private transient List<DataNode> tempChildren;
	
	/**
	 * Transient, so an error message recorded during metadata loading does not survive Java
	 * serialization.
	 */
	private transient String metadataLoadErrorMessage;
	
	public DataNode() {
		
	}
	
	public DataNode(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getLogicalTableKey() {
		return logicalTableKey;
	}

	public void setLogicalTableKey(String logicalTableKey) {
		this.logicalTableKey = logicalTableKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getConnectorType() {
		return connectorType;
	}

	public void setConnectorType(String connectorType) {
		this.connectorType = connectorType;
	}

	public Map<String, Object> getReaderOptions() {
		return readerOptions;
	}

	public void setReaderOptions(Map<String, Object> readerOptions) {
		this.readerOptions = readerOptions;
	}

	/**
	 * Returns the live list, not a copy. SqlDataLoader clears it and refills it through addColumn.
	 */
	public List<NodeColumn> getColumns() {
		return columns;
	}

	public void setColumns(List<NodeColumn> columns) {
		this.columns = columns;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getDataLoadSyncMode() {
		return dataLoadSyncMode;
	}

	public void setDataLoadSyncMode(String dataLoadSyncMode) {
		this.dataLoadSyncMode = dataLoadSyncMode;
	}

	public String getStagingTableName() {
		return stagingTableName;
	}

	public void setStagingTableName(String stagingTableName) {
		this.stagingTableName = stagingTableName;
	}

	public String getMergeSqlCommands() {
		return mergeSqlCommands;
	}

	public void setMergeSqlCommands(String mergeSqlCommands) {
		this.mergeSqlCommands = mergeSqlCommands;
	}

	public List<String[]> getPreviewData() {
		return previewData;
	}

	public void setPreviewData(List<String[]> previewData) {
		this.previewData = previewData;
	}

	public void addColumn(NodeColumn column) {
		columns.add(column);
	}

	public String getIncrementalColumnName() {
		return incrementalColumnName;
	}

	public void setIncrementalColumnName(String incrementalColumnName) {
		this.incrementalColumnName = incrementalColumnName;
	}

	public List<String> getPrimaryKeyColumns() {
		return primaryKeyColumns;
	}

	public void setPrimaryKeyColumns(List<String> primaryKeyColumns) {
		this.primaryKeyColumns = primaryKeyColumns;
	}

	public List<DataNode> getTempChildren() {
		return tempChildren;
	}

	public void setTempChildren(List<DataNode> tempChildren) {
		this.tempChildren = tempChildren;
	}

	/**
	 * Creates the list on first use, since tempChildren starts null.
	 */
	public void addTempChildren(DataNode dataNode) {
		if (tempChildren == null)
			tempChildren = new ArrayList<DataNode>();
		tempChildren.add(dataNode);

	}
	
	public String getMetadataLoadErrorMessage() {
		return metadataLoadErrorMessage;
	}

	public void setMetadataLoadErrorMessage(String metadataLoadErrorMessage) {
		this.metadataLoadErrorMessage = metadataLoadErrorMessage;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isIndexOnIncrementColumn() {
		return indexOnIncrementColumn;
	}

	public void setIndexOnIncrementColumn(boolean indexOnIncrementColumn) {
		this.indexOnIncrementColumn = indexOnIncrementColumn;
	}

	public boolean isIndexOnPrimaryKey() {
		return indexOnPrimaryKey;
	}

	public void setIndexOnPrimaryKey(boolean indexOnPrimaryKey) {
		this.indexOnPrimaryKey = indexOnPrimaryKey;
	}

	public boolean isEnableCustomMergeSqlCommands() {
		return enableCustomMergeSqlCommands;
	}

	public void setEnableCustomMergeSqlCommands(boolean enableCustomMergeSqlCommands) {
		this.enableCustomMergeSqlCommands = enableCustomMergeSqlCommands;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public boolean isStaging() {
		return staging;
	}

	public void setStaging(boolean staging) {
		this.staging = staging;
	}
	
	

}
