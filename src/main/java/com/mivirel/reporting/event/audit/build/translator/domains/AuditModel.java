/*
 * Holds the before and after values of one audited change to a domain's physical model, filled
 * through the constructor or setters and read by DomainAuditTranslator when it builds change
 * items. Most getters replace null with a default so callers can compare and concatenate without
 * null checks: ids come back as -1 and names as an empty string, while the domains, permissions
 * and isDataSet are returned as stored.
 */
package com.mivirel.reporting.event.audit.build.translator.domains;

import com.mivirel.reporting.domain.metaobjects.business.Domain;

public class AuditModel {

	private Domain oldDomain;
	private Domain newDomain;
	private Long objectId;
	private boolean isDataSet;
	private String oldName;	
	private String permissions;
	private String newName;
	private Long userId;
	private Long tentantId;
	private Long oldDataSourceId;
	private Long newDataSourceId;
	
	public AuditModel() {
		
	}
	
	public AuditModel(String oldName, String newName, Long oldDataSourceId, Long newDataSourceId) {
		this.oldName = oldName;
		this.newName = newName;
		this.oldDataSourceId = oldDataSourceId;
		this.newDataSourceId = newDataSourceId;
	}
	public Domain getOldDomain() {
		return oldDomain;
	}

	public void setOldDomain(Domain oldDomain) {
		this.oldDomain = oldDomain;
	}

	public Domain getNewDomain() {
		return newDomain;
	}

	public void setNewDomain(Domain newDomain) {
		this.newDomain = newDomain;
	}

	public Long getObjectId() {
		// Null reads as -1, so callers cannot tell an unset id from a stored -1.
		return objectId==null ? Long.valueOf("-1") : objectId;
	}

	public void setObjectId(Long objectId) {
		this.objectId = objectId;
	}

	public boolean isDataSet() {
		return isDataSet;
	}

	public void setDataSet(boolean isDataSet) {
		this.isDataSet = isDataSet;
	}

	public String getOldName() {
		// Null reads as "", so a missing old name and a new name of "" count as unchanged in the
		// translator's rename check.
		return oldName==null ? "" : oldName;
	}

	public void setOldName(String oldName) {
		this.oldName = oldName;
	}

	public String getNewName() {
		return newName==null ? "" : newName;
	}

	public void setNewName(String newName) {
		this.newName = newName;
	}

	public Long getOldDataSourceId() {
		// With both ids null, both getters give -1 and the translator records no data-source
		// change; an old null and a new 5 gives a change from "-1" to "5".
		return oldDataSourceId==null ? Long.valueOf("-1") : oldDataSourceId;
	}

	public void setOldDataSourceId(Long oldDataSourceId) {
		this.oldDataSourceId = oldDataSourceId;
	}

	public Long getNewDataSourceId() {
		return newDataSourceId==null ? Long.valueOf("-1") : newDataSourceId;
	}

	public void setNewDataSourceId(Long newDataSourceId) {
		this.newDataSourceId = newDataSourceId;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public Long getUserId() {
		return userId==null ? Long.valueOf("-1") : userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getTentantId() {
		return tentantId==null ? Long.valueOf("-1") : tentantId;
	}

	public void setTentantId(Long tentantId) {
		this.tentantId = tentantId;
	}

}
