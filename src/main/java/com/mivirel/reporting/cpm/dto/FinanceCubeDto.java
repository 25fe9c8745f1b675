/*
 * Describes a finance cube with its data source, owner, date, permission and a few display flags.
 * The seven-argument constructor fills it from two loosely typed property maps, while the no-arg
 * constructor and setters allow piecemeal filling. Equality and hashing depend on the id alone, so
 * two instances with the same id match even if every other field differs.
 */
package com.mivirel.reporting.cpm.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class FinanceCubeDto{

	private String name;
	private String description;
	private Long dataSourceId;
	private Long id;
	private String dataSourceName;
	private String owner;
	private Date lastModifiedDate;
	/**
	 * A primitive int: 0 after the no-arg constructor, 7 after the property-map constructor.
	 */
	private int permission;
	private Long sourceConnectionId;
	/**
	 * Null until its setter runs; no constructor sets it, nor noOfBal, which stays 0.
	 */
	private Boolean isDrillDownEnabled;
	private int noOfBal;

	public FinanceCubeDto(){}

	/**
	 * Both maps must be non-null, since get is called on each directly. Non-null name, description
	 * and data-source name values must be LocalizedString instances or the cast throws; missing
	 * entries leave those fields null.
	 */
	public FinanceCubeDto(final Long id, final Map<String,Object> properties, final String owner, final Date lastModifiedDate, final Long dataSourceId, Map<String,Object> dataSourceProps, final Long sourceConnectionId) {
		this.id = id;
		this.name = properties.get("name") != null ? (( LocalizedString ) properties.get("name")).getDefaultLocaleString() : null;
		this.description = properties.get("description") != null ? (( LocalizedString ) properties.get("description")).getDefaultLocaleString() : null;
		this.owner = owner;
		this.lastModifiedDate = lastModifiedDate;
		this.dataSourceId = dataSourceId;
		this.dataSourceName = dataSourceProps.get("name") != null ? (( LocalizedString ) dataSourceProps.get("name")).getDefaultLocaleString() : null;
		// Every instance built here starts at 7 whatever the inputs; setPermission can change it
		// afterwards.
		this.permission = 7;
		this.sourceConnectionId = sourceConnectionId;
	}

	public String getOwner() {
		return owner;
	}


	public void setOwner(final String owner) {
		this.owner = owner;
	}


	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}


	public void setLastModifiedDate(final Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}


	public String getDataSourceName() {
		return dataSourceName;
	}


	public void setDataSourceName(final String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}


	public Long getDataSourceId() {
		return dataSourceId;

	}


	public String getDescription() {
		return description;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setDataSourceId(final Long dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(final int permission) {
		this.permission = permission;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Long getSourceConnectionId() {
		return sourceConnectionId;
	}

	public void setSourceConnectionId(Long sourceConnectionId) {
		this.sourceConnectionId = sourceConnectionId;
	}

	@Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FinanceCubeDto) {
        	FinanceCubeDto other = ( FinanceCubeDto ) obj;

            boolean areSame = false;
            // Two null ids compare equal, so all instances without an id are equal to each other.
            areSame = Objects.equals( id, other.id );

            return areSame;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 31;
        // For id 12 this gives 31*12 = 372; a null id gives 0.
        result = 31 * (id != null ? id.hashCode() : 0);
        return result;
    }

	public Boolean getIsDrillDownEnabled() {
		return isDrillDownEnabled;
	}

	public void setIsDrillDownEnabled(Boolean isDrillDownEnabled) {
		this.isDrillDownEnabled = isDrillDownEnabled;
	}

	public int getNoOfBal() {
		return noOfBal;
	}

	public void setNoOfBal(int noOfBal) {
		this.noOfBal = noOfBal;
	}
   
}
