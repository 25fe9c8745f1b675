/*
 * Converts a reporting domain between its persisted meta objects and the transfer objects used for
 * export and import. Export walks a Domain's physical models, data sources, logical models,
 * tables, columns, relationships, categories and filters, and builds a tree of Trans objects in
 * which references become object keys. Import walks that tree in a fixed order: physical models
 * first, then logical models, then list-of-values query models. At each level it reuses an
 * existing object with the same object key or creates a new one, and saves it through the
 * repository. Two lookups link the steps. A per-call map from object key to imported object
 * resolves references between imported objects, and a thread-local key-to-id cache resolves keys
 * inside query models.
 */
package com.mivirel.reporting.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.dataset.nodes.DataNode;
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
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransCategory;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDomain;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransSqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientConstraint;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientOrder;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientParameter;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientQueryModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientSelection;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransLogicalModelFilter;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherBand;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherQuery;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransValueObject;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherQuery;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service with two entry points: convertToTransDomain for export and the transactional
 * convertToDomain for import. Every other method is a helper for one of these directions.
 */
@Service
public class ExportImportDomainService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Converts query models, constraints and parameters into their transfer form during export.
     */
    @Autowired
    private ExportImportReportService exportImportReportHelper;

    /**
     * Deletes physical tables, logical tables, business objects and column report dependencies
     * that existing models have but the imported tree does not.
     */
    @Autowired
    private MetaObjectService metaObjectService;
    
    @Autowired
    private MetaObjectRepository metaObjectRepository;

    /**
     * Chooses the parent meta object of each imported physical column from the column's data type.
     */
    @Autowired
    private SqlMetadataService sqlMetadataService;

    /**
     * Copies the matching properties of transfer query models and selections into the client DTOs
     * before key-based ids are filled in.
     */
    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Object key to database id cache, used while resolving keys inside query models. It lives for
     * a single import on its thread: convertToDomain resets it at the start and end, so ids from one
     * import are never served to the next or to one running at the same time. It is null until the
     * first reset on the thread.
     */
    private final ThreadLocal<Map<String, Long>> objKeyIdCache = new ThreadLocal<>();

    /**
     * Replaces the thread's cache with a fresh synchronized map instead of clearing the old one.
     * If an import throws, the closing reset is skipped, but the next import starts with this
     * reset anyway.
     */
    private void resetObjectKeyCache() {
        objKeyIdCache.set(Collections.synchronizedMap(new HashMap<>()));
    }

    /**
     * Builds the export tree. Each physical and logical model is converted by its own helper, so
     * the domain itself carries only its type, key and child properties. The physical-model helper
     * casts each model to SqlPhysicalModel, so a domain holding any other physical model kind
     * fails with ClassCastException.
     */
    public TransDomain convertToTransDomain(Domain domain) {

        TransDomain tDomain = new TransDomain();
        tDomain.setObjType(domain.getObjType());
        tDomain.setObjectKey(domain.getObjectKey());
        tDomain.setProperties(domain.getChildProperties());
        // The domain type is exported as its code. Import rebuilds it with
        // DomainType.valueOf(code.toUpperCase()), so each code, uppercased, must equal an enum
        // constant name.
        DomainType domainType = domain.getDomainType();
        tDomain.setDomainType(domainType.getCode());

        List<IPhysicalModel> physicalModels = domain.getPhysicalModels();
        for (IPhysicalModel iPhysicalModel : physicalModels) {
            TransSqlPhysicalModel tPhysicalModel = getTransPhysicalModel(iPhysicalModel);
            tDomain.getPhysicalModels().add(tPhysicalModel);
        }

        List<LogicalModel> logicalModels = domain.getLogicalModels();
        for (LogicalModel logicalModel : logicalModels) {
            TransLogicalModel tLogicalModel = getTransLogicalModel(logicalModel);
            tDomain.getLogicalModels().add(tLogicalModel);
        }

        // The domain's own DATA_NODE property, if present, is flagged as modified with zero rows,
        // just as each logical table's is.
        changeDatasetNodeState(tDomain);
        return tDomain;
    }

    /**
     * Runs as one transaction, so an exception, for example an unknown domain type or a failed
     * cast, rolls back every save made during the import. metaObjectMap is filled by
     * setMetaObjectProperties as objects are processed. References from later objects, such as
     * logical columns pointing at physical columns, can resolve only to objects already registered
     * in it.
     */
    @Transactional
    public Domain convertToDomain(TransDomain tDomain) {
        resetObjectKeyCache();
        Map<String,IMetaObject> metaObjectMap = new HashMap<>();

        logger.debug("In convertToDomain method, tDomain {}", tDomain.getObjectKey());
        // An existing domain with the same key is updated in place. isNew then stays false, and
        // each child is first looked up by key instead of always being created.
        Domain domain = (Domain) findByObjectKey(tDomain.getObjectKey());
        boolean isNew=false;
        if(domain==null) {
            logger.debug("In convertToDomain method, creating new domain");
            domain = new Domain();
            isNew = true;
            domain.setObjectKey(tDomain.getObjectKey());
        }

        // Clearing the refresh date leaves the imported domain with no recorded refresh.
        domain.setLastRefreshDate(null);
        domain.setChildProperties(tDomain.getProperties());
        // Throws IllegalArgumentException if the uppercased code names no DomainType constant,
        // which aborts the whole import.
        DomainType domainType = DomainType.valueOf(tDomain.getDomainType().toUpperCase());
        domain.setDomainType(domainType);

        List<TransSqlPhysicalModel> tPhysicalModels = tDomain.getPhysicalModels();
        logger.debug("Total number of physicalmodels {}", tPhysicalModels.size());
        List<IPhysicalModel> newPhysicalModels = new ArrayList<>();

        // Each physical model is built and saved with all its tables and columns before the next
        // one. Its key is registered in metaObjectMap, so logical objects imported later can point
        // at its columns.
        for (TransSqlPhysicalModel tPhysicalModel :tPhysicalModels) {
            SqlPhysicalModel physicalModel = getPhysicalModel(tPhysicalModel,metaObjectMap,isNew);
            // The domain is saved only once, when the first physical model needs a persisted
            // parent; later models take the saved instance from metaObjectMap. With no physical
            // models this branch never runs, and the domain is first saved at the end.
            Domain parent=(Domain) metaObjectMap.get(tDomain.getObjectKey());
            if(parent==null) {
                parent =metaObjectRepository.save(domain);
                metaObjectMap.put(tDomain.getObjectKey(),parent);
            }
            physicalModel.setDomain(parent);
            metaObjectRepository.save(physicalModel);
            newPhysicalModels.add(physicalModel);

        }
        // The domain's physical model list becomes exactly the imported ones. Existing models
        // whose keys are absent from the import are dropped from the list but are not deleted
        // here.
        domain.setPhysicalModels(newPhysicalModels);

        List<TransLogicalModel> tLogicalModels = tDomain.getLogicalModels();
        List<LogicalModel> newLogicalModels = new ArrayList<>();
        logger.debug("Total number of LogicalModels {}", tLogicalModels.size());
        // Logical models come after all physical models, so their setMetaObjectProperties calls
        // can resolve physical keys through metaObjectMap.
        for (TransLogicalModel tLogicalModel :tLogicalModels) {
            LogicalModel logicalModel = getLogicalModel(tLogicalModel,metaObjectMap,isNew,domainType);
            logicalModel.setDomain(domain);
            metaObjectRepository.save(logicalModel);
            newLogicalModels.add(logicalModel);
        }
        //save list of values query models now
        processListOfValues(tLogicalModels,newLogicalModels);
        // As with physical models, the list is replaced by the imported logical models only.
        domain.setLogicalModels(newLogicalModels);

        // Final save of the domain with both replaced model lists.
        metaObjectRepository.save(domain);
        
        // Clears the key-to-id cache before returning, so ids from this import are not reused by
        // the next one on a pooled thread.
        resetObjectKeyCache();
        return domain;
    }


    /**
     * Runs after all logical models are built and saved, because a list-of-values query can
     * reference models, categories and columns anywhere in the domain. The ids those references
     * resolve to exist only once every logical model is saved. Each converted query model is
     * stored as the column's "lov" property, and all affected columns are saved together at the
     * end.
     */
    private void processListOfValues(List<TransLogicalModel> tLogicalModels, List<LogicalModel> newLogicalModels) {
        List<LogicalColumn> lovColumns=new ArrayList<>();
        for (TransLogicalModel transLogicalModel : tLogicalModels) {
            List<TransLogicalTable> logicalTables =transLogicalModel.getLogicalTables();
            for (TransLogicalTable logicalTab : logicalTables) {
                List<TransLogicalColumn> logicalColumns =logicalTab.getLogicalColumns();
                for (TransLogicalColumn logicalColumn : logicalColumns) {
                    if(logicalColumn.getLovQueryModel()!=null) {
                        // Finds the saved column by matching model, table and column keys in turn.
                        // If the column is not among the imported models, it falls back to a
                        // database lookup by column key alone.
                        LogicalColumn lColumn=getLogicalColumnFromKey(transLogicalModel.getObjectKey(),logicalTab.getObjectKey(),logicalColumn.getObjectKey(),newLogicalModels);
                        lColumn.setProperty("lov",getClientQueryModel(logicalColumn.getLovQueryModel(),newLogicalModels));
                        lovColumns.add(lColumn);
                    }
                }
            }
        }
        // A single batch save covers every column given a list of values. With none, an empty list
        // is passed.
        metaObjectRepository.saveAll(lovColumns);
    }
    
    /**
     * Finds a column by walking models, tables and columns, matching object keys at each level.
     * The first full match wins. If the model or table key does not match, the column key is never
     * compared, and the search ends in the repository lookup below, which may return null.
     */
    private LogicalColumn getLogicalColumnFromKey(String logicalModelKey, String logicalTableKey, String logicalColumnKey, List<LogicalModel> newLogicalModels) {
        for(LogicalModel logicalModel:newLogicalModels) {
            if(logicalModel.getObjectKey().equals(logicalModelKey)) {
                List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
                for(LogicalTable logicalTable:logicalTables) {
                    if(logicalTable.getObjectKey().equals(logicalTableKey)) {
                        List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
                        for(LogicalColumn logicalColumn:logicalColumns) {
                            if(logicalColumn.getObjectKey().equals(logicalColumnKey)) {
                                return logicalColumn;
                            }
                        }
                      
                    }

                }
            }

        }
        //not among the imported models, look it up in the database
        return (LogicalColumn)findByObjectKey(logicalColumnKey);
    }

    /**
     * Only the first imported logical model's domain is checked, since every logical model in one
     * import is set to the same domain. A key that differs from it goes to getIdFromObjKey, and
     * from there to the database.
     */
    private Long getDomainId(String domainKey, List<LogicalModel> newLogicalModels) {
        if(objKeyIdCache.get().containsKey(domainKey)){
            logger.trace("Found in cache {}", domainKey);
            return objKeyIdCache.get().get(domainKey);
        }
        // Both guards are needed: an empty list has no first element, and the import-filter path
        // passes null for newLogicalModels.
        if(newLogicalModels!=null && !newLogicalModels.isEmpty() && newLogicalModels.get(0).getDomain().getObjectKey().equals(domainKey)) {
            objKeyIdCache.get().put(domainKey, newLogicalModels.get(0).getDomain().getId());
            return newLogicalModels.get(0).getDomain().getId();
        }
        return getIdFromObjKey(domainKey);
    }
    
    /**
     * Looks up in order: the cache, the imported logical models by key, then the database. A match
     * found among the imported models is cached under its key, so the next lookup of the same key
     * returns from the cache.
     */
    private Long getLogicalModelId(String logicalModelKey, List<LogicalModel> newLogicalModels) {
        if(objKeyIdCache.get().containsKey(logicalModelKey)){
            logger.trace("Found in cache {}", logicalModelKey);
            return objKeyIdCache.get().get(logicalModelKey);
        }
        logger.debug("Getting logical Model ID {}",logicalModelKey);
        if(newLogicalModels!=null) {
            for(LogicalModel logicalModel:newLogicalModels) {
                if(logicalModel.getObjectKey().equals(logicalModelKey)) {
                    objKeyIdCache.get().put(logicalModelKey, logicalModel.getId());
                    return logicalModel.getId();
                }
            }
        }
        return getIdFromObjKey(logicalModelKey);
    }
    
    /**
     * Searches only the top-level categories of each imported logical model. A nested sub-category
     * key is not found here and is resolved through getIdFromObjKey instead.
     */
    private Long getBusinessObjectId(String categoryKey, List<LogicalModel> newLogicalModels) {
        if(objKeyIdCache.get().containsKey(categoryKey)){
            logger.trace("Found in cache {}", categoryKey);
            return objKeyIdCache.get().get(categoryKey);
        }
        logger.debug("Getting category ID {}",categoryKey);
        
        if(newLogicalModels!=null) {
            for(LogicalModel logicalModel:newLogicalModels) {
                List<Category> categories = logicalModel.getCategories();
                for(Category category:categories) {
                    if(category.getObjectKey().equals(categoryKey)) {
                        objKeyIdCache.get().put(categoryKey, category.getId());
                        return  category.getId();
                    } 
                }
            }
        }
        return getIdFromObjKey(categoryKey);
    }

    /**
     * Searches every column of every table of every imported model. For example, a key matching
     * column three of table two is cached on the first call and read from the cache on the second.
     */
    private Long getLogicalColumnId(String columnKey, List<LogicalModel> newLogicalModels) {
        if(objKeyIdCache.get().containsKey(columnKey)){
            logger.trace("Found in cache {}", columnKey);
            return objKeyIdCache.get().get(columnKey);
        }
        logger.debug("Getting Logical Column ID {}",columnKey);
        if(newLogicalModels!=null) {
            for(LogicalModel logicalModel:newLogicalModels) {
                List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
                for(LogicalTable lTable:logicalTables) {
                    List<LogicalColumn> logicalColumns = lTable.getLogicalColumns();
                    for(LogicalColumn logicalColumn:logicalColumns) {
                        if(logicalColumn.getObjectKey().equals(columnKey)) {
                            objKeyIdCache.get().put(columnKey, logicalColumn.getId());
                            return  logicalColumn.getId();
                        }
                    }

                }
            }
        }
        // Unlike the other resolvers, this database fallback bypasses getIdFromObjKey. A column id
        // found in the repository is not cached, and each later lookup of that key queries again.
        return getIdFromDB(columnKey); 
    }
    
    
    /**
     * Returns null for a null key or for a key with no stored object. Only non-null ids are
     * cached, so a missing key is looked up again, and warned about again, each time it appears.
     * Requires the thread's cache to be set by resetObjectKeyCache first; otherwise
     * objKeyIdCache.get() returns null.
     */
    private Long getIdFromObjKey(String objKey) {
        Long id = null;
        if(objKey!=null) {
            if(objKeyIdCache.get().containsKey(objKey)) {
                logger.trace("Found in cache {}", objKey);
                id=objKeyIdCache.get().get(objKey);
            } else {
                id= getIdFromDB(objKey);
                if(id!=null) {
                    objKeyIdCache.get().put(objKey, id);
                    logger.trace("Putting in cache {}, total size {}", objKey, objKeyIdCache.get().size());
                } else {
                    logger.warn("Object not found for {} while import!!!", objKey);
                }
            }
        }
        return id;
    }

    /**
     * Asks the repository for the id alone instead of loading the whole meta object.
     */
    private Long getIdFromDB(String objKey) {
        return metaObjectRepository.findIdByObjectKey(objKey);
    }

    /**
     * Builds a client query model from its transfer form. objectMapper first copies the plain
     * properties, then each key replaces the copied values with database ids. An id is set only
     * when its key is present and resolves. Parameters, selections, constraints, orders and
     * publisher bands can contain nested query models, so this method recurses through
     * getClientParameter, getValueObject and getPublisherQuery.
     */
    private ClientQueryModel getClientQueryModel(TransClientQueryModel tqueryModel, List<LogicalModel> newLogicalModels) {
        if (tqueryModel == null) {
            return null;
        }

        ClientQueryModel queryModel = new ClientQueryModel();
        // convertValue produces a new object, so this result replaces the instance created on the
        // previous line.
        queryModel = objectMapper.convertValue(tqueryModel,ClientQueryModel.class);
        // The same variable m is reused for each id. Every reassignment is followed by its own
        // null check, so an id is never applied to the wrong field.
        Long m = tqueryModel.getDomainKey()!=null ? getDomainId(tqueryModel.getDomainKey(), newLogicalModels) : null;
        if(m!=null) {
            queryModel.setDomainId(m);
        }
        m = tqueryModel.getLogicalModelKey()!=null ? getLogicalModelId(tqueryModel.getLogicalModelKey(), newLogicalModels) : null;
        if(m!=null) {
            queryModel.setLogicalModelId(m );
        }
        m = tqueryModel.getBusinessObjectKey()!=null ? getBusinessObjectId(tqueryModel.getBusinessObjectKey(), newLogicalModels) : null;
        if(m!=null) {
            queryModel.setBusinessObjectId(m);
        }

        // The four lists are rebuilt from the t-prefixed transfer lists, and the lists
        // objectMapper copied are replaced by the setters below. Each transfer list must be
        // non-null, because it is iterated without a check.
        List<ClientParameter> parameters = new ArrayList<>();
        List<com.mivirel.reporting.dto.query.ClientSelection> selections = new ArrayList<>();
        List<com.mivirel.reporting.dto.query.ClientConstraint> constraints = new ArrayList<>();
        List<com.mivirel.reporting.dto.query.ClientOrder> orders = new ArrayList<>();
        List<TransClientParameter> tparameters = tqueryModel.getTparameters();
        for (TransClientParameter transClientParameter : tparameters) {
            parameters.add(getClientParameter(transClientParameter, newLogicalModels));
        }

        List<TransClientSelection> tselections = tqueryModel.getTselections();
        for (TransClientSelection transClientSelection : tselections) {
            selections.add(getClientSelection(transClientSelection, newLogicalModels));
        }

        List<TransClientConstraint> tconstraints = tqueryModel.getTconstraints();
        for (TransClientConstraint transClientConstraint : tconstraints) {
            constraints.add(getClientConstraint(transClientConstraint, newLogicalModels));
        }
        List<TransClientOrder> torders = tqueryModel.getTorders();
        for (TransClientOrder transClientOrder : torders) {
            orders.add(getClientOrder(transClientOrder, newLogicalModels));
        }
        queryModel.setParameters(parameters);
        queryModel.setSelections(selections);
        queryModel.setConstraints(constraints);
        queryModel.setOrders(orders);
        // Without a transfer band, the query model keeps whatever objectMapper copied.
        if(tqueryModel.getPublisherBand()!=null) {
            queryModel.setPublisherBand(getPublisherBand(tqueryModel.getPublisherBand(), newLogicalModels));
        }
        queryModel.setMode(tqueryModel.getMode());
        return queryModel;
    }

    /**
     * Copies the scalar fields as they are, and converts the nested selection and value objects so
     * their keys become ids. A null value-object list stays unset instead of becoming an empty
     * list.
     */
    public ClientConstraint getClientConstraint(TransClientConstraint tcondition, List<LogicalModel> newLogicalModels) {
        if (tcondition == null) {
            return null;
        }
        ClientConstraint ccondition = new ClientConstraint();
        ccondition.setCombinationType(tcondition.getCombinationType());
        ccondition.setIgnoreCase(tcondition.getIgnoreCase());
        ccondition.setIncludeTime(tcondition.getIncludeTime());
        ccondition.setOperator(tcondition.getOperator());
        ccondition.setExpression(tcondition.getExpression());
        ccondition.setValue(tcondition.getValue());
        ccondition.setValueType(tcondition.getValueType());
        ccondition.setValues(tcondition.getValues());
        ccondition.setClientSelection(getClientSelection(tcondition.getTclientSelection(), newLogicalModels));
        ccondition.setParameterName(tcondition.getParameterName());
        ccondition.setConstraintKey(tcondition.getConstraintKey());
        ccondition.setValueObject(getValueObject(tcondition.getValueObject(), newLogicalModels));
        // Only a non-null list is converted. Null entries in it become null value objects, because
        // getValueObject returns null for null.
        if (tcondition.getValueObjects() != null) {
            List<ValueObject> valueObject = new ArrayList<>();
            for (TransValueObject tvalueObject : tcondition.getValueObjects()) {
                valueObject.add(getValueObject(tvalueObject, newLogicalModels));
            }
            ccondition.setValueObjects(valueObject);
        }

        return ccondition;
    }

    /**
     * Keeps the order type and converts the column it sorts on. A null transfer selection gives a
     * null selection.
     */
    public ClientOrder getClientOrder(TransClientOrder transClientOrder, List<LogicalModel> newLogicalModels) {
        if (transClientOrder == null) {
            return null;
        }
        ClientOrder corder = new ClientOrder();
        corder.setType(transClientOrder.getType());
        corder.setClientSelection(getClientSelection(transClientOrder.getTclientSelection(), newLogicalModels));
        return corder;
    }

    /**
     * Converts a band tree depth first. Each child band and each query, along with its query
     * model, is converted before the band is returned. Both the band and query lists must be
     * non-null.
     */
    public PublisherBand getPublisherBand(TransPublisherBand tpubBand, List<LogicalModel> newLogicalModels) {
        if (tpubBand == null) {
            return null;
        }
        PublisherBand publisherBand = new PublisherBand();
        publisherBand.setName(tpubBand.getName());
        publisherBand.setOrientation(tpubBand.getOrientation());
        List<PublisherBand> pubBands = new ArrayList<>();
        for (TransPublisherBand tpublisherBand : tpubBand.getBands()) {
            pubBands.add(getPublisherBand(tpublisherBand, newLogicalModels));
        }
        publisherBand.setBands(pubBands);
        List<PublisherQuery> pubQueries = new ArrayList<>();
        for (TransPublisherQuery tpublisherQuery : tpubBand.getQueries()) {
            pubQueries.add(getPublisherQuery(tpublisherQuery, newLogicalModels));
        }
        publisherBand.setQueries(pubQueries);

        return publisherBand;
    }

    /**
     * The SQL text and type are copied unchanged. Only the embedded query model goes through
     * key-to-id resolution.
     */
    public PublisherQuery getPublisherQuery(TransPublisherQuery tpubQuery, List<LogicalModel> newLogicalModels) {
        if (tpubQuery == null) {
            return null;
        }
        PublisherQuery publisherQuery = new PublisherQuery();
        publisherQuery.setName(tpubQuery.getName());
        publisherQuery.setSql(tpubQuery.getSql());
        publisherQuery.setType(tpubQuery.getType());
        publisherQuery.setClientQueryModel(getClientQueryModel(tpubQuery.getClientQueryModel(), newLogicalModels));
        return publisherQuery;
    }

    /**
     * Converts a parameter and its default values. The datatype string is uppercased and must name
     * a DataType constant, or valueOf throws. A null or empty datatype leaves the type unset.
     */
    public ClientParameter getClientParameter(TransClientParameter transClientParameter, List<LogicalModel> newLogicalModels) {
        if (transClientParameter == null) {
            return null;
        }
        ClientParameter cparam = new ClientParameter();
        cparam.setLabel(transClientParameter.getLabel());
        cparam.setName(transClientParameter.getName());
        cparam.setNoFilter(transClientParameter.getNoFilter());
        cparam.setRequired(transClientParameter.getRequired());
        cparam.setComponentType(transClientParameter.getComponentType());
        cparam.setIncludeTime(transClientParameter.getIncludeTime());
        // An empty string is treated like null here, so an exported parameter with no type still
        // imports.
        if (transClientParameter.getDatatype() != null && !transClientParameter.getDatatype().isEmpty()) {
            cparam.setType(DataType.valueOf(transClientParameter.getDatatype().toUpperCase()));
        }
        // A parameter can carry its own query model, for example for a value picker. It is
        // resolved with the same imported models as the enclosing query.
        cparam.setQueryModel(getClientQueryModel(transClientParameter.getTqueryModel(), newLogicalModels));

        if (transClientParameter.getDefaultValue() != null) {
            cparam.setDefaultValue(getValueObject(transClientParameter.getDefaultValue(), newLogicalModels));
        }

        if (transClientParameter.getDefaultValues() != null) {
            List<ValueObject> valueObjects = new ArrayList<>();
            for (TransValueObject transValueObject : transClientParameter.getDefaultValues()) {
                valueObjects.add(getValueObject(transValueObject, newLogicalModels));
            }
            cparam.setDefaultValues(valueObjects);
        }

        return cparam;
    }

    /**
     * Resolves the business object key to an id. A blank key is skipped, so no lookup runs for an
     * empty string. The remaining fields, including the formula and static values, are copied as
     * they are.
     */
    public ValueObject getValueObject(TransValueObject tValueObject, List<LogicalModel> newLogicalModels) {
        if (tValueObject == null) {
            return null;
        }
        ValueObject valueObject = new ValueObject();
        // isNotBlank rejects null, empty and whitespace-only keys, so only a real key triggers
        // getBusinessObjectId.
        if (StringUtils.isNotBlank(tValueObject.getBusinessObjectKey())) {
            valueObject.setBusinessObjectId(getBusinessObjectId(tValueObject.getBusinessObjectKey(), newLogicalModels));
        }
        valueObject.setClientQueryModel(getClientQueryModel(tValueObject.getQueryModel(), newLogicalModels));
        valueObject.setDataType(tValueObject.getDataType());
        valueObject.setFormula(tValueObject.getFormula());
        valueObject.setStaticValues(tValueObject.getStaticValues());
        valueObject.setUiFormula(tValueObject.getUiFormula());
        valueObject.setValue(tValueObject.getValue());
        valueObject.setValueType(tValueObject.getValueType());
        return valueObject;
    }

    /**
     * Builds the selection with objectMapper, then overwrites up to three ids resolved from the
     * report column, category and logical column keys. A key that resolves to null leaves the
     * copied value in place.
     */
    public ClientSelection getClientSelection(TransClientSelection tformatColumn, List<LogicalModel> newLogicalModels) {
        if (tformatColumn == null) {
            return null;
        }
        ClientSelection selection = new ClientSelection();
        
        // The instance created on the previous line is replaced by this converted copy.
        selection = objectMapper.convertValue(tformatColumn,ClientSelection.class);
        Long m=null;
        // Report columns are never part of a domain import, so this key is resolved only through
        // the cache and the database, never through the imported models.
        if (tformatColumn.getReportColumnKey() != null) {
            m = getIdFromObjKey(tformatColumn.getReportColumnKey());
        }

        if(m!=null) {
            selection.setReportColumnId(m);
            m=null;
        }
        // Category keys go through the business object resolver, which searches top-level
        // categories of the imported models before the database.
        m = tformatColumn.getCategoryKey() != null ? getBusinessObjectId(tformatColumn.getCategoryKey(), newLogicalModels)  : null;

        if(m!=null) {
            selection.setCategoryId(m);
            m=null;
        }

        m = tformatColumn.getLogicalColumnKey() != null ? getLogicalColumnId(tformatColumn.getLogicalColumnKey(), newLogicalModels) : null;
        if(m!=null) {
            selection.setLogicalColumnId(m);
            m=null;
        }
        return selection;
    }

    /**
     * Builds or updates one physical model with its data source, tables and columns. Each object
     * is saved before its properties are set, and each one is registered in metaObjectMap under
     * its key. Existing tables missing from the import are deleted. Existing columns missing from
     * it are left in place.
     */
    private SqlPhysicalModel getPhysicalModel(TransSqlPhysicalModel tPhysicalModel,Map<String,IMetaObject> metaObjectMap,boolean isNew) {
        SqlPhysicalModel sqlPhysicalModel = new SqlPhysicalModel();
        // This cache is scoped to one physical model and is handed to sqlMetadataService for every
        // column, so column parents for a repeated data type can be reused within this model.
        Map<String, MetaObject> cachedMetaObjects = new HashMap<>();

        logger.debug("In getPhysicalModel method, importing physical model is {}", tPhysicalModel.getObjectKey());
        // For a new domain, no lookup runs: every child is created fresh. For an existing domain,
        // a model with an unknown key is also created fresh.
        if(isNew) {
            sqlPhysicalModel = new SqlPhysicalModel();
        } else {
            sqlPhysicalModel=(SqlPhysicalModel)findByObjectKey(tPhysicalModel.getObjectKey());
            if(sqlPhysicalModel==null) {
                sqlPhysicalModel = new SqlPhysicalModel();
            }
        }
        logger.debug("In getPhysicalModel method, sqlPhysicalModel is {}", tPhysicalModel.getObjectKey());

        TransSqlDataSource tDataSource = tPhysicalModel.getDataSource();
        if (tDataSource != null) {
            // A data source shared by several physical models is saved once. Later models take the
            // saved instance from metaObjectMap by key.
            SqlDataSource dataSource=(SqlDataSource)metaObjectMap.get(tDataSource.getObjectKey());
            if(dataSource == null) {
                // getSqlDataSource returns an existing stored data source as it is. Imported
                // connection settings are applied only when no object with that key exists.
                dataSource = getSqlDataSource(tDataSource);
                logger.debug("In getPhysicalModel method, saving datasource is {}", dataSource.getObjectKey());
                dataSource=metaObjectRepository.save(dataSource);
                metaObjectMap.put(tDataSource.getObjectKey(), dataSource);
            }
            sqlPhysicalModel.setDatasource(dataSource);
        }
        // Saved before setMetaObjectProperties, so later steps work on the instance the repository
        // returned.
        sqlPhysicalModel=metaObjectRepository.save(sqlPhysicalModel);
        setMetaObjectProperties(sqlPhysicalModel, tPhysicalModel,metaObjectMap);

        List<TransSqlPhysicalTable> tPhysicalTables = tPhysicalModel.getPhysicalTables();
        List<SqlPhysicalTable> physicalTables = sqlPhysicalModel.getPhysicalTables();
        // The set of imported table keys decides which existing tables survive. For example,
        // stored tables with keys A, B and C and an import of A and C cause B to be deleted.
        Set<String> objkeys = tPhysicalTables.stream().map(TransMetaObject::getObjectKey).collect(Collectors.toSet());
        List<SqlPhysicalTable> oldpms = new ArrayList<>();
        sqlPhysicalModel.getPhysicalTables().stream().filter(pmodel -> !objkeys.contains(pmodel.getObjectKey())).forEach(ptable -> {
            metaObjectService.deletePhysicalTable(ptable.getId());
            oldpms.add(ptable);
        });
        // Removal happens after the stream has finished, so the list being streamed is not
        // modified during its walk.
        oldpms.stream().forEach(pmodel -> physicalTables.remove(pmodel));
        sqlPhysicalModel.setPhysicalTables(physicalTables);

        // Maps the surviving tables by key, so each imported table finds its existing counterpart
        // in one lookup.
        Map<String, SqlPhysicalTable> pTabMap = new HashMap<>();
        List<SqlPhysicalTable> alltabs = sqlPhysicalModel.getPhysicalTables();
        for (SqlPhysicalTable phyTab : alltabs) {
            pTabMap.put(phyTab.getObjectKey(), phyTab);
        }
        
        logger.debug("Total number of physical tables {}", tPhysicalTables.size());
        for (TransSqlPhysicalTable tSqlPhysicalTable : tPhysicalTables) {
            SqlPhysicalTable sqlPhysicalTable=null;

            logger.trace("In getPhysicalModel method, importing physical table is {}", tSqlPhysicalTable.getObjectKey());

            // Tables are created with the model as their parent. An existing table is reused only
            // when its key is in pTabMap.
            if(isNew) {
                sqlPhysicalTable = new SqlPhysicalTable(sqlPhysicalModel);
            } else {
                sqlPhysicalTable=pTabMap.get(tSqlPhysicalTable.getObjectKey());
                if(sqlPhysicalTable==null) {
                    sqlPhysicalTable = new SqlPhysicalTable(sqlPhysicalModel);
                }
            }
            sqlPhysicalTable=metaObjectRepository.save(sqlPhysicalTable);
            setMetaObjectProperties(sqlPhysicalTable, tSqlPhysicalTable,metaObjectMap);
            List<TransSqlPhysicalColumn> tPhysicalColumns = tSqlPhysicalTable.getPhysicalColumns();

            // The existing columns of this table, keyed by object key. Existing columns are
            // matched the same way as tables, but none are deleted.
            Map<String, SqlPhysicalColumn> pColMap = new HashMap<>();
            List<IPhysicalColumn> allCols = sqlPhysicalTable.getPhysicalColumns();
            for (IPhysicalColumn phyCol : allCols) {
                pColMap.put(phyCol.getObjectKey(), (SqlPhysicalColumn)phyCol);
            }
            
            logger.debug("Total number of physical columns {}", tPhysicalColumns.size());
            for (TransSqlPhysicalColumn tPhysicalColumn : tPhysicalColumns) {
                logger.trace("In getPhysicalModel method, importing sqlPhysicalColumn  {}", tPhysicalColumn.getObjectKey());
                // A column found in pColMap replaces this instance. A missing key gets a new
                // column bound to this table.
                SqlPhysicalColumn sqlPhysicalColumn= new SqlPhysicalColumn(sqlPhysicalTable);
                if(isNew) {
                    sqlPhysicalColumn = new SqlPhysicalColumn(sqlPhysicalTable);
                } else {
                    sqlPhysicalColumn=pColMap.get(tPhysicalColumn.getObjectKey());
                    if(sqlPhysicalColumn==null) {
                        sqlPhysicalColumn =  new SqlPhysicalColumn(sqlPhysicalTable);
                    }
                }
                sqlPhysicalColumn=metaObjectRepository.save(sqlPhysicalColumn);
                setMetaObjectProperties(sqlPhysicalColumn, tPhysicalColumn,metaObjectMap);
                // The parent set from the map in setMetaObjectProperties is overwritten here by
                // one chosen from the column's data type and the owning physical model.
                MetaObject parentMO = sqlMetadataService.getParentMetaObject(sqlPhysicalColumn.getDataType(), sqlPhysicalModel,cachedMetaObjects) ;
                sqlPhysicalColumn.setParentMetaObject(parentMO);
                logger.trace("In getPhysicalModel method, importing sqlPhysicalColumn completed ,sqlPhysicalColumn  {}", sqlPhysicalColumn.getObjectKey());
                // The contains checks keep a reused column or table from being added a second time
                // to its parent's list.
                if(!sqlPhysicalTable.getPhysicalColumns().contains(sqlPhysicalColumn)) {
                    sqlPhysicalTable.getPhysicalColumns().add(sqlPhysicalColumn);
                }
            }
            logger.trace("In getPhysicalModel method, importing physical table is completed table is {}", sqlPhysicalTable.getObjectKey());

            if(!sqlPhysicalModel.getPhysicalTables().contains(sqlPhysicalTable)) {
                sqlPhysicalModel.getPhysicalTables().add(sqlPhysicalTable);
            }
        }
        return sqlPhysicalModel;
    }

    /**
     * Looks up one stored meta object by key. It returns null when the key is absent; callers test
     * for null before creating a new object.
     */
    private MetaObject findByObjectKey(String objectKey) {
        logger.debug("fetching from database by objkey {}" ,objectKey);
        return metaObjectRepository.findByObjectKey(objectKey);
    }

    /**
     * Returns the stored data source for the key if one exists, without changing it. Otherwise it
     * builds a new, unsaved one from the transfer fields; the caller saves it.
     */
    private SqlDataSource getSqlDataSource(TransSqlDataSource tDataSource) {
        
        SqlDataSource dataSource = (SqlDataSource)findByObjectKey(tDataSource.getObjectKey());
        if(dataSource == null) {
            dataSource = new SqlDataSource();
            // Passing a null map copies only the key and child properties. The data source is not
            // registered and its references are not resolved here; the caller registers the saved
            // instance under its key.
            setMetaObjectProperties(dataSource, tDataSource,null);
            dataSource.setDatabaseName(tDataSource.getDatabaseName());
            dataSource.setDataSourceClassName(tDataSource.getDataSourceClassName());
            dataSource.setDerivedFromJdbcUrl(tDataSource.getDerivedFromJdbcUrl());
            dataSource.setDialectType(tDataSource.getDialectType());
            dataSource.setDriverClassName(tDataSource.getDriverClassName());
            dataSource.setHostname(tDataSource.getHostname());
            dataSource.setJdbcUrl(tDataSource.getJdbcUrl());
            dataSource.setJndiName(tDataSource.getJndiName());
            dataSource.setUsername(tDataSource.getUsername());
            dataSource.setPort(tDataSource.getPort());
            dataSource.setServername(tDataSource.getServername());

        }
        return dataSource;
    }

    /**
     * Builds or updates one logical model in a fixed order. Tables and columns come first, so that
     * relationships and categories can resolve them through metaObjectMap. Then relationships,
     * then categories, then filters. Missing tables and top-level categories are deleted;
     * relationships not in the import are dropped from the model's list.
     */
    private LogicalModel getLogicalModel(TransLogicalModel tLogicalModel,Map<String, IMetaObject> metaObjectMap,boolean isNew,DomainType domainType) {
        LogicalModel logicalModel=null;
        if(isNew) {
            logicalModel = new LogicalModel();
        } else {
            logicalModel=(LogicalModel)findByObjectKey(tLogicalModel.getObjectKey());
            if(logicalModel==null) {
                logicalModel = new LogicalModel();
            }

        }

        // The model is saved first, so the tables below get a persisted parent.
        logicalModel=metaObjectRepository.save(logicalModel);
        logger.debug("synchronization of logical tables started");
        setMetaObjectProperties(logicalModel, tLogicalModel,metaObjectMap);

        List<TransLogicalTable> tLogicalTables = tLogicalModel.getLogicalTables();
        List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
        // Works like the physical table sync: tables whose keys are absent from the import are
        // deleted through metaObjectService, then removed from the list after the stream ends.
        Set<String> objkeys = tLogicalTables.stream().map(TransMetaObject::getObjectKey).collect(Collectors.toSet());
        List<LogicalTable> oldLms = new ArrayList<>();
        logicalModel.getLogicalTables().stream().filter(lmodel -> !objkeys.contains(lmodel.getObjectKey())).forEach(ltable -> {
            metaObjectService.deleteLogicalTable(ltable.getId());
            oldLms.add(ltable);
        });
        // Removing after the stream avoids modifying logicalTables while it is being streamed.
        oldLms.stream().forEach(lmodel -> logicalTables.remove(lmodel));
        logicalModel.setLogicalTables(logicalTables);

        Map<String, LogicalTable> ltabMap = new HashMap<>();
        List<LogicalTable> allTables = logicalModel.getLogicalTables();
        for (LogicalTable logicalTab : allTables) {
            ltabMap.put(logicalTab.getObjectKey(), logicalTab);
        }

        logger.debug("synchronization of logical tables completed");
        logger.debug("Total size of logical tables  {}", tLogicalTables.size());

        // Each table and each column gets its parent before saving and is then registered in
        // metaObjectMap. A column's physical reference can resolve to a physical column imported
        // earlier in the same call.
        for (TransLogicalTable tLogicalTable :tLogicalTables) {
            logger.trace("In getLogicalModel method, importing logical table  {}", tLogicalTable.getObjectKey());
            LogicalTable logicalTable=null;
            if(isNew) {
                logicalTable = new LogicalTable();
            } else {
                logicalTable=ltabMap.get(tLogicalTable.getObjectKey());
                if(logicalTable==null) {
                    logicalTable = new LogicalTable();
                }
            }
            // Setting the parent before save means even a newly created table is stored already
            // attached to this model.
            logicalTable.setParent(logicalModel);
            logicalTable=metaObjectRepository.save(logicalTable);
            setMetaObjectProperties(logicalTable, tLogicalTable,metaObjectMap);

            List<TransLogicalColumn> tLogicalColumns = tLogicalTable.getLogicalColumns();
            Map<String, LogicalColumn> lColMap = new HashMap<>();
            List<LogicalColumn> allCols = logicalTable.getLogicalColumns();
            for (LogicalColumn logicalCol : allCols) {
                lColMap.put(logicalCol.getObjectKey(), logicalCol);
            }

            logger.debug("Total size of logical columns  {}", tLogicalColumns.size());
            // Columns are matched by key against this table's existing columns. Unmatched existing
            // columns are kept, not deleted.
            for (TransLogicalColumn tLogicalColumn :tLogicalColumns) {
                logger.trace("In getLogicalModel method, importing logical column  {}", tLogicalColumn.getObjectKey());
                LogicalColumn logicalColumn=new LogicalColumn();
                if(isNew) {
                    logicalColumn = new LogicalColumn();
                } else {
                    logicalColumn=lColMap.get(tLogicalColumn.getObjectKey());
                    if(logicalColumn==null) {
                        logicalColumn = new LogicalColumn();
                    }
                }
                logicalColumn.setLogicalTable(logicalTable);
                logicalColumn=metaObjectRepository.save(logicalColumn);
                setMetaObjectProperties(logicalColumn, tLogicalColumn,metaObjectMap);
                logger.trace("In getLogicalModel method, importing logical column completed ,logicalColumn  {}", logicalColumn.getObjectKey());
                // Reused columns are already in the table's list, so only new ones are appended.
                if(!logicalTable.getLogicalColumns().contains(logicalColumn)) {
                    logicalTable.getLogicalColumns().add(logicalColumn);
                }
            }
            logger.trace("In getLogicalModel method, importing logical table is completed table is {}", logicalTable.getObjectKey());
            if(!logicalModel.getLogicalTables().contains(logicalTable)) {
                logicalModel.getLogicalTables().add(logicalTable);
            }
        }

        // Existing relationships keyed by object key, so an imported relationship with a known key
        // updates the stored one.
        Map<String, LogicalRelationship> lRelMap = new HashMap<>();
        List<LogicalRelationship> allrelations = logicalModel.getLogicalRelationships();
        logger.debug("Total size of existing logical relations  {}", allrelations.size());
        for (LogicalRelationship logicalRel : allrelations) {
            lRelMap.put(logicalRel.getObjectKey(),logicalRel);
        }

        List<TransLogicalRelationship> tLogicalRelationships = tLogicalModel.getLogicalRelationships();
        List<LogicalRelationship> newLogicalRelationships = new ArrayList<>();

        logger.debug("Total size of logical relations  {}", tLogicalRelationships.size());
        // Relationship ends are looked up in metaObjectMap, which at this point holds every table
        // and column of this model and of earlier imported objects.
        for (TransLogicalRelationship tLogicalRelationship :tLogicalRelationships) {
            LogicalRelationship logicalRelationship = getLogicalRelationship(tLogicalRelationship,metaObjectMap,isNew,lRelMap);
            logicalRelationship.setLogicalModel(logicalModel);
            newLogicalRelationships.add(logicalRelationship);
        }
        logicalModel.setLogicalRelationships(newLogicalRelationships);
        
        // Existing top-level categories keyed by object key, so getCategory reuses a match instead
        // of creating a new one.
        Map<String, Category> lCatMap = new HashMap<>();
        List<Category> allCategories = logicalModel.getCategories();
        logger.debug("Total size of existing categories  {}", allCategories.size());
        for (Category logicalCat : allCategories) {
            lCatMap.put(logicalCat.getObjectKey(),logicalCat);
        }
        List<TransCategory> tCategories = tLogicalModel.getCategories();
        List<Category> newCategories = new ArrayList<>();
        logger.debug("Total size of new categories  {}", tCategories.size());
        for (TransCategory tCategory :tCategories) {
            Category category = getCategory(tCategory,logicalModel,metaObjectMap,isNew,domainType,lCatMap);
            newCategories.add(category);
        }
        // Deletion runs after all imported categories are built, so categories that are kept have
        // already been updated. For example, stored X and Y with an import of X delete only Y.
        Set<String> catObjKeys = tCategories.stream().map(TransMetaObject::getObjectKey).collect(Collectors.toSet());
        allCategories.stream().filter(category -> !catObjKeys.contains(category.getObjectKey())).forEach(category -> metaObjectService.deleteBusinessObject(category));

        logicalModel.setCategories(newCategories);

        // An empty or null filter list still writes an empty list, so stale filters on a reused
        // model are overwritten.
        List<LogicalModelFilter> filters=new ArrayList<>();
        List<TransLogicalModelFilter> tfilters=tLogicalModel.getFilters();
        if(CollectionUtils.isNotEmpty(tfilters)) {
            logger.debug("Total size of new logical filters  {}", tfilters.size());
            for (TransLogicalModelFilter transLogicalModelFilter : tfilters) {
                filters.add(getLogicalModelFilter(transLogicalModelFilter));
            }
        }

        // Filters are stored as a property instead of a child object, mirroring how export reads
        // them back with getProperty("filters").
        logicalModel.setProperty("filters", filters);
        return logicalModel;
    }
    
    /**
     * Filters are converted with a null model list. Their keys skip the imported-model search and
     * resolve through the cache and the database only.
     */
    private LogicalModelFilter getLogicalModelFilter(TransLogicalModelFilter transLogicalModelFilter) {
        if(transLogicalModelFilter==null) {
            return null;
        }
        LogicalModelFilter filter = new LogicalModelFilter();
        // The null list is accepted all the way down: each resolver checks it before iterating.
        filter.setCondition(getClientConstraint(transLogicalModelFilter.getTclientConstraint(),null));
        filter.setParameter(getClientParameter(transLogicalModelFilter.getTparameter(),null));
       return filter; 
    }
    

    /**
     * Recursively builds a category and its sub-categories under parentObject, reusing stored ones
     * matched by key from lBoMap. Logical columns are not copied: they are linked to instances
     * already registered in metaObjectMap. A column key never imported there yields a null entry
     * in the list.
     */
    private Category getCategory(TransCategory tCategory,IMetaObject parentObject,Map<String, IMetaObject> metaObjectMap,boolean isNew,DomainType domainType, Map<String, Category> lBoMap) {
        Category category=null;
        if(isNew) {
            category = new Category(parentObject);
        } else {
            category=lBoMap.get(tCategory.getObjectKey());
            if(category==null) {
                category = new Category(parentObject);
            }

        }
        // Registers the category in metaObjectMap before its children, so sub-categories can refer
        // to it by key.
        setMetaObjectProperties(category, tCategory, metaObjectMap);
        // A type code of 0 marks a business object. Any other code makes a plain category.
        category.setCategoryType(tCategory.getCategoryType()==0 ? CategoryType.BUSINESS_OBJECT: CategoryType.CATEGORY);
        List<TransLogicalColumn> tLogicalColumns = tCategory.getLogicalColumns();
        List<LogicalColumn> newLogicalColumns = new ArrayList<>();
        for (TransLogicalColumn tLogicalColumn :tLogicalColumns) {
            // Category columns reuse the table columns imported earlier in getLogicalModel.
            // Categories never create columns of their own.
            LogicalColumn logicalColumn = (LogicalColumn) metaObjectMap.get(tLogicalColumn.getObjectKey());
            newLogicalColumns.add(logicalColumn);
        }
        category.setLogicalColumns(newLogicalColumns);

        // Only business objects in a dataset domain are granted to the user running the import.
        // Plain categories and other domain types get no security entry here.
        if(DomainType.DATASET.getCode().equals(domainType.getCode()) && tCategory.getCategoryType()==0) {
            logger.debug("For datasets ,share business object to importing user");
            Set<MetaObjectSecurity> users = category.getMetaObjectSecurity();
            if(users==null) {
                users=new HashSet<>();
                category.setMetaObjectSecurity(users);
            }
            User user= SecurityUtils.loggedInUser();
            MetaObjectSecurity sec=null;
            // Entries are matched by user id value. Entries without a user are skipped, so an
            // existing grant is not duplicated.
            for(MetaObjectSecurity metaObjectSecurity:users) {
                if(metaObjectSecurity.getUser()!=null && metaObjectSecurity.getUser().getId().longValue()==user.getId().longValue()) {
                    sec=metaObjectSecurity;
                    break;
                }
            }
            // The new entry links both sides, the category and the user, before it is added to the
            // category's set.
            if(sec==null) {
               sec= new MetaObjectSecurity();
                sec.setMetaObject(category);
                sec.setUser(user);
               users.add(sec);   
            }
        }
        // Saved before the children, so sub-categories get a persisted parent.
        category = metaObjectRepository.save(category);
        
        List<TransCategory> tCategories2 = tCategory.getCategories();
        List<Category> newCategories1 = new ArrayList<>();

        // Existing sub-categories of this category keyed by object key. The recursive call uses
        // this map the same way the top level uses lCatMap.
        Map<String, Category> lCatMap = new HashMap<>();
        List<Category> allCategories = category.getCategories();
        for (Category logicalCat : allCategories) {
            lCatMap.put(logicalCat.getObjectKey(),logicalCat);
        }
        Set<String> objkeys = tCategories2.stream().map(TransMetaObject::getObjectKey).collect(Collectors.toSet());
        // For sub-categories absent from the import, only their columns' report dependencies are
        // removed. The sub-category itself drops out when the list is replaced below.
        category.getCategories().stream().filter(cat -> !objkeys.contains(cat.getObjectKey())).forEach(cat -> {
            for(LogicalColumn lc:cat.getLogicalColumns()) {
                metaObjectService.deleteLogicalColumnReportDependencies(lc);
            }
        });
        // Recursion passes this category as parent, along with the same metaObjectMap and domain
        // type. A whole category tree therefore shares one key registry.
        for (TransCategory tCategory2 :tCategories2) {
            Category category2 = getCategory(tCategory2,category,metaObjectMap,isNew,domainType,lCatMap);
            newCategories1.add(category2);
        }
        category.setCategories(newCategories1);
        
        return category;
    }

    /**
     * Updates or creates one relationship without saving it. Its four ends are looked up by key in
     * metaObjectMap; a key not registered earlier in the import leaves that end null.
     */
    private LogicalRelationship getLogicalRelationship(TransLogicalRelationship tLogicalRelationship, Map<String, IMetaObject> metaObjectMap, boolean isNew,Map<String, LogicalRelationship> lRelMap) {
        LogicalRelationship logicalRelationship=null;
        if(isNew) {
            logicalRelationship = new LogicalRelationship();
        } else {
            logicalRelationship=lRelMap.get(tLogicalRelationship.getObjectKey());
            if(logicalRelationship==null) {
                logicalRelationship = new LogicalRelationship();
            }
        }
        // Registers the relationship in the map too, so it can itself be referenced by key later.
        setMetaObjectProperties(logicalRelationship, tLogicalRelationship,metaObjectMap);
        logicalRelationship.setRelationshipDescription(tLogicalRelationship.getRelationshipDescription());

        if (tLogicalRelationship.getFromTable() != null) {
            TransLogicalTable tFromTable = tLogicalRelationship.getFromTable();
            // Tables and columns were registered while getLogicalModel built them, so these casts
            // match the stored types.
            LogicalTable fromTable = (LogicalTable)metaObjectMap.get(tFromTable.getObjectKey());
            logicalRelationship.setFromTable(fromTable);
        }

        if (tLogicalRelationship.getToTable() != null) {
            TransLogicalTable tToTable = tLogicalRelationship.getToTable();
            LogicalTable toTable = (LogicalTable)metaObjectMap.get(tToTable.getObjectKey());
            logicalRelationship.setToTable(toTable);
        }

        if (tLogicalRelationship.getFromColumn() != null) {
            TransLogicalColumn tFromColumn = tLogicalRelationship.getFromColumn();
            LogicalColumn logicalFromColumn = (LogicalColumn) metaObjectMap.get(tFromColumn.getObjectKey());
            logicalRelationship.setFromColumn(logicalFromColumn);
        }

        if (tLogicalRelationship.getToColumn() != null) {
            TransLogicalColumn tToColumn = tLogicalRelationship.getToColumn();
            LogicalColumn logicalToColumn = (LogicalColumn) metaObjectMap.get(tToColumn.getObjectKey());
            logicalRelationship.setToColumn(logicalToColumn);
        }

        return logicalRelationship;
    }

    /**
     * Exports one physical model with its data source, tables and columns. References become keys
     * through setMetaObjectProperties. Columns carry only the shared meta object fields.
     */
    private TransSqlPhysicalModel getTransPhysicalModel(IPhysicalModel iPhysicalModel) {
        TransSqlPhysicalModel tPhysicalModel = new TransSqlPhysicalModel();
        // Fails with ClassCastException for any physical model that is not an SqlPhysicalModel.
        SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel) iPhysicalModel;
        setMetaObjectProperties(tPhysicalModel, sqlPhysicalModel);

        SqlDataSource dataSource = sqlPhysicalModel.getDatasource();
        if (dataSource != null) {
            tPhysicalModel.setDataSource(getTransDataSource(dataSource));
        }
        List<SqlPhysicalTable> physicalTables = sqlPhysicalModel.getPhysicalTables();
        for (SqlPhysicalTable sqlPhysicalTable : physicalTables) {
            TransSqlPhysicalTable tPhysicalTable = new TransSqlPhysicalTable();
            setMetaObjectProperties(tPhysicalTable, sqlPhysicalTable);

            List<IPhysicalColumn> physicalColumns = sqlPhysicalTable.getPhysicalColumns();
            for (IPhysicalColumn iPhysicalColumn : physicalColumns) {
                TransSqlPhysicalColumn tPhysicalColumn = new TransSqlPhysicalColumn();
                SqlPhysicalColumn physicalColumn = (SqlPhysicalColumn) iPhysicalColumn;
                setMetaObjectProperties(tPhysicalColumn, physicalColumn);

                tPhysicalTable.getPhysicalColumns().add(tPhysicalColumn);
            }
            tPhysicalModel.getPhysicalTables().add(tPhysicalTable);
        }
        return tPhysicalModel;
    }

    /**
     * Copies every connection field of the data source into the transfer object. On import these
     * are applied only when no data source with the same key already exists.
     */
    private TransSqlDataSource getTransDataSource(SqlDataSource dataSource) {
        TransSqlDataSource tDataSource = new TransSqlDataSource();
        setMetaObjectProperties(tDataSource, dataSource);
        tDataSource.setDatabaseName(dataSource.getDatabaseName());
        tDataSource.setDataSourceClassName(dataSource.getDataSourceClassName());
        tDataSource.setDerivedFromJdbcUrl(dataSource.getDerivedFromJdbcUrl());
        tDataSource.setDialectType(dataSource.getDialectType());
        tDataSource.setDriverClassName(dataSource.getDriverClassName());
        tDataSource.setHostname(dataSource.getHostname());
        tDataSource.setJdbcUrl(dataSource.getJdbcUrl());
        tDataSource.setJndiName(dataSource.getJndiName());
        tDataSource.setUsername(dataSource.getUsername());
        tDataSource.setPort(dataSource.getPort());
        tDataSource.setServername(dataSource.getServername());
        return tDataSource;
    }

    /**
     * Exports one logical model. It also removes properties from the model it is given: role-based
     * "rls", "filters" and each column's "lov". These are either dropped or carried separately in
     * typed form, so they stay out of the copied property maps. Filters and list-of-values queries
     * are read before their removal.
     */
    private TransLogicalModel getTransLogicalModel(LogicalModel logicalModel) {
        TransLogicalModel tLogicalModel = new TransLogicalModel();
        List<TransLogicalModelFilter> tfilters=new ArrayList<>();
        // Read before removeChildProperty("filters") below. Reversing the order would export an
        // empty filter list.
        List<LogicalModelFilter> filters=(List<LogicalModelFilter>) logicalModel.getProperty("filters");
        if(CollectionUtils.isNotEmpty(filters)) {
            for (LogicalModelFilter logicalModelFilter : filters) {
                tfilters.add(getTranLogicalModelFilter(logicalModelFilter));
            }
        }
        // Role-based row-level security is left out of the export. Other row-level security types
        // stay in the copied properties.
        if(logicalModel.getChildProperty("rls")!=null) {
            RowLevelSecurity rls=(RowLevelSecurity)logicalModel.getChildProperty("rls");
            if(rls.getType().equals(RowLevelSecurity.Type.ROLEBASED)) {
                logicalModel.removeChildProperty("rls");
            }
        }
        // Removed before setMetaObjectProperties copies the child properties, so filters travel
        // only through setFilters.
        logicalModel.removeChildProperty("filters");
        setMetaObjectProperties(tLogicalModel, logicalModel);
        tLogicalModel.setFilters(tfilters);

        List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
        for (LogicalTable logicalTable : logicalTables) {
            TransLogicalTable tLogicalTable = new TransLogicalTable();
            setMetaObjectProperties(tLogicalTable, logicalTable);
            changeDatasetNodeState(tLogicalTable);
            List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
            for (LogicalColumn logicalColumn : logicalColumns) {
                TransLogicalColumn tLogicalColumn = new TransLogicalColumn();
                // The list-of-values query is captured in transfer form first, then its property
                // is removed. Import rebuilds it in processListOfValues after all models are
                // saved.
                tLogicalColumn.setLovQueryModel(exportImportReportHelper.getTransClientQueryModel(logicalColumn.getListOfValues()));
                logicalColumn.removeChildProperty("lov");
                setMetaObjectProperties(tLogicalColumn, logicalColumn);
                tLogicalTable.getLogicalColumns().add(tLogicalColumn);
            }
            tLogicalModel.getLogicalTables().add(tLogicalTable);
        }

        List<LogicalRelationship> logicalRelationships = logicalModel.getLogicalRelationships();
        for (LogicalRelationship logicalRelationship : logicalRelationships) {
            TransLogicalRelationship tLogicalRelationship = getTransLogicalRelationship(logicalRelationship);
            tLogicalModel.getLogicalRelationships().add(tLogicalRelationship);
        }

        List<Category> categories = logicalModel.getCategories();
        for (Category category : categories) {
            TransCategory tCategory = getTransCategory(category);
            tLogicalModel.getCategories().add(tCategory);
        }

        return tLogicalModel;
    }

    /**
     * Marks a DATA_NODE property as modified with zero total rows. Any exception, such as a value
     * that is not a DataNode, is logged and swallowed, so export continues without the flag.
     */
    private void changeDatasetNodeState(TransMetaObject tMetaObject) {
        try {
            if(tMetaObject.getProperties().containsKey("DATA_NODE")) {
                DataNode dataNode=(DataNode)tMetaObject.getProperties().get("DATA_NODE");
                dataNode.setModified(true);
                dataNode.setTotalRows(0);
            }
        } catch (Exception e) {
            logger.error("Error when changing dataset node state to modified",e);
        }


    }

    /**
     * Converts the filter's constraint and parameter through the report export helper. A null
     * filter exports as a null entry.
     */
    private TransLogicalModelFilter getTranLogicalModelFilter(LogicalModelFilter logicalModelFilter) {
       if(logicalModelFilter==null) {
          return null; 
       }
       TransLogicalModelFilter tfilter =new TransLogicalModelFilter();
       tfilter.setTclientConstraint(exportImportReportHelper.getTransClientConstraint(logicalModelFilter.getCondition()));
        tfilter.setTparameter(exportImportReportHelper.getTransClientParameter(logicalModelFilter.getParameter()));
        return tfilter; 
    }

    /**
     * Relationship ends are exported as stubs holding only key, properties and reference keys.
     * Import resolves them by key through metaObjectMap, not from these stubs.
     */
    private TransLogicalRelationship getTransLogicalRelationship(LogicalRelationship logicalRelationship) {
        TransLogicalRelationship tLogicalRelationship = new TransLogicalRelationship();
        setMetaObjectProperties(tLogicalRelationship, logicalRelationship);
        tLogicalRelationship.setRelationshipDescription(logicalRelationship.getRelationshipDescription());

        if (logicalRelationship.getFromTable() != null) {
            LogicalTable fromTable = logicalRelationship.getFromTable();
            // A fresh stub per end, so a table appearing in both the model and a relationship is
            // written twice under one key.
            TransLogicalTable tFromTable = new TransLogicalTable();
            setMetaObjectProperties(tFromTable, fromTable);
            tLogicalRelationship.setFromTable(tFromTable);
        }

        if (logicalRelationship.getToTable() != null) {
            LogicalTable toTable = logicalRelationship.getToTable();
            TransLogicalTable tToTable = new TransLogicalTable();
            setMetaObjectProperties(tToTable, toTable);
            tLogicalRelationship.setToTable(tToTable);
        }

        if (logicalRelationship.getFromColumn() != null) {
            LogicalColumn fromColumn = logicalRelationship.getFromColumn();
            TransLogicalColumn tLogicalFromColumn = new TransLogicalColumn();
            setMetaObjectProperties(tLogicalFromColumn, fromColumn);
            tLogicalRelationship.setFromColumn(tLogicalFromColumn);
        }

        if (logicalRelationship.getToColumn() != null) {
            LogicalColumn toColumn = logicalRelationship.getToColumn();
            TransLogicalColumn tLogicalToColumn = new TransLogicalColumn();
            setMetaObjectProperties(tLogicalToColumn, toColumn);
            tLogicalRelationship.setToColumn(tLogicalToColumn);
        }

        return tLogicalRelationship;
    }

    /**
     * Exports a category tree depth first. Its columns are written as stubs that import matches by
     * key to already-imported table columns.
     */
    private TransCategory getTransCategory(Category category) {
        TransCategory tCategory = new TransCategory();
        setMetaObjectProperties(tCategory, category);
        // Writes the type code that getCategory reads back, where 0 means a business object.
        tCategory.setCategoryType(category.getCategoryType().getCode());
        List<LogicalColumn> logicalColumns = category.getLogicalColumns();
        for (LogicalColumn logicalColumn :logicalColumns) {
            TransLogicalColumn tLogicalColumn = new TransLogicalColumn();
            setMetaObjectProperties(tLogicalColumn, logicalColumn);
            tCategory.getLogicalColumns().add(tLogicalColumn);
        }

        List<Category> categories2 = category.getCategories();
        for (Category category2 : categories2) {
            TransCategory tCategory2 = getTransCategory(category2);
            tCategory.getCategories().add(tCategory2);
        }

        return tCategory;
    }

    /**
     * Copies key and child properties, and flattens each inherited, parent and physical reference
     * to the referenced object's key. A null reference becomes a null key.
     */
    private void setMetaObjectProperties(TransMetaObject tMetaObject, MetaObject metaObject) {
        tMetaObject.setObjectKey(metaObject.getObjectKey());
        tMetaObject.setProperties(metaObject.getChildProperties());
        tMetaObject.setInheritedMetaObjectKey(metaObject.getInheritedMetaObject() != null ? metaObject.getInheritedMetaObject().getObjectKey() : null);
        tMetaObject.setParentMetaObjectKey(metaObject.getParentMetaObject() != null ? metaObject.getParentMetaObject().getObjectKey() : null);
        tMetaObject.setPhysicalMetaObjectKey(metaObject.getPhysicalMetaObject() != null ? metaObject.getPhysicalMetaObject().getObjectKey() : null);
    }

    /**
     * Reverse of the export variant. With a map, the object is registered under its key before
     * references are resolved, so a reference to a key imported earlier, or to itself, finds the
     * instance. Unknown keys resolve to null. With a null map, existing references are left as
     * they are.
     */
    private void setMetaObjectProperties(MetaObject metaObject, TransMetaObject tMetaObject,Map<String, IMetaObject> metaObjectMap) {
        metaObject.setObjectKey(tMetaObject.getObjectKey());
        metaObject.setChildProperties(tMetaObject.getProperties());
        if(metaObjectMap!=null) {
            // Registering here is what makes later lookups by key, in relationships, categories
            // and references, find this object.
            metaObjectMap.put(metaObject.getObjectKey(), metaObject);
            metaObject.setInheritedMetaObject(tMetaObject.getInheritedMetaObjectKey()!=null ? metaObjectMap.get(tMetaObject.getInheritedMetaObjectKey()) : null);
            metaObject.setParentMetaObject(tMetaObject.getParentMetaObjectKey()!=null ? metaObjectMap.get(tMetaObject.getParentMetaObjectKey()) : null);
            metaObject.setPhysicalMetaObject(tMetaObject.getPhysicalMetaObjectKey()!=null ? metaObjectMap.get(tMetaObject.getPhysicalMetaObjectKey()): null);
        }

    }

}
