package com.mivirel.reporting.domain.metaobjects.business;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.DatasetRefreshHistory;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocaleType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The type Domain.
 */
@Entity
@Table(name = "orb_domain")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "1")
public class Domain extends MetaObject {

	private static final long serialVersionUID = 1L;
	
	/** The constant LOCALES_PROPERTY. */
	public static final String LOCALES_PROPERTY = "locales";

	/**
	 * Instantiates a new Domain.
	 */
	public Domain() {
		
		// A new Domain starts with empty LocalizedString name and description objects, not null.
		setName(new LocalizedString());
		
		setDescription(new LocalizedString());
	}

	@Override
	public List<String> getUniqueId() {
		// Always null for a Domain.
		return null;
	}

	@Override
	public IMetaObject getParent() {
		// Always null; a Domain is the top of the tree, so upward walks stop here.
		return null;
	}

	/**
	 * Builds a new list on each call, in this order: physical models, then logical models, then
	 * meta objects. Changing the result does not change the domain. All three collections are
	 * lazy, so this needs an open persistence context.
	 */
	@Override
	public List<IMetaObject> getChildren() {
		ArrayList<IMetaObject> children = new ArrayList<IMetaObject>();
		children.addAll(physicalModels);
		children.addAll(logicalModels);
		children.addAll(metaObjects);
		
		return children;
	}

	/**
	 * The field type is an interface, so targetEntity names the concrete entity JPA must map.
	 */
	@OneToMany(targetEntity = SqlPhysicalModel.class, fetch = FetchType.LAZY, mappedBy = "parent")
	private List<IPhysicalModel> physicalModels = new ArrayList<IPhysicalModel>();
	
	/**
	 * Gets physical models.
	 *
	 * @return the physical models
	 */
	public List<IPhysicalModel> getPhysicalModels() {
		return physicalModels;
	}

	/**
	 * Sets physical models.
	 *
	 * @param physicalModels the physical models
	 */
	public void setPhysicalModels(List<IPhysicalModel> physicalModels) {
		this.physicalModels = physicalModels;
	}
	
	/**
	 * Add physical model.
	 *
	 * @param physicalModel the physical model
	 */
	public void addPhysicalModel(IPhysicalModel physicalModel) {
		physicalModels.add(physicalModel);
	}

	/**
	 * Inverse side of the child's parent field. addLogicalModel only changes this in-memory list,
	 * so the child's parent must also be set for the link to be stored.
	 */
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
	private List<LogicalModel> logicalModels = new ArrayList<>();
	
	/**
	 * Gets logical models.
	 *
	 * @return the logical models
	 */
	public List<LogicalModel> getLogicalModels() {
		return logicalModels;
	}

	/**
	 * Sets logical models.
	 *
	 * @param logicalModels the logical models
	 */
	public void setLogicalModels(List<LogicalModel> logicalModels) {
		this.logicalModels = logicalModels;
	}
	
	/**
	 * Add logical model.
	 *
	 * @param logicalModel the logical model
	 */
	public void addLogicalModel(LogicalModel logicalModel) {
		logicalModels.add(logicalModel);
	}
	
	@OneToMany(fetch = FetchType.LAZY, mappedBy = "parent")
	private List<MetaObject> metaObjects = new ArrayList<>();
	
	/**
	 * Gets meta objects.
	 *
	 * @return the meta objects
	 */
	public List<MetaObject> getMetaObjects() {
		return metaObjects;
	}
	
	/**
	 * Sets meta objects.
	 *
	 * @param metaObjects the meta objects
	 */
	public void setMetaObjects(List<MetaObject> metaObjects) {
		this.metaObjects = metaObjects;
	}
	
	/**
	 * Add meta object.
	 *
	 * @param concept the concept
	 */
	public void addMetaObject(MetaObject concept) {
		metaObjects.add(concept);
	}

	/**
	 * Sets locales.
	 *
	 * @param locales the locales
	 */
	public void setLocales(List<LocaleType> locales) {
		// Locales are kept in the generic property map under "locales", not in a column of their
		// own.
		setProperty(LOCALES_PROPERTY, locales);
	}
	
	/**
	 * Get locales list.
	 *
	 * @return the list
	 */
	@SuppressWarnings("unchecked")
	public List<LocaleType> getLocales() {
		return (List<LocaleType>) getProperty(LOCALES_PROPERTY);
	}
	
	/**
	 * Get locale codes string [ ].
	 *
	 * @return the string [ ]
	 */
	public String[] getLocaleCodes() {
		// Returns null when no locales were ever set, and an empty array for an empty list.
		if (getLocales() == null) {
			return null;
		}
		String[] locales = new String[getLocales().size()];
		for (int i=0;i<getLocales().size(); ++i) {
			locales[i] = getLocales().get(i).getCode();
		}
		return locales;
	}
	
	/**
	 * Add locale.
	 *
	 * @param locale the locale
	 */
	public void addLocale(LocaleType locale) {
		// Throws NullPointerException if setLocales was never called. The stored list must accept
		// add.
		getLocales().add(locale);
	}
	
	/**
	 * Find logical model logical model.
	 *
	 * @param modelId the model id
	 * @return the logical model
	 */
	public LogicalModel findLogicalModel(Long modelId) {
		for(LogicalModel model : getLogicalModels()) {
			// A null modelId throws NullPointerException. A model whose id is null never matches.
			if(modelId.equals(model.getId())) {
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Find logical model logical model.
	 *
	 * @param modelKey the model key
	 * @return the logical model
	 */
	public LogicalModel findLogicalModel(String modelKey) {
		for(LogicalModel model : getLogicalModels()) {
			if(modelKey.equals(model.getObjectKey())) {
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Find physical table i physical table.
	 *
	 * @param tableId the table id
	 * @return the i physical table
	 */
	public IPhysicalTable findPhysicalTable(String tableId) {
		for(IPhysicalModel model : getPhysicalModels()) {
			for(IPhysicalTable table : model.getPhysicalTables()) {
				// Compares the id's string form, so "42" matches a table with id 42L. A table with
				// a null id throws NullPointerException.
				if(tableId.equals(table.getId().toString())) {
					return table;
				}
			}
		}
		return null;
	}
	
	/**
	 * Find physical model i physical model.
	 *
	 * @param modelKey the model key
	 * @return the i physical model
	 */
	public IPhysicalModel findPhysicalModel(String modelKey) {
		for(IPhysicalModel model : getPhysicalModels()) {
				if(modelKey.equals(model.getObjectKey())) {
					return model;
				}
		}
		return null;
	}
	
	/**
	 * Find meta object meta object.
	 *
	 * @param conceptId the concept id
	 * @return the meta object
	 */
	public MetaObject findMetaObject(String conceptId) {
		for(MetaObject concept : getMetaObjects()) {
				// Same string match as findPhysicalTable; a meta object with a null id throws
				// NullPointerException.
				if(conceptId.equals(concept.getId().toString())) {
					return concept;
				}
		}
		return null;
	}
	
	/**
	 * Only the logical models are copied one by one. physicalModels and metaObjects are the same
	 * list objects as in the original, so adding to or removing from them in the clone changes the
	 * original too.
	 */
	@Override
	public Object clone() {
		Domain clone = new Domain();
		// Hands the new instance to the inherited clone helper before the list fields below are
		// set.
		clone(clone);
		clone.physicalModels = physicalModels;
		clone.metaObjects = metaObjects;
		// A fresh list, so the cloned logical models are not added to the original's list.
		clone.setLogicalModels(new ArrayList<LogicalModel>());
		for(LogicalModel model : getLogicalModels()) {
			clone.addLogicalModel((LogicalModel)model.clone());
		}
		return clone;
	}
	
	/**
	 * updatable = false: a value set after the first insert is never written to the row. New
	 * domains default to BUSINESSOBJECT.
	 */
	@Column(name = "domain_type", nullable = false, updatable = false)
	private DomainType domainType = DomainType.BUSINESSOBJECT;

	/**
	 * Gets domain type.
	 *
	 * @return the domain type
	 */
	public DomainType getDomainType() {
		return domainType;
	}

	/**
	 * Sets domain type.
	 *
	 * @param domainType the domain type
	 */
	public void setDomainType(DomainType domainType) {
		this.domainType = domainType;
	}
	
	@Column(name = "last_refresh_date")
    @Temporal(TemporalType.TIMESTAMP)
	private Date lastRefreshDate;
	
	/**
	 * Gets last refresh date.
	 *
	 * @return the last refresh date
	 */
	public Date getLastRefreshDate() {
		return lastRefreshDate;
	}

	/**
	 * Sets last refresh date.
	 *
	 * @param lastRefreshDate the last refresh date
	 */
	public void setLastRefreshDate(Date lastRefreshDate) {
		this.lastRefreshDate = lastRefreshDate;
	}

    /**
     * Deleting a domain deletes its refresh history, and an entry dropped from this list is
     * deleted as an orphan. It is kept out of JSON.
     */
    @OneToMany(mappedBy = "domain", orphanRemoval = true, cascade = CascadeType.REMOVE)
    @JsonIgnore
    private List<DatasetRefreshHistory> DatasetRefreshHistoryList;
	/**
	 * Gets DatasetRefreshHistoryList
	 *
	 * @return the DatasetRefreshHistoryList
	 */
	public List<DatasetRefreshHistory> getDatasetRefreshHistoryList() {
		return DatasetRefreshHistoryList;
	}

	/**
	 * Sets DatasetRefreshHistoryList.
	 *
	 * @param DatasetRefreshHistoryList the DatasetRefreshHistoryList
	 */
	public void setDatasetRefreshHistoryList(List<DatasetRefreshHistory> DatasetRefreshHistoryList) {
		this.DatasetRefreshHistoryList = DatasetRefreshHistoryList;
	}
	
	@Override
	public String toString() {
		// Prints only collection sizes, but that still loads the lazy collections.
		return "Domain [physicalModels=" + physicalModels.size() + ", logicalModels=" + logicalModels.size() + ", metaObjects=" + metaObjects.size() + ", domainType=" + domainType + "]";
	}
	
}
