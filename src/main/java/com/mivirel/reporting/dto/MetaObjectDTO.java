/*
 * Builds a flat summary of a stored meta object from its property map, for listing and transfer.
 * The constructors read a LocalizedString under "name" and "description" and mark the object as
 * staging when a "STAGING" key exists. In the refresh-aware path they also derive a readable
 * refresh age and pull sync mode and row count from a DataNode under "DATA_NODE". Several
 * constructors delegate to others, so what a given constructor fills depends on its chain.
 * Identity for equals and hashCode rests on id alone, so two views of one object with different
 * fields compare equal.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.services.util.TimeAgo;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MetaObjectDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Long id;
	
	@NoHtmlScriptAllowed
	private String name;

	@NoHtmlScriptAllowed
	private String objectKey;
	
	@NoHtmlScriptAllowed
	private String description;
	
	@NoHtmlScriptAllowed
	private String dataSourceType;
	
	private Long createdBy;
	
	@NoHtmlScriptAllowed
	private String owner;
	
	private Date lastModifiedDate;
	
	@NoHtmlScriptAllowed
	private String lastModifiedBy;
	
	private Long businessObjectId;
	
	@NoHtmlScriptAllowed
	private String datasetLogicalModelKey;
	
	private Date lastRefreshDate;
	
	private Set<MetaObjectSecurityDTO> mappedRoles;

	private Set<MetaObjectSecurityDTO> mappedUsers;

	private Long parentId;
	
	private Map<String, Object> properties;
	
	private int objType;
	
	private Boolean isPoolCreated;
	
	private Boolean stagingDataSource;
	
	/**
	 * Only the constructor that takes a parameter list fills this; all others leave it null.
	 */
	private List<ClientParameter> parameters = null;
	
	@NoHtmlScriptAllowed
	private String status;
	
	/**
	 * Filled only by the lastRefreshDate constructor chain or the setter, holding either TimeAgo
	 * text or "Not Refreshed".
	 */
	private String refreshAgo;
	
	private String datasetRefreshType;
	
	/**
	 * Stays 0 unless a readable DataNode supplies a count, so a missing data node and one
	 * reporting 0 rows read the same.
	 */
	private int totalRows;
	
	public MetaObjectDTO() {
	}
	
	public MetaObjectDTO(Long id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}
	
	/**
	 * Delegates through the six-argument constructor with a null owner and on to the
	 * lastRefreshDate one with a null date. Name, description, staging flag, model key, data node
	 * details and a refreshAgo of "Not Refreshed" are therefore all set before this body stores
	 * the map, parentId and objType. It is the only constructor that keeps properties.
	 */
	public MetaObjectDTO(Long id, int objType, Long parentId,String objectKey, Map<String, Object> properties, Long createdBy, Date lastModifiedDate) {
		this(id, objectKey, properties, createdBy, null, lastModifiedDate);
		this.properties = properties;
		this.parentId = parentId;
		this.objType = objType;
	}
	
	/**
	 * Goes to the five-argument constructor with null creator, owner and date; the map is read for
	 * name and description but not kept, so getProperties returns null.
	 */
	public MetaObjectDTO(Long id, Map<String, Object> properties) {
		this(id, properties, null, null, null);
	}

	/**
	 * properties must not be null, because get is called on it for the name before the later null
	 * check. A name or description value that is not a LocalizedString throws ClassCastException.
	 */
	public MetaObjectDTO(Long id, String objectKey, Map<String, Object> properties, Long createdBy, String owner, Date lastModifiedDate, int objType) {
		this.id = id;
		this.name = properties.get("name")!=null?((LocalizedString)properties.get("name")).getDefaultLocaleString():null;
		this.description = properties.get("description")!=null?((LocalizedString)properties.get("description")).getDefaultLocaleString():null;
		this.createdBy = createdBy;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		this.objectKey = objectKey;
		// Only the presence of the key matters, whatever its value; without it stagingDataSource
		// stays null rather than false.
		if(null != properties && properties.containsKey("STAGING")) {
			this.stagingDataSource = true;
		}
		this.objType = objType;
	}
	
	public MetaObjectDTO(Long id, String objectKey, Map<String, Object> properties, Long createdBy, String owner, Date lastModifiedDate) {
		// The cast to Date selects the lastRefreshDate overload over the lastModifiedBy one, which
		// has the same argument count; a plain null would make the call ambiguous.
		this(id, objectKey, properties, createdBy, owner, lastModifiedDate, (Date) null);
	}
	
	public MetaObjectDTO(Long id, String objectKey, Map<String, Object> properties, Long createdBy, String owner, Date lastModifiedDate, Date lastRefreshDate) {
		this.id = id;
		this.name = properties.get("name")!=null?((LocalizedString)properties.get("name")).getDefaultLocaleString():null;
		this.description = properties.get("description")!=null?((LocalizedString)properties.get("description")).getDefaultLocaleString():null;
		this.createdBy = createdBy;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		this.lastRefreshDate = lastRefreshDate;
		// A null lastRefreshDate, as every call through the shorter constructors passes, gives
		// "Not Refreshed"; otherwise the text comes from TimeAgo.timeAgo.
		this.refreshAgo = lastRefreshDate != null ? TimeAgo.timeAgo(lastRefreshDate) : "Not Refreshed";
		// The cast sits inside the try, so a value that is not a DataNode is swallowed like any
		// read failure instead of aborting construction.
		if(properties.get("DATA_NODE") != null) {
			try{
				DataNode dataNode = (DataNode) properties.get("DATA_NODE");
				this.datasetRefreshType = dataNode.getDataLoadSyncMode();
				this.totalRows = dataNode.getTotalRows();
			}catch (Exception e) {
				// a data node that cannot be read leaves refresh type and row count unset
			}
		}
		this.objectKey = objectKey;
		if(null != properties && properties.containsKey("STAGING")) {
			this.stagingDataSource = true;
		}
		// The value is cast to String outside any try, so a non-String value makes the constructor
		// throw ClassCastException.
		if(null != properties && properties.containsKey("DATASET_LOGICAL_MODEL_KEY")) {
			this.datasetLogicalModelKey = (String) properties.get("DATASET_LOGICAL_MODEL_KEY");
		}
	}
	
	/**
	 * Same extraction as the other map-based constructors plus lastModifiedBy. No refresh age,
	 * data node details or model key are set, so refreshAgo stays null here, unlike in the
	 * lastRefreshDate path.
	 */
	public MetaObjectDTO(Long id, String objectKey, Map<String, Object> properties, Long createdBy, String owner, Date lastModifiedDate, String lastModifiedBy) {
		this.id = id;
		this.name = properties.get("name")!=null?((LocalizedString)properties.get("name")).getDefaultLocaleString():null;
		this.description = properties.get("description")!=null?((LocalizedString)properties.get("description")).getDefaultLocaleString():null;
		this.createdBy = createdBy;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		this.lastModifiedBy = lastModifiedBy;
		this.objectKey = objectKey;
		if(null != properties && properties.containsKey("STAGING")) {
			this.stagingDataSource = true;
		}
	}
	
	/**
	 * Like the lastModifiedBy variant, and also records the business object id.
	 */
	public MetaObjectDTO(Long id, String objectKey, Map<String, Object> properties, Long createdBy, String owner,
			Date lastModifiedDate, Long businessObjectId, String lastModifiedBy) {
		this.id = id;
		this.name = properties.get("name")!=null?((LocalizedString)properties.get("name")).getDefaultLocaleString():null;
		this.description = properties.get("description")!=null?((LocalizedString)properties.get("description")).getDefaultLocaleString():null;
		this.createdBy = createdBy;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		this.lastModifiedBy = lastModifiedBy;
		this.objectKey = objectKey;
		this.businessObjectId = businessObjectId;
		if(null != properties && properties.containsKey("STAGING")) {
			this.stagingDataSource = true;
		}
	}
	
	/**
	 * Fills only id, name, description, creator, owner and modification date; objectKey and the
	 * staging flag stay unset.
	 */
	public MetaObjectDTO(Long id, Map<String, Object> properties, Long createdBy, String owner, Date lastModifiedDate) {
		this.id = id;
		this.name = properties.get("name")!=null?((LocalizedString)properties.get("name")).getDefaultLocaleString():null;
		this.description = properties.get("description")!=null?((LocalizedString)properties.get("description")).getDefaultLocaleString():null;
		this.createdBy = createdBy;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
	}
	
	/**
	 * Unlike the other constructors, name has no null check, so a map without "name" throws
	 * NullPointerException. The parameter list is kept by reference.
	 */
	public MetaObjectDTO(Long id, String objectKey, Map<String, Object> properties, List<ClientParameter> parameters, Long createdBy) {
		this.id = id;
		this.parameters = parameters;
		this.name = ((LocalizedString)properties.get("name")).getDefaultLocaleString();
		this.description = properties.get("description")!=null?((LocalizedString)properties.get("description")).getDefaultLocaleString():null;
		this.createdBy = createdBy;
		this.objectKey = objectKey;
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

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	public Set<MetaObjectSecurityDTO> getMappedRoles() {
		return mappedRoles;
	}

	public void setMappedRoles(Set<MetaObjectSecurityDTO> mappedRoles) {
		this.mappedRoles = mappedRoles;
	}

	public Set<MetaObjectSecurityDTO> getMappedUsers() {
		return mappedUsers;
	}

	public void setMappedUsers(Set<MetaObjectSecurityDTO> mappedUsers) {
		this.mappedUsers = mappedUsers;
	}
	
	public Long getParentId() {
		return parentId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	public int getObjType() {
		return objType;
	}

	public void setObjType(int objType) {
		this.objType = objType;
	}

	public Boolean getIsPoolCreated() {
		return isPoolCreated;
	}

	public void setIsPoolCreated(Boolean isPoolCreated) {
		this.isPoolCreated = isPoolCreated;
	}

	public List<ClientParameter> getParameters() {
		return parameters;
	}

	public void setParameters(List<ClientParameter> parameters) {
		this.parameters = parameters;
	}

	public Boolean getStagingDataSource() {
		return stagingDataSource;
	}
	
	public Long getBusinessObjectId() {
		return businessObjectId;
	}

	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	public void setStagingDataSource(Boolean stagingDataSource) {
		this.stagingDataSource = stagingDataSource;
	}

	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(String lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getDatasetLogicalModelKey() {
		return datasetLogicalModelKey;
	}

	public void setDatasetLogicalModelKey(String datasetLogicalModelKey) {
		this.datasetLogicalModelKey = datasetLogicalModelKey;
	}

	public Date getLastRefreshDate() {
		return lastRefreshDate;
	}

	public void setLastRefreshDate(Date lastRefreshDate) {
		this.lastRefreshDate = lastRefreshDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Hashes id alone to stay consistent with equals; for example, id 5 gives 31 * 1 + 5 = 36, and
	 * a null id gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two DTOs are equal when their classes match exactly and their ids are equal or both null,
	 * whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetaObjectDTO other = (MetaObjectDTO) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public String getRefreshAgo() {
		return refreshAgo;
	}

	public void setRefreshAgo(String refreshAgo) {
		this.refreshAgo = refreshAgo;
	}

	public String getDatasetRefreshType() {
		return datasetRefreshType;
	}

	public void setDatasetRefreshType(String datasetRefreshType) {
		this.datasetRefreshType = datasetRefreshType;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	
	}
