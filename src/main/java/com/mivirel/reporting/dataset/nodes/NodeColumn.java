package com.mivirel.reporting.dataset.nodes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A column of a data node: its label (name, description), DataType name, source column name, position
 * or path in the source, and reader properties such as dateFormat, thousandSeparator and
 * decimalSeparator. properties starts empty.
 */
public class NodeColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private String datatype;
	private String columnName;
	private int columnIndex;
	private String pathExpression;
	private String logicalColumnKey;
	private Map<String, Object> properties = new HashMap<>();

	public NodeColumn() {
	}

	public NodeColumn(String name, String description, String datatype, String columnName) {
		this.name = name;
		this.description = description;
		this.datatype = datatype;
		this.columnName = columnName;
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

	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	public String getPathExpression() {
		return pathExpression;
	}

	public void setPathExpression(String pathExpression) {
		this.pathExpression = pathExpression;
	}

	public String getLogicalColumnKey() {
		return logicalColumnKey;
	}

	public void setLogicalColumnKey(String logicalColumnKey) {
		this.logicalColumnKey = logicalColumnKey;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * The SimpleDateFormat pattern date values of this column are read with: the dateFormat property,
	 * or the format the file loader writes Excel dates in (with the time for DATETIME columns).
	 */
	@JsonIgnore
	public String getConvertedDateFormat() {
		String dateFormat = properties != null ? (String) properties.get("dateFormat") : null;
		if (StringUtils.isNotBlank(dateFormat)) {
			return dateFormat;
		}
		return DataType.DATETIME.getName().equals(datatype) ? "dd-MMM-yyyy HH:mm:ss" : "dd-MMM-yyyy";
	}
}
