package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.HashMap;
import java.util.Map;

/**
 * Transfer form of a MetaObject for export and import (XStream alias "mo"). References to other
 * meta objects travel as their object keys, and import resolves them back by key.
 */
public class TransMetaObject implements ITransBase {

	private static final long serialVersionUID = 1L;

	private String objectKey;
	/**
	 * The MetaObjectType code of the exported object, 0 when unset.
	 */
	private int objType;
	/**
	 * The child properties of the meta object (name, description and the rest). Starts empty; the
	 * setter keeps the passed map itself.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();
	private String inheritedMetaObjectKey;
	private String parentMetaObjectKey;
	private String physicalMetaObjectKey;

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public String getInheritedMetaObjectKey() {
		return inheritedMetaObjectKey;
	}

	public void setInheritedMetaObjectKey(String inheritedMetaObjectKey) {
		this.inheritedMetaObjectKey = inheritedMetaObjectKey;
	}

	public String getParentMetaObjectKey() {
		return parentMetaObjectKey;
	}

	public void setParentMetaObjectKey(String parentMetaObjectKey) {
		this.parentMetaObjectKey = parentMetaObjectKey;
	}

	public String getPhysicalMetaObjectKey() {
		return physicalMetaObjectKey;
	}

	public void setPhysicalMetaObjectKey(String physicalMetaObjectKey) {
		this.physicalMetaObjectKey = physicalMetaObjectKey;
	}

	@Override
	public String toString() {
		return "TransMetaObject [objectKey=" + objectKey + ", objType=" + objType + ", properties=" + properties
				+ ", inheritedMetaObjectKey=" + inheritedMetaObjectKey + ", parentMetaObjectKey="
				+ parentMetaObjectKey + ", physicalMetaObjectKey=" + physicalMetaObjectKey + "]";
	}

}
