/*
 * Maps one row of the orb_patch table: a patch number, a class name, a run timestamp and an error
 * text of up to 2000 characters, keyed by a generated id. Public getters and setters never touch
 * the fields directly; they go through the _persistence_get_ and _persistence_set_ accessors,
 * which check the attribute against the current fetch group and, in setters, report old and new
 * values to any registered PropertyChangeListener before storing. The transient fields hold
 * session, cache key, primary key, fetch group and REST link state that EclipseLink attaches, each
 * reached through a matching _persistence_ method.
 */
package com.mivirel.reporting.domain.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroupTracker;

/**
 * Besides the JPA mapping and Jackson's ignoring of unknown JSON properties, the EclipseLink
 * interfaces require the _persistence_ methods below, through which the provider tracks fetch
 * groups, attribute changes, sessions and cache keys on each instance.
 */
@Entity
@Table(name = "orb_patch")
@JsonIgnoreProperties(ignoreUnknown=true)
public class OrbitPatch implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject,
		FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking,
		PersistenceWeavedRest {
	@Transient
	private static final long serialVersionUID = 1L;

	/**
	 * Left null by both constructors; the persistence provider assigns it under the AUTO strategy
	 * when the row is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * Bean Validation reports a null value here, so an instance built with the no-argument
	 * constructor needs this set before it is validated.
	 */
	@NotNull
	@Column(name = "patch_number")
	private Long patchNumber;

	@NotNull
	@Column(name = "class_name")
	private String className;

	@Column(name = "run_at")
	@Temporal(TemporalType.TIMESTAMP)
	private Date runAt;
	
	@Column(name= "error",length=2000)
	private String error;
	
	/**
	 * Assigns the fields directly rather than through the setters, so no fetch check runs and no
	 * change event fires; id and error stay null.
	 */
	public OrbitPatch(Long patchNumber,String className,Date runAt) {
		this.patchNumber = patchNumber;
		this.className = className;
		this.runAt = runAt;
		
		
	}

	public OrbitPatch() {
	}

	/**
	 * Each public accessor delegates to its _persistence_ counterpart, so reads can trigger
	 * handling of an unfetched attribute and writes can emit change events.
	 */
	public Long getId() {
		return _persistence_get_id();
	}

	public void setId(Long id) {
		_persistence_set_id(id);
	}

	public Long getPatchNumber() {
		return _persistence_get_patchNumber();
	}

	public void setPatchNumber(Long patchNumber) {
		_persistence_set_patchNumber(patchNumber);
	}

	public String getClassName() {
		return _persistence_get_className();
	}

	public void setClassName(String className) {
		_persistence_set_className(className);
	}

	public Date getRunAt() {
		return _persistence_get_runAt();
	}

	public void setRunAt(Date runAt) {
		_persistence_set_runAt(runAt);
	}

	public String getError() {
		return _persistence_get_error();
	}

	public void setError(String error) {
		_persistence_set_error(error);
	}

	/**
	 * Reads every attribute through the fetch-checked accessors, so printing a partially fetched
	 * instance hands each unfetched attribute to the entity manager's unfetched-attribute
	 * handling.
	 */
	@Override
	public String toString() {
		return "OrbitPatch [id=" + _persistence_get_id() + ", patchNumber=" + _persistence_get_patchNumber()
				+ ", className=" + _persistence_get_className() + ", runAt=" + _persistence_get_runAt()
				+ ", error=" + _persistence_get_error() + "]";
	}

	protected transient Object _persistence_primaryKey;
	protected transient CacheKey _persistence_cacheKey;
	/**
	 * Receives a PropertyChangeEvent from setter calls that change a value; while null, no events
	 * are sent.
	 */
	protected transient PropertyChangeListener _persistence_listener;
	/**
	 * Unlike the surrounding fields it lacks the transient keyword, so Java serialization keeps
	 * it, while the annotations keep it out of the table mapping and XML binding.
	 */
	@javax.persistence.Transient
	@javax.xml.bind.annotation.XmlTransient
	protected org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;
	protected transient java.util.List _persistence_relationshipInfo;
	protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_href;
	protected transient org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_links;
	
	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return this._persistence_session;
    }

	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
        this._persistence_session = session;
    }
	
	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }

	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }
	
	public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }
	
	public void _persistence_resetFetchGroup() {
    }
	
	/**
	 * A null fetch group counts as everything fetched; otherwise the group decides, so with a
	 * group holding only id and patchNumber, asking for "error" returns false.
	 */
	public boolean _persistence_isAttributeFetched(java.lang.String attribute) {
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttributeInternal(attribute);
    }
	
	/**
	 * Used before reads; an unfetched attribute is passed to the entity manager to handle, and a
	 * separate handler serves the write path below.
	 */
	public void _persistence_checkFetched(java.lang.String attribute) {
        if(!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }
	
	public void _persistence_checkFetchedForSet(java.lang.String attribute) {
        if(!_persistence_isAttributeFetched(attribute)) {
            org.eclipse.persistence.internal.jpa.EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }
	
	/**
	 * Generic read by attribute name with no fetch check; a name that matches none of the five
	 * branches yields null.
	 */
	public Object _persistence_get(String attribute) {
        if ((attribute == "runAt")) {
            return runAt;
        }
        if ((attribute == "className")) {
            return className;
        }
        if ((attribute == "id")) {
            return id;
        }
        if ((attribute == "error")) {
            return error;
        }
        if ((attribute == "patchNumber")) {
            return patchNumber;
        }
        return null;
    }

	/**
	 * Generic write by attribute name that skips the fetch check and the change event; the value
	 * must be of the field's type or the cast throws ClassCastException, and an unmatched name
	 * changes nothing.
	 */
	public void _persistence_set(String attribute, Object value) {
        if ((attribute == "runAt")) {
            runAt = ((java.util.Date)value);
            return;
        }
        if ((attribute == "className")) {
            className = ((java.lang.String)value);
            return;
        }
        if ((attribute == "id")) {
            id = ((java.lang.Long)value);
            return;
        }
        if ((attribute == "error")) {
            error = ((java.lang.String)value);
            return;
        }
        if ((attribute == "patchNumber")) {
            patchNumber = ((java.lang.Long)value);
            return;
        }
        return;
    }
	
	public java.util.Date _persistence_get_runAt() {
        _persistence_checkFetched("runAt");
        return runAt;
    }

    /**
     * Order matters: the fetch check runs before this.runAt is read for the event, and the
     * assignment comes last so the event carries the previous value, e.g. old null and new date on
     * a first set.
     */
    public void _persistence_set_runAt(java.util.Date runAt) {
        _persistence_checkFetchedForSet("runAt");
        _persistence_propertyChange("runAt", this.runAt, runAt);
        this.runAt = runAt;
        return;
    }

	public java.lang.String _persistence_get_className() {
        _persistence_checkFetched("className");
        return className;
    }
	
    public void _persistence_set_className(java.lang.String className) {
        _persistence_checkFetchedForSet("className");
        _persistence_propertyChange("className", this.className, className);
        this.className = className;
        return;
    }

	public java.lang.Long _persistence_get_id() {
        _persistence_checkFetched("id");
        return id;
    }

	/**
	 * Writes the mapped id attribute through the same fetch check and change event as the other
	 * setters; the provider's _persistence_primaryKey is left untouched.
	 */
	public void _persistence_set_id(java.lang.Long id) {
        _persistence_checkFetchedForSet("id");
        _persistence_propertyChange("id", this.id, id);
        this.id = id;
        return;
    }

	public java.lang.String _persistence_get_error() {
        _persistence_checkFetched("error");
        return error;
    }

	public void _persistence_set_error(java.lang.String error) {
        _persistence_checkFetchedForSet("error");
        _persistence_propertyChange("error", this.error, error);
        this.error = error;
        return;
    }

	public java.lang.Long _persistence_get_patchNumber() {
        _persistence_checkFetched("patchNumber");
        return patchNumber;
    }

	public void _persistence_set_patchNumber(java.lang.Long patchNumber) {
        _persistence_checkFetchedForSet("patchNumber");
        _persistence_propertyChange("patchNumber", this.patchNumber, patchNumber);
        this.patchNumber = patchNumber;
        return;
    }
	public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener) {
        this._persistence_listener = listener;
    }

	/**
	 * Sends nothing without a listener, and compares by reference: passing the same Date instance
	 * back fires no event, while an equal but distinct instance still does.
	 */
	public void _persistence_propertyChange(String property, Object oldValue, Object newValue) {
        if (_persistence_listener != null) {
            if(oldValue != newValue) {
                _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
            }
        }
    }
	
	/**
	 * Returns the provider-held primary key, not the id attribute; it is null until set through
	 * _persistence_setId and is cleared again by _persistence_post_clone.
	 */
	public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }
    
    public CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey id) {
        _persistence_cacheKey = id;
    }
    
    /**
     * Ignores the factory argument and returns a blank instance with no session, listener or fetch
     * group.
     */
    public Object _persistence_new(PersistenceObject factory) {
        return new OrbitPatch();
    }

    /**
     * Field-by-field copy via Object.clone, so the copy shares the original's session, listener,
     * fetch group and Date instance until _persistence_post_clone is called on it.
     */
    @Override
	public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Call on the copy from _persistence_shallow_clone: it drops the listener, fetch group,
     * session and primary key, but keeps the cache key, refresh flag, relationship list and link
     * fields, then returns the same object.
     */
    public Object _persistence_post_clone() {
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }
    
    
    /**
     * @return the _persistence_relationshipInfo
     */
    public java.util.List _persistence_getRelationships() {
        return _persistence_relationshipInfo;
    }
    
    /**
     * @param relationships the _persistence_relationshipInfo to set
     */
    public void _persistence_setRelationships(java.util.List relationships) {
    	this._persistence_relationshipInfo = relationships;
    }
    
    
    /**
     * @return the _persistence_href
     */
    public org.eclipse.persistence.internal.jpa.rs.metadata.model.Link _persistence_getHref() {
        return _persistence_href;
    }
    
    /**
     * @param href the _persistence_href to set
     */
    public void _persistence_setHref(org.eclipse.persistence.internal.jpa.rs.metadata.model.Link href) {
    	this._persistence_href = href;
    }
    
    /**
     * @return the _persistence_links
     */
    public org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks _persistence_getLinks() {
        return _persistence_links;
    }
    
    /**
     * @param links the _persistence_links to set
     */
    public void _persistence_setLinks(org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks links) {
    	this._persistence_links = links;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing at run time and checked exceptions pass through;
        // the RuntimeException return type exists only so callers can write throw.
        throw (T) thrown;
    }

}
