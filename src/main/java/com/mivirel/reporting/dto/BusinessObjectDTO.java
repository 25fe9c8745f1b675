/*
 * Flattens a business object's raw property maps into plain display fields. Both constructors copy
 * ids, creator, modification date and optional security id directly. They then pull the
 * default-locale text out of the LocalizedString values stored under "name" and "description".
 * Roles and users are never filled by a constructor and must be set afterwards through their
 * setters.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class BusinessObjectDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;

	private String name;

	private String description;

	private String logicalModelName;

	private Long logicalModelId;

	private String domainName;

	private Long domainId;

	private String createdBy;

	private Date lastModifiedDate;

	/**
	 * Filled only through setBusinessObjectRoles; both constructors leave it null.
	 */
	Set<Role> businessObjectRoles;

	/**
	 * Filled only through setBusinessObjectUsers; both constructors leave it null.
	 */
	Set<User> businessObjectUsers;

	private Long securityId;

	public BusinessObjectDTO() {
	}

	/**
	 * Each of the three maps is optional: a null map, or a missing key, leaves the matching name
	 * or description field null instead of failing. A value stored under "name" or "description"
	 * that is not a LocalizedString throws ClassCastException at the cast. For example, if
	 * properties holds only "name", then name gets that entry's default-locale string and
	 * description stays null.
	 */
	public BusinessObjectDTO(Long id, Long logicalModelId,
			Map<String, Object> logicalModelprops, Long domainId,
			Map<String, Object> domainProps, Map<String, Object> properties,
			String createdBy, Date lastModifiedDate, Long securityId) {
		this.id = id;
		this.logicalModelId = logicalModelId;
		this.domainId = domainId;
		this.createdBy = createdBy;
		this.lastModifiedDate = lastModifiedDate;
		this.securityId = securityId;

		// Only the "name" entry of the logical model's map is read; any other keys are ignored.
		if (logicalModelprops != null) {
			LocalizedString modelLocalizedString = (LocalizedString) logicalModelprops
					.get("name");

			if (modelLocalizedString != null)
				this.logicalModelName = modelLocalizedString
						.getDefaultLocaleString();
		}

		// Same lookup as for the logical model, applied to the domain's map to fill domainName.
		if (domainProps != null) {
			LocalizedString domainLocalizedString = (LocalizedString) domainProps
					.get("name");

			if (domainLocalizedString != null)
				this.domainName = domainLocalizedString.getDefaultLocaleString();
		}

		// Both entries are read up front so each field can be filled independently; a missing
		// description does not block the name.
		if (properties != null) {
			LocalizedString nameLocalizedString = (LocalizedString) properties
					.get("name");
			LocalizedString descLocalizedString = (LocalizedString) properties
					.get("description");
			if (nameLocalizedString != null)
				this.name = ((LocalizedString) properties.get("name"))
						.getDefaultLocaleString();
			if (descLocalizedString != null)
				this.description = properties.get("description") != null ? ((LocalizedString) properties
						.get("description")).getDefaultLocaleString() : null;
		}
	}

	/**
	 * Same as the full constructor with securityId left null.
	 */
	public BusinessObjectDTO(Long id, Long logicalModelId,
			Map<String, Object> logicalModelprops, Long domainId,
			Map<String, Object> domainProps, Map<String, Object> properties,
			String createdBy, Date lastModifiedDate) {

		this(id, logicalModelId, logicalModelprops, domainId, domainProps,
				properties, createdBy, lastModifiedDate, null);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getLogicalModelName() {
		return logicalModelName;
	}

	public void setLogicalModelName(String logicalModelName) {
		this.logicalModelName = logicalModelName;
	}

	public Long getLogicalModelId() {
		return logicalModelId;
	}

	public void setLogicalModelId(Long logicalModelId) {
		this.logicalModelId = logicalModelId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public Set<Role> getBusinessObjectRoles() {
		return businessObjectRoles;
	}

	public void setBusinessObjectRoles(Set<Role> businessObjectRoles) {
		this.businessObjectRoles = businessObjectRoles;
	}

	public Set<User> getBusinessObjectUsers() {
		return businessObjectUsers;
	}

	public void setBusinessObjectUsers(Set<User> businessObjectUsers) {
		this.businessObjectUsers = businessObjectUsers;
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

	public Long getSecurityId() {
		return securityId;
	}

	public void setSecurityId(Long securityId) {
		this.securityId = securityId;
	}

}
