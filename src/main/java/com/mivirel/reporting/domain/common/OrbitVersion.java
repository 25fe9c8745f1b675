/*
 * Maps one row of the orb_version table, recording an installed version and build with its install
 * time and the version and name of two other components, and exposes that row to EclipseLink
 * through the persistence interfaces it implements. Each public getter and setter delegates to a
 * matching _persistence_get_/_persistence_set_ method. That method first checks the attribute
 * against the current fetch group; a setter then reports the change to any registered listener
 * before storing the value. EclipseLink reads and writes fields by name through _persistence_get
 * and _persistence_set, creates blank instances with _persistence_new, and copies them with
 * _persistence_shallow_clone followed by _persistence_post_clone. Cache key, session, fetch group
 * and REST link state are held in the fields after the accessors.
 */
package com.mivirel.reporting.domain.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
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

/**
 * The unique constraint makes the database reject a second row with the same version and build
 * pair. Every mapped column except id is marked updatable=false, so a value changed after insert
 * is not written by later updates. Unknown JSON properties are skipped when deserializing.
 */
@Entity
@Table(name = "orb_version", uniqueConstraints=@UniqueConstraint(columnNames={"version","build"}))
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrbitVersion implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest {

	// Marked @Transient so the persistence mapping does not treat this constant as a column.
	@Transient
	private static final long serialVersionUID = 1L;
	
	// The provider assigns the key under the AUTO generation strategy.
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;
	
	// Validation rejects null and requires 1 to 50 characters, matching the column length of 50;
	// orbitBuild below has the same rules.
	@NotNull
	@Size(min = 1, max = 50)
	@Column(name = "version", nullable = false, length = 50, insertable=true, updatable=false)
	private String orbitVersion;
	
	@NotNull
	@Size(min = 1, max = 50)
	@Column(name = "build", nullable = false, length = 50, insertable=true, updatable=false)
	private String orbitBuild;
	
	@NotNull
	@Column(name = "date_installed", nullable = false, insertable=true, updatable=false)
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateInstalled;
	
	// Bean Validation treats a null value as valid for @Size, so null passes validation here. Only
	// the column's nullable=false setting constrains it. The same holds for the three fields that
	// follow.
	@Size(min = 1, max = 50)
	@Column(name = "glsense_version", nullable = false, length = 50, insertable=true, updatable=false)
	private String glSenseVersion;
	
	@Size(min = 1, max = 50)
	@Column(name = "glsense_name", nullable = false, length = 50, insertable=true, updatable=false)
	private String glSenseName;
	
	@Size(min = 1, max = 50)
	@Column(name = "xledge_version", nullable = false, length = 50, insertable=true, updatable=false)
	private String xlEdgeVersion;
	
	@Size(min = 1, max = 50)
	@Column(name = "xledge_name", nullable = false, length = 50, insertable=true, updatable=false)
	private String xlEdgeName;
	
	// Has no validation annotations and a nullable column, so it may stay null.
	@Column(name = "ext_version", length = 50, insertable=true, updatable=false)
	private String extVersion;

	// Public accessors go through the _persistence_ methods instead of the field, so application
	// reads and writes get the fetch-group check and change notification.
	public Long getId() {
		return _persistence_get_id();
	}

	public void setId(Long id) {
		_persistence_set_id(id);
	}

	public String getOrbitVersion() {
		return _persistence_get_orbitVersion();
	}

	public void setOrbitVersion(String orbitVersion) {
		_persistence_set_orbitVersion(orbitVersion);
	}

	public String getOrbitBuild() {
		return _persistence_get_orbitBuild();
	}

	public void setOrbitBuild(String orbitBuild) {
		_persistence_set_orbitBuild(orbitBuild);
	}

	public Date getDateInstalled() {
		return _persistence_get_dateInstalled();
	}

	public void setDateInstalled(Date dateInstalled) {
		_persistence_set_dateInstalled(dateInstalled);
	}

	public String getGlSenseVersion() {
		return _persistence_get_glSenseVersion();
	}

	public void setGlSenseVersion(String glSenseVersion) {
		_persistence_set_glSenseVersion(glSenseVersion);
	}

	public String getXlEdgeVersion() {
		return _persistence_get_xlEdgeVersion();
	}

	public void setXlEdgeVersion(String xlEdgeVersion) {
		_persistence_set_xlEdgeVersion(xlEdgeVersion);
	}

	public String getGlSenseName() {
		return _persistence_get_glSenseName();
	}

	public void setGlSenseName(String glSenseName) {
		_persistence_set_glSenseName(glSenseName);
	}

	public String getXlEdgeName() {
		return _persistence_get_xlEdgeName();
	}

	public void setXlEdgeName(String xlEdgeName) {
		_persistence_set_xlEdgeName(xlEdgeName);
	}

	public String getExtVersion() {
		return _persistence_get_extVersion();
	}

	public void setExtVersion(String extVersion) {
		_persistence_set_extVersion(extVersion);
	}

	@Override
	public String toString() {
		// Built from the _persistence_get_ methods, so printing a partially fetched instance runs
		// the fetch check for every attribute it shows.
		return "OrbitVersion [id=" + _persistence_get_id() + ", orbitVersion=" + _persistence_get_orbitVersion()
				+ ", orbitBuild=" + _persistence_get_orbitBuild() + ", dateInstalled=" + _persistence_get_dateInstalled()
				+ ", glSenseVersion=" + _persistence_get_glSenseVersion() + ", glSenseName=" + _persistence_get_glSenseName()
				+ ", xlEdgeVersion=" + _persistence_get_xlEdgeVersion() + ", xlEdgeName=" + _persistence_get_xlEdgeName()
				+ ", extVersion=" + _persistence_get_extVersion() + "]";
	}
	

	// EclipseLink Weaved Methods
	
	protected transient Object _persistence_primaryKey;
    // The cache entry EclipseLink associates with this instance; transient, so it is not carried
    // through Java serialization.
    protected transient CacheKey _persistence_cacheKey;
    protected transient PropertyChangeListener _persistence_listener;
    // Not declared transient, unlike its neighbours. The annotations only keep it out of the
    // column mapping and XML binding.
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;
    // Flag stored for the provider through _persistence_setShouldRefreshFetchGroup; nothing in
    // this class reads it except its getter.
    protected transient boolean _persistence_shouldRefreshFetchGroup;
    protected transient Session _persistence_session;
    // Relationship, href and link data used for REST metadata, kept only in memory.
    protected transient List _persistence_relationshipInfo;
    protected transient Link _persistence_href;
    protected transient ItemLinks _persistence_links;
    

    // Runs after a shallow clone and clears the listener, fetch group, session and primary key
    // copied from the source, so the copy does not report changes to the original's listener or
    // carry its key. The cache key and REST fields are left as copied.
    public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    // Object.clone copies every field by reference. Because the class implements Cloneable, the
    // call succeeds; any throwable is rethrown unchanged through sneakyThrow, so no checked
    // exception has to be declared.
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static final <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        // The cast to the type parameter is unchecked and erased, so the original throwable object
        // is thrown as is.
        throw (T) ex;
    }

    // Holds the provider's primary key object, which is kept separately from the id field and is
    // not synchronized with it here.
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

    // Ignores the argument and returns an empty instance for the provider to fill.
    public Object _persistence_new(PersistenceObject original) {
        return new OrbitVersion();
    }

    // Reads fields directly, skipping the fetch check, and returns null for any name not listed,
    // including unmapped fields.
    public Object _persistence_get(String attributeName) {
        if(attributeName == "glSenseName") {
            return glSenseName;
        }
        if(attributeName == "extVersion") {
            return extVersion;
        }
        if(attributeName == "orbitBuild") {
            return orbitBuild;
        }
        if(attributeName == "glSenseVersion") {
            return glSenseVersion;
        }
        if(attributeName == "xlEdgeVersion") {
            return xlEdgeVersion;
        }
        if(attributeName == "dateInstalled") {
            return dateInstalled;
        }
        if(attributeName == "id") {
            return id;
        }
        if(attributeName == "orbitVersion") {
            return orbitVersion;
        }
        if(attributeName == "xlEdgeName") {
            return xlEdgeName;
        }
        return null;
    }

    // Writes fields directly, with no fetch check and no change event. An unknown name is ignored.
    // A value of the wrong type throws ClassCastException from the cast, for example a String
    // passed for "dateInstalled".
    public void _persistence_set(String attributeName, Object value) {
        if(attributeName == "glSenseName") {
            this.glSenseName = (String)value;
            return;
        }
        if(attributeName == "extVersion") {
            this.extVersion = (String)value;
            return;
        }
        if(attributeName == "orbitBuild") {
            this.orbitBuild = (String)value;
            return;
        }
        if(attributeName == "glSenseVersion") {
            this.glSenseVersion = (String)value;
            return;
        }
        if(attributeName == "xlEdgeVersion") {
            this.xlEdgeVersion = (String)value;
            return;
        }
        if(attributeName == "dateInstalled") {
            this.dateInstalled = (Date)value;
            return;
        }
        if(attributeName == "id") {
            this.id = (Long)value;
            return;
        }
        if(attributeName == "orbitVersion") {
            this.orbitVersion = (String)value;
            return;
        }
        if(attributeName == "xlEdgeName") {
            this.xlEdgeName = (String)value;
            return;
        }
    }

    // Each getter in this group runs the fetch check before returning the field, so a caller never
    // reads an attribute the fetch group leaves out without EclipseLink first handling it.
    public String _persistence_get_glSenseName() {
        _persistence_checkFetched("glSenseName");
        return glSenseName;
    }

    // The order of steps matters. The fetch check runs first so that an unfetched old value is
    // dealt with first. The change event is sent while this.glSenseName still holds the old value.
    // Only then is the field overwritten. The other setters follow the same order.
    public void _persistence_set_glSenseName(String glSenseName) {
        _persistence_checkFetchedForSet("glSenseName");
        _persistence_propertyChange("glSenseName", this.glSenseName, glSenseName);
        this.glSenseName = glSenseName;
    }

    public String _persistence_get_extVersion() {
        _persistence_checkFetched("extVersion");
        return extVersion;
    }

    public void _persistence_set_extVersion(String extVersion) {
        _persistence_checkFetchedForSet("extVersion");
        _persistence_propertyChange("extVersion", this.extVersion, extVersion);
        this.extVersion = extVersion;
    }

    public String _persistence_get_orbitBuild() {
        _persistence_checkFetched("orbitBuild");
        return orbitBuild;
    }

    public void _persistence_set_orbitBuild(String orbitBuild) {
        _persistence_checkFetchedForSet("orbitBuild");
        _persistence_propertyChange("orbitBuild", this.orbitBuild, orbitBuild);
        this.orbitBuild = orbitBuild;
    }

    public String _persistence_get_glSenseVersion() {
        _persistence_checkFetched("glSenseVersion");
        return glSenseVersion;
    }

    public void _persistence_set_glSenseVersion(String glSenseVersion) {
        _persistence_checkFetchedForSet("glSenseVersion");
        _persistence_propertyChange("glSenseVersion", this.glSenseVersion, glSenseVersion);
        this.glSenseVersion = glSenseVersion;
    }

    public String _persistence_get_xlEdgeVersion() {
        _persistence_checkFetched("xlEdgeVersion");
        return xlEdgeVersion;
    }

    public void _persistence_set_xlEdgeVersion(String xlEdgeVersion) {
        _persistence_checkFetchedForSet("xlEdgeVersion");
        _persistence_propertyChange("xlEdgeVersion", this.xlEdgeVersion, xlEdgeVersion);
        this.xlEdgeVersion = xlEdgeVersion;
    }

    public Date _persistence_get_dateInstalled() {
        _persistence_checkFetched("dateInstalled");
        return dateInstalled;
    }

    public void _persistence_set_dateInstalled(Date dateInstalled) {
        _persistence_checkFetchedForSet("dateInstalled");
        _persistence_propertyChange("dateInstalled", this.dateInstalled, dateInstalled);
        this.dateInstalled = dateInstalled;
    }

    public Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

    // Changing id through setId also sends an "id" change event to the listener, like any other
    // attribute.
    public void _persistence_set_id(Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_orbitVersion() {
        _persistence_checkFetched("orbitVersion");
        return orbitVersion;
    }

    public void _persistence_set_orbitVersion(String orbitVersion) {
        _persistence_checkFetchedForSet("orbitVersion");
        _persistence_propertyChange("orbitVersion", this.orbitVersion, orbitVersion);
        this.orbitVersion = orbitVersion;
    }

    public String _persistence_get_xlEdgeName() {
        _persistence_checkFetched("xlEdgeName");
        return xlEdgeName;
    }

    public void _persistence_set_xlEdgeName(String xlEdgeName) {
        _persistence_checkFetchedForSet("xlEdgeName");
        _persistence_propertyChange("xlEdgeName", this.xlEdgeName, xlEdgeName);
        this.xlEdgeName = xlEdgeName;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    // Set by the provider to track changes. While it is null, setters send no events.
    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

    // An event is sent only when a listener is registered and the old and new values are different
    // references. Passing back the same String instance sends nothing; passing an equal but
    // separate String sends an event.
    public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if(_persistence_listener != null) {
            if(oldValue != newValue) {
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
            }
        }
    }

    public Session _persistence_getSession() {
        return this._persistence_session;
    }

    public void _persistence_setSession(Session session) {
        this._persistence_session = session;
    }

    // A null fetch group means every attribute counts as fetched.
    public FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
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

    // Has no body, so calling it leaves the fetch group and refresh flag unchanged.
    public void _persistence_resetFetchGroup() {
    }

    // Example: with a fetch group holding only "id" and "orbitVersion", "orbitBuild" returns false
    // and its getter will call processUnfetchedAttribute. With no fetch group, every name returns
    // true.
    public boolean _persistence_isAttributeFetched(String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }

    // Hands the entity and attribute name to EntityManagerImpl only when the attribute is outside
    // the fetch group; otherwise it does nothing.
    public void _persistence_checkFetched(String attribute) {
        if(!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    // Same check as for reads, but it calls the set-specific handler so a write to an unfetched
    // attribute is processed before the setter records the change.
    public void _persistence_checkFetchedForSet(String attribute) {
        if(!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    // Relationship info kept for REST metadata. This class only stores and returns the list.
    public List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationships) {
        this._persistence_relationshipInfo = relationships;
    }

    // Href and item links for REST output. Both are transient, so they are lost on Java
    // serialization.
    public Link _persistence_getHref() {
        return _persistence_href;
    }

    public void _persistence_setHref(Link link) {
        this._persistence_href = link;
    }

    public ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }

    public void _persistence_setLinks(ItemLinks links) {
        this._persistence_links = links;
    }

}
