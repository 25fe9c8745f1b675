/*
 * Describes one source to turn into tables, together with the keys those tables get. The
 * three-argument constructor sets only schema, object name and type, and every other field,
 * columnNames included, starts null and is filled by setters or by JSON binding, which skips
 * unknown fields. No field depends on another here, so what kind of source an instance stands for
 * follows only from which fields a caller has set.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.io.Serializable;
import java.util.List;

/**
 * A table, view or SQL query to model: the database object (schema, name, type) or the query, the
 * names to give the tables it becomes, and where it came from (uploaded file, data node, report).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SqlObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String schemaName;
	private String objectName;
	private String objectType;
	private String uploadFileName;
	private String uploadFileDesc;
	/**
	 * Query text stored as given; nothing here parses or validates it.
	 */
	private String sqlQuery;
	/**
	 * The three keys are plain strings, and nothing here makes them unique, non-empty or
	 * consistent with one another.
	 */
	private String physicalTableKey;
	private String logicalTableKey;
	private String categoryKey;
	private String nodeType;
	/**
	 * Null until set, not an empty list, so callers must check for null before iterating.
	 */
	private List<String> columnNames;
	/**
	 * dataNode and clientQueryModel are held by reference, so Java serialisation of a SqlObject
	 * also writes them, and it fails with NotSerializableException if either one is set but not
	 * Serializable.
	 */
	private DataNode dataNode;
	private ClientQueryModel clientQueryModel;
	private FileMetaDataDTO fileMetaDataDTO;

	public SqlObject() {
	}

	/**
	 * Sets only the three database object fields; the query, keys, column names and source links
	 * stay null.
	 */
	public SqlObject(String schemaName, String objectName, String objectType) {
		this.schemaName = schemaName;
		this.objectName = objectName;
		this.objectType = objectType;
	}

	public String getSchemaName() {
		return schemaName;
	}

	public void setSchemaName(String schemaName) {
		this.schemaName = schemaName;
	}

	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getUploadFileName() {
		return uploadFileName;
	}

	public void setUploadFileName(String uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public String getUploadFileDesc() {
		return uploadFileDesc;
	}

	public void setUploadFileDesc(String uploadFileDesc) {
		this.uploadFileDesc = uploadFileDesc;
	}

	public String getSqlQuery() {
		return sqlQuery;
	}

	public void setSqlQuery(String sqlQuery) {
		this.sqlQuery = sqlQuery;
	}

	public String getPhysicalTableKey() {
		return physicalTableKey;
	}

	public void setPhysicalTableKey(String physicalTableKey) {
		this.physicalTableKey = physicalTableKey;
	}

	public String getLogicalTableKey() {
		return logicalTableKey;
	}

	public void setLogicalTableKey(String logicalTableKey) {
		this.logicalTableKey = logicalTableKey;
	}

	public String getCategoryKey() {
		return categoryKey;
	}

	public void setCategoryKey(String categoryKey) {
		this.categoryKey = categoryKey;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public List<String> getColumnNames() {
		return columnNames;
	}

	public void setColumnNames(List<String> columnNames) {
		this.columnNames = columnNames;
	}

	public DataNode getDataNode() {
		return dataNode;
	}

	public void setDataNode(DataNode dataNode) {
		this.dataNode = dataNode;
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	public FileMetaDataDTO getFileMetaDataDTO() {
		return fileMetaDataDTO;
	}

	public void setFileMetaDataDTO(FileMetaDataDTO fileMetaDataDTO) {
		this.fileMetaDataDTO = fileMetaDataDTO;
	}
}
