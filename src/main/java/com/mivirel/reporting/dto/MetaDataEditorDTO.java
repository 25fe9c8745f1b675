/*
 * Represents one node of an editable metadata tree: children holds nested nodes of the same type,
 * which makes the structure recursive, and properties holds the node's key-value settings.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class MetaDataEditorDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only through its setter; neither constructor fills it, so nodes built from children and
	 * properties start with a null key.
	 */
	private String objectKey;
	
	/*
	 * Editor fields- hold the tree recursive structure
	 */
	private List<MetaDataEditorDTO> children;
	/*
	 * Editor fields- hold the tree node properties 
	 */
	private Map<String, Object> properties;
	
	public MetaDataEditorDTO() {
	}

	/**
	 * Keeps the given list and map references as they are, so later changes made through them show
	 * in this node.
	 */
	public MetaDataEditorDTO(List<MetaDataEditorDTO> children, Map<String, Object> properties) {
		this.children = children;
		this.properties = properties;
	}

	public List<MetaDataEditorDTO> getChildren() {
		return children;
	}
	public void setChildren(List<MetaDataEditorDTO> children) {
		this.children = children;
	}
	public Map<String, Object> getProperties() {
		return properties;
	}
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	/**
	 * @return the objectKey
	 */
	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}
	
	

}
