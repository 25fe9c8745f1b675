/*
 * JPA entity for one row of orb_process: a named process with schedule, start and end times, phase
 * and status strings, output and log file paths, a parent and child tree of processes, and links
 * to a schedule, a job, statistics and dataset refresh history rows. Public getters and setters
 * delegate to _persistence_get_ and _persistence_set_ methods, which call
 * _persistence_checkFetched or _persistence_checkFetchedForSet and, on writes, pass the old and
 * new values to _persistence_propertyChange before touching the field, so writes should go through
 * them and not through the fields. The lazy many-to-one links parent, schedule and job keep their
 * value in a value holder that these accessors read from and write back to. Lifecycle callbacks
 * copy the export flag from details before insert and delete the log and output files before
 * removal, and equality uses only the id.
 */
package com.mivirel.reporting.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.vo.OrbitProcess;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrePersist;
import javax.persistence.PreRemove;
import javax.persistence.Table;
import javax.persistence.TableGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.persistence.annotations.CascadeOnDelete;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The persistent class for the orb_process database table.
 *
 */
@Entity
@Table(name = "orb_process")
@JsonIgnoreProperties(ignoreUnknown = true)
public class Process extends AbstractAuditingEntity implements Serializable, PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

	/**
	 * Used by the lifecycle callbacks, which log failures instead of throwing them.
	 */
	private static final Logger logger = LoggerFactory.getLogger(Process.class);

	@Transient
	private static final long serialVersionUID = 1L;

	/**
	 * Ids come from the orb_process_gen table, whose id column names the generator and whose
	 * GEN_VAL column holds the counter; allocationSize 1 makes each new id a separate fetch from
	 * that table instead of a reserved block of values.
	 */
	@TableGenerator(name = "orb_id_gen", table = "orb_process_gen", pkColumnName = "id", valueColumnName = "GEN_VAL", allocationSize = 1)
	@Id
	@GeneratedValue(strategy = GenerationType.TABLE, generator = "orb_id_gen")
	@Column(name = "id")
	private Long id;

	/**
	 * Required and at most 255 characters; the OrbitProcessType constructor fills it from the
	 * type's value.
	 */
	@NotNull
	@Column(length = 255, name = "name", nullable = false)
	private String name;

	@Column(name = "job_id")
	private Long jobId;

	@Column(name = "report_id")
	private Long reportId;

	/**
	 * Column length 255 matches the truncation done in setDescription.
	 */
	@Column(length = 255, name = "description")
	private String description;

	/**
	 * Lazy link to the parent process; its value lives in _persistence_parent_vh, so read it
	 * through getParent and not this field, which can be null while the holder is still unloaded.
	 */
	@CascadeOnDelete
	@ManyToOne(targetEntity = Process.class, fetch = FetchType.LAZY)
	@JoinColumn(name = "parent_id")
	private Process parent;

	@Temporal(TemporalType.TIMESTAMP)
    @Column(name = "schedule_time")
	private java.util.Date scheduleTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_time")
	private Date startTime;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_time")
	private Date endTime;

	/**
	 * Stored as a plain string; the enum overload of setPhase stores
	 * OrbitProcessPhaseType.getValue(), the String overload stores any text as given.
	 */
	@Column(name = "phase")
	private String phase;

	/**
	 * Stored as a plain string, set either from OrbitProcessStatusType.getValue() or directly from
	 * a String.
	 */
	@Column(name = "status")
	private String status;

	@Column(name = "outputType")
	private String outputType;

	/**
	 * Deleted from disk by onPreRemove when the entity is removed.
	 */
	@Column(name = "outputFilePath")
	private String outputFilePath;

	/**
	 * Deleted from disk by onPreRemove, before the output file.
	 */
	@Column(name = "logFilePath")
	private String logFilePath;

	/**
	 * Nullable Boolean; this class only stores it and never filters on it.
	 */
	@Column(name = "soft_delete_flag")
	private Boolean softDelete;

	@Column(name="cronExpression")
	private String cronExpression;
	
	/**
	 * Overwritten from details.getExportJob() by onPrePersist whenever details is present at
	 * insert time.
	 */
	@Column(name="export_job")
	private Boolean exportJob;

	/**
	 * Excluded from JSON output; getAdditionalInfo never returns null because it installs an empty
	 * map on first call.
	 */
	@JsonIgnore
    @Column(name="additional_info")
    private Map<String, Object> additionalInfo;

	/**
	 * Inverse side of the parent link: the join column is written from each child's parent field,
	 * and removing this process cascades the removal, and so each child's onPreRemove, to every
	 * child.
	 */
	@OneToMany(targetEntity = Process.class, cascade = CascadeType.REMOVE, mappedBy = "parent")
	private List<Process> children = null;

	/**
	 * Lazily fetched basic column, hidden from JSON; onPrePersist reads its export flag.
	 */
	@JsonIgnore
	@Basic(fetch = FetchType.LAZY)
	@Column(name = "details")
	private OrbitProcess details;

	/**
	 * Lazy link to the schedule, held in _persistence_schedule_vh like parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "schedule_id")
	private Schedule schedule;

	@Column(name = "trigger_key")
	private String triggerKey;

	/**
	 * Previous and next processes are kept as raw ids, not relationships, so nothing here loads or
	 * checks the rows they point to.
	 */
	@Column(name = "prev_process")
	private Long previousProcessId;

	@Column(name = "next_process")
	private Long nextProcessId;

	@Column(name = "fire_id")
	private String fireInstanceId;

	/**
	 * Lazy link to the job, held in _persistence_job_vh like parent.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "job")
	private ConcurrentJob job;

	@Column(name="sched_name")
	private String schedName;

	@Column(name="instance_name")
	private String instanceName;

	/**
	 * Statistics rows are removed together with this process; hidden from JSON and without a
	 * public setter.
	 */
	@OneToMany(targetEntity = ReportStatistics.class, cascade = CascadeType.REMOVE, mappedBy = "process", fetch = FetchType.LAZY)
    @JsonIgnore
	private List<ReportStatistics> stats = null;

	/**
	 * orphanRemoval also deletes history rows dropped from this list, besides removing them all
	 * when the process is removed.
	 */
	@OneToMany(mappedBy = "process", orphanRemoval = true, cascade = CascadeType.REMOVE)
	@JsonIgnore
	private List<DatasetRefreshHistory> datasetRefreshHistoryList;
	
	/**
	 * Runs before the insert, so the stored export_job column follows the export flag inside
	 * details.
	 */
	@PrePersist
	void onPrePersist() {
		// Any exception, including one from details.getExportJob(), is logged and swallowed so the
		// insert still proceeds with exportJob left as it was.
		try {
			// With no details the exportJob value set by the caller is kept.
			if (_persistence_get_details() != null) {
				setExportJob(_persistence_get_details().getExportJob());
			}

		} catch (Exception e) {
			logger.error("Error setting Export Job.", e);
		}
	}

	/**
	 * Runs before each removal, including removals cascaded from a parent, and cleans up the files
	 * this row points to.
	 */
	@PreRemove
	public void onPreRemove() {
		// delete files
		deleteFile(_persistence_get_logFilePath());
		deleteFile(_persistence_get_outputFilePath());
	}
	
	/**
	 * Deletes one file by path, logging instead of throwing, so file problems never block the
	 * entity removal.
	 */
	private void deleteFile(String filePath) {
		// Null, empty or whitespace-only paths are skipped without a log line.
		if (StringUtils.isNotBlank(filePath)) {
			try {
				File sourceFilePath = new File(filePath);
				// A missing file is only logged at debug level; if it vanishes between this check
				// and the delete, Files.delete throws and the catch below logs it.
				if (sourceFilePath.exists()) {
					logger.debug("Deleting file {}", filePath);
					Files.delete(sourceFilePath.toPath());
				} else {
					logger.debug("file dosenot exists, skipping delete {}", filePath);
				}
			} catch (IOException e) {
				logger.error("Error deleting file.", e);
			}
		}
	}
	

	/**
	 * No-argument constructor needed by JPA; _persistence_new also uses it to create fresh
	 * instances.
	 */
	public Process() {

	}

	/**
	 * Sets only the name, from the type's value; a null type throws NullPointerException.
	 */
	public Process(OrbitProcessType processType) {
		this.name = processType.getValue();
	}

	/**
	 * Returns the live list, which is null on an instance built with new until addChild is called.
	 */
	public List<Process> getChildren() {
		return _persistence_get_children();
	}

	/**
	 * Creates the list on first use and appends without checking for duplicates; because children
	 * is the inverse side, the child also needs setParent(this) for the link to reach the
	 * database.
	 */
	public void addChild(Process child) {
		if (_persistence_get_children() == null) {
			_persistence_set_children(new ArrayList<Process>());
		}
		_persistence_get_children().add(child);
	}

	/**
	 * Null until the generator assigns an id at persist time; equals and hashCode depend on it.
	 */
	public Long getId() {
		return this._persistence_get_id();
	}

	public void setId(Long id) {
		this._persistence_set_id(id);
	}

	public String getName() {
		return _persistence_get_name();
	}

	public void setName(String name) {
		this._persistence_set_name(name);
	}

	public Process getParent() {
		return _persistence_get_parent();
	}

	public void setParent(Process parent) {
		this._persistence_set_parent(parent);
	}

	public java.util.Date getScheduleTime() {
		return _persistence_get_scheduleTime();
	}

	public void setScheduleTime(java.util.Date scheduleTime) {
		_persistence_set_scheduleTime(scheduleTime);
	}

	public Date getStartTime() {
		return _persistence_get_startTime();
	}

	public void setStartTime(Date startTime) {
		this._persistence_set_startTime(startTime);
	}

	public Date getEndTime() {
		return _persistence_get_endTime();
	}

	public void setEndTime(Date endTime) {
		this._persistence_set_endTime(endTime);
	}

	public String getPhase() {
		return _persistence_get_phase();
	}

	/**
	 * Stores the enum's string value; a null phase throws NullPointerException, unlike the String
	 * overload below.
	 */
	public void setPhase(OrbitProcessPhaseType phase) {
		this._persistence_set_phase(phase.getValue());
	}

	public String getStatus() {
		return _persistence_get_status();
	}

	/**
	 * Stores the enum's string value; a null status throws NullPointerException, unlike the String
	 * overload below.
	 */
	public void setStatus(OrbitProcessStatusType status) {
		this._persistence_set_status(status.getValue());
	}

	public String getOutputType() {
		return _persistence_get_outputType();
	}

	public void setOutputType(String outputType) {
		this._persistence_set_outputType(outputType);
	}

	public String getOutputFilePath() {
		return _persistence_get_outputFilePath();
	}

	public void setOutputFilePath(String outputFilePath) {
		this._persistence_set_outputFilePath(outputFilePath);
	}

	public String getLogFilePath() {
		return this._persistence_get_logFilePath();
	}

	public void setLogFilePath(String logFilePath) {
		this._persistence_set_logFilePath(logFilePath);
	}

	public String getCronExpression() {
		return this._persistence_get_cronExpression();
	}
	
	public void setCronExpression(String cronExpression) {
		this._persistence_set_cronExpression(cronExpression);
	}

	public String getDescription() {
		return _persistence_get_description();
	}

	/**
	 * Cuts the text to fit the 255-character column: a 300-character description keeps characters
	 * 0 to 254, and null stays null because StringUtils.substring returns null for null.
	 */
	public void setDescription(String description) {
		this._persistence_set_description(StringUtils.substring(description, 0, 255));
	}

	public Boolean getSoftDelete() {
		return _persistence_get_softDelete();
	}

	public void setSoftDelete(Boolean softDelete) {
		this._persistence_set_softDelete(softDelete);
	}

	/**
	 * Stores the text as given with no check against the phase enum.
	 */
	public void setPhase(String phase) {
		this._persistence_set_phase(phase);
	}

	/**
	 * Stores the text as given with no check against the status enum.
	 */
	public void setStatus(String status) {
		this._persistence_set_status(status);
	}

	public OrbitProcess getDetails() {
		return _persistence_get_details();
	}

	public void setDetails(OrbitProcess details) {
		this._persistence_set_details(details);
	}

	public Long getJobId() {
		return _persistence_get_jobId();
	}

	public void setJobId(Long jobId) {
		this._persistence_set_jobId(jobId);
	}

	public Boolean getExportJob() {
		return _persistence_get_exportJob();
	}

	public void setExportJob(Boolean exportJob) {
		this._persistence_set_exportJob(exportJob);
	}

	/**
	 * Lazily installs an empty HashMap through the setter so the change is reported; later edits
	 * made to the returned map itself do not call _persistence_propertyChange.
	 */
	public Map<String, Object> getAdditionalInfo() {
		if (_persistence_get_additionalInfo() == null) {
			_persistence_set_additionalInfo(new HashMap<>());
		}
		return _persistence_get_additionalInfo();
	}

	public void setAdditionalInfo(Map<String, Object> additionalInfo) {
		this._persistence_set_additionalInfo(additionalInfo);
	}

	public Long getReportId() {
		return _persistence_get_reportId();
	}
	
	public void setReportId(Long reportId) {
		this._persistence_set_reportId(reportId);
	}

	public String getTriggerKey() {
		return _persistence_get_triggerKey();
	}
	
	public void setTriggerKey(String triggerKey) {
		this._persistence_set_triggerKey(triggerKey);
	}

	public Schedule getSchedule() {
		return _persistence_get_schedule();
	}
	
	public void setSchedule(Schedule schedule) {
		this._persistence_set_schedule(schedule);
	}

	public Long getPreviousProcessId() {
		return _persistence_get_previousProcessId();
	}

	public void setPreviousProcessId(Long previousProcessId) {
		this._persistence_set_previousProcessId(previousProcessId);
	}

	public Long getNextProcessId() {
		return _persistence_get_nextProcessId();
	}

	public void setNextProcessId(Long nextProcessId) {
		this._persistence_set_nextProcessId(nextProcessId);
	}

	public String getFireInstanceId() {
		return _persistence_get_fireInstanceId();
	}

	public void setFireInstanceId(String fireInstanceId) {
		this._persistence_set_fireInstanceId(fireInstanceId);
	}

	public ConcurrentJob getJob() {
		return _persistence_get_job();
	}

	public void setJob(ConcurrentJob job) {
		this._persistence_set_job(job);
	}

	/**
	 * Returns the live list as loaded; there is no public setter for it.
	 */
	public List<ReportStatistics> getStats() {
		return _persistence_get_stats();
	}

	public List<DatasetRefreshHistory> getDatasetRefreshHistoryList() {
		return _persistence_get_datasetRefreshHistoryList();
	}

	public void setDatasetRefreshHistoryList(List<DatasetRefreshHistory> datasetRefreshHistoryList) {
		_persistence_set_datasetRefreshHistoryList(datasetRefreshHistoryList);
	}

	public String getSchedName() {
		return _persistence_get_schedName();
	}

	public void setSchedName(String schedName) {
		this._persistence_set_schedName(schedName);
	}

	public String getInstanceName() {
		return _persistence_get_instanceName();
	}

	public void setInstanceName(String instanceName) {
		this._persistence_set_instanceName(instanceName);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash depends only on the id: for id 5 it is 31 * 1 + 5 = 36, and any instance with a
		// null id hashes to 31, so the hash changes when an id is assigned at persist.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_persistence_get_id() == null) ? 0 : _persistence_get_id().hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Same-reference shortcut before the id comparison.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match is required, so an instance of a subclass never equals a plain
		// Process.
		if (getClass() != obj.getClass())
			return false;
		Process other = (Process) obj;
		// Two instances with null ids count as equal; otherwise the Long ids must be equal.
		if (_persistence_get_id() == null) {
			if (other._persistence_get_id() != null)
				return false;
		} else if (!_persistence_get_id().equals(other._persistence_get_id()))
			return false;
		return true;
	}

    /**
     * Called on a copy: each non-null lazy value holder is cloned so the copy no longer shares
     * holder state with the original, then the listener, fetch group, session and cached primary
     * key are cleared so the copy starts detached from them.
     */
    public Object _persistence_post_clone() {
        super._persistence_post_clone();
        if (this._persistence_parent_vh != null) {
            this._persistence_parent_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_parent_vh.clone();
        }
        if (this._persistence_schedule_vh != null) {
            this._persistence_schedule_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_schedule_vh.clone();
        }
        if (this._persistence_job_vh != null) {
            this._persistence_job_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface) this._persistence_job_vh.clone();
        }
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /**
     * Ignores its argument and returns a new empty Process.
     */
    public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject object) {
        return new Process();
    }

    /**
     * Reads a field by attribute name without any fetch check; names are compared with ==, so only
     * the same interned string literal matches, and any other name, including an equal but
     * separate String, is passed to the superclass.
     */
    public Object _persistence_get(String attributeName) {
        if (attributeName == "scheduleTime") {
            return scheduleTime;
        }
        if (attributeName == "parent") {
            return parent;
        }
        if (attributeName == "triggerKey") {
            return triggerKey;
        }
        if (attributeName == "exportJob") {
            return exportJob;
        }
        if (attributeName == "instanceName") {
            return instanceName;
        }
        if (attributeName == "description") {
            return description;
        }
        if (attributeName == "outputType") {
            return outputType;
        }
        if (attributeName == "outputFilePath") {
            return outputFilePath;
        }
        if (attributeName == "children") {
            return children;
        }
        if (attributeName == "stats") {
            return stats;
        }
        if (attributeName == "datasetRefreshHistoryList") {
            return datasetRefreshHistoryList;
        }
        if (attributeName == "additionalInfo") {
            return additionalInfo;
        }
        if (attributeName == "startTime") {
            return startTime;
        }
        if (attributeName == "details") {
            return details;
        }
        if (attributeName == "id") {
            return id;
        }
        if (attributeName == "phase") {
            return phase;
        }
        if (attributeName == "fireInstanceId") {
            return fireInstanceId;
        }
        if (attributeName == "reportId") {
            return reportId;
        }
        if (attributeName == "cronExpression") {
            return cronExpression;
        }
        if (attributeName == "jobId") {
            return jobId;
        }
        if (attributeName == "schedule") {
            return schedule;
        }
        if (attributeName == "softDelete") {
            return softDelete;
        }
        if (attributeName == "name") {
            return name;
        }
        if (attributeName == "logFilePath") {
            return logFilePath;
        }
        if (attributeName == "previousProcessId") {
            return previousProcessId;
        }
        if (attributeName == "nextProcessId") {
            return nextProcessId;
        }
        if (attributeName == "endTime") {
            return endTime;
        }
        if (attributeName == "schedName") {
            return schedName;
        }
        if (attributeName == "job") {
            return job;
        }
        if (attributeName == "status") {
            return status;
        }
        return super._persistence_get(attributeName);
    }

    /**
     * Writes a field by attribute name with a cast, without a fetch check or change report; a
     * value of the wrong type throws ClassCastException, and unmatched names go to the superclass.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "scheduleTime") {
            this.scheduleTime = (java.util.Date) value;
            return;
        }
        if (attributeName == "parent") {
            this.parent = (Process)value;
            return;
        }
        if (attributeName == "triggerKey") {
            this.triggerKey = (String)value;
            return;
        }
        if (attributeName == "exportJob") {
            this.exportJob = (Boolean)value;
            return;
        }
        if (attributeName == "instanceName") {
            this.instanceName = (String)value;
            return;
        }
        if (attributeName == "description") {
            this.description = (String)value;
            return;
        }
        if (attributeName == "outputType") {
            this.outputType = (String)value;
            return;
        }
        if (attributeName == "outputFilePath") {
            this.outputFilePath = (String)value;
            return;
        }
        if (attributeName == "children") {
            this.children = (List)value;
            return;
        }
        if (attributeName == "stats") {
            this.stats = (List)value;
            return;
        }
        if (attributeName == "datasetRefreshHistoryList") {
            this.datasetRefreshHistoryList = (List)value;
            return;
        }
        if (attributeName == "additionalInfo") {
            this.additionalInfo = (Map)value;
            return;
        }
        if (attributeName == "startTime") {
            this.startTime = (Date)value;
            return;
        }
        if (attributeName == "details") {
            this.details = (OrbitProcess)value;
            return;
        }
        if (attributeName == "id") {
            this.id = (Long)value;
            return;
        }
        if (attributeName == "phase") {
            this.phase = (String)value;
            return;
        }
        if (attributeName == "fireInstanceId") {
            this.fireInstanceId = (String)value;
            return;
        }
        if (attributeName == "reportId") {
            this.reportId = (Long)value;
            return;
        }
        if (attributeName == "cronExpression") {
            this.cronExpression = (String)value;
            return;
        }
        if (attributeName == "jobId") {
            this.jobId = (Long)value;
            return;
        }
        if (attributeName == "schedule") {
            this.schedule = (Schedule)value;
            return;
        }
        if (attributeName == "softDelete") {
            this.softDelete = (Boolean)value;
            return;
        }
        if (attributeName == "name") {
            this.name = (String)value;
            return;
        }
        if (attributeName == "logFilePath") {
            this.logFilePath = (String)value;
            return;
        }
        if (attributeName == "previousProcessId") {
            this.previousProcessId = (Long)value;
            return;
        }
        if (attributeName == "nextProcessId") {
            this.nextProcessId = (Long)value;
            return;
        }
        if (attributeName == "endTime") {
            this.endTime = (java.util.Date)value;
            return;
        }
        if (attributeName == "schedName") {
            this.schedName = (String)value;
            return;
        }
        if (attributeName == "job") {
            this.job = (ConcurrentJob)value;
            return;
        }
        if (attributeName == "status") {
            this.status = (String)value;
            return;
        }
        super._persistence_set(attributeName, value);
    }

    /**
     * Scalar getters in this class all follow this shape: call _persistence_checkFetched with the
     * attribute name, then return the field.
     */
    public java.util.Date _persistence_get_scheduleTime() {
        _persistence_checkFetched("scheduleTime");
        return scheduleTime;
    }

    /**
     * Scalar setters follow this order: fetch check, then _persistence_propertyChange with the old
     * value still in the field, then the assignment; assigning first would report the new value as
     * the old one.
     */
    public void _persistence_set_scheduleTime(java.util.Date scheduleTime) {
        _persistence_checkFetchedForSet("scheduleTime");
        _persistence_propertyChange("scheduleTime", this.scheduleTime, scheduleTime);
        this.scheduleTime = scheduleTime;
    }

    /**
     * Holder for the lazy parent link; marked transient for JPA and JAXB so it is neither mapped
     * nor serialised to XML.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_parent_vh;

    /**
     * Creates the holder only once, seeded with whatever the parent field holds, and flags it as
     * newly created so _persistence_get_parent_vh syncs it on first access.
     */
    protected void _persistence_initialize_parent_vh() {
        if (_persistence_parent_vh == null) {
            _persistence_parent_vh = new org.eclipse.persistence.indirection.ValueHolder(parent);
            _persistence_parent_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Before returning the holder, if it is coordinated with the field or newly created, reads the
     * current parent and writes it back through the setter when it differs from the holder's
     * value.
     */
    public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_parent_vh() {
        _persistence_initialize_parent_vh();
        if (_persistence_parent_vh.isCoordinatedWithProperty() || _persistence_parent_vh.isNewlyWeavedValueHolder()) {
            Process parent = this._persistence_get_parent();
            if (parent != _persistence_parent_vh.getValue()) {
                this._persistence_set_parent(parent);
            }
        }
        return _persistence_parent_vh;
    }

    /**
     * Installs a holder supplied from outside; if it already holds a value that value is copied
     * into the field through the setter, otherwise the field is cleared so later reads go through
     * the holder.
     */
    public void _persistence_set_parent_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_parent_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Process parent = this._persistence_get_parent();
            Object value = valueHolder.getValue();
            if (parent != value) {
                this._persistence_set_parent(((Process) value));
            }
        } else {
            parent = null;
        }
    }

    /**
     * The holder is the source of truth: its value is copied into the field as a cache and
     * returned, so reading the field directly can show a stale or null parent.
     */
    public Process _persistence_get_parent() {
        _persistence_checkFetched("parent");
        _persistence_initialize_parent_vh();
        parent = (Process) _persistence_parent_vh.getValue();
        return parent;
    }

    /**
     * The old value is reread from the holder before the change report, so the listener sees the
     * real previous parent even if the field was stale; then the field and the holder both get the
     * new value.
     */
    public void _persistence_set_parent(Process parent) {
        _persistence_checkFetchedForSet("parent");
        _persistence_initialize_parent_vh();
        this.parent = (Process) _persistence_parent_vh.getValue();
        _persistence_propertyChange("parent", this.parent, parent);
        this.parent = parent;
        _persistence_parent_vh.setValue(parent);
    }

    public String _persistence_get_triggerKey() {
        _persistence_checkFetched("triggerKey");
        return triggerKey;
    }

    public void _persistence_set_triggerKey(String triggerKey) {
        _persistence_checkFetchedForSet("triggerKey");
        _persistence_propertyChange("triggerKey", this.triggerKey, triggerKey);
        this.triggerKey = triggerKey;
    }

    public Boolean _persistence_get_exportJob() {
        _persistence_checkFetched("exportJob");
        return exportJob;
    }

    public void _persistence_set_exportJob(Boolean exportJob) {
        _persistence_checkFetchedForSet("exportJob");
        _persistence_propertyChange("exportJob", this.exportJob, exportJob);
        this.exportJob = exportJob;
    }

    public String _persistence_get_instanceName() {
        _persistence_checkFetched("instanceName");
        return instanceName;
    }

    public void _persistence_set_instanceName(String instanceName) {
        _persistence_checkFetchedForSet("instanceName");
        _persistence_propertyChange("instanceName", this.instanceName, instanceName);
        this.instanceName = instanceName;
    }

    public String _persistence_get_description() {
        _persistence_checkFetched("description");
        return description;
    }

    public void _persistence_set_description(String description) {
        _persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    public String _persistence_get_outputType() {
        _persistence_checkFetched("outputType");
        return outputType;
    }

    public void _persistence_set_outputType(String outputType) {
        _persistence_checkFetchedForSet("outputType");
        _persistence_propertyChange("outputType", this.outputType, outputType);
        this.outputType = outputType;
    }

    public String _persistence_get_outputFilePath() {
        _persistence_checkFetched("outputFilePath");
        return outputFilePath;
    }

    public void _persistence_set_outputFilePath(String outputFilePath) {
        _persistence_checkFetchedForSet("outputFilePath");
        _persistence_propertyChange("outputFilePath", this.outputFilePath, outputFilePath);
        this.outputFilePath = outputFilePath;
    }

    /**
     * Raw List type; getChildren exposes it as List<Process>.
     */
    public List _persistence_get_children() {
        _persistence_checkFetched("children");
        return children;
    }

    public void _persistence_set_children(List children) {
        _persistence_checkFetchedForSet("children");
        _persistence_propertyChange("children", this.children, children);
        this.children = children;
    }

    public List _persistence_get_stats() {
        _persistence_checkFetched("stats");
        return stats;
    }

    public void _persistence_set_stats(List stats) {
        _persistence_checkFetchedForSet("stats");
        _persistence_propertyChange("stats", this.stats, stats);
        this.stats = stats;
    }

    public List _persistence_get_datasetRefreshHistoryList() {
        _persistence_checkFetched("datasetRefreshHistoryList");
        return datasetRefreshHistoryList;
    }

    public void _persistence_set_datasetRefreshHistoryList(List datasetRefreshHistoryList) {
        _persistence_checkFetchedForSet("datasetRefreshHistoryList");
        _persistence_propertyChange("datasetRefreshHistoryList", this.datasetRefreshHistoryList, datasetRefreshHistoryList);
        this.datasetRefreshHistoryList = datasetRefreshHistoryList;
    }

    /**
     * Raw Map; getAdditionalInfo adds the lazy empty-map default on top of this accessor.
     */
    public Map _persistence_get_additionalInfo() {
        _persistence_checkFetched("additionalInfo");
        return additionalInfo;
    }

    public void _persistence_set_additionalInfo(Map additionalInfo) {
        _persistence_checkFetchedForSet("additionalInfo");
        _persistence_propertyChange("additionalInfo", this.additionalInfo, additionalInfo);
        this.additionalInfo = additionalInfo;
    }

    public Date _persistence_get_startTime() {
        _persistence_checkFetched("startTime");
        return startTime;
    }

    public void _persistence_set_startTime(Date startTime) {
        _persistence_checkFetchedForSet("startTime");
        _persistence_propertyChange("startTime", this.startTime, startTime);
        this.startTime = startTime;
    }

    public OrbitProcess _persistence_get_details() {
        _persistence_checkFetched("details");
        return details;
    }

    public void _persistence_set_details(OrbitProcess details) {
        _persistence_checkFetchedForSet("details");
        _persistence_propertyChange("details", this.details, details);
        this.details = details;
    }

    /**
     * Used by equals and hashCode, so those also pass the fetch check.
     */
    public Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    public void _persistence_set_id(Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_phase() {
        _persistence_checkFetched("phase");
        return phase;
    }

    public void _persistence_set_phase(String phase) {
        _persistence_checkFetchedForSet("phase");
        _persistence_propertyChange("phase", this.phase, phase);
        this.phase = phase;
    }

    public String _persistence_get_fireInstanceId() {
        _persistence_checkFetched("fireInstanceId");
        return fireInstanceId;
    }

    public void _persistence_set_fireInstanceId(String fireInstanceId) {
        _persistence_checkFetchedForSet("fireInstanceId");
        _persistence_propertyChange("fireInstanceId", this.fireInstanceId, fireInstanceId);
        this.fireInstanceId = fireInstanceId;
    }

    public Long _persistence_get_reportId() {
        _persistence_checkFetched("reportId");
        return reportId;
    }

    public void _persistence_set_reportId(Long reportId) {
        _persistence_checkFetchedForSet("reportId");
        _persistence_propertyChange("reportId", this.reportId, reportId);
        this.reportId = reportId;
    }

    public String _persistence_get_cronExpression() {
        _persistence_checkFetched("cronExpression");
        return cronExpression;
    }

    public void _persistence_set_cronExpression(String cronExpression) {
        _persistence_checkFetchedForSet("cronExpression");
        _persistence_propertyChange("cronExpression", this.cronExpression, cronExpression);
        this.cronExpression = cronExpression;
    }

    public Long _persistence_get_jobId() {
        _persistence_checkFetched("jobId");
        return jobId;
    }

    public void _persistence_set_jobId(Long jobId) {
        _persistence_checkFetchedForSet("jobId");
        _persistence_propertyChange("jobId", this.jobId, jobId);
        this.jobId = jobId;
    }

    /**
     * Holder for the lazy schedule link, with the same rules as _persistence_parent_vh.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_schedule_vh;

    /**
     * Created once from the current field value and flagged as new so the first
     * _persistence_get_schedule_vh call syncs it.
     */
    protected void _persistence_initialize_schedule_vh() {
        if (_persistence_schedule_vh == null) {
            _persistence_schedule_vh = new org.eclipse.persistence.indirection.ValueHolder(schedule);
            _persistence_schedule_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Syncs the current schedule into the holder when the holder is coordinated with the field or
     * newly created, then returns it.
     */
    public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_schedule_vh() {
        _persistence_initialize_schedule_vh();
        if (_persistence_schedule_vh.isCoordinatedWithProperty() || _persistence_schedule_vh.isNewlyWeavedValueHolder()) {
            Schedule schedule = this._persistence_get_schedule();
            if (schedule != _persistence_schedule_vh.getValue()) {
                this._persistence_set_schedule(schedule);
            }
        }
        return _persistence_schedule_vh;
    }

    /**
     * Copies an instantiated holder's value into the field, or clears the field when the holder is
     * not yet loaded.
     */
    public void _persistence_set_schedule_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_schedule_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            Schedule schedule = this._persistence_get_schedule();
            Object value = valueHolder.getValue();
            if (schedule != value) {
                this._persistence_set_schedule(((Schedule) value));
            }
        } else {
            schedule = null;
        }
    }

    /**
     * Returns the holder's value and caches it in the field.
     */
    public Schedule _persistence_get_schedule() {
        _persistence_checkFetched("schedule");
        _persistence_initialize_schedule_vh();
        schedule = (Schedule) _persistence_schedule_vh.getValue();
        return schedule;
    }

    /**
     * Reads the previous schedule from the holder for the change report, then updates field and
     * holder together.
     */
    public void _persistence_set_schedule(Schedule schedule) {
        _persistence_checkFetchedForSet("schedule");
        _persistence_initialize_schedule_vh();
        this.schedule = (Schedule) _persistence_schedule_vh.getValue();
        _persistence_propertyChange("schedule", this.schedule, schedule);
        this.schedule = schedule;
        _persistence_schedule_vh.setValue(schedule);
    }

    public Boolean _persistence_get_softDelete() {
        _persistence_checkFetched("softDelete");
        return softDelete;
    }

    public void _persistence_set_softDelete(Boolean softDelete) {
        _persistence_checkFetchedForSet("softDelete");
        _persistence_propertyChange("softDelete", this.softDelete, softDelete);
        this.softDelete = softDelete;
    }

    /**
     * Backs the required name column; the value is not checked here, so null is only rejected by
     * validation or the database.
     */
    public String _persistence_get_name() {
        _persistence_checkFetched("name");
        return name;
    }

    public void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public String _persistence_get_logFilePath() {
        _persistence_checkFetched("logFilePath");
        return logFilePath;
    }

    public void _persistence_set_logFilePath(String logFilePath) {
        _persistence_checkFetchedForSet("logFilePath");
        _persistence_propertyChange("logFilePath", this.logFilePath, logFilePath);
        this.logFilePath = logFilePath;
    }

    public Long _persistence_get_previousProcessId() {
        _persistence_checkFetched("previousProcessId");
        return previousProcessId;
    }

    public void _persistence_set_previousProcessId(Long previousProcessId) {
        _persistence_checkFetchedForSet("previousProcessId");
        _persistence_propertyChange("previousProcessId", this.previousProcessId, previousProcessId);
        this.previousProcessId = previousProcessId;
    }

    public Long _persistence_get_nextProcessId() {
        _persistence_checkFetched("nextProcessId");
        return nextProcessId;
    }

    public void _persistence_set_nextProcessId(Long nextProcessId) {
        _persistence_checkFetchedForSet("nextProcessId");
        _persistence_propertyChange("nextProcessId", this.nextProcessId, nextProcessId);
        this.nextProcessId = nextProcessId;
    }

    public java.util.Date _persistence_get_endTime() {
        _persistence_checkFetched("endTime");
        return endTime;
    }

    public void _persistence_set_endTime(java.util.Date endTime) {
        _persistence_checkFetchedForSet("endTime");
        _persistence_propertyChange("endTime", this.endTime, endTime);
        this.endTime = endTime;
    }

    public String _persistence_get_schedName() {
        _persistence_checkFetched("schedName");
        return schedName;
    }

    public void _persistence_set_schedName(String schedName) {
        _persistence_checkFetchedForSet("schedName");
        _persistence_propertyChange("schedName", this.schedName, schedName);
        this.schedName = schedName;
    }

    /**
     * Holder for the lazy job link, with the same rules as _persistence_parent_vh.
     */
    @Transient
    @XmlTransient
    protected org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_job_vh;

    /**
     * Created once from the current job field and flagged as new so the first
     * _persistence_get_job_vh call syncs it.
     */
    protected void _persistence_initialize_job_vh() {
        if (_persistence_job_vh == null) {
            _persistence_job_vh = new org.eclipse.persistence.indirection.ValueHolder(job);
            _persistence_job_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    /**
     * Syncs the current job into the holder when the holder is coordinated with the field or newly
     * created, then returns it.
     */
    public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_job_vh() {
        _persistence_initialize_job_vh();
        if (_persistence_job_vh.isCoordinatedWithProperty() || _persistence_job_vh.isNewlyWeavedValueHolder()) {
            ConcurrentJob job = this._persistence_get_job();
            if (job != _persistence_job_vh.getValue()) {
                this._persistence_set_job(job);
            }
        }
        return _persistence_job_vh;
    }

    /**
     * Copies an instantiated holder's job into the field, or clears the field when the holder is
     * not yet loaded.
     */
    public void _persistence_set_job_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_job_vh = valueHolder;
        if (valueHolder.isInstantiated()) {
            ConcurrentJob job = this._persistence_get_job();
            Object value = valueHolder.getValue();
            if (job != value) {
                this._persistence_set_job(((ConcurrentJob) value));
            }
        } else {
            job = null;
        }
    }

    /**
     * Returns the holder's value and caches it in the field.
     */
    public ConcurrentJob _persistence_get_job() {
        _persistence_checkFetched("job");
        _persistence_initialize_job_vh();
        job = (ConcurrentJob) _persistence_job_vh.getValue();
        return job;
    }

    /**
     * Reads the previous job from the holder for the change report, then updates field and holder
     * together.
     */
    public void _persistence_set_job(ConcurrentJob job) {
        _persistence_checkFetchedForSet("job");
        _persistence_initialize_job_vh();
        this.job = (ConcurrentJob) _persistence_job_vh.getValue();
        _persistence_propertyChange("job", this.job, job);
        this.job = job;
        _persistence_job_vh.setValue(job);
    }

    public String _persistence_get_status() {
        _persistence_checkFetched("status");
        return status;
    }

    /**
     * Shared by both setStatus overloads, so enum and string writes are reported the same way.
     */
    public void _persistence_set_status(String status) {
        _persistence_checkFetchedForSet("status");
        _persistence_propertyChange("status", this.status, status);
        this.status = status;
    }

}
