/*
 * JPA entity for one refresh run of a dataset, stored in orb_dataset_refresh_history with links to
 * a process, a Domain (column dataset_id) and a logical table. A new run starts with build type
 * SCHEDULE, refresh type FULL and status PENDING, and the four-argument constructor also sets the
 * message "Not Started". Times, status and message are then changed through setters. Identity
 * rests on the generated id alone.
 */
package com.mivirel.reporting.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "orb_dataset_refresh_history")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DatasetRefreshHistory extends AbstractAuditingEntity implements Serializable {

    @Transient
    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    @NotNull
    @Column(name = "name",length = 2000, nullable = false)
    private String name;


    /**
     * Associations load lazily and are ignored when JSON is read and written, so serialized
     * entities carry only the scalar fields.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="logical_table_id")
    @JsonIgnore
    private LogicalTable logicalTable;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="process_id")
    @JsonIgnore
    private Process process;
    
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name="dataset_id")
    @JsonIgnore
    private Domain domain;

	/**
	 * Both times are stored as full timestamps and stay null until they are set.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time")
	private Date startTime;
	
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_time")
	private Date endTime;
	
	/**
	 * build_type and status are non-null columns, so their defaults give a new entity a value for
	 * each of them.
	 */
	@Column(name = "build_type", nullable = false)
	private String buildType = "SCHEDULE";
	
	@Column(name = "refresh_type")
	private String refreshType = "FULL";
	
	@Column(name = "status", nullable = false)
	private String status = "PENDING";

    @Column(name = "message", length = 2000)
    private String message;

    /**
     * No-argument constructor for JPA; it leaves message null, unlike the constructor below.
     */
    public DatasetRefreshHistory() {
    }

    /**
     * Constructor for a new run; id and times stay unset until the entity is persisted and
     * started.
     */
    public DatasetRefreshHistory(Process process, Domain domain, LogicalTable logicalTable, String name) {
    	this.process = process;
    	this.domain = domain;
    	this.logicalTable = logicalTable;
    	this.name = name;
    	this.message = "Not Started";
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
	
    public LogicalTable getLogicalTable() {
        return logicalTable;
    }

    public void setLogicalTable(LogicalTable logicalTable) {
        this.logicalTable = logicalTable;
    }
    
    public Process getProcess() {
        return process;
    }

    public void setProcess(Process process) {
        this.process = process;
    }

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getBuildType() {
		return buildType;
	}

	public void setBuildType(String buildType) {
		this.buildType = buildType;
	}

	public String getRefreshType() {
		return refreshType;
	}

	public void setRefreshType(String refreshType) {
		this.refreshType = refreshType;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	
    public Domain getDomain() {
        return domain;
    }

    public void setDomain(Domain domain) {
        this.domain = domain;
    }
    
    public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Compares ids only, so two entities that both lack an id are equal, and an unsaved entity
	 * never equals a saved one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatasetRefreshHistory other = (DatasetRefreshHistory) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	/**
	 * Matches equals; the value changes once the id is assigned, for example Objects.hash(null) is
	 * 31 before persisting.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(getId());
	}

    
}
