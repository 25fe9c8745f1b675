/*
 * Builds or updates a dataset Domain from one SqlDataSource and a list of SqlObject table
 * definitions. The caller first fills the fields through the constructor or setters, then calls
 * generateDomain once. That method loads the Domain by modelKey or creates it along with a
 * physical and a logical model. For each SqlObject it deletes any category, logical table and
 * physical table the object names by key, then imports a physical table from inline SQL or from
 * source metadata. It derives a logical table from it and exposes that table's columns as a new
 * category under the logical model's first business object. Prototype scope gives each injection
 * its own instance, so the per-import state in the fields is not shared between callers.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.InlineSqlDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * DataSetModeler injects metadata from a given or newly created SqlPhysicalModel to the given or newly created Domain.
 */
@Service
@Scope("prototype")
public class DataSetModeler {

    /**
     * Used only to trace a missing business object and to record the failing table before
     * rethrowing.
     */
    private final Logger logger = LoggerFactory.getLogger(DataSetModeler.class);

    private static final String parentModel = "PARENT_MODEL";
    private static final String datasetModel = "DATA_SET_MODEL";

    /**
     * Data source that contains metadata to import tables.
     */
    private SqlDataSource dataSource;

    /**
     * List of sql table definitions to be imported to the logical model.
     */
    private List<SqlObject> sqlObjects;

    /**
     * Model name
     */
    private String modelName;

    /**
     * Model description
     */
    private String modelDesc;

    /**
     * Locale of the model name&descriptions
     */
    private String locale;

    /**
     * Unique identifier of the Domain
     */
    private String modelKey;

    /**
     * Name given to a business object created during generateDomain; when blank, the upload file
     * name of the table that triggers the creation is used. The constructor does not set it, so
     * only setBusinessObjectName can.
     */
    private String businessObjectName;

    @Autowired
    SqlMetadataService sqlMetadataService;

    @Autowired
    MetaObjectService metaObjectService;

    @Autowired
    MetaObjectRepository metaObjectRepository;

    @Autowired
    UserDataSourceManager userDataSourceManager;

    /**
     * Leaves every field null; at least dataSource and sqlObjects must be set before
     * generateDomain, because the loop iterates sqlObjects and createPhysicalModel reads
     * dataSource.
     */
    public DataSetModeler() {}

    /**
     * The business object name is not a parameter here and stays null unless set separately.
     */
    public DataSetModeler(String locale, String modelName, String modelDesc, String modelKey, SqlDataSource dataSource, List<SqlObject> sqlObjects) {

        this.locale = locale;
        this.modelName = modelName;
        this.modelDesc = modelDesc;
        this.dataSource = dataSource;
        this.sqlObjects = sqlObjects;
        this.modelKey = modelKey;

    }

    /**
     * Imports Physical Tables from the SqlPhysicalModel to the Domain.
     * Creates a new logical table.
     * Adds the logical table into logical model.
     * Creates a new business object if none exists.
     * Creates a new category.
     * Adds the logical table columns into the category.
     *
     * @return the created or updated domain
     */
    @Transactional
    public Domain generateDomain() throws OrbitMetadataException {

        /**
         * Variables to define the metaObjects.
         */
        String objName;
        // Declared outside the loop alongside objName so that each iteration overwrites them;
        // objName is read in the catch block to name the failing table.
        String uploadFileName;
        String uploadFileDesc;

        /**
         * Get beautified model name
         */
        String beautifyName = Util.beautifyName(modelName);

        /**
         * If modelKey is not blank, then try to pick the Domain from database if exists.
         */
        Domain domain = null;
        // With a blank key no lookup is made and a new Domain is always created, carrying that
        // blank or null key.
        if (StringUtils.isNotBlank(modelKey)) {
            // The cast assumes the key belongs to a Domain; an object of another type under that
            // key raises ClassCastException.
            domain = (Domain) metaObjectRepository.findByObjectKey(modelKey);
        }

        /**
         * Parent objects to be used in the data creation cycle;
         * SqlPhysicalModel
         * LogicalModel
         * BusinessObject
         */
        SqlPhysicalModel physicalModel = null;

        LogicalModel logicalModel = null;

        Category businessObject = null;

        /**
         * Check if domain is in database
         */
        if (domain != null) {

            /**
             * Pick the existing physical model of the data source
             */
            boolean newPhysicalModel = true;

            // Reuses the physical model whose data source has the same object key as the
            // configured one. If none matches, physicalModel is left holding the last model
            // iterated, which the branch below replaces.
            for (IPhysicalModel iPhysicalModel : domain.getPhysicalModels()) {
                physicalModel = (SqlPhysicalModel) iPhysicalModel;
                if (physicalModel.getDatasource().getObjectKey().equals(dataSource.getObjectKey())) {
                    newPhysicalModel = false;
                    break;
                }
            }

            // Only a domain with no model for this data source gets a new one, so re-importing
            // into the same domain adds tables to the existing model.
            if (newPhysicalModel) {
                /**
                 * No physical model available for the given data source, create new one.
                 */
                physicalModel = createPhysicalModel(domain);
                // createPhysicalModel has already saved the model with its domain reference; this
                // links it on the domain side.
                domain.addPhysicalModel(physicalModel);
            }

            /**
             * Pick the existing logical model
             */
            logicalModel = domain.getLogicalModels().get(0);

            /**
             * Pick the existing business object
             */
            List<Category> businessObjects = logicalModel.getCategories();

            // The first category of the logical model is taken as the business object that all
            // imported tables hang under.
            if (CollectionUtils.isNotEmpty(businessObjects)) {
                businessObject = businessObjects.get(0);

            } else {
                // businessObject stays null here and the loop creates it for the first table
                // processed.
                logger.debug("Business object does not exist for domain {} ", domain);
            }
        } else {

            /**
             * Domain not in database, create new domain.
             */
            domain = metaObjectService.createNewDomain();
            // The display name is the beautified modelName in the configured locale.
            domain.setName(new LocalizedString(locale, beautifyName));
            domain.setObjectKey(modelKey);
            domain.setDomainType(DomainType.DATASET);
            // The domain is saved before its models are created so that they reference the saved
            // instance.
            domain = metaObjectRepository.save(domain);

            /**
             * Create new physical model to the given domain.
             */
            physicalModel = createPhysicalModel(domain);
            domain.addPhysicalModel(physicalModel);

            /**
             * Create new LogicalModel
             */
            logicalModel = new LogicalModel();
            // For example, a prefix p and a beautified name Sales give the logical model name "P
            // Sales".
            logicalModel.setName(new LocalizedString(locale, Util.getLogicalModelIdPrefix().toUpperCase() + " " + beautifyName));
            logicalModel.setDomain(domain);
            logicalModel.setPhysicalModel(physicalModel);
            logicalModel = metaObjectRepository.save(logicalModel);
            domain.addLogicalModel(logicalModel);
        }

        // Reset so that a failure on the first table does not report a stale name.
        objName = null;
        uploadFileName = null;
        uploadFileDesc = null;

        // Applied to existing domains too, so each import replaces the previous description, even
        // with a null modelDesc.
        domain.setDescription(new LocalizedString(locale , modelDesc));

        // Tables are processed in list order; an exception on one stops the loop, and the tables
        // before it have already been saved through the repository.
        for (SqlObject table : sqlObjects) {

            try {

                objName = table.getObjectName();
                uploadFileName = table.getUploadFileName();
                uploadFileDesc = table.getUploadFileDesc();
                // A given upload name is beautified, but the fallback objName is used as is. For
                // example, a null upload name with object name SALES_T yields SALES_T.
                uploadFileName = uploadFileName != null ? Util.beautifyName(uploadFileName) : objName;
                // The description falls back to the raw object name, not to the upload name.
                uploadFileDesc = uploadFileDesc != null ? uploadFileDesc : objName;

                /**
                 * Prepare beautifier criteria for table, column definitions
                 */
                List<RenameLabelDTO> criterias = new ArrayList<RenameLabelDTO>();

                // Rename rules handed to both import paths below to derive table and column
                // labels; this one maps underscores to spaces.
                RenameLabelDTO crit1 = new RenameLabelDTO();
                crit1.setType(2);
                crit1.setFrom("_");
                crit1.setTo(" ");
                criterias.add(crit1);

                // Second rule of the same type, with no from or to values.
                RenameLabelDTO crit2 = new RenameLabelDTO();
                crit2.setType(2);
                criterias.add(crit2);

                /**
                 * Remove existing category
                 */
                if (StringUtils.isNotBlank(table.getCategoryKey())) {

                    // The old category is removed from its parent's list before being deleted, and
                    // the parent is then saved. This assumes its parent is itself a Category.
                    Category cat = (Category) metaObjectRepository.findByObjectKey(table.getCategoryKey());

                    if (cat != null) {

                        Category bo = (Category) cat.getParent();
                        bo.getCategories().remove(cat);
                        metaObjectRepository.delete(cat);
                        bo = metaObjectRepository.save(bo);

                    }
                }

                /**
                 * Remove existing LogicalTable object
                 */
                if (StringUtils.isNotBlank(table.getLogicalTableKey())) {

                    // The loop breaks right after removing the match, so the modified list is
                    // never iterated further, which would otherwise risk a
                    // ConcurrentModificationException.
                    List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
                    for (LogicalTable logicalTable : logicalTables) {
                        if (logicalTable.getObjectKey().equals(table.getLogicalTableKey())) {
                            logicalTables.remove(logicalTable);
                            metaObjectRepository.delete(logicalTable);
                            logicalModel = metaObjectRepository.save(logicalModel);
                            break;
                        }
                    }
                }

                /**
                 * Remove existing physical table object
                 */
                if (StringUtils.isNotBlank(table.getPhysicalTableKey())) {

                    // Same remove-then-break pattern as for logical tables, applied to the
                    // physical model's table list.
                    List<SqlPhysicalTable> tables = physicalModel.getPhysicalTables();
                    for (SqlPhysicalTable sqlPhysicalTable : tables) {
                        if (sqlPhysicalTable.getObjectKey().equals(table.getPhysicalTableKey())) {

                            tables.remove(sqlPhysicalTable);
                            metaObjectRepository.delete(sqlPhysicalTable);
                            physicalModel = metaObjectRepository.save(physicalModel);
                            break;
                        }
                    }
                }

                /**
                 * An intermediate object for the physical model. It contains inline or meta table definition.
                 */
                SqlPhysicalTable physicalTable = null;

                // A non-blank query takes priority over a metadata import, even when the SqlObject
                // also names a source table.
                if (StringUtils.isNotBlank(table.getSqlQuery())) {

                    /**
                     * Create physicalTable from sql query
                     */
                    InlineSqlDTO inlineSqlDTO = new InlineSqlDTO(table.getSchemaName(), uploadFileName, uploadFileDesc, table.getSqlQuery(), physicalModel.getId());

                    // Uses physicalModel.getId(), which is set because every physical model
                    // reaching here was saved in createPhysicalModel or loaded from the domain.
                    // The old physical table key is passed along to the import service.
                    physicalTable = sqlMetadataService.importMetaObjectFromQuery(inlineSqlDTO, criterias, table.getPhysicalTableKey());

                } else {

                    /**
                     * No query defined, so import it from metadata
                     */
                    physicalTable = sqlMetadataService.importPhysicalTableDefinition(table, "en", physicalModel, criterias);

                    // Only the metadata path saves the table here; the inline path relies on what
                    // importMetaObjectFromQuery returns.
                    physicalTable = metaObjectRepository.save(physicalTable);

                }

                /**
                 * Add physical table object to the model
                 */
                physicalModel.addPhysicalTable(physicalTable);

                // The logical table is derived from the physical table just imported, with labels
                // in the configured locale.
                LogicalTable logicalTable = sqlMetadataService.createBusinessTable(physicalTable, locale);

                // Reusing the key of the logical table deleted above keeps the same identifier
                // across re-imports.
                if (StringUtils.isNotBlank(table.getLogicalTableKey())) {
                    logicalTable.setObjectKey(table.getLogicalTableKey());
                }

                /**
                 * Add logical table to the model.
                 */
                logicalTable.setParent(logicalModel);
                logicalTable.setPhysicalMetaObject(physicalTable);

                // Saved before being added to the model, so the model's list holds the persisted
                // instance.
                logicalTable = metaObjectRepository.save(logicalTable);

                logicalModel.addLogicalTable(logicalTable);

                /**
                 * Create new business object if necessary
                 */
                boolean newBo = false;
                // A business object is created at most once per call, for the first table, when
                // the domain had none; later tables in the loop reuse it.
                if (businessObject == null) {

                    newBo = true;
                    businessObject = new Category(logicalModel);
                    businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);

                    // For example, with no business object name and upload name Sales Data, the
                    // business object is called Sales Data.
                    businessObject.setName(new LocalizedString(locale, StringUtils.isNotBlank(businessObjectName) ? businessObjectName : uploadFileName));
                    businessObject.setDescription(new LocalizedString(locale, uploadFileDesc));

                    // The new business object gets one security entry, linking it to the logged-in
                    // user.
                    User loggedInUser = SecurityUtils.loggedInUser();
                    Set<MetaObjectSecurity> securedUsers = new HashSet<>();
                    MetaObjectSecurity sec = new MetaObjectSecurity();
                    sec.setMetaObject(businessObject);
                    sec.setUser(loggedInUser);
                    securedUsers.add(sec);
                    businessObject.setMetaObjectSecurity(securedUsers);

                }

                /**
                 * Create category, add logical table columns to it.
                 */
                Category category = new Category(businessObject);

                // As with logical tables, the key of the category removed above is carried over to
                // its replacement.
                if (StringUtils.isNotBlank(table.getCategoryKey())) {
                    category.setObjectKey(table.getCategoryKey());
                }

                category.setCategoryType(CategoryType.CATEGORY);

                category.setName(new LocalizedString(locale, uploadFileName));
                category.setDescription(new LocalizedString(locale, uploadFileDesc));
                // The category is given the logical table's own column list, so it exposes exactly
                // that table's columns.
                category.setLogicalColumns(logicalTable.getLogicalColumns());

                category = metaObjectRepository.save(category);

                businessObject.addCategory(category);
                // The category is saved first and then the business object, so the business
                // object's list refers to a persisted category.
                businessObject = metaObjectRepository.save(businessObject);

                // Only a newly created business object is attached to the logical model, so an
                // existing one is not added a second time.
                if (newBo) {
                    logicalModel.addCategory(businessObject);
                }

            } catch (Exception e) {
                // The original exception is only logged here; the thrown OrbitMetadataException
                // carries just the table name in its message.
                logger.error("Import failed for the table=>'" + objName + "'", e);
                throw new OrbitMetadataException("Import failed for the table=>'" + objName + "'");
            }

        }
        return domain;
    }

    /**
     * Creates a model for the configured data source and persists it with its domain reference.
     * Callers still add it to the domain's list themselves.
     */
    private SqlPhysicalModel createPhysicalModel(Domain domain) {

        SqlPhysicalModel physicalModel = new SqlPhysicalModel();

        /**
         * Create physical model name
         */
        String physicalModelName = Util.beautifyName(dataSource.getDefaultLocaleName());
        // Named the same way as the logical model: the uppercased prefix, a space, and the
        // beautified default locale name of the data source.
        physicalModel.setName(new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName));
        physicalModel.setDatasource(dataSource);
        physicalModel.setDomain(domain);
        physicalModel = metaObjectRepository.save(physicalModel);
        return physicalModel;
    }

    public SqlDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(SqlDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public List<SqlObject> getSqlObjects() {
        return sqlObjects;
    }

    public void setSqlObjects(List<SqlObject> sqlObjects) {
        this.sqlObjects = sqlObjects;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getModelKey() {
        return modelKey;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }

    public String getModelDesc() {
        return modelDesc;
    }

    public void setModelDesc(String modelDesc) {
        this.modelDesc = modelDesc;
    }

    public String getBusinessObjectName() {
        return businessObjectName;
    }

    /**
     * The only way to set the business object name; it must be called before generateDomain to
     * take effect.
     */
    public void setBusinessObjectName(String businessObjectName) {
        this.businessObjectName = businessObjectName;
    }
}
