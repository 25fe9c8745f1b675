/*
 * Maps one row of the orb_schedule table to a JPA entity holding a schedule's name, cron or repeat
 * settings, fire times and state, plus links to a calendar, a job and child Process rows. Every
 * public getter and setter delegates to a matching _persistence_ accessor. That accessor calls the
 * inherited fetch check and, for setters, passes the old and new values to the inherited change
 * hook before assigning the field. The calendar and job relations are read and written through
 * EclipseLink value holders created on first use, and their accessors copy the holder's value back
 * into the field. _persistence_get and _persistence_set give raw field access by attribute name,
 * and _persistence_post_clone and _persistence_new support copying instances.
 */
package com.mivirel.reporting.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.schedule.enums.MissFirePolicyType;
import com.mivirel.reporting.schedule.enums.ScheduleState;
import com.mivirel.reporting.schedule.enums.TriggerType;
import com.mivirel.reporting.schedule.trigger.OrbitCalendarDate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.quartz.DateBuilder;

/**
 * The table-level unique constraint forbids two rows with the same trigger_key. The EclipseLink
 * weaving interfaces are what the _persistence_ methods below implement, and
 * AbstractAuditingEntity supplies the hooks those methods call.
 */
@Entity
@Table(name = "orb_schedule", uniqueConstraints=@UniqueConstraint(columnNames={"trigger_key"}))
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schedule extends AbstractAuditingEntity
        implements Serializable, PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

    // Keeping this value fixed keeps serialized instances readable. Changing it makes Java
    // deserialization of instances written with the old value fail with InvalidClassException.
    @Transient
    private static final long serialVersionUID = 1L;
    // A new Schedule has a null id until the persistence provider assigns one under the AUTO
    // strategy, so an unsaved schedule cannot be told apart by id.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    // Bean Validation rejects a null name, and the column is NOT NULL with room for up to 2000
    // characters, so a save without a name fails.
    @NotNull
    @Column(length = 2000, name = "name", nullable = false)
    private String name;

    // The column name stays camelCase, unlike the snake_case columns around it, and queries
    // against the table must use it as written.
    @Column(name = "cronExpression")
    private String cronExpression;

    // Must be unique across the table because of the @Table constraint, so an insert that reuses
    // an existing key is rejected by the database.
    @Column(name = "trigger_key")
    private String triggerKey;

    @Column(name = "job_key")
    private String jobKey;
    
    // Like the other fire, start and end instants, this is stored as a full timestamp with both
    // date and time.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "next_fire_time")
    private Date nextFireTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "prev_fire_time")
    private Date prevFireTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "final_fire_time")
    private Date finalFireTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_time")
    private Date startTime;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_time")
    private Date endTime;

    @Column(name = "time_zone")
    private String timeZone;

    @Column(name = "priority")
    private Integer priority;

    // There is no @Enumerated here, so JPA's default ORDINAL mapping stores the constant's
    // position. Inserting or reordering ScheduleState constants changes what existing rows mean.
    @Column(name = "state")
    private ScheduleState state;

    // Also stored by ordinal position under the JPA default, so MissFirePolicyType constants must
    // keep their order.
    @Column(name = "miss_fire_policy")
    private MissFirePolicyType missFirePolicyType;
    
    // A plain numeric id column, not a mapped relation, so the entity neither loads nor checks the
    // process it refers to.
    @Column(name = "next_process")
    private Long nextProcessId;

    @Column(name = "job_data_map")
    private Map<String, Object> jobDataMap;

    // Inverse side of the relation owned by Process through its schedule attribute, so the foreign
    // key is written from the Process side. Removing a Schedule cascades the removal to its
    // processes. The list is loaded lazily and excluded from JSON, so serializing a schedule
    // neither emits it nor forces a load. It starts as null, not as an empty list.
    @OneToMany(targetEntity = Process.class, cascade = CascadeType.REMOVE, mappedBy = "schedule", fetch = FetchType.LAZY)
    @JsonIgnore
    private List<Process> children = null;

    // Lazy many-to-one through calendar_id. Reads and writes go through _persistence_calendar_vh,
    // so the field alone may not hold the loaded calendar.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id")
    private ScheduleCalendar calendar;

    // Lazy many-to-one through job_id, handled through _persistence_job_vh in the same way as
    // calendar.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "job_id")
    private ConcurrentJob job;


    @Column(name = "report_id")
    private Long reportId;

    @Column(name = "meta_object_id")
    private Long metaObjectId;
    
    // Stored by constant name, so reordering TriggerType constants is harmless, but renaming one
    // leaves existing rows with a name that no longer matches.
    @Enumerated(EnumType.STRING)
    @Column(name = "trigger_type")
    private TriggerType triggerType;

    @Column(name = "dates")
    private List<OrbitCalendarDate> dates;

    // A primitive, so an unset interval reads as 0 rather than null. The same holds for
    // repeatCount below.
    @Column(name = "repeat_interval")
    private long repeatInterval;

    @Column(name = "repeat_count")
    private int repeatCount;

    // The Quartz interval unit is stored by its constant name, for example "MINUTE", rather than
    // by ordinal.
    @Enumerated(EnumType.STRING)
    @Column(name = "interval_unit")
    private DateBuilder.IntervalUnit intervalUnit;
    
    @Column(name="sched_name")
    private String schedName;
    
    // A Boolean rather than a boolean, so a row can hold null, and callers must treat that
    // separately from false.
    @Column(name="soft_delete_flag")
    private Boolean softDelete;

    // Lazy-load holder for calendar. It is excluded from both JPA mapping and XML binding and is
    // created on first access by _persistence_initialize_calendar_vh.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_calendar_vh;

    // Lazy-load holder for job, set up and used in the same way as the calendar holder.
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_job_vh;
    
    // The public accessors route through the _persistence_ methods so that ordinary callers also
    // pass the fetch check and the change notification; assigning a field directly would skip
    // both.
    public Long getId() {
        return _persistence_get_id();
    }

    public void setId(Long id) {
        _persistence_set_id(id);
    }

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        _persistence_set_name(name);
    }
    

    public String getCronExpression() {
        return _persistence_get_cronExpression();
    }

    public void setCronExpression(String cronExpression) {
        _persistence_set_cronExpression(cronExpression);
    }

    public String getTriggerKey() {
        return _persistence_get_triggerKey();
    }
    
    public void setTriggerKey(String triggerKey) {
        _persistence_set_triggerKey(triggerKey);
    }

    public String getJobKey() {
        return _persistence_get_jobKey();
    }

    public void setJobKey(String jobKey) {
        _persistence_set_jobKey(jobKey);
    }

    
    public Date getNextFireTime() {
        return _persistence_get_nextFireTime();
    }
    
    public void setNextFireTime(Date nextFireTime) {
        _persistence_set_nextFireTime(nextFireTime);
    }

    public Date getPrevFireTime() {
        return _persistence_get_prevFireTime();
    }

    public void setPrevFireTime(Date prevFireTime) {
        _persistence_set_prevFireTime(prevFireTime);
    }
    
    public Date getFinalFireTime() {
        return _persistence_get_finalFireTime();
    }

    public void setFinalFireTime(Date finalFireTime) {
        _persistence_set_finalFireTime(finalFireTime);
    }

    public Date getStartTime() {
        return _persistence_get_startTime();
    }

    public void setStartTime(Date startTime) {
        _persistence_set_startTime(startTime);
    }

    public Date getEndTime() {
        return _persistence_get_endTime();
    }

    public void setEndTime(Date endTime) {
        _persistence_set_endTime(endTime);
    }

    public String getTimeZone() {
        return _persistence_get_timeZone();
    }

    public void setTimeZone(String timeZone) {
        _persistence_set_timeZone(timeZone);
    }

    public Integer getPriority() {
        return _persistence_get_priority();
    }

    public void setPriority(Integer priority) {
        _persistence_set_priority(priority);
    }

    public ScheduleState getState() {
        return _persistence_get_state();
    }

    public void setState(ScheduleState state) {
        _persistence_set_state(state);
    }

    public MissFirePolicyType getMissFirePolicyType() {
        return _persistence_get_missFirePolicyType();
    }

    public void setMissFirePolicyType(MissFirePolicyType missFirePolicyType) {
        _persistence_set_missFirePolicyType(missFirePolicyType);
    }

    // Returns the live list, or null when no process has been added or loaded. There is no setter,
    // so the list changes only through addChild or the returned reference.
    public List<Process> getChildren() {
        return _persistence_get_children();
    }

    // The underlying accessor returns a raw Map, so this typed signature relies on an unchecked
    // conversion, and nothing checks the key or value types.
    public Map<String, Object> getJobDataMap() {
        return _persistence_get_jobDataMap();
    }

    public void setJobDataMap(Map<String, Object> jobDataMap) {
        _persistence_set_jobDataMap(jobDataMap);
    }

    public Long getNextProcessId() {
        return _persistence_get_nextProcessId();
    }

    public void setNextProcessId(Long nextProcessId) {
        _persistence_set_nextProcessId(nextProcessId);
    }

    // Returns the value from the lazy holder, not just the raw field, so the first call may load
    // the calendar.
    public ScheduleCalendar getCalendar() {
        return _persistence_get_calendar();
    }

    public void setCalendar(ScheduleCalendar calendar) {
        _persistence_set_calendar(calendar);
    }

    // Like getCalendar, this reads through the job holder and may load the job on first use.
    public ConcurrentJob getJob() {
        return _persistence_get_job();
    }

    public void setJob(ConcurrentJob job) {
        _persistence_set_job(job);
    }

    public Long getReportId() {
        return _persistence_get_reportId();
    }

    public void setReportId(Long reportId) {
        _persistence_set_reportId(reportId);
    }

    public Long getMetaObjectId() {
        return _persistence_get_metaObjectId();
    }

    public void setMetaObjectId(Long metaObjectId) {
        _persistence_set_metaObjectId(metaObjectId);
    }

    // On first use, creates the list through the tracked setter so the new list is reported as a
    // change, then appends to it. Duplicates and nulls are appended as given. The child's own
    // schedule reference is not set here, so the Process side must be set as well for the link to
    // be saved.
    public void addChild(Process child) {
        if (_persistence_get_children() == null) {
            _persistence_set_children(new ArrayList<Process>());
        }
        _persistence_get_children().add(child);
    }

    public TriggerType getTriggerType() {
        return _persistence_get_triggerType();
    }
    
    public void setTriggerType(TriggerType triggerType) {
        _persistence_set_triggerType(triggerType);
    }

    // Returns the stored list reference as is, so changing the returned list changes this entity's
    // dates without going through the setter's change notification.
    public List<OrbitCalendarDate> getDates() {
        return _persistence_get_dates();
    }
    
    public void setDates(List<OrbitCalendarDate> dates) {
        _persistence_set_dates(dates);
    }

    public long getRepeatInterval() {
        return _persistence_get_repeatInterval();
    }

    public void setRepeatInterval(long repeatInterval) {
        _persistence_set_repeatInterval(repeatInterval);
    }

    public int getRepeatCount() {
        return _persistence_get_repeatCount();
    }

    public void setRepeatCount(int repeatCount) {
        _persistence_set_repeatCount(repeatCount);
    }

    public DateBuilder.IntervalUnit getIntervalUnit() {
        return _persistence_get_intervalUnit();
    }

    public void setIntervalUnit(DateBuilder.IntervalUnit intervalUnit) {
        _persistence_set_intervalUnit(intervalUnit);
    }
    
    public String getSchedName() {
		return _persistence_get_schedName();
	}

	public void setSchedName(String schedName) {
		_persistence_set_schedName(schedName);
	}
	
    public Boolean getSoftDelete() {
		return _persistence_get_softDelete();
	}

	public void setSoftDelete(Boolean softDelete) {
		_persistence_set_softDelete(softDelete);
	}

   // Fixes up a shallow copy. Without cloning the holders, the copy and the original would share
   // one holder, and a setValue on either would change both.
   @Override
   public Object _persistence_post_clone() {
       // Lets the superclass fix up its own state first, before this class adjusts its holders and
       // inherited tracking fields.
       super._persistence_post_clone();
       if (this._persistence_calendar_vh != null) {
           this._persistence_calendar_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_calendar_vh.clone();
       }
       if (this._persistence_job_vh != null) {
           this._persistence_job_vh = (org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface)this._persistence_job_vh.clone();
       }
       // Clears the inherited listener, fetch group, session and cached primary key, so changes to
       // the copy are not reported through the original's tracking state.
       this._persistence_listener = null;
       this._persistence_fetchGroup = null;
       this._persistence_session = null;
       this._persistence_primaryKey = null;
       return this;
   }

   // Ignores the given object and returns a fresh Schedule with every field at its default value.
   @Override
   public Object _persistence_new(org.eclipse.persistence.internal.descriptors.PersistenceObject original){
       return new Schedule();
   }

   /**
    * Reads an attribute by name; names are compared by identity, as EclipseLink passes interned strings.
    */
   @Override
   public Object _persistence_get(String attributeName){
       // Reads the field directly, skipping the fetch check and the value holders. For calendar or
       // job it returns whatever the field holds, which is null after _persistence_set_calendar_vh
       // or _persistence_set_job_vh installed a holder that is not yet instantiated.
       if (attributeName == "triggerKey") {
           return this.triggerKey;
       } else if (attributeName == "intervalUnit") {
           return this.intervalUnit;
       } else if (attributeName == "nextFireTime") {
   			return this.nextFireTime;
       } else if (attributeName == "jobKey") {
           return this.jobKey;
       } else if (attributeName == "metaObjectId") {
           return this.metaObjectId;
       } else if (attributeName == "jobDataMap") {
           return this.jobDataMap;
       } else if (attributeName == "children") {
           return this.children;
       } else if (attributeName == "repeatInterval") {
           // Primitive fields come back boxed: repeatInterval as a Long and repeatCount as an
           // Integer.
           return this.repeatInterval;
       } else if (attributeName == "missFirePolicyType") {
           return this.missFirePolicyType;
       } else if (attributeName == "startTime") {
           return this.startTime;
       } else if (attributeName == "id") {
           return this.id;
       } else if (attributeName == "state") {
           return this.state;
       } else if (attributeName == "repeatCount") {
           return this.repeatCount;
       } else if (attributeName == "calendar") {
           return this.calendar;
       } else if (attributeName == "prevFireTime") {
           return this.prevFireTime;
       } else if (attributeName == "reportId") {
           return this.reportId;
       } else if (attributeName == "timeZone") {
           return this.timeZone;
       } else if (attributeName == "dates") {
           return this.dates;
       } else if (attributeName == "priority") {
           return this.priority;
       } else if (attributeName == "cronExpression") {
           return this.cronExpression;
       } else if (attributeName == "finalFireTime") {
           return this.finalFireTime;
       } else if (attributeName == "softDelete") {
           return this.softDelete;
       } else if (attributeName == "name") {
           return this.name;
       } else if (attributeName == "nextProcessId") {
           return this.nextProcessId;
       } else if (attributeName == "endTime") {
           return this.endTime;
       } else if (attributeName == "triggerType") {
           return this.triggerType;
       } else if (attributeName == "schedName") {
           return this.schedName;
       } else if (attributeName == "job") {
           return this.job;
       }
       // Any name not matched above is handled by the superclass, which covers the inherited
       // attributes.
       return super._persistence_get(attributeName);
   }

   /**
    * Writes an attribute by name; names are compared by identity, as EclipseLink passes interned strings.
    */
   @Override
   public void _persistence_set(String attributeName, Object attributeValue) {
       // Assigns the field with no fetch check and no change notification. For calendar and job it
       // leaves the value holder unchanged, so the next _persistence_get_calendar or
       // _persistence_get_job overwrites the field with the holder's value.
       if (attributeName == "triggerKey") {
           this.triggerKey = (String)attributeValue;
       } else if (attributeName == "intervalUnit") {
           this.intervalUnit = (org.quartz.DateBuilder.IntervalUnit)attributeValue;
       } else if (attributeName == "nextFireTime") {
       	this.nextFireTime = (Date)attributeValue;
       } else if (attributeName == "jobKey") {
           this.jobKey = (String)attributeValue;
       } else if (attributeName == "metaObjectId") {
           this.metaObjectId = (Long)attributeValue;
       } else if (attributeName == "jobDataMap") {
           this.jobDataMap = (java.util.Map)attributeValue;
       } else if (attributeName == "children") {
           this.children = (java.util.List)attributeValue;
       } else if (attributeName == "repeatInterval") {
           // The value must be a non-null Long. An Integer fails the cast with ClassCastException,
           // and a null throws NullPointerException when it is unboxed into the primitive field.
           this.repeatInterval = (Long)attributeValue;
       } else if (attributeName == "missFirePolicyType") {
           this.missFirePolicyType = (MissFirePolicyType)attributeValue;
       } else if (attributeName == "startTime") {
           this.startTime = (Date)attributeValue;
       } else if (attributeName == "id") {
           this.id = (Long)attributeValue;
       } else if (attributeName == "state") {
           this.state = (ScheduleState)attributeValue;
       } else if (attributeName == "repeatCount") {
           // The value must be a non-null Integer, for the same unboxing reason as repeatInterval.
           this.repeatCount = (Integer)attributeValue;
       } else if (attributeName == "calendar") {
           this.calendar = (ScheduleCalendar)attributeValue;
       } else if (attributeName == "prevFireTime") {
           this.prevFireTime = (Date)attributeValue;
       } else if (attributeName == "reportId") {
           this.reportId = (Long)attributeValue;
       } else if (attributeName == "timeZone") {
           this.timeZone = (String)attributeValue;
       } else if (attributeName == "dates") {
           this.dates = (List<OrbitCalendarDate>)attributeValue;
       } else if (attributeName == "priority") {
           this.priority = (Integer)attributeValue;
       } else if (attributeName == "cronExpression") {
           this.cronExpression = (String)attributeValue;
       } else if (attributeName == "finalFireTime") {
           this.finalFireTime = (Date)attributeValue;
       } else if (attributeName == "softDelete") {
           this.softDelete = (Boolean)attributeValue;
       } else if (attributeName == "name") {
           this.name = (String)attributeValue;
       } else if (attributeName == "nextProcessId") {
           this.nextProcessId = (Long)attributeValue;
       } else if (attributeName == "endTime") {
           this.endTime = (Date)attributeValue;
       } else if (attributeName == "triggerType") {
           this.triggerType = (TriggerType)attributeValue;
       } else if (attributeName == "schedName") {
           this.schedName = (String)attributeValue;
       } else if (attributeName == "job") {
           this.job = (ConcurrentJob)attributeValue;
       } else {
           // Every other name is passed to the superclass, so inherited attributes are written
           // there.
           super._persistence_set(attributeName, attributeValue);
       }
   }

    
    // Each plain _persistence_get_ accessor passes its own attribute name to the inherited fetch
    // check before returning the field, so the string must match the field name exactly.
    public String _persistence_get_triggerKey() {
       this._persistence_checkFetched("triggerKey");
        return this.triggerKey;
    }
    
    // Each setter runs the fetch check, reports the old and new values, then assigns. The
    // assignment comes last so that the change hook receives the previous value rather than the
    // new one twice.
    public void _persistence_set_triggerKey(String triggerKey) {
        this._persistence_checkFetchedForSet("triggerKey");
        this._persistence_propertyChange("triggerKey", this.triggerKey, triggerKey);
        this.triggerKey = triggerKey;
    }
    
    public DateBuilder.IntervalUnit _persistence_get_intervalUnit() {
       this._persistence_checkFetched("intervalUnit");
        return this.intervalUnit;
    }
    
    public void _persistence_set_intervalUnit(DateBuilder.IntervalUnit intervalUnit) {
        this._persistence_checkFetchedForSet("intervalUnit");
        this._persistence_propertyChange("intervalUnit", this.intervalUnit, intervalUnit);
        this.intervalUnit = intervalUnit;
    }

    public Date _persistence_get_nextFireTime() {
   	this._persistence_checkFetched("nextFireTime");
       return this.nextFireTime;
   }
   
   public void _persistence_set_nextFireTime(Date nextFireTime) {
       this._persistence_checkFetchedForSet("nextFireTime");
       this._persistence_propertyChange("nextFireTime", this.nextFireTime, nextFireTime);
       this.nextFireTime = nextFireTime;
   }

    public String _persistence_get_jobKey() {
       this._persistence_checkFetched("jobKey");
        return this.jobKey;
    }
    
    public void _persistence_set_jobKey(String jobKey) {
        this._persistence_checkFetchedForSet("jobKey");
        this._persistence_propertyChange("jobKey", this.jobKey, jobKey);
        this.jobKey = jobKey;
    }
    
    public Long _persistence_get_metaObjectId() {
       this._persistence_checkFetched("metaObjectId");
        return this.metaObjectId;
    }
    
    public void _persistence_set_metaObjectId(Long metaObjectId) {
        this._persistence_checkFetchedForSet("metaObjectId");
        this._persistence_propertyChange("metaObjectId", this.metaObjectId, metaObjectId);
        this.metaObjectId = metaObjectId;
    }
    
    // The raw Map type here is what allows the typed public getter and setter to pass values
    // through unchecked.
    public Map _persistence_get_jobDataMap() {
       this._persistence_checkFetched("jobDataMap");
        return this.jobDataMap;
    }
    
    public void _persistence_set_jobDataMap(Map jobDataMap) {
        this._persistence_checkFetchedForSet("jobDataMap");
        this._persistence_propertyChange("jobDataMap", this.jobDataMap, jobDataMap);
        this.jobDataMap = jobDataMap;
    }
    
    // Returns null until addChild or the persistence layer has set the list.
    public List _persistence_get_children() {
       this._persistence_checkFetched("children");
        return this.children;
    }
    
    public void _persistence_set_children(List children) {
        this._persistence_checkFetchedForSet("children");
        this._persistence_propertyChange("children", this.children, children);
        this.children = children;
    }
    
    public long _persistence_get_repeatInterval() {
       this._persistence_checkFetched("repeatInterval");
        return this.repeatInterval;
    }
    
    public void _persistence_set_repeatInterval(long repeatInterval) {
        this._persistence_checkFetchedForSet("repeatInterval");
        // The change hook takes objects, so both primitives are boxed. Changing the interval from
        // 5 to 10 reports Long 5 as the old value and Long 10 as the new one.
        this._persistence_propertyChange("repeatInterval", new Long(this.repeatInterval), new Long(repeatInterval));
        this.repeatInterval = repeatInterval;
    }
    
    public MissFirePolicyType _persistence_get_missFirePolicyType() {
       this._persistence_checkFetched("missFirePolicyType");
        return this.missFirePolicyType;
    }
    
    public void _persistence_set_missFirePolicyType(MissFirePolicyType missFirePolicyType) {
        this._persistence_checkFetchedForSet("missFirePolicyType");
        this._persistence_propertyChange("missFirePolicyType", this.missFirePolicyType, missFirePolicyType);
        this.missFirePolicyType = missFirePolicyType;
    }
    
    public Date _persistence_get_startTime() {
       this._persistence_checkFetched("startTime");
        return this.startTime;
    }
    
    public void _persistence_set_startTime(Date startTime) {
        this._persistence_checkFetchedForSet("startTime");
        this._persistence_propertyChange("startTime", this.startTime, startTime);
        this.startTime = startTime;
    }
    
    // Reading the id still calls the fetch check, like any other attribute.
    public Long _persistence_get_id() {
       this._persistence_checkFetched("id");
        return this.id;
    }
    
    public void _persistence_set_id(Long id) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }
    
    public ScheduleState _persistence_get_state() {
       this._persistence_checkFetched("state");
        return this.state;
    }
    
    public void _persistence_set_state(ScheduleState state) {
        this._persistence_checkFetchedForSet("state");
        this._persistence_propertyChange("state", this.state, state);
        this.state = state;
    }
    
    public int _persistence_get_repeatCount() {
       this._persistence_checkFetched("repeatCount");
        return this.repeatCount;
    }
    
    public void _persistence_set_repeatCount(int repeatCount) {
        this._persistence_checkFetchedForSet("repeatCount");
        // Boxed the same way as repeatInterval, so a change from 0 to 3 reports Integer 0 and
        // Integer 3.
        this._persistence_propertyChange("repeatCount", new Integer(this.repeatCount), new Integer(repeatCount));
        this.repeatCount = repeatCount;
    }
    

    // Wraps the current field in a plain ValueHolder only when no holder exists yet, so a holder
    // installed by _persistence_set_calendar_vh is never replaced. The newly-weaved flag makes
    // _persistence_get_calendar_vh treat this holder as one that needs syncing.
    protected void _persistence_initialize_calendar_vh() {
        if (this._persistence_calendar_vh == null) {
            this._persistence_calendar_vh = new ValueHolder(calendar);
            this._persistence_calendar_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    
    // Before returning the holder, syncs it when it is coordinated with the property or was just
    // created. It reads the calendar and writes it back through the tracked setter only if it
    // differs by identity from the holder's value.
    public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_calendar_vh() {
        _persistence_initialize_calendar_vh();
        if ((this._persistence_calendar_vh.isCoordinatedWithProperty() || this._persistence_calendar_vh.isNewlyWeavedValueHolder())) {
            ScheduleCalendar calendar = this._persistence_get_calendar();
            if (calendar != this._persistence_calendar_vh.getValue()) {
                this._persistence_set_calendar(calendar);
            }
        }
        return this._persistence_calendar_vh;
    }

    // Installs a holder supplied from outside. If the holder already has a value, that value is
    // pushed into the field through the tracked setter when it differs. Otherwise the field is
    // cleared, so no stale object remains and the next getter reads through the holder.
    public void _persistence_set_calendar_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface calendar_vh) {
        this._persistence_calendar_vh = calendar_vh;
        if (calendar_vh.isInstantiated()) {
            ScheduleCalendar calendar = this._persistence_get_calendar();
            Object originalCalendar = calendar_vh.getValue();
            // Compares by identity, so an equal but distinct calendar object still counts as a
            // change and is written through the setter.
            if (calendar != originalCalendar) {
                this._persistence_set_calendar((ScheduleCalendar) originalCalendar);
            }
        } else {
            this.calendar = null;
        }
    }

    // Always takes the value from the holder and overwrites the field with it, so the holder
    // decides what the field holds. A lazy holder may run its load on this first getValue.
    public ScheduleCalendar _persistence_get_calendar() {
        this._persistence_checkFetched("calendar");
        this._persistence_initialize_calendar_vh();
        this.calendar = (ScheduleCalendar) this._persistence_calendar_vh.getValue();
        return calendar;
    }
    
    // Refreshes the field from the holder first, so the change hook receives the real old value
    // and not a field still null before the relation was loaded. Then it updates both the field
    // and the holder so that later getters return the new calendar.
    public void _persistence_set_calendar(ScheduleCalendar calendar) {
        this._persistence_checkFetchedForSet("calendar");
        this._persistence_initialize_calendar_vh();
        this.calendar = (ScheduleCalendar) this._persistence_calendar_vh.getValue();
        this._persistence_propertyChange("calendar", this.calendar, calendar);
        this.calendar = calendar;
        this._persistence_calendar_vh.setValue(calendar);
    }
    
    public Date _persistence_get_prevFireTime() {
       this._persistence_checkFetched("prevFireTime");
        return this.prevFireTime;
    }
    
    public void _persistence_set_prevFireTime(Date prevFireTime) {
        this._persistence_checkFetchedForSet("prevFireTime");
        this._persistence_propertyChange("prevFireTime", this.prevFireTime, prevFireTime);
        this.prevFireTime = prevFireTime;
    }
    
    public Long _persistence_get_reportId() {
       this._persistence_checkFetched("reportId");
        return this.reportId;
    }
    
    public void _persistence_set_reportId(Long reportId) {
        this._persistence_checkFetchedForSet("reportId");
        this._persistence_propertyChange("reportId", this.reportId, reportId);
        this.reportId = reportId;
    }
    
    public String _persistence_get_timeZone() {
       this._persistence_checkFetched("timeZone");
        return this.timeZone;
    }
    
    public void _persistence_set_timeZone(String timeZone) {
        this._persistence_checkFetchedForSet("timeZone");
        this._persistence_propertyChange("timeZone", this.timeZone, timeZone);
        this.timeZone = timeZone;
    }
    
    // The raw List is returned unchanged, so element types are not checked against
    // OrbitCalendarDate here.
    public List _persistence_get_dates() {
       this._persistence_checkFetched("dates");
        return this.dates;
    }
    
    public void _persistence_set_dates(List dates) {
        this._persistence_checkFetchedForSet("dates");
        this._persistence_propertyChange("dates", this.dates, dates);
        this.dates = dates;
    }
    
    public Integer _persistence_get_priority() {
       this._persistence_checkFetched("priority");
        return this.priority;
    }
    
    public void _persistence_set_priority(Integer priority) {
        this._persistence_checkFetchedForSet("priority");
        this._persistence_propertyChange("priority", this.priority, priority);
        this.priority = priority;
    }
    
    public String _persistence_get_cronExpression() {
       this._persistence_checkFetched("cronExpression");
        return this.cronExpression;
    }
    
    public void _persistence_set_cronExpression(String cronExpression) {
        this._persistence_checkFetchedForSet("cronExpression");
        this._persistence_propertyChange("cronExpression", this.cronExpression, cronExpression);
        this.cronExpression = cronExpression;
    }
    
    public Date _persistence_get_finalFireTime() {
       this._persistence_checkFetched("finalFireTime");
        return this.finalFireTime;
    }
    
    public void _persistence_set_finalFireTime(Date finalFireTime) {
        this._persistence_checkFetchedForSet("finalFireTime");
        this._persistence_propertyChange("finalFireTime", this.finalFireTime, finalFireTime);
        this.finalFireTime = finalFireTime;
    }
    
    // May return null, because the wrapper type allows a row with no flag stored.
    public Boolean _persistence_get_softDelete() {
       this._persistence_checkFetched("softDelete");
        return this.softDelete;
    }
    
    public void _persistence_set_softDelete(Boolean softDelete) {
        this._persistence_checkFetchedForSet("softDelete");
        this._persistence_propertyChange("softDelete", this.softDelete, softDelete);
        this.softDelete = softDelete;
    }
    
    public String _persistence_get_name() {
       this._persistence_checkFetched("name");
        return this.name;
    }
    
    public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        this._persistence_propertyChange("name", this.name, name);
        this.name = name;
    }
    
    public Long _persistence_get_nextProcessId() {
       this._persistence_checkFetched("nextProcessId");
        return this.nextProcessId;
    }
    
    public void _persistence_set_nextProcessId(Long nextProcessId) {
        this._persistence_checkFetchedForSet("nextProcessId");
        this._persistence_propertyChange("nextProcessId", this.nextProcessId, nextProcessId);
        this.nextProcessId = nextProcessId;
    }
    
    public Date _persistence_get_endTime() {
       this._persistence_checkFetched("endTime");
        return this.endTime;
    }
    
    public void _persistence_set_endTime(Date endTime) {
        this._persistence_checkFetchedForSet("endTime");
        this._persistence_propertyChange("endTime", this.endTime, endTime);
        this.endTime = endTime;
    }
    
    public TriggerType _persistence_get_triggerType() {
       this._persistence_checkFetched("triggerType");
        return this.triggerType;
    }
    
    public void _persistence_set_triggerType(TriggerType triggerType) {
        this._persistence_checkFetchedForSet("triggerType");
        this._persistence_propertyChange("triggerType", this.triggerType, triggerType);
        this.triggerType = triggerType;
    }
    
    public String _persistence_get_schedName() {
       this._persistence_checkFetched("schedName");
        return this.schedName;
    }
    
    public void _persistence_set_schedName(String schedName) {
        this._persistence_checkFetchedForSet("schedName");
        this._persistence_propertyChange("schedName", this.schedName, schedName);
        this.schedName = schedName;
    }
    

    // Same scheme as the calendar holder: a plain ValueHolder around the current field is created
    // only when none exists, and it is flagged so the next _persistence_get_job_vh syncs it.
    protected void _persistence_initialize_job_vh() {
        if (this._persistence_job_vh == null) {
            this._persistence_job_vh = new ValueHolder(job);
            this._persistence_job_vh.setIsNewlyWeavedValueHolder(true);
        }
    }
    
    // Syncs a coordinated or newly created holder with the property before returning it, writing
    // through the tracked setter only when the job differs by identity from the holder's value.
    public org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface _persistence_get_job_vh() {
        _persistence_initialize_job_vh();
        if ((this._persistence_job_vh.isCoordinatedWithProperty() || this._persistence_job_vh.isNewlyWeavedValueHolder())) {
            ConcurrentJob job = this._persistence_get_job();
            if (job != this._persistence_job_vh.getValue()) {
                this._persistence_set_job(job);
            }
        }
        return this._persistence_job_vh;
    }

    // If the installed holder is already instantiated, its value is copied into the field through
    // the tracked setter when it differs. Otherwise the field is set to null so that reads go
    // through the holder.
    public void _persistence_set_job_vh(org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface job_vh) {
        this._persistence_job_vh = job_vh;
        if (job_vh.isInstantiated()) {
            ConcurrentJob job = this._persistence_get_job();
            Object originalJob = job_vh.getValue();
            if (job != originalJob) {
                this._persistence_set_job((ConcurrentJob) originalJob);
            }
        } else {
            this.job = null;
        }
    }

    // Overwrites the field with the holder's value on every call, which may trigger the lazy load
    // of the job.
    public ConcurrentJob _persistence_get_job() {
        this._persistence_checkFetched("job");
        this._persistence_initialize_job_vh();
        this.job = (ConcurrentJob) this._persistence_job_vh.getValue();
        return job;
    }
    
    // Reloads the old value from the holder before reporting the change, then sets both the field
    // and the holder to the new job so that they agree.
    public void _persistence_set_job(ConcurrentJob job) {
        this._persistence_checkFetchedForSet("job");
        this._persistence_initialize_job_vh();
        this.job = (ConcurrentJob) this._persistence_job_vh.getValue();
        this._persistence_propertyChange("job", this.job, job);
        this.job = job;
        this._persistence_job_vh.setValue(job);
    }
}
