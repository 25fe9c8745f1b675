/*
 * The constructors differ in their sources: a property map alone, plus a leaf flag or a data
 * source id, a LogicalModel alone, or a Domain with its LogicalModel. copyLogicalModel overwrites
 * properties with the logical model's map, so the order of these steps decides which map survives.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A meta object (folder, category, business object, domain, logical or physical model, report) as
 * the forms and lists load it. Name and description are the default-locale texts of its "name" and
 * "description" properties. For a business object the logical model and domain above it are filled
 * in, and properties then holds the logical model's properties. Equal ids make equal DTOs.
 */
public class MetaObjectModelDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	@NoHtmlScriptAllowed
	private String name;

	@NoHtmlScriptAllowed
	private String description;

	private Long dataSourceId;
	private boolean leaf;
	private Map<String, Object> properties;
	private Long logicalModelId;
	private String logicalModelName;
	private String queryExecutorName;
	private Long domainId;
	private String domainName;
	private String domainKey;
	private String domainType;
	private Long createdBy;

	public MetaObjectModelDTO() {
	}

	/**
	 * Reads "name" and "description" by casting them to LocalizedString, so any other type under
	 * either key throws ClassCastException. A missing key or a null map leaves that text null.
	 */
	public MetaObjectModelDTO(Long id, Map<String, Object> properties) {
		this.id = id;
		this.properties = properties;
		if (properties != null) {
			LocalizedString localizedName = (LocalizedString) properties.get("name");
			LocalizedString localizedDescription = (LocalizedString) properties.get("description");
			this.name = localizedName != null ? localizedName.getDefaultLocaleString() : null;
			this.description = localizedDescription != null ? localizedDescription.getDefaultLocaleString() : null;
		}
	}

	/**
	 * leaf is "Y" for objects without children, such as physical columns.
	 */
	public MetaObjectModelDTO(Long id, Map<String, Object> properties, String leaf) {
		this(id, properties);
		// Only the exact string "Y" sets leaf. null, "N", "y" or any other value leave it false.
		this.leaf = "Y".equals(leaf);
	}

	public MetaObjectModelDTO(Long id, Map<String, Object> properties, Long dataSourceId) {
		this(id, properties);
		this.dataSourceId = dataSourceId;
	}

	/**
	 * id comes from the argument, not from the model. Name and description are never set here, so
	 * they stay null, and properties becomes the logical model's map.
	 */
	public MetaObjectModelDTO(Long id, LogicalModel logicalModel) {
		this.id = id;
		copyLogicalModel(logicalModel);
	}

	/**
	 * The two-argument constructor runs first, so name and description come from the given map,
	 * and then copyLogicalModel replaces properties. A null domain or logicalModel throws
	 * NullPointerException. domainType is null when the domain has no type and its code otherwise.
	 */
	public MetaObjectModelDTO(Long id, Map<String, Object> properties, Domain domain, LogicalModel logicalModel) {
		this(id, properties);
		copyLogicalModel(logicalModel);
		this.domainId = domain.getId();
		this.domainName = domain.getDefaultLocaleName();
		this.domainKey = domain.getObjectKey();
		this.domainType = domain.getDomainType() != null ? domain.getDomainType().getCode() : null;
		this.createdBy = domain.getCreatedBy();
	}

	/**
	 * Assigns the model's properties reference with no copy made here, replacing any map set
	 * before.
	 */
	private void copyLogicalModel(LogicalModel logicalModel) {
		this.logicalModelId = logicalModel.getId();
		this.logicalModelName = logicalModel.getDefaultLocaleName();
		this.queryExecutorName = logicalModel.getQueryExecName();
		this.properties = logicalModel.getProperties();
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

	public Long getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public Long getLogicalModelId() {
		return logicalModelId;
	}

	public void setLogicalModelId(Long logicalModelId) {
		this.logicalModelId = logicalModelId;
	}

	public String getLogicalModelName() {
		return logicalModelName;
	}

	public void setLogicalModelName(String logicalModelName) {
		this.logicalModelName = logicalModelName;
	}

	public String getQueryExecutorName() {
		return queryExecutorName;
	}

	public void setQueryExecutorName(String queryExecutorName) {
		this.queryExecutorName = queryExecutorName;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainKey() {
		return domainKey;
	}

	public void setDomainKey(String domainKey) {
		this.domainKey = domainKey;
	}

	public String getDomainType() {
		return domainType;
	}

	public void setDomainType(String domainType) {
		this.domainType = domainType;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof MetaObjectModelDTO)) {
			return false;
		}
		// Two DTOs are equal when their ids are equal, including when both ids are null, so
		// unsaved DTOs with null ids all count as equal in sets and maps.
		return Objects.equals(id, ((MetaObjectModelDTO) obj).id);
	}

	@Override
	public int hashCode() {
		// Hashes only id, to match equals. Changing id while the DTO is a HashSet member or
		// HashMap key leaves it stored under the old hash.
		return Objects.hashCode(id);
	}
}
