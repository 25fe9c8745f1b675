/*
 * Maps one locale row of table orb_locale_config, keyed by a code of at most five characters and
 * holding a name and a native name that must not be null. Each public getter and setter delegates
 * to a matching _persistence accessor. Reads first check that the attribute belongs to the current
 * fetch group. Writes make the same check, then report the old and new values to any registered
 * PropertyChangeListener before storing. Equality and hashing use only the code, and the remaining
 * members hold unmapped per-instance state (key, cache key, fetch group, session, listener, REST
 * links) exposed through the EclipseLink interfaces the class implements.
 */
package com.mivirel.reporting.domain;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

@Entity
@Table(name = "orb_locale_config")
public class LocaleConfig implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {
    @Transient
    private static final long serialVersionUID = 1L;

    /**
     * Primary key, for example "en_US" fits the five-character column. Unlike the other fields it
     * has package access, so code in this package can read it directly without the fetch-group
     * check.
     */
    @Id
    @Column(name = "locale_code", length = 5)
    String localeCode;

    @NotNull
    @Column(name = "locale_name", length = 250)
    private String localeName;

    @NotNull
    @Column(name = "native_name", length = 250)
    private String nativeName;

    public LocaleConfig() {
        super();
    }

    public String getLocaleCode() {
        return _persistence_get_localeCode();
    }

    public void setLocaleCode(String localeCode) {
        _persistence_set_localeCode(localeCode);
    }

    public String getLocaleName() {
        return _persistence_get_localeName();
    }

    public void setLocaleName(String localeName) {
        _persistence_set_localeName(localeName);
    }


    public String getNativeName() {
        return _persistence_get_nativeName();
    }

    public void setNativeName(String nativeName) {
        _persistence_set_nativeName(nativeName);
    }

    /**
     * Compares only localeCode: "fr" against "fr" is true even when the names differ, and two
     * instances with null codes are also equal. The getClass test makes an instance of a subclass
     * never equal to a plain LocaleConfig.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        LocaleConfig other = (LocaleConfig) obj;
        if (_persistence_get_localeCode() == null) {
            if (other._persistence_get_localeCode() != null) {
                return false;
            }
        } else if (!_persistence_get_localeCode().equals(other._persistence_get_localeCode())) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "LocaleConfig [localeCode=" + _persistence_get_localeCode() + ", localeName=" + _persistence_get_localeName() + ", nativeName=" + _persistence_get_nativeName()
                + "]";
    }

    /**
     * Matches equals by hashing only the code; a null code gives Objects.hash of a one-element
     * array holding null, which is 31.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_persistence_get_localeCode());
    }

    /**
     * PersistenceEntity implementation
     */
    protected transient Object _persistence_primaryKey;
    protected transient CacheKey _persistence_cacheKey;

    /**
     * Clears the listener, fetch group, session and primary key on a copy, so edits to the copy
     * are not reported to the original's listener and its reads are not limited by the original's
     * fetch group. The cache key and REST links are left as copied. Returns the same instance for
     * chaining.
     */
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    /**
     * Object.clone makes a field-by-field shallow copy, which the Cloneable marker permits; any
     * throwable is rethrown unchecked.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public Object _persistence_getId() {
        return _persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        _persistence_primaryKey = id;
    }

    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey cacheKey) {
        _persistence_cacheKey = cacheKey;
    }

    /**
     * Ignores the original and returns a blank instance whose fields are all null.
     */
    public Object _persistence_new(PersistenceObject original) {
        return new LocaleConfig();
    }

    /**
     * Reads fields directly, skipping the fetch check and change events; an unknown attribute name
     * yields null.
     */
    public Object _persistence_get(String attributeName) {
        if (attributeName == "nativeName")
            return this.nativeName;
        if (attributeName == "localeCode")
            return this.localeCode;
        if (attributeName == "localeName")
            return this.localeName;
        return null;
    }

    /**
     * Writes fields directly with no change event; an unknown name is ignored, and a non-String
     * value fails with ClassCastException.
     */
    public void _persistence_set(String attributeName, Object value) {
        if (attributeName == "nativeName") {
            this.nativeName = ((String) value);
            return;
        }
        if (attributeName == "localeCode") {
            this.localeCode = ((String) value);
            return;
        }
        if (attributeName == "localeName") {
            this.localeName = ((String) value);
            return;
        }
    }

    public String _persistence_get_nativeName() {
        _persistence_checkFetched("nativeName");
        return nativeName;
    }

    /**
     * The fetch check runs before the change event, so the old value sent to the listener is read
     * after any handling of an unfetched attribute.
     */
    public void _persistence_set_nativeName(String nativeName) {
        _persistence_checkFetchedForSet("nativeName");
        _persistence_propertyChange("nativeName", this.nativeName, nativeName);
        this.nativeName = nativeName;
    }

    public String _persistence_get_localeCode() {
        _persistence_checkFetched("localeCode");
        return localeCode;
    }

    /**
     * Changing the code changes equals and hashCode, so an instance already held in a hash-based
     * collection under its old code will no longer be found there.
     */
    public void _persistence_set_localeCode(String localeCode) {
        _persistence_checkFetchedForSet("localeCode");
        _persistence_propertyChange("localeCode", this.localeCode, localeCode);
        this.localeCode = localeCode;
    }

    public String _persistence_get_localeName() {
        _persistence_checkFetched("localeName");
        return localeName;
    }

    public void _persistence_set_localeName(String localeName) {
        _persistence_checkFetchedForSet("localeName");
        _persistence_propertyChange("localeName", this.localeName, localeName);
        this.localeName = localeName;
    }

    /**
     * PersistenceWeavedChangeTracking implementation
     */

    protected transient PropertyChangeListener _persistence_listener;

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        _persistence_listener = listener;
    }

    /**
     * Values are compared by reference: replacing "en" with a distinct but equal String still
     * fires an event, while passing the same reference does not. Without a listener, nothing
     * happens.
     */
    public void _persistence_propertyChange(String attributeName, Object oldValue, Object newValue) {
        if (_persistence_listener != null) {
            if (oldValue != newValue) {
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, attributeName, oldValue, newValue));
            }
        }
    }

    /**
     * FetchGroupTracker implementation
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    /**
     * Only stored and returned by the methods below.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;

    public void _persistence_resetFetchGroup() {
        // no-op
    }

    /**
     * A null fetch group means every attribute counts as fetched, so checks pass for a fully
     * loaded or newly built instance.
     */
    public boolean _persistence_isAttributeFetched(String attributeName) {
        return this._persistence_fetchGroup == null || this._persistence_fetchGroup.containsAttributeInternal(attributeName);
    }

    /**
     * Used by every public getter, so an attribute outside the fetch group goes through
     * EntityManagerImpl before its field is returned.
     */
    public void _persistence_checkFetched(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attributeName);
        }
    }

    /**
     * Same test as for reads, but routed to the set-specific EntityManagerImpl handler.
     */
    public void _persistence_checkFetchedForSet(String attributeName) {
        if (!_persistence_isAttributeFetched(attributeName)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attributeName);
        }
    }

    public FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(Session session) {
        _persistence_session = session;
    }

    /**
     * PersistenceWeavedRest implementation
     */
    protected transient List _persistence_relationshipInfo;

    /**
     * Raw list with no element type; it is stored and returned as given.
     */
    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships) {
        _persistence_relationshipInfo = relationships;
    }

    /**
     * Link for this entity, held for REST output and cleared by nothing in this class.
     */
    protected transient Link _persistence_href;

    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link link) {
        _persistence_href = link;
    }

    protected transient ItemLinks _persistence_links;

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links) {
        _persistence_links = links;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...), and the
        // method never returns.
        throw (T) thrown;
    }
}
