/*
 * Deep-copies reporting metadata so that a whole domain, or one logical model inside its domain,
 * can be duplicated under a new name. Each copy step builds a new object, and
 * setMetaObjectProperties records the original's id against that copy in the shared cachedObjects
 * map. Later steps read this map so that references point at copies instead of originals. Physical
 * models are copied before logical models, and tables before relationships and categories, so the
 * cache already holds what each reference needs. After the copies are saved, a second pass
 * rewrites bracketed keys in expressions, and the object ids inside stored query models, filters
 * and row-level security, so that they name the copies.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherQuery;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.metaobjects.security.SecurityOwner;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring keeps one instance by default, so every caller shares cachedObjects. Both public copy
 * methods are synchronized on this instance and begin by replacing the cache.
 */
@Service
public class DomainService {

	private final Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	// Maps the id of each original object to its copy
	private Map<Long, MetaObject> cachedObjects;

	/**
	 * Copies the domain with the given id and all its physical and logical models in one
	 * transaction, giving the copy the name and description as English strings. Any failure is
	 * rethrown as a RuntimeException, which makes Spring roll back the whole transaction.
	 */
	@Transactional
	public synchronized void copyDomain(long domainID, String name, String description) {
		try {
			// A fresh cache for each call, so ids mapped by an earlier copy are not reused in this
			// one.
			cachedObjects = new HashMap<Long, MetaObject>();
			Domain domain = (Domain) this.metaObjectRepository.getOne(domainID);
			logger.debug("Copying existing domain {} to {}", domain.getObjectKey(), name);
			Domain domainCopy = new Domain();

			/* Basic info */
			setMetaObjectProperties(domain, domainCopy);
			domainCopy.setName(new LocalizedString("en", name));
			domainCopy.setDescription(new LocalizedString("en", description));

			// The domain copy is saved before its models, so each model copy can be attached to a
			// persisted domain.
			domainCopy = this.metaObjectRepository.save(domainCopy);

			/* Physical Models */
			List<IPhysicalModel> physicalModels = domain.getPhysicalModels();
			logger.debug("Copying physicalModels");
			// Physical models go first because logical columns copied later look up their physical
			// column in the cache, and they find the copy only if it already exists. A model that
			// is not a SqlPhysicalModel makes the cast fail.
			for (IPhysicalModel iPhysicalModel : physicalModels) {
				SqlPhysicalModel physicalModel = ((SqlPhysicalModel) iPhysicalModel);
				SqlPhysicalModel sqlPhysicalModelCopy = this.copyPhysicalModel(physicalModel);
				sqlPhysicalModelCopy.setDomain(domainCopy);
				sqlPhysicalModelCopy = this.metaObjectRepository.save(sqlPhysicalModelCopy);
				domainCopy.getPhysicalModels().add(sqlPhysicalModelCopy);
			}

			/* Logical Model */

			logger.debug("Copying logicalModels");
			List<LogicalModel> logicalModels = domain.getLogicalModels();
			for (LogicalModel logicalModel : logicalModels) {
				LogicalModel logicalModelCopy = this.copyLogicalModel(logicalModel);
				logicalModelCopy.setDomain(domainCopy);
				logicalModelCopy = this.metaObjectRepository.save(logicalModelCopy);
				domainCopy.getLogicalModels().add(logicalModelCopy);
			}

			// Saved again so that the model lists filled above are stored with the domain.
			domainCopy = this.metaObjectRepository.save(domainCopy);
			
			// The rewrite pass runs only now, once every table, column and model copy has been
			// created and saved. At that point getNewKeys and the query-model copiers can map any
			// reference in the domain to its copy.
			for (IPhysicalModel pModel : domainCopy.getPhysicalModels()) {
				this.postCopyActions((SqlPhysicalModel) pModel);
			}

			for (LogicalModel lModel : domainCopy.getLogicalModels()) {
				this.postCopyActions(lModel);
			}
			
			logger.debug("Total number of objects copied {}", cachedObjects.size());
			logger.debug("copying Domain Completed");
		} catch (Exception e) {
			throw new RuntimeException("Error copying domain", e);
		}
	}
    
	/**
	 * Rewrites the bracketed keys in each physical column's tc property through copyExpression,
	 * then saves the model. Columns whose tc is absent or null are left as they are.
	 */
	private void postCopyActions(SqlPhysicalModel pModel) {
		for (SqlPhysicalTable logicalTable : pModel.getPhysicalTables()) {
			for (IPhysicalColumn physicalColumn : logicalTable.getPhysicalColumns()) {
				SqlPhysicalColumn pCol = (SqlPhysicalColumn) physicalColumn;
				if (pCol.getProperties().containsKey("tc")) {
					if (pCol.getProperty("tc") != null) {
						pCol.setProperty("tc", this.copyExpression((String) pCol.getProperties().get("tc")));
					}
				}
			}
		}
		this.metaObjectRepository.save(pModel);
	}
	
	/**
	 * Second pass for a logical model copy: it rewrites the keys and ids held in the model's
	 * properties so they point at copies, saves each relationship, and then saves the model.
	 */
	private void postCopyActions(LogicalModel lModel) {

		// RLS
		if (lModel.getChildProperty("rls") != null) {
			// A new RowLevelSecurity is built rather than editing this one, because copyMap copied
			// only the map, so the value read here can still be the object the original model
			// holds.
			RowLevelSecurity rls = (RowLevelSecurity) lModel.getChildProperty("rls");
			lModel.setProperty("rls", this.copyRLS(rls));
		}
		// Relationships
		List<LogicalRelationship> logicalRelations = lModel.getLogicalRelationships();
		for (LogicalRelationship logicalRelationship : logicalRelations) {
			// Only non-empty complex joins are rewritten, since Pattern.matcher inside
			// copyExpression throws on a null formula.
			if (logicalRelationship.getComplexJoin()!=null&&!logicalRelationship.getComplexJoin().isEmpty()) {
				logicalRelationship.setComplexJoin(this.copyExpression(logicalRelationship.getComplexJoin()));
			}	
			// Each relationship is saved even when its join is unchanged.
			metaObjectRepository.save(logicalRelationship);

		}
		// Filters
		List<LogicalModelFilter> filtersCopy = new ArrayList<>();
		// Unchecked cast: the property is expected either to hold a list of LogicalModelFilter or
		// to be absent.
		List<LogicalModelFilter> filters = (List<LogicalModelFilter>) lModel.getProperty("filters");
		if(CollectionUtils.isNotEmpty(filters)) {
			for (LogicalModelFilter logicalModelFilter : filters) {
				filtersCopy.add(this.copyLogicalModelFilter(logicalModelFilter));
			}	
		}
		// The property is always replaced. After this pass it holds a new list, which is empty
		// when the original had no filters, and each filter in it has its ids mapped to copies.
		lModel.setProperty("filters", filtersCopy);

		// Columns to change
		for (LogicalTable logicalTable : lModel.getLogicalTables()) {
			// tc expressions are rewritten the same way as physical ones. A stored lov query model
			// is deep-copied so that its domain, model, business object and column ids refer to
			// copies.
			for (LogicalColumn logicalColumn : logicalTable.getLogicalColumns()) {
				// Tc and lov
				if (logicalColumn.getProperties().containsKey("tc")) {
					if (logicalColumn.getProperty("tc") != null) {
						logicalColumn.setProperty("tc", this.copyExpression((String) logicalColumn.getProperties().get("tc")));
					}
				}
				if(logicalColumn.getProperties().containsKey("lov")) {
					if(logicalColumn.getProperty("lov")!=null) {						
						logicalColumn.setProperty("lov", this.copyClientQueryModel((ClientQueryModel)logicalColumn.getProperties().get("lov")));
					}
				}
			}
		}
		// Saved last so that the rewritten rls, filters and column properties are stored with the
		// model.
		metaObjectRepository.save(lModel);

	}

	/**
	 * Builds a new rule of the same type. For ROLEBASED each owner keeps its key and only the
	 * constraint text is rewritten. GLOBAL rewrites its single constraint, and INIT_BLOCK keeps
	 * its block unchanged. Any other type copies only the type.
	 */
	private RowLevelSecurity copyRLS(RowLevelSecurity rls) {
		RowLevelSecurity copyRLS = new RowLevelSecurity();
		copyRLS.setType(rls.getType());

		if (rls.getType().equals(RowLevelSecurity.Type.ROLEBASED)) {
			Map<SecurityOwner, String> copySecurity = new HashMap<SecurityOwner, String>();
			for (Map.Entry<SecurityOwner, String> entry : rls.getRoleBasedConstraintMap().entrySet()) {
				copySecurity.put(entry.getKey(), this.copyExpression(entry.getValue()));
			}
			copyRLS.setRoleBasedConstraintMap(copySecurity);

		} else if (rls.getType().equals(RowLevelSecurity.Type.GLOBAL)) {
			copyRLS.setGlobalConstraint(copyExpression(rls.getGlobalConstraint()));
		} else if (rls.getType().equals(RowLevelSecurity.Type.INIT_BLOCK)) {
			copyRLS.setInitilaizationBlock(rls.getInitilaizationBlock());
		}

		return copyRLS;
	}

	/**
	 * Rewrites every bracketed key in a formula to the key of its copy and leaves all other text
	 * untouched. For example, "[a.b] * 2", where the copies of a and b have keys a2 and b2,
	 * becomes "[a2.b2] * 2". A key with no copy stays as written.
	 */
	public String copyExpression(String formula) {
		logger.debug("Getting new formula for {}", formula);
		// The match is reluctant, so "[x]+[y]" yields the two keys x and y rather than one key
		// spanning from x to y. Empty brackets are not matched, because at least one character is
		// required.
		String replacePattern = "\\[(.+?)\\]";
		Pattern pattern = Pattern.compile(replacePattern);
		Matcher matcher = pattern.matcher(formula);
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while (matcher.find()) {
			String replacement = getNewKeys(matcher.group(1));
			// Appends the plain text between the previous match and this one before the
			// replacement, so the text around keys keeps its order.
			builder.append(formula.substring(i, matcher.start()));
			builder.append(replacement);
			i = matcher.end();
		}
		// Without this step the text after the last bracket would be lost. When nothing matches,
		// the whole formula is returned unchanged.
		builder.append(formula.substring(i, formula.length()));
		String finalFormula = builder.toString();
		logger.debug("Obtained new formula {}", finalFormula);
		return finalFormula;
	}

	/**
	 * Maps one key from inside brackets to its copy's key and wraps it in brackets again. Each
	 * part of the key is resolved by loading the original by object key, then finding its copy in
	 * the cache by the original's id.
	 */
	private String getNewKeys(String oldKey) {
		logger.debug("Getting new Key for {}", oldKey);
		String newKey = "";
		// A dotted key is treated as parent.child, and split[0] and split[1] are looked up
		// separately. Both parts must have copies, otherwise the whole old key is kept, so a
		// half-mapped key such as "a2.b" is never produced.
		if (oldKey.contains(".")) {
			String[] split = oldKey.split("\\.");
			MetaObject oldParentObj = metaObjectRepository.findByObjectKey(split[0]);
			MetaObject oldChildObj = metaObjectRepository.findByObjectKey(split[1]);
			if (oldParentObj != null && oldChildObj != null) {
				MetaObject parentObject = cachedObjects.get(oldParentObj.getId());
				MetaObject childObject = cachedObjects.get(oldChildObj.getId());
				if (parentObject != null && childObject != null) {
					String parentKey = parentObject.getObjectKey();
					String childKey = childObject.getObjectKey();
					newKey = parentKey + "." + childKey;
				}
			}

		} else {
			MetaObject oldObj = metaObjectRepository.findByObjectKey(oldKey);
			if (oldObj != null) {				
				MetaObject object = cachedObjects.get(oldObj.getId());
				if (object != null) {
					newKey = object.getObjectKey();
				}
			}
		}
		// Falling back to the old key leaves references to objects outside the copied set pointing
		// at those originals. One example is physical columns when only a logical model is copied.
		if (!newKey.isEmpty()) {
			return "[".concat(newKey).concat("]");
		} else {
			logger.debug("Null returned in getting new key, using old key instead {}", oldKey);
			return "[".concat(oldKey).concat("]");
		}
	}

	/**
	 * Copies one logical model into its own domain under the DTO's name and description. Only the
	 * model's subtree enters the cache, so references to physical objects resolve through
	 * getCachedObject to the originals, and the copy shares the domain's physical models.
	 */
	@Transactional
	public synchronized void copyLogicalModel(MetaObjectDTO metaObjectDTO) {
		try {
			cachedObjects = new HashMap<Long, MetaObject>();
			LogicalModel logicalModel = (LogicalModel) this.metaObjectRepository.getOne(metaObjectDTO.getId());
			logger.debug("Copying logicalModel {}", logicalModel.getObjectKey());
			Domain domain = logicalModel.getDomain();
			LogicalModel logicalModelcopy = copyLogicalModel(logicalModel);
			logicalModelcopy.setName(new LocalizedString("en", metaObjectDTO.getName()));
			logicalModelcopy.setDescription(new LocalizedString("en", metaObjectDTO.getDescription()));
			logicalModelcopy.setDomain(domain);
			logicalModelcopy = this.metaObjectRepository.save(logicalModelcopy);

			// The domain is updated and saved so that its model list includes the copy.
			domain.addLogicalModel(logicalModelcopy);

			this.metaObjectRepository.save(domain);

			// This should be done post the logical model is saved
			this.postCopyActions(logicalModelcopy);

		} catch (Exception e) {

			throw new RuntimeException("Error copying Logical Model", e);
		}

	}

	/**
	 * Builds an unsaved copy of the model tree. Tables and their columns are copied and cached
	 * first, then relationships read the cached table and column copies, and categories come last
	 * so they can pick up the cached column copies.
	 */
	private LogicalModel copyLogicalModel(LogicalModel logicalModel) {
		logger.debug("Copying logicalModel {}", logicalModel.getObjectKey());

		LogicalModel logicalModelCopy = new LogicalModel();

		setMetaObjectProperties(logicalModel, logicalModelCopy);

		List<LogicalTable> logicalTablesCopy = new ArrayList<LogicalTable>();
		List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
		for (LogicalTable logicalTable : logicalTables) {
			logicalTablesCopy.add(copyLogicalTable(logicalTable, logicalModelCopy));
		}
		logicalModelCopy.setLogicalTables(logicalTablesCopy);

		// Relationships point to the copied tables / columns, so tables are copied first

		List<LogicalRelationship> logicalRelationships = logicalModel.getLogicalRelationships();
		List<LogicalRelationship> logicalRelationshipsCopy = new ArrayList<LogicalRelationship>();
		for (LogicalRelationship logicalRelationship : logicalRelationships) {
			logicalRelationshipsCopy.add(this.copyLogicalRelation(logicalRelationship, logicalModelCopy));
		}
		logicalModelCopy.setLogicalRelationships(logicalRelationshipsCopy);

		List<Category> categories = logicalModel.getCategories();
		List<Category> categoriesCopy = new ArrayList<>();
		for (Category category : categories) {
			categoriesCopy.add(this.copyCategory(category, logicalModelCopy, logicalModelCopy));
		}
		logicalModelCopy.setCategories(categoriesCopy);

		return logicalModelCopy;
	}

	/**
	 * The condition and parameter are rebuilt so that the selections, value objects and nested
	 * query models inside them use the ids of copies.
	 */
	private LogicalModelFilter copyLogicalModelFilter(LogicalModelFilter logicalModelFilter) {
		LogicalModelFilter logicalModelFilterCopy = new LogicalModelFilter();
		logicalModelFilterCopy.setCondition(this.copyClientConstraint(logicalModelFilter.getCondition()));
		logicalModelFilterCopy.setParameter(this.copyClientParameter(logicalModelFilter.getParameter()));
		return logicalModelFilterCopy;
	}

	/**
	 * setMetaObjectProperties runs before the columns are copied, so the table copy is already
	 * cached when each column copy resolves its parent meta object.
	 */
	private LogicalTable copyLogicalTable(LogicalTable logicalTable, LogicalModel logicalModelCopy) {

		logger.debug("Copying Logical Table {}", logicalTable.getObjectKey());
		LogicalTable logicalTableCopy = new LogicalTable();
		setMetaObjectProperties(logicalTable, logicalTableCopy);
		// Columns
		List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
		List<LogicalColumn> logicalColumnsCopy = new ArrayList<>();
		for (LogicalColumn logicalColumn : logicalColumns) {
			logicalColumnsCopy.add(copyLogicalColumn(logicalColumn, logicalTableCopy));
		}
		logicalTableCopy.setLogicalColumns(logicalColumnsCopy);

		logicalTableCopy.setParent(logicalModelCopy);

		return logicalTableCopy;
	}

	/**
	 * Links the copy to the cached copies of its tables and columns. An end whose original was not
	 * copied in this call is set to null. A column is set only when its matching table was present
	 * on the original.
	 */
	private LogicalRelationship copyLogicalRelation(LogicalRelationship logicalRelationship,
			LogicalModel logicalModelCopy) {

		logger.debug("Copying Logical Relationship {}", logicalRelationship.getObjectKey());
		LogicalRelationship logicalRelationshipCopy = new LogicalRelationship();
		setMetaObjectProperties(logicalRelationship, logicalRelationshipCopy);

		LogicalTable fromTable = null;
		LogicalTable toTable = null;

		logicalRelationshipCopy.setRelationshipDescription(logicalRelationship.getRelationshipDescription());

		// Set From Table
		if (logicalRelationship.getFromTable() != null) {
			fromTable = logicalRelationship.getFromTable();
			LogicalTable fromTableCopy = (LogicalTable) cachedObjects.get(fromTable.getId());
			logicalRelationshipCopy.setFromTable(fromTableCopy);
		}

		// Set To Table
		if (logicalRelationship.getToTable() != null) {
			toTable = logicalRelationship.getToTable();
			LogicalTable toTableCopy = (LogicalTable) cachedObjects.get(toTable.getId());
			logicalRelationshipCopy.setToTable(toTableCopy);
		}

		// Set From Column
		if (fromTable != null) {
			if (logicalRelationship.getFromColumn() != null) {
				LogicalColumn fromColumnCopy = (LogicalColumn) cachedObjects
						.get(logicalRelationship.getFromColumn().getId());
				logicalRelationshipCopy.setFromColumn(fromColumnCopy);
			}

		}

		// Set To Column
		if (toTable != null) {
			if (logicalRelationship.getToColumn() != null) {
				LogicalColumn toColumnCopy = (LogicalColumn) cachedObjects
						.get(logicalRelationship.getToColumn().getId());
				logicalRelationshipCopy.setToColumn(toColumnCopy);
			}

		}

		logicalRelationshipCopy.setParent(logicalModelCopy);

		return logicalRelationshipCopy;

	}

	/**
	 * Recursively copies a category tree: top-level calls pass the model copy as parent, and
	 * nested calls pass the enclosing category copy. Columns are not copied again; each one is
	 * replaced by its copy from the cache.
	 */
	private Category copyCategory(Category category, LogicalModel logicalModelCopy, IMetaObject parent) {

		logger.debug("Copying category {}", category.getObjectKey());

		Category categoryCopy = new Category();

		setMetaObjectProperties(category, categoryCopy);

		categoryCopy.setCategoryType(category.getCategoryType());

		categoryCopy.setParent(parent);

		// Logical Columns
		List<LogicalColumn> logicalColumns = category.getLogicalColumns();
		for (LogicalColumn logicalColumn : logicalColumns) {
			categoryCopy.getLogicalColumns().add((LogicalColumn) this.cachedObjects.get(logicalColumn.getId()));
		}

		List<Category> categories2 = category.getCategories();
		for (Category category2 : categories2) {
			Category tCategory2 = copyCategory(category2, logicalModelCopy, categoryCopy);
			categoryCopy.getCategories().add(tCategory2);
		}

		return categoryCopy;

	}

	/**
	 * A column copy keeps its properties and meta links. Its link to a physical column is resolved
	 * in setMetaObjectProperties: to the copy if the physical models were copied first, otherwise
	 * to the original.
	 */
	private LogicalColumn copyLogicalColumn(LogicalColumn logicalColumn, LogicalTable logicalTableCopy) {

		logger.debug("Copying logical column {}", logicalColumn.getObjectKey());
		LogicalColumn logicalColumnCopy = new LogicalColumn();

		setMetaObjectProperties(logicalColumn, logicalColumnCopy);

		logicalColumnCopy.setParent(logicalTableCopy);

		return logicalColumnCopy;

	}

	/**
	 * Deep-copies a stored query definition and returns null for null. Domain, logical model and
	 * business object ids are mapped with getCachedObject, so an id without a copy is loaded from
	 * the repository and keeps its original value. A null id stays unset on the copy.
	 */
	private ClientQueryModel copyClientQueryModel(ClientQueryModel clientQueryModel) {
		if(clientQueryModel==null) {
			return null;
		}
		ClientQueryModel clientQueryModelCopy = new ClientQueryModel();
		
		Long boid = clientQueryModel.getBusinessObjectId();
		Long lmodelId = clientQueryModel.getLogicalModelId();
		Long domainId = clientQueryModel.getDomainId();
		
		MetaObject m = null;
		if(domainId != null) {
			m = this.getCachedObject(domainId);
		}
		if(m!=null) {
			clientQueryModelCopy.setDomainId(m.getId());
		}
		
		m = null;
		if(lmodelId!=null) {
			m = this.getCachedObject(lmodelId);
		}
		if(m!=null) {
			clientQueryModelCopy.setLogicalModelId(m.getId());
		}
		
		
		 m = null;
		if(boid!=null) {
			m = this.getCachedObject(boid);
		}
		if(m!=null) {
			clientQueryModelCopy.setBusinessObjectId(m.getId());
		}
		// These values are passed by reference, not cloned, so the copy and the original share
		// them.
		clientQueryModelCopy.setExtraParams(clientQueryModel.getExtraParams());
		clientQueryModelCopy.setStartRow(clientQueryModel.getStartRow());
		clientQueryModelCopy.setParameterValues(clientQueryModel.getParameterValues());
		clientQueryModelCopy.setQuerySettings(clientQueryModel.getQuerySettings());
		clientQueryModelCopy.setScheduleQuerySettings(clientQueryModel.getScheduleQuerySettings());
		clientQueryModelCopy.setMode(clientQueryModel.getMode());

		List<ClientParameter> parameters = clientQueryModel.getParameters();
		List<ClientParameter> parametersCopy = new ArrayList<>();

		// Parameters, selections, constraints and orders are rebuilt one by one so the ids inside
		// them are mapped. copyClientParameter and copyClientQueryModel call each other,
		// descending through nested query models.
		for (ClientParameter clientParameter : parameters) {
			parametersCopy.add(this.copyClientParameter(clientParameter));
		}

		clientQueryModelCopy.setParameters(parametersCopy);

		List<ClientSelection> selections = clientQueryModel.getSelections();
		List<ClientSelection> selectionsCopy = new ArrayList<>();

		for (ClientSelection clientSelection : selections) {
			selectionsCopy.add(this.copyClientSelection(clientSelection));
		}

		clientQueryModelCopy.setSelections(selectionsCopy);

		List<ClientConstraint> constraints = clientQueryModel.getConstraints();
		List<ClientConstraint> constraintsCopy = new ArrayList<>();

		for (ClientConstraint clientConstraint : constraints) {
			constraintsCopy.add(this.copyClientConstraint(clientConstraint));
		}

		clientQueryModelCopy.setConstraints(constraintsCopy);

		List<ClientOrder> orders = clientQueryModel.getOrders();
		List<ClientOrder> ordersCopy = new ArrayList<>();

		for (ClientOrder clientOrder : orders) {
			ordersCopy.add(this.copyClientOrder(clientOrder));
		}

		clientQueryModelCopy.setOrders(ordersCopy);

		// A band is copied only when present.
		if(clientQueryModel.getPublisherBand()!=null) {			
			clientQueryModelCopy.setPublisherBand(this.copyPublisherBand(clientQueryModel.getPublisherBand()));
		}
		return clientQueryModelCopy;
	}

	/**
	 * Copies a band tree: child bands are copied recursively, and each query gets its own copied
	 * query model.
	 */
	private PublisherBand copyPublisherBand(PublisherBand publisherBand) {

		PublisherBand publisherBandCopy = new PublisherBand();
		publisherBandCopy.setName(publisherBand.getName());
		publisherBandCopy.setOrientation(publisherBand.getOrientation());
		List<PublisherBand> publisherBandsCopy = new ArrayList<>();
		for (PublisherBand iPbulisherBand : publisherBand.getBands()) {
			publisherBandsCopy.add(this.copyPublisherBand(iPbulisherBand));
		}
		publisherBandCopy.setBands(publisherBandsCopy);

		List<PublisherQuery> publisherQueriesCopy = new ArrayList<>();
		for (PublisherQuery publisherQuery : publisherBand.getQueries()) {
			publisherQueriesCopy.add(this.copyPublisherQuery(publisherQuery));
		}
		publisherBandCopy.setQueries(publisherQueriesCopy);

		return publisherBandCopy;

	}

	private PublisherQuery copyPublisherQuery(PublisherQuery publisherQuery) {
		PublisherQuery publisherQueryCopy = new PublisherQuery();
		publisherQueryCopy.setName(publisherQuery.getName());
		publisherQueryCopy.setSql(publisherQuery.getSql());
		publisherQueryCopy.setClientQueryModel(this.copyClientQueryModel(publisherQuery.getClientQueryModel()));
		publisherQueryCopy.setType(publisherQuery.getType());
		return publisherQueryCopy;
	}

	/**
	 * The order's selection is copied so that its column and category ids point at copies.
	 */
	private ClientOrder copyClientOrder(ClientOrder clientOrder) {
		ClientOrder clientOrderCopy = new ClientOrder();
		clientOrderCopy.setType(clientOrder.getType());
		clientOrderCopy.setClientSelection(this.copyClientSelection(clientOrder.getClientSelection()));
		return clientOrderCopy;
	}

	/**
	 * Scalar fields, the values list and the expression are carried over as they are. Only the
	 * selection and the value objects are rebuilt, so that their ids are remapped.
	 */
	private ClientConstraint copyClientConstraint(ClientConstraint clientConstraint) {
		ClientConstraint constraintcopy = new ClientConstraint();
		constraintcopy.setCombinationType(clientConstraint.getCombinationType());
		constraintcopy.setIgnoreCase(clientConstraint.getIgnoreCase());
		constraintcopy.setOperator(clientConstraint.getOperator());
		constraintcopy.setExpression(clientConstraint.getExpression());
		constraintcopy.setValue(clientConstraint.getValue());
		constraintcopy.setValueType(clientConstraint.getValueType());
		constraintcopy.setValues(clientConstraint.getValues());
		constraintcopy.setParameterName(clientConstraint.getParameterName());
		constraintcopy.setConstraintKey(clientConstraint.getConstraintKey());
		constraintcopy.setClientSelection(this.copyClientSelection(clientConstraint.getClientSelection()));
		constraintcopy.setValueObject(this.copyValueObject(clientConstraint.getValueObject()));
		
		if(clientConstraint.getValueObjects()!=null) {			
			List<ValueObject> valueObjectsCopy = new ArrayList<>();
			for (ValueObject valueObject : clientConstraint.getValueObjects()) {
				valueObjectsCopy.add(this.copyValueObject(valueObject));
			}
			constraintcopy.setValueObjects(valueObjectsCopy);
		}
		return constraintcopy;
	}

	/**
	 * Returns null for null. Report column, category and logical column ids are looked up in the
	 * cache only, and an id with no copy keeps its original value. For example, logical column id
	 * 7 whose copy has id 42 becomes 42, while an id from outside the copied set stays unchanged.
	 */
	private ClientSelection copyClientSelection(ClientSelection clientSelection) {
		if(clientSelection==null) {
			return null;
		}
		ClientSelection selectioncopy = new ClientSelection();
		// The properties map is shared with the original selection, not copied.
		selectioncopy.setProperties(clientSelection.getProperties());
		selectioncopy.setAggregation(clientSelection.getAggregation());
		selectioncopy.setFormula(clientSelection.getFormula());
		selectioncopy.setDimension(clientSelection.getDimension());
		selectioncopy.setDescription(clientSelection.getDescription());
		selectioncopy.setName(clientSelection.getName());
		
		
		Long reportId = clientSelection.getReportColumnId();
		Long categoryId = clientSelection.getCategoryId();
		Long logicalColumnId = clientSelection.getLogicalColumnId();
		
		
		if(reportId!=null) {
			selectioncopy.setReportColumnId((cachedObjects.get(reportId))!=null?cachedObjects.get(reportId).getId():reportId);
		}
		if(categoryId!=null) {
			selectioncopy.setCategoryId((cachedObjects.get(categoryId))!=null?cachedObjects.get(categoryId).getId():categoryId);
		}
		if(logicalColumnId!=null) {
			selectioncopy.setLogicalColumnId((cachedObjects.get(logicalColumnId))!=null?cachedObjects.get(logicalColumnId).getId():logicalColumnId);
		}
		
		
		return selectioncopy;
	}

	/**
	 * Returns null for null. Default values are rebuilt only when present, so a null default or a
	 * null default list stays null on the copy.
	 */
	private ClientParameter copyClientParameter(ClientParameter clientParameter) {
		if(clientParameter==null) {
			return null;
		}
		ClientParameter clientParameterCopy = new ClientParameter();
		clientParameterCopy.setComponentType(clientParameter.getComponentType());
		clientParameterCopy.setLabel(clientParameter.getLabel());
		clientParameterCopy.setName(clientParameter.getName());
		clientParameterCopy.setNoFilter(clientParameter.getNoFilter());
		clientParameterCopy.setRequired(clientParameter.getRequired());
		clientParameterCopy.setType(clientParameter.getType());
		clientParameterCopy.setQueryModel(this.copyClientQueryModel(clientParameter.getQueryModel()));

		if(clientParameter.getDefaultValue()!=null) {			
			clientParameterCopy.setDefaultValue(this.copyValueObject(clientParameter.getDefaultValue()));
		}
		if(clientParameter.getDefaultValues()!=null) {			
			List<ValueObject> valueObjects = new ArrayList<>();
			for (ValueObject valueObject : clientParameter.getDefaultValues()) {
				valueObjects.add(this.copyValueObject(valueObject));
			}
			clientParameterCopy.setDefaultValues(valueObjects);
		}
		
		return clientParameterCopy;
	}

	/**
	 * Returns null for null. The business object id is mapped through the cache in the same way as
	 * selection ids, and a nested query model is deep-copied.
	 */
	private ValueObject copyValueObject(ValueObject valueObject) {
		if(valueObject==null) {
			return null;
		}
		ValueObject valueObjectCopy = new ValueObject();
		valueObjectCopy.setDataType(valueObject.getDataType());
		valueObjectCopy.setValueType(valueObject.getValueType());
		valueObjectCopy.setValue(valueObject.getValue());
		valueObjectCopy.setFormula(valueObject.getFormula());
		valueObjectCopy.setUiFormula(valueObject.getUiFormula());

		if(valueObject.getBusinessObjectId()!=null) {
			valueObjectCopy.setBusinessObjectId((cachedObjects.get(valueObject.getBusinessObjectId()))!=null?cachedObjects.get(valueObject.getBusinessObjectId()).getId():valueObject.getBusinessObjectId());
		}
		valueObjectCopy.setClientQueryModel(this.copyClientQueryModel(valueObject.getClientQueryModel()));
		
		return valueObjectCopy;
	}

	/**
	 * The datasource reference is kept, so the copy uses the same source. Tables and columns are
	 * copied and cached through setMetaObjectProperties.
	 */
	private SqlPhysicalModel copyPhysicalModel(SqlPhysicalModel physicalModel) {
		logger.debug("Copying physical model {}", physicalModel.getObjectKey());
		SqlPhysicalModel sqlPhysicalModelCopy = new SqlPhysicalModel();

		setMetaObjectProperties(physicalModel, sqlPhysicalModelCopy);

		sqlPhysicalModelCopy.setDatasource(physicalModel.getDatasource());

		List<SqlPhysicalTable> physicalTables = physicalModel.getPhysicalTables();
		List<SqlPhysicalTable> physicalTablesCopy = new ArrayList<>();
		for (SqlPhysicalTable sqlPhysicalTable : physicalTables) {
			physicalTablesCopy.add(copyPhysicalTable(sqlPhysicalTable, sqlPhysicalModelCopy));
		}
		sqlPhysicalModelCopy.setPhysicalTables(physicalTablesCopy);

		return sqlPhysicalModelCopy;

	}

	private SqlPhysicalTable copyPhysicalTable(SqlPhysicalTable sqlPhysicalTable, SqlPhysicalModel sqlPhysicalModelCopy) {
		logger.debug("Copying physical table {}", sqlPhysicalTable.getObjectKey());
		SqlPhysicalTable sqlPhysicalTableCopy = new SqlPhysicalTable();
		setMetaObjectProperties(sqlPhysicalTable, sqlPhysicalTableCopy);

		List<IPhysicalColumn> physicalColumns = sqlPhysicalTable.getPhysicalColumns();
		List<IPhysicalColumn> physicalColumnsCopy = new ArrayList<>();
		for (IPhysicalColumn iPhysicalColumn : physicalColumns) {
			physicalColumnsCopy.add(copyPhysicalColumn(iPhysicalColumn, sqlPhysicalTableCopy));
		}
		sqlPhysicalTableCopy.setPhysicalColumns(physicalColumnsCopy);

		sqlPhysicalTableCopy.setParent(sqlPhysicalModelCopy);

		return sqlPhysicalTableCopy;
	}

	/**
	 * The cast requires every column to be a SqlPhysicalColumn.
	 */
	private SqlPhysicalColumn copyPhysicalColumn(IPhysicalColumn iPhysicalColumn, SqlPhysicalTable sqlPhysicalTableCopy) {
		logger.debug("Copying physical column {}", iPhysicalColumn.getObjectKey());
		SqlPhysicalColumn physicalColumn = (SqlPhysicalColumn) iPhysicalColumn;
		SqlPhysicalColumn sqlPhysicalColumnCopy = new SqlPhysicalColumn();
		setMetaObjectProperties(physicalColumn, sqlPhysicalColumnCopy);
		sqlPhysicalColumnCopy.setParent(sqlPhysicalTableCopy);
		return sqlPhysicalColumnCopy;
	}

	/**
	 * First step of every copy. It copies the property map, registers the original's id against
	 * the copy, and then resolves the inherited, parent and physical links. Registering before
	 * resolving lets objects copied later find this one. A link to an object that is not yet
	 * cached falls back to the original.
	 */
	private void setMetaObjectProperties(MetaObject fromMetaObject, MetaObject toMetaObject) {
		// copyMap makes a new map holding the same values, so mutable values stay shared until the
		// second pass replaces them.
		toMetaObject.setChildProperties(DomainService.copyMap(fromMetaObject.getChildProperties()));
		this.cachedObjects.put(fromMetaObject.getId(), toMetaObject);
		toMetaObject.setInheritedMetaObject((fromMetaObject.getInheritedMetaObject() != null
				? this.getCachedObject(fromMetaObject.getInheritedMetaObject().getId()) : null));
		toMetaObject.setParentMetaObject((fromMetaObject.getParentMetaObject() != null
				? this.getCachedObject(fromMetaObject.getParentMetaObject().getId()) : null));
		toMetaObject.setPhysicalMetaObject((fromMetaObject.getPhysicalMetaObject() != null
				? this.getCachedObject(fromMetaObject.getPhysicalMetaObject().getId()) : null));
	}

	/**
	 * Returns the copy when one is cached, otherwise the original loaded by id, so callers get an
	 * object for any existing id.
	 */
	private MetaObject getCachedObject(Long id) {
		MetaObject metaObject = this.cachedObjects.get(id);
		if (metaObject == null) {
			metaObject = this.metaObjectRepository.getOne(id);
		}
		return metaObject;
	}
	
	/**
	 * Shallow copy: a new HashMap with the same keys and value objects. Nested collections and
	 * objects are not cloned.
	 */
	public static Map<String, Object> copyMap(Map<String, Object> original) {
	    Map<String, Object> copy = new HashMap<>();
	    for (Map.Entry<String, Object> entry : original.entrySet()) {
	        copy.put(entry.getKey(), entry.getValue());
	    }
	    return copy;
	}
	
	
	
	
}
