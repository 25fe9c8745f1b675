/*
 * Serializable report transfer object that carries a report's identity, folder, domain, logical
 * model and business object references, its query model, audit stamps and a free-form properties
 * map. Conditional formats and drilldowns have no fields of their own. Their setters store lists
 * in the properties map under "cfrules" and "drilldowns", and their getters rebuild typed lists
 * from whatever sits under those keys. Because of this, the map is the one store that both routes
 * share, while most other members are plain accessors over private fields.
 */
package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptBean;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.dto.PropertiesNodeDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ClientReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportId;
	private Long folderId;
	private String name;
	private String description;
	private String configType;
	private String resultType;
	private String reportType;
	private Long domainId;
	private Long logicalModelId;
	private Long businessObjectId;
	private String businessObjectName;
	private String domainName;
	private String domainKey;
	private String domainType;
	private String logicalModelName;
	private ClientQueryModel clientQueryModel;
	/**
	 * Holds the "cfrules" and "drilldowns" lists used below. Replacing the map through
	 * setProperties replaces those lists too, and a null map makes the format and drilldown
	 * accessors throw NullPointerException.
	 */
	private Map<String, Object> properties = new HashMap<>();
	/**
	 * Unlike the maps, these lists start null, so callers must check before iterating.
	 */
	private List<PropertiesNodeDTO> changedNodes;
	private List<PropertiesNodeDTO> removedAttributes;
	private Map<String, Object> logicalModelProperties = new HashMap<>();
	private PublisherBand publisherBand;
	private ScriptBean scriptBean;
	private ConstraintGroup constraintGroup;
	private Long createdBy;
	private Date creationDate;
	private Long lastUpdatedBy;
	private Date lastUpdateDate;
	/**
	 * Starts false rather than null. Its accessors are named boSecurity, so accessor-based mapping
	 * sees that name rather than the capitalised field name.
	 */
	private Boolean BoSecurity = false;
	private CustomWidgetDTO customWidgetDTO;
	/**
	 * Java serialization skips this transient field, and field initializers do not run for
	 * deserialized Serializable objects, so after a round trip the map is null rather than empty.
	 */
	private transient Map<String, Object> externalParametersMap = new HashMap<>();
	private Long baseReportId;
	private String reportKey;
	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	public Long getReportId() {
		return reportId;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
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

	public String getConfigType() {
		return configType;
	}

	public void setConfigType(String configType) {
		this.configType = configType;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getReportType() {
		return reportType;
	}

	public void setReportType(String reportType) {
		this.reportType = reportType;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}

	public Long getLogicalModelId() {
		return logicalModelId;
	}

	public void setLogicalModelId(Long logicalModelId) {
		this.logicalModelId = logicalModelId;
	}

	public Long getBusinessObjectId() {
		return businessObjectId;
	}

	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public List<PropertiesNodeDTO> getChangedNodes() {
		return changedNodes;
	}

	public void setChangedNodes(List<PropertiesNodeDTO> changedNodes) {
		this.changedNodes = changedNodes;
	}

	public List<PropertiesNodeDTO> getRemovedAttributes() {
		return removedAttributes;
	}

	public void setRemovedAttributes(List<PropertiesNodeDTO> removedAttributes) {
		this.removedAttributes = removedAttributes;
	}

	@JsonIgnore
	public List<ConditionalFormat> getConidtionalFormats() {
		List<ConditionalFormat> conditionFormats = new ArrayList<>();
		// Unchecked cast: a value under "cfrules" that is not a List throws ClassCastException
		// here, while null passes and is then treated as empty.
		List<Object> cfRules = (List<Object>) properties.get("cfrules");
		ObjectMapper mapper = new ObjectMapper();
		if (CollectionUtils.isNotEmpty(cfRules)) {
			for (Object object : cfRules) {
				// convertValue throws IllegalArgumentException when an entry cannot be mapped to
				// ConditionalFormat, so one malformed rule fails the whole call.
				conditionFormats.add(mapper.convertValue(object, ConditionalFormat.class));
			}
		}
		return conditionFormats;
	}

	/**
	 * Stores the given list itself, so later changes to it show through properties and the getter.
	 * Passing null stores a null that the getter reads as an empty list.
	 */
	public void setConidtionalFormats(List<ConditionalFormat> ConditionalFormatRules) {
		properties.put("cfrules", ConditionalFormatRules);
	}

	/**
	 * Same conversion as the conditional-format getter, applied to "drilldowns" with Drilldown as
	 * the target. An absent or empty value yields an empty list, and a value that is not a list
	 * throws ClassCastException.
	 */
	@JsonIgnore
	public List<Drilldown> getDrilldowns() {
		List<Drilldown> drillDowns = new ArrayList<>();
		List<Object> drilldowns = (List<Object>) properties.get("drilldowns");
		ObjectMapper mapper = new ObjectMapper();
		if (CollectionUtils.isNotEmpty(drilldowns)) {
			for (Object object : drilldowns) {
				drillDowns.add(mapper.convertValue(object, Drilldown.class));
			}
		}
		return drillDowns;
	}

	/**
	 * Overwrites any earlier "drilldowns" entry and keeps the caller's list reference; null makes
	 * the getter return an empty list.
	 */
	public void setDrilldowns(List<Drilldown> drilldowns) {
		properties.put("drilldowns", drilldowns);
	}

	public Map<String, Object> getLogicalModelProperties() {
		return logicalModelProperties;
	}

	public ConstraintGroup getConstraintGroup() {
		return constraintGroup;
	}

	public void setConstraintGroup(ConstraintGroup constraintGroup) {
		this.constraintGroup = constraintGroup;
	}

	public void setLogicalModelProperties(Map<String, Object> logicalModelProperties) {
		this.logicalModelProperties = logicalModelProperties;
	}

	/**
	 * Sets only the query model, so the other fields keep their defaults: the three maps start
	 * empty, BoSecurity is false and the rest are null.
	 */
	public ClientReport(ClientQueryModel clientQueryModel) {
		super();
		this.clientQueryModel = clientQueryModel;
	}

	public ClientReport() {
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public Long getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(Long lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	public String getBusinessObjectName() {
		return businessObjectName;
	}

	public void setBusinessObjectName(String businessObjectName) {
		this.businessObjectName = businessObjectName;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getLogicalModelName() {
		return logicalModelName;
	}

	public void setLogicalModelName(String logicalModelName) {
		this.logicalModelName = logicalModelName;
	}

	public String getDomainType() {
		return domainType;
	}

	public void setDomainType(String domainType) {
		this.domainType = domainType;
	}

	public String getDomainKey() {
		return domainKey;
	}

	public void setDomainKey(String domainKey) {
		this.domainKey = domainKey;
	}

	public PublisherBand getPublisherBand() {
		return publisherBand;
	}

	public void setPublisherBand(PublisherBand publisherBand) {
		this.publisherBand = publisherBand;
	}

	public ScriptBean getScriptBean() {
		return scriptBean;
	}

	public void setScriptBean(ScriptBean scriptBean) {
		this.scriptBean = scriptBean;
	}

	public Boolean getBoSecurity() {
		return BoSecurity;
	}

	public void setBoSecurity(Boolean boSecurity) {
		BoSecurity = boSecurity;
	}

	/**
	 * @return the externalParametersMap
	 */
	public Map<String, Object> getExternalParametersMap() {
		// Hands out the stored map itself, which is null after Java deserialization because the
		// field is transient.
		return externalParametersMap;
	}

	/**
	 * @param externalParametersMap the externalParametersMap to set
	 */
	public void setExternalParametersMap(Map<String, Object> externalParametersMap) {
		this.externalParametersMap = externalParametersMap;
	}

	/**
	 * @return the customWidgetDTO
	 */
	public CustomWidgetDTO getCustomWidgetDTO() {
		return customWidgetDTO;
	}

	/**
	 * @param customWidgetDTO the customWidgetDTO to set
	 */
	public void setCustomWidgetDTO(CustomWidgetDTO customWidgetDTO) {
		this.customWidgetDTO = customWidgetDTO;
	}

	/**
	 * @return the baseReportId
	 */
	public Long getBaseReportId() {
		return baseReportId;
	}

	/**
	 * @param baseReportId the baseReportId to set
	 */
	public void setBaseReportId(Long baseReportId) {
		this.baseReportId = baseReportId;
	}

	public String getReportKey() {
		return reportKey;
	}

	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}

	@Override
	public String toString() {
		// Covers the identity, domain, model, query, property and audit fields. It leaves out the
		// publisher band, script bean, constraint group, security flag, custom widget, external
		// parameters, base report id and report key.
		return "ClientReport [reportId=" + reportId + ", folderId=" + folderId + ", name=" + name + ", description="
				+ description + ", configType=" + configType + ", resultType=" + resultType + ", reportType="
				+ reportType + ", domainId=" + domainId + ", logicalModelId=" + logicalModelId + ", businessObjectId="
				+ businessObjectId + ", businessObjectName=" + businessObjectName + ", domainName=" + domainName
				+ ", domainKey=" + domainKey + ", domainType=" + domainType + ", logicalModelName=" + logicalModelName
				+ ", clientQueryModel=" + clientQueryModel + ", properties=" + properties + ", changedNodes="
				+ changedNodes + ", removedAttributes=" + removedAttributes + ", logicalModelProperties="
				+ logicalModelProperties + ", createdBy=" + createdBy + ", creationDate=" + creationDate
				+ ", lastUpdatedBy=" + lastUpdatedBy + ", lastUpdateDate=" + lastUpdateDate + "]";
	}
}
