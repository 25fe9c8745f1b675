/*
 * Defines the persisted cloud data source, a MetaObject subtype stored in its own table and joined
 * to the parent row by id, holding a source type and a configuration object. Public accessors
 * delegate to _persistence_get_/_persistence_set_ pairs, which run the inherited fetch check and,
 * on set, report old and new values before assigning. The untracked _persistence_get and
 * _persistence_set dispatch on attribute name and fall back to MetaObject, and the clone and new
 * hooks let EclipseLink copy and create instances.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * This represents a cloud data source
 */
@Entity
@Table(name = "orb_cloud_datasource")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "33")
public class CloudDataSource extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1L;

	/**
	 * Saved as the constant's name rather than its ordinal, so renaming a CloudDataSourceType
	 * constant breaks existing rows while reordering constants does not; new instances start as
	 * NETSUITE.
	 */
	@Column(name = "datasource_type")
	@Enumerated(value = EnumType.STRING)
	private CloudDataSourceType dataSourceType = CloudDataSourceType.NETSUITE;

	/**
	 * No converter is declared, so this Serializable value relies on JPA's default mapping of a
	 * Serializable basic type into the one column.
	 */
	@Column(name = "cloud_datasource_config")
	private CloudDataSourceConfig cloudDataSourceConfig;
	
	/**
     * To construct an object of class
     */
    public CloudDataSource(){
        // Name and description start as fresh LocalizedString objects rather than null.
        super();
        setName(new LocalizedString());
        setDescription(new LocalizedString());
    }

	/**
	 * @return the dataSourceType
	 */
	public CloudDataSourceType getDataSourceType() {
		return _persistence_get_dataSourceType();
	}

	/**
	 * @param dataSourceType the dataSourceType to set
	 */
	public void setDataSourceType(CloudDataSourceType dataSourceType) {
		_persistence_set_dataSourceType(dataSourceType);
	}

	/**
	 * @return the cloudDataSourceConfig
	 */
	public CloudDataSourceConfig getCloudDataSourceConfig() {
		return _persistence_get_cloudDataSourceConfig();
	}

	/**
	 * @param cloudDataSourceConfig the cloudDataSourceConfig to set
	 */
	public void setCloudDataSourceConfig(CloudDataSourceConfig cloudDataSourceConfig) {
		_persistence_set_cloudDataSourceConfig(cloudDataSourceConfig);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reads through the tracked getters, so printing an entity runs the same fetch checks as
		// normal access.
		return "CloudDataSources [dataSourceType=" + _persistence_get_dataSourceType() + ", cloudDataSourceConfig=" + _persistence_get_cloudDataSourceConfig() + "]";
	}

	@Override
	public Object _persistence_post_clone() {
		// After the parent's clone handling, the listener, fetch group, session and primary key
		// are cleared so the copy is not bound to the source's change tracking, session or
		// identity.
		super._persistence_post_clone();
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(PersistenceObject object) {
		// The argument is ignored; the public constructor builds the instance, so its name and
		// description start as new LocalizedString objects.
		return new CloudDataSource();
	}

	// attribute names passed in by EclipseLink are interned, so identity comparison is used
	@Override
	public Object _persistence_get(String attribute) {
		if (attribute == "cloudDataSourceConfig") {
			return cloudDataSourceConfig;
		}
		if (attribute == "dataSourceType") {
			return dataSourceType;
		}
		return super._persistence_get(attribute);
	}

	@Override
	public void _persistence_set(String attribute, Object value) {
		if (attribute == "cloudDataSourceConfig") {
			// These writes skip the fetch check and change reporting, and a value of the wrong
			// type fails here with ClassCastException.
			cloudDataSourceConfig = (CloudDataSourceConfig) value;
			return;
		}
		if (attribute == "dataSourceType") {
			dataSourceType = (CloudDataSourceType) value;
			return;
		}
		super._persistence_set(attribute, value);
	}

	public CloudDataSourceConfig _persistence_get_cloudDataSourceConfig() {
		_persistence_checkFetched("cloudDataSourceConfig");
		return cloudDataSourceConfig;
	}

	public void _persistence_set_cloudDataSourceConfig(CloudDataSourceConfig cloudDataSourceConfig) {
		_persistence_checkFetchedForSet("cloudDataSourceConfig");
		// The change is reported before the field is overwritten because the call needs the old
		// value; swapping the lines would pass the new value as both old and new.
		_persistence_propertyChange("cloudDataSourceConfig", this.cloudDataSourceConfig, cloudDataSourceConfig);
		this.cloudDataSourceConfig = cloudDataSourceConfig;
	}

	public CloudDataSourceType _persistence_get_dataSourceType() {
		_persistence_checkFetched("dataSourceType");
		return dataSourceType;
	}

	public void _persistence_set_dataSourceType(CloudDataSourceType dataSourceType) {
		_persistence_checkFetchedForSet("dataSourceType");
		_persistence_propertyChange("dataSourceType", this.dataSourceType, dataSourceType);
		this.dataSourceType = dataSourceType;
	}
}
