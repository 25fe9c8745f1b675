/*
 * Flattens a ConcurrentJob entity into a serializable bean. The copying constructor reads its id,
 * key, class and xtypes and takes the name and description in the default locale. Identity is the
 * id alone.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;

import java.io.Serializable;
import java.util.Objects;

/**
 * A job shared with a user, directly or through a role. Two DTOs of the same job are equal, so a job
 * reached both ways is listed once.
 */
public class ConcurrentJobDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String objectKey;
	private String name;
	private String description;
	private String jobClass;
	private String jobXtype;
	private String jobConfigurationXtype;

	public ConcurrentJobDTO() {
	}

	/**
	 * The job must not be null, since its id is read first. The DTO keeps the values read now, not
	 * the entity, so later changes to the job do not reach it.
	 */
	public ConcurrentJobDTO(ConcurrentJob job) {
		this.id = job.getId();
		this.objectKey = job.getObjectKey();
		this.name = job.getDefaultLocaleName();
		this.description = job.getDefaultLocaleDescription();
		this.jobClass = job.getJobClass();
		this.jobXtype = job.getJobXtype();
		this.jobConfigurationXtype = job.getJobConfigurationXtype();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getObjectKey() {
		return objectKey;
	}

	public void setObjectKey(String objectKey) {
		this.objectKey = objectKey;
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

	public String getJobClass() {
		return jobClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public String getJobXtype() {
		return jobXtype;
	}

	public void setJobXtype(String jobXtype) {
		this.jobXtype = jobXtype;
	}

	public String getJobConfigurationXtype() {
		return jobConfigurationXtype;
	}

	public void setJobConfigurationXtype(String jobConfigurationXtype) {
		this.jobConfigurationXtype = jobConfigurationXtype;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ConcurrentJobDTO)) {
			return false;
		}
		// Equal ids mean equal DTOs: job 12 reached directly and again through a role gives two
		// DTOs that a set keeps once. Two DTOs with null ids also count as equal.
		return Objects.equals(id, ((ConcurrentJobDTO) obj).id);
	}

	@Override
	public int hashCode() {
		// Hashes the id only, matching equals; a null id hashes to 0.
		return Objects.hashCode(id);
	}
}
