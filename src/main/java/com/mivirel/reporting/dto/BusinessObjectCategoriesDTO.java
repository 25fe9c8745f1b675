/*
 * Each node carries its own children list, security list and flags, which makes the structure a
 * recursive tree. Jackson reads and writes it, skipping any unknown property the client sends.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the business object editor tree: the business object itself, a category (node type 10)
 * or a column (node type 8). Ids of zero or less mark nodes created in the editor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BusinessObjectCategoriesDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String text;
	private int nodeType;
	private int categoryType;
	private Long columnId;
	/**
	 * Starts false rather than null, so a node built on the server reads as not loaded until a
	 * setter changes it; a JSON null still sets it to null.
	 */
	private Boolean loaded = false;
	private boolean modified;
	/**
	 * Created non-null so a node without security settings still has an empty list object; an
	 * explicit null in the JSON replaces it with null.
	 */
	private MetaObjectSecurityListDTO securityList = new MetaObjectSecurityListDTO();
	/**
	 * Starts empty, so a leaf is sent as an empty array rather than null. Each child is this same
	 * type.
	 */
	private List<BusinessObjectCategoriesDTO> children = new ArrayList<>();

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public Long getColumnId() {
		return columnId;
	}

	public void setColumnId(Long columnId) {
		this.columnId = columnId;
	}

	public Boolean getLoaded() {
		return loaded;
	}

	public void setLoaded(Boolean loaded) {
		this.loaded = loaded;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public MetaObjectSecurityListDTO getSecurityList() {
		return securityList;
	}

	public void setSecurityList(MetaObjectSecurityListDTO securityList) {
		this.securityList = securityList;
	}

	public List<BusinessObjectCategoriesDTO> getChildren() {
		return children;
	}

	public void setChildren(List<BusinessObjectCategoriesDTO> children) {
		this.children = children;
	}
}
