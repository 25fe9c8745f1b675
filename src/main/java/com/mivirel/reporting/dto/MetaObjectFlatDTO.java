/*
 * Holds one meta-object row's columns plus a map of its properties. The thirteen-argument
 * constructor builds it in one step, and setProperties adds the map afterwards. It has no
 * no-argument constructor, so that constructor is the only way to create one.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * One orb_meta_object row with its deserialised properties, as MetaFlatService writes it into the
 * flat property tables.
 */
public class MetaObjectFlatDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	/**
	 * objType is a primitive int while the other numeric columns are boxed, so a null object type
	 * cannot be held here, and passing a null Integer to the constructor throws on unboxing.
	 */
	private int objType;
	private Long tenantId;
	private Long createdBy;
	/**
	 * The two Date fields keep the caller's Date objects as given. java.util.Date is mutable, so
	 * changing a returned reference also changes this DTO.
	 */
	private Date createdDate;
	private Long lastModifiedBy;
	private Date lastModifiedDate;
	/**
	 * objVersion is a boxed Integer and may be null, unlike objType.
	 */
	private Integer objVersion;
	private String objectKey;
	private Long parentId;
	private Long inheritedMetaObjectId;
	private Long parentMetaObjectId;
	private Long physicalMetaObjectId;
	/**
	 * properties is the only field the constructor does not set, so it is null until setProperties
	 * is called, and a reader has to handle null before iterating it.
	 */
	private Map<String, Object> properties;

	/**
	 * The arguments follow the field order without properties. The last four are consecutive Long
	 * ids, so the compiler cannot catch two of them being swapped.
	 */
	public MetaObjectFlatDTO(Long id, int objType, Long tenantId, Long createdBy, Date createdDate, Long lastModifiedBy,
			Date lastModifiedDate, Integer objVersion, String objectKey, Long parentId, Long inheritedMetaObjectId,
			Long parentMetaObjectId, Long physicalMetaObjectId) {
		this.id = id;
		this.objType = objType;
		this.tenantId = tenantId;
		this.createdBy = createdBy;
		this.createdDate = createdDate;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedDate = lastModifiedDate;
		this.objVersion = objVersion;
		this.objectKey = objectKey;
		this.parentId = parentId;
		this.inheritedMetaObjectId = inheritedMetaObjectId;
		this.parentMetaObjectId = parentMetaObjectId;
		this.physicalMetaObjectId = physicalMetaObjectId;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public Long getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(Long lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Integer getObjVersion() {
		return objVersion;
	}

	public void setObjVersion(Integer objVersion) {
		this.objVersion = objVersion;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Long getInheritedMetaObjectId() {
		return inheritedMetaObjectId;
	}

	public void setInheritedMetaObjectId(Long inheritedMetaObjectId) {
		this.inheritedMetaObjectId = inheritedMetaObjectId;
	}

	public Long getParentMetaObjectId() {
		return parentMetaObjectId;
	}

	public void setParentMetaObjectId(Long parentMetaObjectId) {
		this.parentMetaObjectId = parentMetaObjectId;
	}

	public Long getPhysicalMetaObjectId() {
		return physicalMetaObjectId;
	}

	public void setPhysicalMetaObjectId(Long physicalMetaObjectId) {
		this.physicalMetaObjectId = physicalMetaObjectId;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
