/*
 * Groups the descriptive data of one report for transfer: its ids, keys and names, the business
 * object, logical model and domain it belongs to, its parent and base report, audit fields, type,
 * icon, and the users and roles it is shared with. It has only the implicit no-argument
 * constructor and plain accessors, so every field is null until its setter runs.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ReportDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long metaObjectId;
	private String name;
	private String description;
	private String reportKey;
	private Long businessObjectId;
	private String businessObjectKey;
	private String businessObjectName;
	private Long logicalModelId;
	private String logicalModelKey;
	private String logicalModelName;
	/**
	 * The property name comes from getDomanId and setDomanId, so renaming this field and its
	 * accessors changes the property name seen by anything that reads it through them.
	 */
	private Long domanId;
	private String domainName;
	/**
	 * createdBy and lastModifiedBy hold plain strings rather than User objects, unlike
	 * sharedUsers.
	 */
	private String createdBy;
	/**
	 * Both dates are mutable java.util.Date objects passed in and out as the same instance, so a
	 * caller changing one changes this object too.
	 */
	private Date lastModifiedDate;
	private Date creationDate;
	/**
	 * parentId and parentName, like the id, key and name fields for business object and logical
	 * model, are set separately; nothing here keeps them in step.
	 */
	private Long parentId;
	private String parentName;
	private Long baseReportId;
	/**
	 * reportType, widgetType and iconCls are free strings; no set of allowed values is checked
	 * here.
	 */
	private String reportType;
	private String iconCls;
	/**
	 * The lists are stored and returned by reference; for Java serialization of this object, User
	 * and Role must be serializable too.
	 */
	private List<User> sharedUsers;
	private List<Role> sharedRoles;
	private String widgetType;
	private String lastModifiedBy;
	
	public Long getMetaObjectId() {
		return metaObjectId;
	}
	public void setMetaObjectId(Long metaObjectId) {
		this.metaObjectId = metaObjectId;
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
	public String getReportKey() {
		return reportKey;
	}
	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}
	public Long getBusinessObjectId() {
		return businessObjectId;
	}
	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}
	public String getBusinessObjectKey() {
		return businessObjectKey;
	}
	public void setBusinessObjectKey(String businessObjectKey) {
		this.businessObjectKey = businessObjectKey;
	}
	public String getBusinessObjectName() {
		return businessObjectName;
	}
	public void setBusinessObjectName(String businessObjectName) {
		this.businessObjectName = businessObjectName;
	}
	public Long getLogicalModelId() {
		return logicalModelId;
	}
	public void setLogicalModelId(Long logicalModelId) {
		this.logicalModelId = logicalModelId;
	}
	public String getLogicalModelKey() {
		return logicalModelKey;
	}
	public void setLogicalModelKey(String logicalModelKey) {
		this.logicalModelKey = logicalModelKey;
	}
	public String getLogicalModelName() {
		return logicalModelName;
	}
	public void setLogicalModelName(String logicalModelName) {
		this.logicalModelName = logicalModelName;
	}
	public Long getDomanId() {
		return domanId;
	}
	public void setDomanId(Long domanId) {
		this.domanId = domanId;
	}
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
	public String getCreatedBy() {
		return createdBy;
	}
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}
	
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}
	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
	public Date getCreationDate() {
		return creationDate;
	}
	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}
	public Long getParentId() {
		return parentId;
	}
	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}
	public Long getBaseReportId() {
		return baseReportId;
	}
	public void setBaseReportId(Long baseReportId) {
		this.baseReportId = baseReportId;
	}
	public String getParentName() {
		return parentName;
	}
	public void setParentName(String parentName) {
		this.parentName = parentName;
	}
	public List<User> getSharedUsers() {
		return sharedUsers;
	}
	public void setSharedUsers(List<User> sharedUsers) {
		this.sharedUsers = sharedUsers;
	}
	public List<Role> getSharedRoles() {
		return sharedRoles;
	}
	public void setSharedRoles(List<Role> sharedRoles) {
		this.sharedRoles = sharedRoles;
	}
	
	
	public String getReportType() {
		return reportType;
	}
	public void setReportType(String reportType) {
		this.reportType = reportType;
	}
	public String getIconCls() {
		return iconCls;
	}
	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}
	public String getWidgetType() {
		return widgetType;
	}
	public void setWidgetType(String widgetType) {
		this.widgetType = widgetType;
	}
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}
	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}
}
