/*
 * Maps one audit event to a row of the orb_audit table and prints it as CSV. The AuditEvent
 * constructor copies the event's values, cuts long text to fit its columns, and links any detail
 * objects back to this row, so cascading persistence saves them together. Public getters and
 * setters go through the _persistence_* accessors. These first check the fetch group, and on a set
 * they report the old and new values to any registered PropertyChangeListener before writing the
 * field. The one-to-one details are read through a value holder, and the field is refreshed from
 * that holder on every read.
 */
package com.mivirel.reporting.event.audit.handler.implementation.jpa;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditDetail;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.AuditExtDetail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * Most columns are insertable but not updatable, so a row's values are fixed once it is inserted.
 * The EclipseLink interfaces let the persistence layer read and write attributes by name, track
 * changes through a listener, honour fetch groups and load auditDetails lazily through a value
 * holder.
 */
@Entity
@Table(name = "orb_audit")
public class Audit implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {
    @Transient
    private static final long serialVersionUID = 1L;

    /**
     * Auto generated primary key of Audit in database.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    /**
     * Audit event date and time.
     */
    @Column(name = "date_time", nullable = false, updatable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date dateTime;

    /**
     * Audit event actor.
     */
    @Column(name = "actor", nullable = false, insertable = true, updatable = false, length = 100)
    private String actor;

    /**
     * Audit event action / type.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "action", nullable = false, insertable = true, updatable = false, length = 255)
    private AuditActionType action;

    /**
     * Related process identifier.
     */
    @Column(name = "process_id", nullable = true, updatable = false)
    private Long processId;

    /**
     * Related object identifier.
     */
    @Column(name = "object_id", nullable = true, updatable = false)
    private Long objectId;

    /**
     * Object information. This may be object string representation, URI, etc.
     */
    @Column(name = "object_info", nullable = true, insertable = true, updatable = false, length = 2000)
    private String objectInfo;

    /**
     * Thread name.
     */
    @Column(name = "thread_name", nullable = true, insertable = true, updatable = false, length = 255)
    private String threadName;

    /**
     * Actor IP.
     */
    @Column(name = "actor_ip", nullable = true, insertable = true, updatable = false, length = 100)
    private String actorIp;

    /**
     * Actor browser/platform agent.
     */
    @Column(name = "actor_agent", nullable = true, insertable = true, updatable = false, length = 2000)
    private String actorAgent;

    /**
     * Message.
     */
    @Column(name = "message", nullable = true, insertable = true, updatable = false, length = 2000)
    private String message;

    /**
     * Change type.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "change_type", nullable = false, insertable = true, updatable = false, length = 255)
    private AuditChangeType changeType;

    /**
     * The AuditDetails side owns this link through its audit field (mappedBy), so that field must
     * point back at this Audit for the link to be stored. CascadeType.ALL with orphanRemoval saves
     * and deletes the details together with this row. Read it through the getter, not the field,
     * because the value may live only in the value holder.
     */
    @JsonIgnore
    @OneToOne(mappedBy = "audit", orphanRemoval = true, fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
    private AuditDetails auditDetails;

    /**
     * Starts as an empty ArrayList so the constructor can add to it at once. Each element's audit
     * field owns the link, so every element added must have setAudit called with this Audit.
     */
    @OneToMany(mappedBy = "audit", orphanRemoval = true, fetch = FetchType.LAZY, cascade = {CascadeType.ALL})
    private List<AuditDetailsExt> auditDetailsExt = new ArrayList<>();

    // EclipseLink weaving state.
    protected transient Object _persistence_primaryKey;
    /**
     * The cache key is only stored and returned here, through _persistence_getCacheKey and
     * _persistence_setCacheKey.
     */
    protected transient CacheKey _persistence_cacheKey;
    /**
     * Lazy holder for auditDetails. It stays null until _persistence_initialize_auditDetails_vh
     * wraps the current field value, and after that it decides what _persistence_get_auditDetails
     * returns.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_auditDetails_vh;
    /**
     * Gets a PropertyChangeEvent from every setter whose old and new values differ by reference.
     * While it is null, no events are sent.
     */
    protected transient PropertyChangeListener _persistence_listener;
    /**
     * A null fetch group means every attribute counts as fetched. Otherwise, only the attributes
     * in the group skip the unfetched handling.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    /**
     * Only stored and returned here; _persistence_resetFetchGroup does not read it.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    /**
     * Cleared by _persistence_post_clone, so a copy starts with no session.
     */
    protected transient Session _persistence_session;
    /**
     * Relationship info, the href and the links are only held for callers of their getters and
     * setters; nothing else in this class reads them.
     */
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient ItemLinks _persistence_links;

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Construction.
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public Audit() {
        // The no-argument form is the one JPA uses to build instances, and _persistence_new uses
        // it too. It leaves every field unset except the empty auditDetailsExt list.
        super();
    }

    /**
     * The event must not be null, because its getters are called straight away. Fields are
     * assigned directly, not through the _persistence_set_* methods, so no change events fire and
     * no value holder exists yet. The holder is created later from the auditDetails field on first
     * access.
     */
    public Audit(final AuditEvent event) {
        super();

        // Setup.
        dateTime = event.getDate();
        actor = event.getActor();
        action = event.getAction();
        processId = event.getProcessId();
        objectId = event.getObjectId();
        // StringUtils.substring returns null for null input and keeps at most 1999 characters
        // here. For example, a 2500-character objectInfo becomes its first 1999 characters, which
        // fits the 2000-length column; a 10-character value is kept whole.
        objectInfo = StringUtils.substring(event.getObjectInfo(), 0, 2000 - 1);
        // The same cut applies to the thread name (at most 254 characters), the actor IP (at most
        // 99), the agent (at most 1999) and the message (at most 1999). The actor and the enum
        // values are copied uncut.
        threadName = StringUtils.substring(event.getThreadName(), 0, 255 - 1);
        actorIp = StringUtils.substring(event.getActorIp(), 0, 100 - 1);
        actorAgent = StringUtils.substring(event.getActorAgent(), 0, 2000 - 1);
        message = StringUtils.substring(event.getMessage(), 0, 2000 - 1);
        changeType = event.getChangeType();

        // Setup details if available.
        final AuditDetail auditDetailsLocal = event.getAuditDetail();
        // A null detail leaves auditDetails null, so no details row is created.
        if (auditDetailsLocal != null) {
            final AuditDetails auditDetailsDb = new AuditDetails(auditDetailsLocal);
            // Sets the owning side of the mappedBy link. Without it, the cascaded details row
            // would carry no reference to this audit.
            auditDetailsDb.setAudit(this);
            auditDetails = auditDetailsDb;
        }

        // Setup ext details if available.
        final List<AuditExtDetail> auditExtDetailsLocal = event.getAuditExtDetails();
        // A null or empty list leaves auditDetailsExt as the empty list from its initializer.
        if (auditExtDetailsLocal != null && !auditExtDetailsLocal.isEmpty()) {
            for (final AuditExtDetail auditExtDetailLocal : auditExtDetailsLocal) {
                final AuditDetailsExt auditDetailsExtDb = new AuditDetailsExt(auditExtDetailLocal);
                // Each extended detail must point back to this audit for the same reason as the
                // one-to-one details, before it is added to the cascaded list.
                auditDetailsExtDb.setAudit(this);
                auditDetailsExt.add(auditDetailsExtDb);
            }
        }

    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Getters & Setters.
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * @return Auto generated primary key of Audit in database.
     */
    public Long getId() {
        // Reads through the fetch-group check, so an id left out of a fetch group is handed to
        // EntityManagerImpl before the field is read. The other getters follow the same pattern.
        return _persistence_get_id();
    }

    /**
     * @param id Auto generated primary key of Audit in database.
     */
    public void setId(final Long id) {
        // Goes through the accessor so any listener sees the old and new id before the field
        // changes. The other setters work the same way.
        _persistence_set_id(id);
    }

    /**
     * @return Audit event date and time.
     */
    public Date getDateTime() {
        return _persistence_get_dateTime();
    }

    /**
     * @param dateTime Audit event date and time.
     */
    public void setDateTime(final Date dateTime) {
        _persistence_set_dateTime(dateTime);
    }

    /**
     * @return Audit event actor.
     */
    public String getActor() {
        return _persistence_get_actor();
    }

    /**
     * @param actor Audit event actor.
     */
    public void setActor(final String actor) {
        _persistence_set_actor(actor);
    }

    /**
     * @return Audit event action / type.
     */
    public AuditActionType getAction() {
        return _persistence_get_action();
    }

    /**
     * @param action Audit event action / type.
     */
    public void setAction(final AuditActionType action) {
        _persistence_set_action(action);
    }

    /**
     * @return Related process identifier.
     */
    public Long getProcessId() {
        return _persistence_get_processId();
    }

    /**
     * @param processId Related process identifier.
     */
    public void setProcessId(final Long processId) {
        _persistence_set_processId(processId);
    }

    /**
     * @return Related object identifier.
     */
    public Long getObjectId() {
        return _persistence_get_objectId();
    }

    /**
     * @param objectId Related object identifier.
     */
    public void setObjectId(final Long objectId) {
        _persistence_set_objectId(objectId);
    }

    /**
     * @return Object information. This may be object string representation, URI, etc.
     */
    public String getObjectInfo() {
        return _persistence_get_objectInfo();
    }

    /**
     * @param objectInfo Object information. This may be object string representation, URI, etc.
     */
    public void setObjectInfo(final String objectInfo) {
        _persistence_set_objectInfo(objectInfo);
    }

    /**
     * @return Thread name.
     */
    public String getThreadName() {
        return _persistence_get_threadName();
    }

    /**
     * @param threadName Thread name.
     */
    public void setThreadName(final String threadName) {
        _persistence_set_threadName(threadName);
    }

    /**
     * @return Actor IP.
     */
    public String getActorIp() {
        return _persistence_get_actorIp();
    }

    /**
     * @param actorIp Actor IP.
     */
    public void setActorIp(final String actorIp) {
        _persistence_set_actorIp(actorIp);
    }

    /**
     * @return Actor browser/platform agent.
     */
    public String getActorAgent() {
        return _persistence_get_actorAgent();
    }

    /**
     * @param actorAgent Actor browser/platform agent.
     */
    public void setActorAgent(final String actorAgent) {
        _persistence_set_actorAgent(actorAgent);
    }

    /**
     * @return Message.
     */
    public String getMessage() {
        return _persistence_get_message();
    }

    /**
     * @param message Message.
     */
    public void setMessage(final String message) {
        _persistence_set_message(message);
    }

    /**
     * @return Optional audit event details.
     */
    public AuditDetails getAuditDetails() {
        // Unlike the plain getters, this one reads the value holder, which loads the details if
        // they have not been loaded yet.
        return _persistence_get_auditDetails();
    }

    /**
     * @param auditDetails Optional audit event details.
     */
    public void setAuditDetails(final AuditDetails auditDetails) {
        // Updates both the field and the value holder, so a later read through the holder returns
        // this value.
        _persistence_set_auditDetails(auditDetails);
    }

    /**
     * @return Optional extended audit event details.
     */
    public List<AuditDetailsExt> getAuditDetailsExt() {
        // Returns the entity's own list, not a copy. Adding to or removing from it changes the
        // collection cascaded on save, and this class sends no change event for it.
        return _persistence_get_auditDetailsExt();
    }

    /**
     * @param auditDetailsExt Optional extended audit event details.
     */
    public void setAuditDetailsExt(final List<AuditDetailsExt> auditDetailsExt) {
        // Only replacing the whole list fires a change event; the event carries the previous list
        // as its old value.
        _persistence_set_auditDetailsExt(auditDetailsExt);
    }

    /**
     * @return Change type.
     */
    public AuditChangeType getChangeType() {
        return _persistence_get_changeType();
    }

    /**
     * @param changeType Change type.
     */
    public void setChangeType(final AuditChangeType changeType) {
        _persistence_set_changeType(changeType);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Printing
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    /**
     * @return CSV header.
     */
    public static String printAsCSVHeadder(final char separator, final char textDelim) {
        // The column order must stay the same as in printAsCSV. With separator ',' and textDelim
        // '"', the output starts "id","date_time","actor" and ends "message","change_type", with
        // no trailing separator.
        return "" + textDelim + "id" + textDelim + separator + textDelim + "date_time" + textDelim + separator + textDelim + "actor" + textDelim + separator + textDelim + "action" + textDelim + separator + textDelim + "process_id" + textDelim + separator + textDelim + "object_id" + textDelim
                + separator
                + textDelim + "object_info" + textDelim + separator + textDelim + "thread_name" + textDelim + separator + textDelim + "actor_ip" + textDelim + separator + textDelim + "actor_agent" + textDelim + separator + textDelim + "message" + textDelim + separator + textDelim
                + "change_type"
                + textDelim;
    }

    /**
     * @return CSV representation.
     */
    public String printAsCSV(final char separator, final char textDelim) {
        // The leading "" makes the whole expression string concatenation. Without it, textDelim +
        // a Long would be numeric addition of the char code and the id. Null values print as the
        // text "null", and dateTime uses Date.toString. Text values have any textDelim doubled,
        // so a value containing textDelim or separator stays within its field.
        return "" + textDelim + _persistence_get_id() + textDelim + separator + textDelim + _persistence_get_dateTime() + textDelim + separator + textDelim + csvText(_persistence_get_actor(), textDelim) + textDelim + separator + textDelim + _persistence_get_action() + textDelim + separator + textDelim + _persistence_get_processId() + textDelim + separator + textDelim
                + _persistence_get_objectId() + textDelim + separator
                + textDelim + csvText(_persistence_get_objectInfo(), textDelim) + textDelim + separator + textDelim + csvText(_persistence_get_threadName(), textDelim) + textDelim + separator + textDelim + csvText(_persistence_get_actorIp(), textDelim) + textDelim + separator + textDelim + csvText(_persistence_get_actorAgent(), textDelim) + textDelim + separator + textDelim + csvText(_persistence_get_message(), textDelim) + textDelim + separator
                + textDelim
                + _persistence_get_changeType()
                + textDelim;
    }

    // Doubles each textDelim in the value; null prints as "null".
    private static String csvText(final String value, final char textDelim) {
        // String.valueOf turns null into "null" before any doubling. For example, with textDelim
        // '"', the value ab"c becomes ab""c, so the field reads "ab""c" once it is wrapped.
        return StringUtils.replace(String.valueOf(value), String.valueOf(textDelim), "" + textDelim + textDelim);
    }

    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // EclipseLink weaving support.
    // --------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public Object _persistence_post_clone() {
        // Clones the holder so the copy does not share lazy-loading state with the original.
        if (_persistence_auditDetails_vh != null) {
            _persistence_auditDetails_vh = (WeavedAttributeValueHolderInterface) _persistence_auditDetails_vh.clone();
        }
        // Drops the listener, fetch group, session and primary key, so changes to the copy reach
        // none of the original's listeners and the copy is not tied to its session.
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone makes a field-by-field copy, so the auditDetailsExt list is shared with the
     * original until it is replaced.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable throwable) {
            // Writing throw here tells the compiler this path ends; rethrow$ itself throws, so its
            // return value is never used.
            throw rethrow$(throwable);
        }
    }

    /**
     * This is the cached primary key object, separate from the mapped id field that getId returns.
     */
    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    public void _persistence_setId(Object primaryKey) {
        _persistence_primaryKey = primaryKey;
    }

    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey key) {
        _persistence_cacheKey = key;
    }

    public Object _persistence_new(PersistenceObject object) {
        // The argument is ignored; the result is a fresh Audit built by the no-argument
        // constructor, with no fields set.
        return new Audit();
    }

    // Attribute names are interned by the weaver, so identity comparison is used.
    public Object _persistence_get(String attribute) {
        // Identity comparison works only for interned names, such as string literals. For example,
        // _persistence_get("id") with a literal returns the id field, while a name built as new
        // String("id") matches no branch and gets null.
        if (attribute == "dateTime") {
            return dateTime;
        }
        if (attribute == "actorAgent") {
            return actorAgent;
        }
        if (attribute == "changeType") {
            return changeType;
        }
        if (attribute == "message") {
            return message;
        }
        if (attribute == "threadName") {
            return threadName;
        }
        if (attribute == "actor") {
            return actor;
        }
        if (attribute == "processId") {
            return processId;
        }
        if (attribute == "auditDetails") {
            // Returns the raw field without touching the value holder, so it can be null while the
            // holder holds details that have not been loaded.
            return auditDetails;
        }
        if (attribute == "action") {
            return action;
        }
        if (attribute == "id") {
            return id;
        }
        if (attribute == "objectInfo") {
            return objectInfo;
        }
        if (attribute == "auditDetailsExt") {
            return auditDetailsExt;
        }
        if (attribute == "objectId") {
            return objectId;
        }
        if (attribute == "actorIp") {
            return actorIp;
        }
        // Any name not listed above gives null, which looks the same as an attribute whose value
        // is null.
        return null;
    }

    /**
     * Writes fields directly, with no fetch-group check and no change event. Each cast throws
     * ClassCastException if the value has the wrong type.
     */
    public void _persistence_set(String attribute, Object value) {
        if (attribute == "dateTime") {
            dateTime = (Date) value;
            return;
        }
        if (attribute == "actorAgent") {
            actorAgent = (String) value;
            return;
        }
        if (attribute == "changeType") {
            changeType = (AuditChangeType) value;
            return;
        }
        if (attribute == "message") {
            message = (String) value;
            return;
        }
        if (attribute == "threadName") {
            threadName = (String) value;
            return;
        }
        if (attribute == "actor") {
            actor = (String) value;
            return;
        }
        if (attribute == "processId") {
            processId = (Long) value;
            return;
        }
        if (attribute == "auditDetails") {
            auditDetails = (AuditDetails) value;
            return;
        }
        if (attribute == "action") {
            action = (AuditActionType) value;
            return;
        }
        if (attribute == "id") {
            id = (Long) value;
            return;
        }
        if (attribute == "objectInfo") {
            objectInfo = (String) value;
            return;
        }
        if (attribute == "auditDetailsExt") {
            // The raw List cast does not check the element types, so elements that are not
            // AuditDetailsExt would only fail later, when they are read as AuditDetailsExt.
            auditDetailsExt = (List) value;
            return;
        }
        if (attribute == "objectId") {
            objectId = (Long) value;
            return;
        }
        if (attribute == "actorIp") {
            actorIp = (String) value;
            return;
        }
    }

    /**
     * The check runs before the read, so an attribute outside the fetch group is handed to
     * EntityManagerImpl before the field value is returned.
     */
    public Date _persistence_get_dateTime() {
        _persistence_checkFetched("dateTime");
        return dateTime;
    }

    public void _persistence_set_dateTime(Date dateTime) {
        _persistence_checkFetchedForSet("dateTime");
        // The event has to fire before the assignment, because this.dateTime still holds the old
        // value that the event reports.
        _persistence_propertyChange("dateTime", this.dateTime, dateTime);
        this.dateTime = dateTime;
    }

    public String _persistence_get_actorAgent() {
        _persistence_checkFetched("actorAgent");
        return actorAgent;
    }

    public void _persistence_set_actorAgent(String actorAgent) {
        _persistence_checkFetchedForSet("actorAgent");
        _persistence_propertyChange("actorAgent", this.actorAgent, actorAgent);
        this.actorAgent = actorAgent;
    }

    public AuditChangeType _persistence_get_changeType() {
        _persistence_checkFetched("changeType");
        return changeType;
    }

    public void _persistence_set_changeType(AuditChangeType changeType) {
        _persistence_checkFetchedForSet("changeType");
        _persistence_propertyChange("changeType", this.changeType, changeType);
        this.changeType = changeType;
    }

    public String _persistence_get_message() {
        _persistence_checkFetched("message");
        return message;
    }

    public void _persistence_set_message(String message) {
        _persistence_checkFetchedForSet("message");
        _persistence_propertyChange("message", this.message, message);
        this.message = message;
    }

    public String _persistence_get_threadName() {
        _persistence_checkFetched("threadName");
        return threadName;
    }

    public void _persistence_set_threadName(String threadName) {
        _persistence_checkFetchedForSet("threadName");
        _persistence_propertyChange("threadName", this.threadName, threadName);
        this.threadName = threadName;
    }

    public String _persistence_get_actor() {
        _persistence_checkFetched("actor");
        return actor;
    }

    public void _persistence_set_actor(String actor) {
        _persistence_checkFetchedForSet("actor");
        _persistence_propertyChange("actor", this.actor, actor);
        this.actor = actor;
    }

    public Long _persistence_get_processId() {
        _persistence_checkFetched("processId");
        return processId;
    }

    public void _persistence_set_processId(Long processId) {
        _persistence_checkFetchedForSet("processId");
        _persistence_propertyChange("processId", this.processId, processId);
        this.processId = processId;
    }

    /**
     * Runs once per instance while the holder is null. It wraps whatever the field holds at that
     * moment, for example the details set by the AuditEvent constructor, and marks the holder as
     * newly created.
     */
    protected void _persistence_initialize_auditDetails_vh() {
        if (_persistence_auditDetails_vh == null) {
            _persistence_auditDetails_vh = new ValueHolder(auditDetails);
            _persistence_auditDetails_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_auditDetails_vh() {
        _persistence_initialize_auditDetails_vh();
        // When the holder is coordinated with the property, or was just created, the value is read
        // through the getter and written back through the setter if it differs. This keeps the
        // holder and the field in step before the holder is handed out.
        if (_persistence_auditDetails_vh.isCoordinatedWithProperty()
                || _persistence_auditDetails_vh.isNewlyWeavedValueHolder()) {
            AuditDetails details = _persistence_get_auditDetails();
            if (details != _persistence_auditDetails_vh.getValue()) {
                _persistence_set_auditDetails(details);
            }
        }
        return _persistence_auditDetails_vh;
    }

    public void _persistence_set_auditDetails_vh(WeavedAttributeValueHolderInterface valueHolder) {
        _persistence_auditDetails_vh = valueHolder;
        // An instantiated holder already carries its value, so that value is copied into the field
        // through the setter, which also fires a change event if the value differs.
        if (valueHolder.isInstantiated()) {
            AuditDetails details = _persistence_get_auditDetails();
            Object value = valueHolder.getValue();
            if (details != value) {
                _persistence_set_auditDetails((AuditDetails) value);
            }
        } else {
            // Clearing the field means the next _persistence_get_auditDetails takes its value from
            // the holder's getValue instead of from a stale field.
            auditDetails = null;
        }
    }

    public AuditDetails _persistence_get_auditDetails() {
        _persistence_checkFetched("auditDetails");
        _persistence_initialize_auditDetails_vh();
        // The field is overwritten from the holder on every read, so the holder decides the
        // result, and a value written straight into the field after the holder exists is lost.
        auditDetails = (AuditDetails) _persistence_auditDetails_vh.getValue();
        return auditDetails;
    }

    public void _persistence_set_auditDetails(AuditDetails auditDetails) {
        _persistence_checkFetchedForSet("auditDetails");
        _persistence_initialize_auditDetails_vh();
        // Loads the current value from the holder into the field first, so the change event
        // reports the real old value even when the field had been cleared.
        this.auditDetails = (AuditDetails) _persistence_auditDetails_vh.getValue();
        _persistence_propertyChange("auditDetails", this.auditDetails, auditDetails);
        this.auditDetails = auditDetails;
        // The holder must also get the new value; otherwise the next read through
        // _persistence_get_auditDetails would bring back the old one.
        _persistence_auditDetails_vh.setValue(auditDetails);
    }

    public AuditActionType _persistence_get_action() {
        _persistence_checkFetched("action");
        return action;
    }

    public void _persistence_set_action(AuditActionType action) {
        _persistence_checkFetchedForSet("action");
        _persistence_propertyChange("action", this.action, action);
        this.action = action;
    }

    public Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    public void _persistence_set_id(Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_objectInfo() {
        _persistence_checkFetched("objectInfo");
        return objectInfo;
    }

    public void _persistence_set_objectInfo(String objectInfo) {
        _persistence_checkFetchedForSet("objectInfo");
        _persistence_propertyChange("objectInfo", this.objectInfo, objectInfo);
        this.objectInfo = objectInfo;
    }

    public List _persistence_get_auditDetailsExt() {
        _persistence_checkFetched("auditDetailsExt");
        return auditDetailsExt;
    }

    public void _persistence_set_auditDetailsExt(List auditDetailsExt) {
        _persistence_checkFetchedForSet("auditDetailsExt");
        // Compares the lists by reference, so passing the same list instance fires nothing, even
        // if its contents have changed.
        _persistence_propertyChange("auditDetailsExt", this.auditDetailsExt, auditDetailsExt);
        this.auditDetailsExt = auditDetailsExt;
    }

    public Long _persistence_get_objectId() {
        _persistence_checkFetched("objectId");
        return objectId;
    }

    public void _persistence_set_objectId(Long objectId) {
        _persistence_checkFetchedForSet("objectId");
        _persistence_propertyChange("objectId", this.objectId, objectId);
        this.objectId = objectId;
    }

    public String _persistence_get_actorIp() {
        _persistence_checkFetched("actorIp");
        return actorIp;
    }

    public void _persistence_set_actorIp(String actorIp) {
        _persistence_checkFetchedForSet("actorIp");
        _persistence_propertyChange("actorIp", this.actorIp, actorIp);
        this.actorIp = actorIp;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
        // The check is by reference, not equals. For example, setting processId from 5L to another
        // boxed 5L usually fires nothing, because autoboxing reuses cached Long values from -128
        // to 127. Setting 1000L to a separately boxed 1000L fires an event even though the values
        // are equal.
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
        }
    }

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup group) {
        _persistence_fetchGroup = group;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
        _persistence_shouldRefreshFetchGroup = shouldRefresh;
    }

    /**
     * Does nothing; the fetch group and the refresh flag keep their values.
     */
    public void _persistence_resetFetchGroup() {}

    public boolean _persistence_isAttributeFetched(String attribute) {
        // For example, with a fetch group that holds only id and actor, asking about message gives
        // false, and the accessors then hand message to EntityManagerImpl.
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // Gives the entity and the attribute name to EntityManagerImpl, which deals with the
            // unfetched attribute before the getter returns the field.
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // The set path uses the separate processUnfetchedAttributeForSet, so an unfetched
            // attribute is handled before the setter reads its old value for the change event.
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List list) {
        _persistence_relationshipInfo = list;
    }

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link link) {
        _persistence_href = link;
    }

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links) {
        _persistence_links = links;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // unchanged. The caller lets T be inferred as RuntimeException, which means no checked
        // exception has to be declared.
        throw (T) thrown;
    }

}
