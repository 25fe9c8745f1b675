/*
 * Maps one row of the orb_audit_details table, holding up to three key strings with their old and
 * new values and a lazy link to its parent Audit, and can write itself out as a CSV line.
 * Instances are built from an AuditDetail by truncating each string, then read through public
 * getters that delegate to the _persistence_ accessors. Those accessors check the fetch group
 * before each read or write and report each real change to an attached PropertyChangeListener. For
 * audit, they also route the value through a value holder so the field and holder stay in step.
 * The remaining members hold per-instance persistence state (primary key, cache key, session,
 * fetch group, relationships and REST links) that the JPA provider sets and reads through the
 * implemented interfaces.
 */
package com.mivirel.reporting.event.audit.handler.implementation.jpa;

import com.mivirel.reporting.event.audit.AuditDetail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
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

/** The Class AuditDetails.
 *
 */
@Entity
@Table(name = "orb_audit_details")
public class AuditDetails implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
        FetchGroupTracker, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, ChangeTracker,
        PersistenceWeavedChangeTracking, PersistenceWeavedRest {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")

    private Long id;

    /**
     * audit.
     */

    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "audit_id")
    private Audit audit;
    /**
     * The Key1.
     */
    @Column(name = "key1", length = 2000, nullable = false, insertable = true, updatable = false)
    private String key1;

    /**
     * The Key2.
     */
    @Column(name = "key2", length = 2000, nullable = true, insertable = true, updatable = false)
    private String key2;

    /**
     * The Key3.
     */
    @Column(name = "key3", length = 2000, nullable = true, insertable = true, updatable = false)
    private String key3;

    /**
     * The Old Value1.
     */
    @Column(name = "old_value1", length = 2000, nullable = true, insertable = true, updatable = false)
    private String oldValue1;

    /**
     * The Old Value2.
     */
    @Column(name = "old_value2", length = 2000, nullable = true, insertable = true, updatable = false)
    private String oldValue2;

    /**
     * The Old Value3.
     */
    @Column(name = "old_value3", length = 2000, nullable = true, insertable = true, updatable = false)
    private String oldValue3;

    /**
     * The New Value1.
     */
    @Column(name = "new_value1", length = 2000, nullable = true, insertable = true, updatable = false)
    private String newValue1;

    /**
     * The New Value2.
     */
    @Column(name = "new_value2", length = 2000, nullable = true, insertable = true, updatable = false)
    private String newValue2;

    /**
     * The New Value3.
     */
    @Column(name = "new_value3", length = 2000, nullable = true, insertable = true, updatable = false)
    private String newValue3;

    /**
     * Default constructor.
     */
    public AuditDetails() {
        // JPA needs a no-argument constructor to build instances when reading rows, and
        // _persistence_new also creates empty instances through it.
        super();
    }

    /**
     * Convert a Audit detail into a Audit audit detail (Entity).
     * 
     * @param auditDetail the audit detail.
     */
    public AuditDetails(final AuditDetail auditDetail) {
        super();
        // Each string is cut to at most its first 1999 characters, so a 2500-character key keeps
        // its first 1999 characters and a shorter one is kept whole; StringUtils.substring returns
        // null for a null input, so absent values stay null. Fields are assigned directly here, so
        // no change events or fetch checks take place.
        this.key1 = StringUtils.substring(auditDetail.getKey1(), 0, 1999);
        this.key2 = StringUtils.substring(auditDetail.getKey2(), 0, 1999);
        this.key3 = StringUtils.substring(auditDetail.getKey3(), 0, 1999);
        this.oldValue1 = StringUtils.substring(auditDetail.getOldValue1(), 0, 1999);
        this.oldValue2 = StringUtils.substring(auditDetail.getOldValue2(), 0, 1999);
        this.oldValue3 = StringUtils.substring(auditDetail.getOldValue3(), 0, 1999);
        this.newValue1 = StringUtils.substring(auditDetail.getNewValue1(), 0, 1999);
        this.newValue2 = StringUtils.substring(auditDetail.getNewValue2(), 0, 1999);
        this.newValue3 = StringUtils.substring(auditDetail.getNewValue3(), 0, 1999);
    }

    /**
     * @return the id
     */
    public Long getId() {
        // Every public accessor goes through a _persistence_ method rather than the field, so the
        // fetch-group check and change notification apply to every caller; reading or writing the
        // field directly would skip both.
        return this._persistence_get_id();
    }

    /**
     * @param id the id to set
     */
    public void setId(final Long id) {
        // Setting the id goes through the change-tracking path, so an attached listener is told of
        // the new key before the field changes.
        this._persistence_set_id(id);
    }

    /**
     * @return the audit
     */
    public Audit getAudit() {
        // Returns the related Audit through its value holder, which is where the lazily fetched
        // association is read.
        return this._persistence_get_audit();
    }

    /**
     * @param audit the audit to set
     */
    public void setAudit(final Audit audit) {
        // Updates both the audit field and its value holder, firing a change event if the
        // reference differs.
        this._persistence_set_audit(audit);
    }

    /**
     * @return the key1
     */
    public String getKey1() {
        return this._persistence_get_key1();
    }

    /**
     * @param key1 the key1 to set
     */
    public void setKey1(final String key1) {
        this._persistence_set_key1(key1);
    }

    /**
     * @return the key2
     */
    public String getKey2() {
        return this._persistence_get_key2();
    }

    /**
     * @param key2 the key2 to set
     */
    public void setKey2(final String key2) {
        this._persistence_set_key2(key2);
    }

    /**
     * @return the key3
     */
    public String getKey3() {
        return this._persistence_get_key3();
    }

    /**
     * @param key3 the key3 to set
     */
    public void setKey3(final String key3) {
        this._persistence_set_key3(key3);
    }

    /**
     * @return the oldValue1
     */
    public String getOldValue1() {
        return this._persistence_get_oldValue1();
    }

    /**
     * @param oldValue1 the oldValue1 to set
     */
    public void setOldValue1(final String oldValue1) {
        this._persistence_set_oldValue1(oldValue1);
    }

    /**
     * @return the oldValue2
     */
    public String getOldValue2() {
        return this._persistence_get_oldValue2();
    }

    /**
     * @param oldValue2 the oldValue2 to set
     */
    public void setOldValue2(final String oldValue2) {
        this._persistence_set_oldValue2(oldValue2);
    }

    /**
     * @return the oldValue3
     */
    public String getOldValue3() {
        return this._persistence_get_oldValue3();
    }

    /**
     * @param oldValue3 the oldValue3 to set
     */
    public void setOldValue3(final String oldValue3) {
        this._persistence_set_oldValue3(oldValue3);
    }

    /**
     * @return the newValue1
     */
    public String getNewValue1() {
        return this._persistence_get_newValue1();
    }

    /**
     * @param newValue1 the newValue1 to set
     */
    public void setNewValue1(final String newValue1) {
        this._persistence_set_newValue1(newValue1);
    }

    /**
     * @return the newValue2
     */
    public String getNewValue2() {
        return this._persistence_get_newValue2();
    }

    /**
     * @param newValue2 the newValue2 to set
     */
    public void setNewValue2(final String newValue2) {
        this._persistence_set_newValue2(newValue2);
    }

    /**
     * @return the newValue3
     */
    public String getNewValue3() {
        return this._persistence_get_newValue3();
    }

    /**
     * @param newValue3 the newValue3 to set
     */
    public void setNewValue3(final String newValue3) {
        this._persistence_set_newValue3(newValue3);
    }

    /**
     * Print the string to be used for csv headings for this class.
     * 
     * @param delimiter the csv change in column delimiter.
     * @param quotechar the csv string delimiter.
     * @return the csv string.
     */
    public static String printAsCSVHeadder(final char delimiter, final char quotechar) {

        // Header cells are written in the same order as the values in printAsCSV, eleven in all,
        // with the delimiter between cells and none after the last; with ',' and '"' the result
        // starts "id","audit_id","key1" and ends "new_value3".
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(quotechar).append("id").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("audit_id").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("key1").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("key2").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("key3").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("old_value1").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("old_value2").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("old_value3").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("new_value1").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("new_value2").append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append("new_value3").append(quotechar);

        return stringBuilder.toString();
    }

    /**
     * Print the csv line to represent this class.
     * 
     * @param delimiter the csv change in column delimiter.
     * @param quotechar the csv string delimiter.
     * @return the csv string.
     */
    public String printAsCSV(final char delimiter, final char quotechar) {

        final StringBuilder stringBuilder = new StringBuilder();
        // Each value is wrapped in quotechar and followed by the delimiter except the last,
        // matching the header's order; StringBuilder appends a null as the text null, so a missing
        // key2 yields "null" between the quotes.
        stringBuilder.append(quotechar).append(this._persistence_get_id()).append(quotechar).append(delimiter);
        // The parent Audit is read through its accessor, so it passes the fetch check and value
        // holder, and only its id is written, under the audit_id heading.
        stringBuilder.append(quotechar).append(this._persistence_get_audit().getId()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_key1()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_key2()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_key3()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_oldValue1()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_oldValue2()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_oldValue3()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_newValue1()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_newValue2()).append(quotechar).append(delimiter);
        stringBuilder.append(quotechar).append(this._persistence_get_newValue3()).append(quotechar);

        return stringBuilder.toString();
    }

    // EclipseLink weaving support (lazy loading, fetch groups, change tracking).

    public Object _persistence_post_clone() {
        // The copy gets its own value holder so later changes to its audit do not alter the
        // original's holder. The listener, fetch group, session and cached primary key are then
        // cleared, so the copy carries none of the original's tracking state; the cache key,
        // relationship list and links are left as copied.
        if (_persistence_audit_vh != null) {
            _persistence_audit_vh = (WeavedAttributeValueHolderInterface) _persistence_audit_vh.clone();
        }
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            // Object.clone makes a field-by-field copy and, because the class implements
            // Cloneable, does not raise CloneNotSupportedException; any throwable that does occur
            // is rethrown unchecked through sneakyThrow.
            return super.clone();
        } catch(Throwable t){throw sneakyThrow(t);}
    }

    /**
     * Primary key as held by the persistence layer, separate from the mapped id field; it is
     * transient, so Java serialization skips it, and _persistence_post_clone clears it.
     */
    protected transient Object _persistence_primaryKey;

    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }

    public CacheKey _persistence_getCacheKey() {
        return this._persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey key) {
        this._persistence_cacheKey = key;
    }

    /**
     * Cache key for this instance, only stored and returned through _persistence_setCacheKey and
     * _persistence_getCacheKey.
     */
    protected transient CacheKey _persistence_cacheKey;

    public Object _persistence_new(PersistenceObject fetchGroupTracker) {
        // The argument is not used; the result is a fresh instance from the no-argument
        // constructor with every field null.
        return new AuditDetails();
    }
    
    public Object _persistence_get(String attributeName) {
        // Dispatches on the attribute name by reference comparison with the string literals, so
        // the caller must pass the same interned constant, such as "key1". A name matching none of
        // the eleven attributes returns null. Fields are read directly, with no fetch-group check
        // and no value-holder lookup for audit.
        if(attributeName == "key1") {
            return key1;
        }
        if(attributeName == "key2") {
            return key2;
        }
        if(attributeName == "oldValue1") {
            return oldValue1;
        }
        if(attributeName == "key3") {
            return key3;
        }
        if(attributeName == "audit") {
            return audit;
        }
        if(attributeName == "id") {
            return id;
        }
        if(attributeName == "oldValue2") {
            return oldValue2;
        }
        if(attributeName == "newValue3") {
            return newValue3;
        }
        if(attributeName == "oldValue3") {
            return oldValue3;
        }
        if(attributeName == "newValue1") {
            return newValue1;
        }
        if(attributeName == "newValue2") {
            return newValue2;
        }
        return null;
    }

    public void _persistence_set(String attributeName, Object attributeValue) {
        // Uses the same name dispatch as _persistence_get. The value is cast to the field's type,
        // so a value of another type throws ClassCastException, and an unknown name changes
        // nothing. No change event is fired, and the audit value holder is not updated.
        if(attributeName == "key1") {
            this.key1 = (String) attributeValue ;
            return;
        }
        if(attributeName == "key2") {
            this.key2 = (String) attributeValue ;
            return;
        }
        if(attributeName == "oldValue1") {
            this.oldValue1 = (String) attributeValue ;
            return;
        }
        if(attributeName == "key3") {
            this.key3 = (String) attributeValue ;
            return;
        }
        if(attributeName == "audit") {
            this.audit = (Audit) attributeValue ;
            return;
        }
        if(attributeName == "id") {
            this.id = (Long) attributeValue ;
            return;
        }
        if(attributeName == "oldValue2") {
            this.oldValue2 = (String) attributeValue ;
            return;
        }
        if(attributeName == "newValue3") {
            this.newValue3 = (String) attributeValue ;
            return;
        }
        if(attributeName == "oldValue3") {
            this.oldValue3 = (String) attributeValue ;
            return;
        }
        if(attributeName == "newValue1") {
            this.newValue1 = (String) attributeValue ;
            return;
        }
        if(attributeName == "newValue2") {
            this.newValue2 = (String) attributeValue ;
            return;
        }
    }

    public String _persistence_get_key1() {
        // Before the field is returned, control passes to EntityManagerImpl if key1 lies outside
        // the current fetch group; with no fetch group, every attribute counts as fetched.
        _persistence_checkFetched("key1");
        return key1;
    }

    public void _persistence_set_key1(String key1) {
        // The order matters: the fetch check runs first, then the change event is built from the
        // current field value, and only then is the field overwritten, so the listener sees the
        // true old value.
        _persistence_checkFetchedForSet("key1");
        _persistence_propertyChange("key1", this.key1, key1);
        this.key1 = key1;
    }


    public String _persistence_get_key2() {
        _persistence_checkFetched("key2");
        return key2;
    }

    public void _persistence_set_key2(String key2) {
        _persistence_checkFetchedForSet("key2");
        _persistence_propertyChange("key2", this.key2, key2);
        this.key2 = key2;
    }


    public String _persistence_get_oldValue1() {
        _persistence_checkFetched("oldValue1");
        return oldValue1;
    }

    public void _persistence_set_oldValue1(String oldValue1) {
        _persistence_checkFetchedForSet("oldValue1");
        _persistence_propertyChange("oldValue1", this.oldValue1, oldValue1);
        this.oldValue1 = oldValue1;
    }


    public String _persistence_get_key3() {
        _persistence_checkFetched("key3");
        return key3;
    }

    public void _persistence_set_key3(String key3) {
        _persistence_checkFetchedForSet("key3");
        _persistence_propertyChange("key3", this.key3, key3);
        this.key3 = key3;
    }


    /**
     * Wraps the audit association; it is created lazily by _persistence_initialize_audit_vh and
     * cloned per copy in _persistence_post_clone.
     */
    @Transient
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_audit_vh;

    protected void _persistence_initialize_audit_vh() {
        if (_persistence_audit_vh == null) {
            // The new holder starts from whatever the audit field currently holds and is flagged
            // as newly created, which _persistence_get_audit_vh checks to sync the field and
            // holder on first access.
            _persistence_audit_vh = new ValueHolder(audit);
            _persistence_audit_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_audit_vh() {
        _persistence_initialize_audit_vh();
        // When the holder is coordinated with the property or newly created, the current audit is
        // read through the holder and written back via _persistence_set_audit only if it differs
        // by reference from the holder's value.
        if (_persistence_audit_vh.isCoordinatedWithProperty() || _persistence_audit_vh.isNewlyWeavedValueHolder()) {
            Audit auditResult = _persistence_get_audit();
            if (auditResult != _persistence_audit_vh.getValue()) {
                _persistence_set_audit(auditResult);
            }
        }
        return _persistence_audit_vh;
    }

    public void _persistence_set_audit_vh(WeavedAttributeValueHolderInterface audit_vh) {
        _persistence_audit_vh = audit_vh;
        // An instantiated holder already has a value, so the field is brought in line with it
        // through _persistence_set_audit, which also fires a change event. An uninstantiated
        // holder leaves the field null, so the next read takes the value from the holder.
        if (_persistence_audit_vh.isInstantiated()) {
            Audit auditResult = _persistence_get_audit();
            Object ajcValueHolderValue = _persistence_audit_vh.getValue();
            if (auditResult != ajcValueHolderValue) {
                _persistence_set_audit((Audit)ajcValueHolderValue);
            }
        } else {
            audit = null;
        }
    }

    public Audit _persistence_get_audit() {
        _persistence_checkFetched("audit");
        _persistence_initialize_audit_vh();
        // The field is overwritten from the holder on each read, making the holder the source the
        // field follows.
        audit = (Audit) _persistence_audit_vh.getValue();
        return audit;
    }

    public void _persistence_set_audit(Audit audit) {
        _persistence_checkFetchedForSet("audit");
        _persistence_initialize_audit_vh();
        // The field is refreshed from the holder before the event, so the old value reported is
        // the holder's value rather than a possibly stale field; afterwards both the field and the
        // holder receive the new audit.
        this.audit = (Audit) _persistence_audit_vh.getValue();
        _persistence_propertyChange("audit", this.audit, audit);
        this.audit = audit;
        _persistence_audit_vh.setValue(audit);
    }


    public Long _persistence_get_id() {
        // Uses the same fetch check as the string accessors; id is the mapped key with an AUTO
        // generation strategy.
        _persistence_checkFetched("id");
        return id;
    }

    public void _persistence_set_id(Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }


    public String _persistence_get_oldValue2() {
        _persistence_checkFetched("oldValue2");
        return oldValue2;
    }

    public void _persistence_set_oldValue2(String oldValue2) {
        _persistence_checkFetchedForSet("oldValue2");
        _persistence_propertyChange("oldValue2", this.oldValue2, oldValue2);
        this.oldValue2 = oldValue2;
    }


    public String _persistence_get_newValue3() {
        _persistence_checkFetched("newValue3");
        return newValue3;
    }

    public void _persistence_set_newValue3(String newValue3) {
        _persistence_checkFetchedForSet("newValue3");
        _persistence_propertyChange("newValue3", this.newValue3, newValue3);
        this.newValue3 = newValue3;
    }


    public String _persistence_get_oldValue3() {
        _persistence_checkFetched("oldValue3");
        return oldValue3;
    }

    public void _persistence_set_oldValue3(String oldValue3) {
        _persistence_checkFetchedForSet("oldValue3");
        _persistence_propertyChange("oldValue3", this.oldValue3, oldValue3);
        this.oldValue3 = oldValue3;
    }


    public String _persistence_get_newValue1() {
        _persistence_checkFetched("newValue1");
        return newValue1;
    }

    public void _persistence_set_newValue1(String newValue1) {
        _persistence_checkFetchedForSet("newValue1");
        _persistence_propertyChange("newValue1", this.newValue1, newValue1);
        this.newValue1 = newValue1;
    }


    public String _persistence_get_newValue2() {
        _persistence_checkFetched("newValue2");
        return newValue2;
    }

    public void _persistence_set_newValue2(String newValue2) {
        _persistence_checkFetchedForSet("newValue2");
        _persistence_propertyChange("newValue2", this.newValue2, newValue2);
        this.newValue2 = newValue2;
    }



    /**
     * Listener that receives change events from every _persistence_set_ accessor; null means
     * changes go unreported, and _persistence_post_clone clears it.
     */
    protected transient PropertyChangeListener _persistence_listener;

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    public void _persistence_propertyChange(String propertyName, Object oldValue, Object newValue) {
        // An event is built only when a listener is attached and the values differ by reference.
        // Setting key1 from null to "A" fires one event, and setting the same String instance
        // again fires none, but an equal yet distinct String still fires.
        if (_persistence_listener != null) {
            if(oldValue != newValue) {
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, propertyName, oldValue, newValue));
            }
        }
    }

    /**
     * Session this instance is associated with, only stored and returned here;
     * _persistence_post_clone clears it.
     */
    protected transient Session _persistence_session;

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    /**
     * Attributes loaded for this instance; null means every attribute is treated as fetched, and
     * _persistence_post_clone clears it.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;

    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        _persistence_fetchGroup = fetchGroup;
    }

    /**
     * Flag that is only stored and returned; nothing else in this class reads it.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        _persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_isAttributeFetched(String attribute) {
        // For example, with a fetch group holding only id and key1, asking about oldValue1 returns
        // false, and _persistence_checkFetched hands the read to EntityManagerImpl.
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    public void _persistence_checkFetchedForSet(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)) {
            // Reads and writes call different EntityManagerImpl methods, so a write to an
            // unfetched attribute is handled apart from a read.
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    /**
     * Relationship list only stored and returned; _persistence_post_clone neither copies nor
     * clears it.
     */
    protected transient List _persistence_relationshipInfo;

    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationshipInfo) {
        _persistence_relationshipInfo = relationshipInfo;
    }

    /**
     * REST href for this instance, only stored and returned.
     */
    protected transient Link _persistence_href;

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link href) {
        _persistence_href = href;
    }

    /**
     * REST item links for this instance, only stored and returned.
     */
    protected transient ItemLinks _persistence_links;

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links) {
        _persistence_links = links;
    }

    /**
     * The unchecked cast to T is erased at run time, so t is thrown unchanged, letting a checked
     * exception leave _persistence_shallow_clone without a throws clause; the return type only
     * lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

}
