/*
 * Builds a client-side view of a ConcurrentJob and carries it through Jackson serialization. The
 * job constructor copies the id, the class, paused state, configuration xtype and modification
 * date. It pulls default-locale name and description text from the job's property map, normalises
 * the creator id and reformats the job type. The owning-user constructor adds that user's login as
 * owner. Identity, for equals and hashCode, rests on id alone.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.query.ClientParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Unknown JSON properties are skipped during deserialization instead of raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomJobOrReportDTO implements Serializable {
	private static final long serialVersionUID = 1L;
	private Long id;
    private String name;
    private String description;
    private String jobClass;
    private String outputType;
    private String config;
	private List<ClientParameter> parameters = new ArrayList<ClientParameter>();
    private Long folderId;
    /**
     * Defaults to false rather than null, so getOracleConcProgram never returns null unless a
     * setter passes null.
     */
    private Boolean oracleConcProgram = false;
    /**
     * Every new instance starts with this xtype; the job constructor does not change it.
     */
    private String xtype = "custom-job";
    private Long createdBy;
    private String owner;
    private String jobConfigurationXtype ;       
    private String jobType;
    private String objectKey;
	private Boolean isPaused;
	private Date lastModifiedDate;
	private Map<String, String> plugin_config;
	private String plugin_name;

	/**
	 * The job's property map must be non-null, since it is read before any check. Fields such as
	 * outputType, config, folderId, objectKey and the plugin fields are not taken from the job and
	 * stay at their defaults.
	 */
	public CustomJobOrReportDTO(ConcurrentJob job) {
		Map<String, Object> properties = job.getProperties();
		this.id = job.getId();
		
			// A missing entry gives null; a non-LocalizedString value throws ClassCastException at
			// the cast.
			this.name = properties.get("name") !=null ? ((LocalizedString) properties.get("name")).getDefaultLocaleString():null;
			this.description = properties.get("description") !=null ? ((LocalizedString) properties.get("description")).getDefaultLocaleString():null;
		
		this.jobClass = job.getJobClass();
		
		// A creator id of 0 is stored as 3; any other value is copied as is.
		if(job.getCreatedBy() == 0l) {
			this.createdBy = 3l;
		}
		else {
			this.createdBy = job.getCreatedBy();
		}
		this.isPaused = job.getIsPaused();
		this.jobConfigurationXtype =job.getJobConfigurationXtype();
		if(job.getJobType()!=null){
            // Lower-cases the job type's text and then capitalises only its first letter, so a
            // type whose toString is REPORT becomes Report. A null type leaves jobType null.
            this.jobType=StringUtils.capitalize(job.getJobType().toString().toLowerCase());	
            }   
		this.lastModifiedDate = job.getLastModifiedDate();
	}
	
	/**
	 * Runs the job constructor first, then sets owner from the user's login; the user must be
	 * non-null.
	 */
	public CustomJobOrReportDTO(ConcurrentJob job, User u) {
		this(job);
		this.owner  = u.getLogin();
	}

	/**
	 * Leaves every field at its declared default: an empty parameter list, oracleConcProgram
	 * false, xtype custom-job, and null for the rest.
	 */
	public CustomJobOrReportDTO() {

	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the jobClass
	 */
	public String getJobClass() {
		return jobClass;
	}

	/**
	 * @param jobClass the jobClass to set
	 */
	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	/**
	 * @return the outputType
	 */
	public String getOutputType() {
		return outputType;
	}

	/**
	 * @param outputType the outputType to set
	 */
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}

	/**
	 * @return the config
	 */
	public String getConfig() {
		return config;
	}

	/**
	 * @param config the config to set
	 */
	public void setConfig(String config) {
		this.config = config;
	}

	/**
	 * Jackson names this property after the accessor, pluginConfig, not after the underscored
	 * field.
	 */
	public Map<String, String> getPluginConfig() {
		return plugin_config;
	}

	public void setPluginConfig(Map<String, String> value) {
		plugin_config = value;
	}

	/**
	 * Exposed to Jackson as pluginName because of the accessor name.
	 */
	public String getPluginName() {
		return plugin_name;
	}

	public void setPluginName(String value) {
		plugin_name = value;
	}

	/**
	 * @return the parameters
	 */
	public List<ClientParameter> getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the parameters to set
	 */
	public void setParameters(List<ClientParameter> parameters) {
		this.parameters = parameters;
	}

	/**
	 * @return the folderId
	 */
	public Long getFolderId() {
		return folderId;
	}

	/**
	 * @param folderId the folderId to set
	 */
	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	/**
	 * @return the xtype
	 */
	public String getXtype() {
		return xtype;
	}

	/**
	 * @param xtype the xtype to set
	 */
	public void setXtype(String xtype) {
		this.xtype = xtype;
	}

	public Boolean getOracleConcProgram() {
		return oracleConcProgram;
	}

	public void setOracleConcProgram(Boolean oracleConcProgram) {
		this.oracleConcProgram = oracleConcProgram;
	}

	public Long getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	public String getJobConfigurationXtype() {
		return jobConfigurationXtype;
	}
	
	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setJobConfigurationXtype(String jobConfigurationXtype) {
		this.jobConfigurationXtype = jobConfigurationXtype;
	}

	public String getJobType() {
		return jobType;
	}

	public void setJobType(String jobType) {
		this.jobType = jobType;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
	}

	/**
	 * Fixes the JSON name to isPaused on both write and read.
	 */
	@JsonProperty("isPaused")
	public Boolean getIsPaused() {
		return isPaused;
	}
    @JsonProperty("isPaused")
	public void setIsPaused(Boolean isPaused) {
		this.isPaused = isPaused;
	}
    
    public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	/**
	 * Uses only id, matching equals. For example, a null id hashes to 31 and id 5 hashes to 31 + 5
	 * = 36.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Two instances are equal only if they are of exactly the same class (no subclasses) and have
	 * the same id. Two instances that both have a null id count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CustomJobOrReportDTO other = (CustomJobOrReportDTO) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	
}
