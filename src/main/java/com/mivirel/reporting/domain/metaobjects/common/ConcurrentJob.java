/*
 * Persists a job definition as a MetaObject subtype in its own orb_job table, joined to the parent
 * row by id and marked with discriminator value 20. It stores the job's class name, two xtype
 * strings, the job type and hidden and paused flags. The constructor gives each new instance empty
 * localized name and description objects, so locale entries can be added without first creating
 * them.
 */
package com.mivirel.reporting.domain.metaobjects.common;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Job definition
 */
@Entity
@Table(name = "orb_job")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("20")
public class ConcurrentJob extends MetaObject implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "job_class")
	private String jobClass;

	@Column(name = "job_xtype")
	private String jobXtype;

	/**
	 * The false default applies only to new instances; loading a row replaces it, and the Boolean
	 * wrapper means a setter call can still make it null.
	 */
	@Column(name = "job_hidden")
	private Boolean hidden=false;

	/**
	 * Same default and null rules as the hidden flag.
	 */
	@Column(name = "is_paused")
	private Boolean isPaused=false;

	/**
	 * Stored as the constant's name, so renaming a JobType constant stops existing rows from
	 * mapping back to it.
	 */
	@Column(name = "job_type")
	@Enumerated(EnumType.STRING)
	private JobType jobType;

	@Column(name = "job_config_xtype")
	private String jobConfigurationXtype;

	public ConcurrentJob() {
		super();
		// locale string objects for name and description
		this.setName(new LocalizedString());
		this.setDescription(new LocalizedString());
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

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public JobType getJobType() {
		return jobType;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getJobConfigurationXtype() {
		return jobConfigurationXtype;
	}

	public void setJobConfigurationXtype(String jobConfigurationXtype) {
		this.jobConfigurationXtype = jobConfigurationXtype;
	}

	public Boolean getIsPaused() {
		return isPaused;
	}

	public void setIsPaused(Boolean isPaused) {
		this.isPaused = isPaused;
	}
}
