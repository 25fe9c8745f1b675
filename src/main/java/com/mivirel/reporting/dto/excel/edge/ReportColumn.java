/*
 * Describes one report column by its category, column and logical column ids, dimension, name and
 * data type, plus two flags. The flags are boxed Booleans, so each can be true, false or unset.
 */
package com.mivirel.reporting.dto.excel.edge;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.io.Serializable;

public class ReportColumn implements Serializable{
	
	private static final long serialVersionUID= 1L;
	   
	private Long categoryId;
	private Long columnId;
	private DataType datatype;
	private String dimension;
	private Long logicalColumnId;
	private String name;
	/**
	 * A boxed Boolean that starts as null; unboxing it to a boolean before it is set throws a
	 * NullPointerException.
	 */
	private Boolean isFileAttached;
	/**
	 * Null until set, like isFileAttached, so callers must check for null before they treat it as
	 * true or false.
	 */
	private Boolean isHtmlEncoded;
	
	public ReportColumn() {
		super();
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public Long getColumnId() {
		return columnId;
	}

	public String getDimension() {
		return dimension;
	}

	public Long getLogicalColumnId() {
		return logicalColumnId;
	}

	public String getName() {
		return name;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public void setColumnId(Long columnId) {
		this.columnId = columnId;
	}

	public void setDimension(String dimension) {
		this.dimension = dimension;
	}

	public void setLogicalColumnId(Long logicalColumnId) {
		this.logicalColumnId = logicalColumnId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DataType getDatatype() {
		return datatype;
	}

	public void setDatatype(DataType datatype) {
		this.datatype = datatype;
	}

	/**
	 * Named getIsFileAttached, not isFileAttached, because the field already starts with "is" and
	 * the type is boxed.
	 */
	public Boolean getIsFileAttached() {
		return isFileAttached;
	}

	public void setIsFileAttached(Boolean isFileAttached) {
		this.isFileAttached = isFileAttached;
	}

	public Boolean getIsHtmlEncoded() {
		return isHtmlEncoded;
	}

	public void setIsHtmlEncoded(Boolean isHtmlEncoded) {
		this.isHtmlEncoded = isHtmlEncoded;
	}

	/**
	 * Prints all eight fields in declaration order; unset fields appear as the text null.
	 */
	@Override
	public String toString() {
		return "ReportColumn [categoryId=" + categoryId + ", columnId=" + columnId + ", datatype=" + datatype
				+ ", dimension=" + dimension + ", logicalColumnId=" + logicalColumnId + ", name=" + name
				+ ", isFileAttached=" + isFileAttached + ", isHtmlEncoded=" + isHtmlEncoded + "]";
	}

}
