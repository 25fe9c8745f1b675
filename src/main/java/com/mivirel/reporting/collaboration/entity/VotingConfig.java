/*
 * Persists a voting configuration as a JPA entity in orb_collab_voting_config, joined by primary
 * key to the MetaObject table and identified by discriminator 27. It holds two required flags and
 * an ordered map of named VotingConfigObject entries. Each public accessor delegates to a matching
 * _persistence_ method. That method first runs the fetch-group check, and on set it calls
 * _persistence_propertyChange with the old and new value before writing the field. The
 * string-keyed _persistence_get and _persistence_set give field access by attribute name and pass
 * unknown names to MetaObject.
 */
package com.mivirel.reporting.collaboration.entity;

import com.mivirel.reporting.collaboration.voting.VotingConfigObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * A voting config is a set of properties/configuration options, keyed by name.
 */
@Entity
@Table(name = "orb_collab_voting_config")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("27")
public class VotingConfig extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
	private static final long				serialVersionUID	= 1L;
	/**
	 * Both flags are non-null columns; as primitives they start as false on a new instance.
	 */
	@Column(name = "active", nullable = false)
	private boolean							active;
	@Column(name = "default_voting", nullable = false)
	private boolean							defaultVoting;
	/**
	 * LinkedHashMap keeps entries in insertion order. The getter returns this same map, so adding
	 * or removing entries through it changes the entity without going through
	 * _persistence_set_configProperties and its change report.
	 */
	@Column(name = "config_properties")
	private Map<String, VotingConfigObject>	configProperties	= new LinkedHashMap<String, VotingConfigObject>();

	public boolean isActive() {
		return _persistence_get_active();
	}

	public boolean isDefaultVoting() {
		return _persistence_get_defaultVoting();
	}

	public void setActive(boolean active) {
		this._persistence_set_active(active);
	}

	public void setDefaultVoting(boolean defaultVoting) {
		this._persistence_set_defaultVoting(defaultVoting);
	}

	public Map<String, VotingConfigObject> getConfigProperties() {
		return _persistence_get_configProperties();
	}

	/**
	 * Replaces the whole map reference, and the previous map is passed as the old value of the
	 * change report.
	 */
	public void setConfigProperties(Map<String, VotingConfigObject> configProperties) {
		this._persistence_set_configProperties(configProperties);
	}

	// 		GENERATED WEAVED METHODS

    public Object _persistence_post_clone() {
        // After MetaObject's own post-clone step, the copy's tracking state is cleared. This keeps
        // edits to the clone from reaching the original's listener, and the clone carries no
        // session or primary key until one is set.
        super._persistence_post_clone();
        // Null the listener, fetch group, session and primary key.
        this._persistence_listener = null;
        this._persistence_fetchGroup = null;
        this._persistence_session = null;
        this._persistence_primaryKey = null;
        return this;
    }

    /*
     * new instance creation method
     */
    public Object _persistence_new(PersistenceObject original) {
        // Ignores the original and returns a fresh instance with an empty map and both flags
        // false.
        return new VotingConfig();
    }

    public Object _persistence_get(String attribute) {
        // Attribute names are compared with ==, so only the identical string object, such as the
        // same literal constant, selects a field. Any other name goes to MetaObject, even one
        // equal in content.
        if (attribute == "configProperties") {
            return this.configProperties;
        }
        if (attribute == "active") {
            return this.active;
        }
        if (attribute == "defaultVoting") {
            return this.defaultVoting;
        }
        return super._persistence_get(attribute);
    }

    public void _persistence_set(String attribute, Object value) {
        if (attribute == "configProperties") {
        	// Unchecked cast: the key and value types of the map are not verified.
        	this.configProperties = (Map)value;
            return;
        }
        if (attribute == "active") {
        	// Unboxing means a null value throws NullPointerException here rather than setting
        	// false.
        	this.active = (Boolean)value;
            return;
        }
        if (attribute == "defaultVoting") {
        	this.defaultVoting = (Boolean)value;
            return;
        }
        super._persistence_set(attribute, value);
    }

    public Map _persistence_get_configProperties() {
        // The fetch check runs before the field read, so an attribute outside a partial fetch
        // group is handled before its value is returned.
        this._persistence_checkFetched("configProperties");
        return configProperties;
    }

    public void _persistence_set_configProperties(Map value) {
        this._persistence_checkFetchedForSet("configProperties");
        this._persistence_propertyChange("configProperties", this.configProperties, value);
        this.configProperties = value;
    }

    public boolean _persistence_get_active() {
        this._persistence_checkFetched("active");
        return active;
    }

    public void _persistence_set_active(boolean value) {
        this._persistence_checkFetchedForSet("active");
        // The primitives are wrapped in Boolean objects because the change report takes object old
        // and new values.
        this._persistence_propertyChange("active", new Boolean(this.active), new Boolean(value));
        this.active = value;
    }

    public boolean _persistence_get_defaultVoting() {
        this._persistence_checkFetched("defaultVoting");
        return defaultVoting;
    }

    public void _persistence_set_defaultVoting(boolean value) {
        this._persistence_checkFetchedForSet("defaultVoting");
        this._persistence_propertyChange("defaultVoting", new Boolean(this.defaultVoting), new Boolean(value));
        this.defaultVoting = value;
    }

}
