/*
 * Creates a dataset domain in the metadata repository, or extends an existing one, from a list of
 * SQL objects. Its inputs are held in fields, set through the constructor or setters before
 * generateDomain runs. generateDomain finds the domain by modelKey or creates it, and makes sure
 * it has a physical model bound to the data source and a main logical model. It then imports each
 * SQL object in turn. For each object it imports a physical table, builds a logical table, syncs
 * an optional data node and files the table as a category under one shared business object.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.DataFile;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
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
import com.mivirel.reporting.dto.DatasetRelationshipDTO;
import com.mivirel.reporting.dto.InlineSqlDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.InvalidQueryException;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Prototype scope gives each lookup a fresh instance, because the fields below hold the inputs of
 * a single generateDomain run.
 */
@Service
@Scope("prototype")
public class AutoModeler {
	private final Logger logger = LoggerFactory.getLogger(AutoModeler.class);
	/**
	 * Name of the domain property that stores the key of the logical model into which new tables
	 * are imported.
	 */
	private static final String MAIN_LOGICAL_MODEL_KEY = "MAIN_LOGICAL_MODEL_KEY";

	private SqlDataSource dataSource;
	private List<SqlObject> sqlObjects;
	private String modelName;
	private String modelDesc;
	private String locale;
	private String modelKey;
	private String businessObjectName;
	/**
	 * Applied only when generateDomain has to create a new domain.
	 */
	private DomainType domainType = DomainType.DATASET;

	@Autowired
	private SqlMetadataService sqlMetadataService;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired
	private DataFileService dataFileService;

	public AutoModeler() {
	}
	
	/**
	 * businessObjectName stays null and domainType stays DATASET unless their setters are called
	 * before generateDomain.
	 */
	public AutoModeler(String locale, String modelName,String modelDesc, String modelKey, SqlDataSource dataSource, List<SqlObject> sqlObjects) {
		this.locale = locale;
		this.modelName = modelName;
		this.modelDesc = modelDesc;
		this.dataSource = dataSource;
		this.sqlObjects = sqlObjects;
		this.modelKey = modelKey;
	}

	/**
	 * Same as generateDomain(false): a newly created business object gets no per-user security
	 * entry.
	 */
	@Transactional
	public Domain generateDomain() throws OrbitMetadataException {
		return generateDomain(false);
	}
	
	/**
	 * Returns the domain with the imported tables added. Any failure while importing an SQL object
	 * stops the loop, so objects later in the list are not imported.
	 */
	@Transactional
	public Domain generateDomain(boolean liveDataset) throws OrbitMetadataException {
		String beautifyName = Util.beautifyName(modelName);
		Domain domain = null;
		if (StringUtils.isNotBlank(modelKey)) {
			domain = (Domain) metaObjectRepository.findByObjectKey(modelKey);
		}
		SqlPhysicalModel physicalModel = null;
		LogicalModel logicalModel = null;
		Category businessObject = null;
		String mainLogicalModelKey = null;

		// The domain already exists: reuse its models, adding only what is missing.
		if (domain != null) {
			// If Physical model is not defined create default model and
			// binded to this domain
			if (CollectionUtils.isEmpty(domain.getPhysicalModels())) {
				logger.debug("Creating default physical model with staging datasource");
				physicalModel = new SqlPhysicalModel();
				String physicalModelName = Util.beautifyName(dataSource.getDefaultLocaleName());
				physicalModel.setName(new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName));
				physicalModel.setDatasource(dataSource);
				physicalModel.setDomain(domain);
				physicalModel = metaObjectRepository.save(physicalModel);
				domain.addPhysicalModel(physicalModel);
			}
			// After this scan, physicalModel is the model whose data source key matches, or else
			// the last model scanned. In the second case it is replaced below. A default model
			// created just above always matches, because it was bound to the same dataSource.
			boolean newPhysicalModel = true;
			for (IPhysicalModel iPhysicalModel : domain.getPhysicalModels()) {
				physicalModel = (SqlPhysicalModel) iPhysicalModel;
				if (physicalModel.getDatasource() != null
						&& physicalModel.getDatasource().getObjectKey().equals(dataSource.getObjectKey())) {
					newPhysicalModel = false;
					break;
				}
			}
			// Case when domain is already exists with new physical model
			if (newPhysicalModel) {
				physicalModel = createPhysicalModel(domain);
				domain.addPhysicalModel(physicalModel);
			}

			// if Logical model is not defined create defalult model
			if (CollectionUtils.isEmpty(domain.getLogicalModels())) {
				logger.debug("Creating default logical model");
				logicalModel = new LogicalModel();
				logicalModel.setName(
						new LocalizedString(locale, Util.getLogicalModelIdPrefix().toUpperCase() + " " + beautifyName));
				logicalModel.setDomain(domain);
				logicalModel.setPhysicalModel(physicalModel);
				logicalModel = metaObjectRepository.save(logicalModel);
				domain.addLogicalModel(logicalModel);
				mainLogicalModelKey = logicalModel.getObjectKey();
				logger.debug("Saved and added logical model={},key={}", logicalModel.getDefaultLocaleName(),
						logicalModel.getObjectKey());
			} else {
				mainLogicalModelKey = (String) domain.getProperty(MAIN_LOGICAL_MODEL_KEY);
				if (StringUtils.isBlank(mainLogicalModelKey)) {
					mainLogicalModelKey = domain.getLogicalModels().get(0).getObjectKey();
				}
			}
			logger.debug("mainLogicalModelKey=>{}", mainLogicalModelKey);

			// New tables go into the main logical model. Its first category is reused as the
			// business object, so repeated runs add categories to the same business object.
			logicalModel = domain.findLogicalModel(mainLogicalModelKey);
			List<Category> businessObjects = logicalModel.getCategories();
		
			if (CollectionUtils.isNotEmpty(businessObjects)) {
				businessObject = businessObjects.get(0);
			} else {
				logger.debug("Business object does not exist for domain {} ", domain);
			}
		}else {
			// No domain was found, so one is created and saved before its physical and logical
			// models are created and linked to it.
			domain = metaObjectService.createNewDomain();
			domain.setName(new LocalizedString(locale, beautifyName));
			String dsKey = modelKey;
			domain.setObjectKey(dsKey);
			domain.setDomainType(domainType);
			domain = metaObjectRepository.save(domain);
			logger.debug("Created new dataset with the name=>{} and key={}", beautifyName, domain.getObjectKey());
			physicalModel = createPhysicalModel(domain);
			domain.addPhysicalModel(physicalModel);
			
			logicalModel = new LogicalModel();
			logicalModel
					.setName(new LocalizedString(locale, Util.getLogicalModelIdPrefix().toUpperCase() + " " + beautifyName));
			logicalModel.setDomain(domain);
			logicalModel.setPhysicalModel(physicalModel);
			logicalModel = metaObjectRepository.save(logicalModel);
			mainLogicalModelKey = logicalModel.getObjectKey();
			// The property is set here, so the backfill check below skips a new domain.
			// DATASET_TABLE_NAME is still null for it, though, so the domain is saved there
			// anyway.
			domain.setProperty(MAIN_LOGICAL_MODEL_KEY, mainLogicalModelKey);
			logger.debug("Saved and added logical model={},key={}", logicalModel.getDefaultLocaleName(),
					logicalModel.getObjectKey());
			domain.addLogicalModel(logicalModel);
		}
		boolean domainModified = false;
		// Backfills the main logical model key on existing domains that lack the property.
		if(mainLogicalModelKey!=null && domain.getProperty(MAIN_LOGICAL_MODEL_KEY)==null) {
			domain.setProperty(MAIN_LOGICAL_MODEL_KEY, mainLogicalModelKey);
			domainModified =true;
			logger.debug("MAIN_LOGICAL_MODEL_KEY=>{}",mainLogicalModelKey);
		}
		if(domain.getProperty("DATASET_TABLE_NAME")==null) {
			// Produces "DS_" plus 17 random letters and digits in upper case, 20 characters in
			// all. It is generated only while the property is absent, so later runs keep the same
			// name.
			String datasetTableName = String.format("%s%s", "DS_", RandomStringUtils.randomAlphanumeric(17).toUpperCase());
			domain.setProperty("DATASET_TABLE_NAME",datasetTableName);
			logger.debug("datasetTableName=>{}",datasetTableName);
			domainModified = true;
		}
		
		if(domainModified) {
			domain = metaObjectRepository.save(domain);
		}
		String objName = null;
		String uploadFileName = null;
		String uploadFileDesc = null;
		// The description is overwritten with modelDesc on every run, including for an existing
		// domain.
		domain.setDescription(new LocalizedString(locale, modelDesc));
		// Three rename criteria, in this order, are passed to both import paths below. The type 1
		// entry maps underscores to spaces.
		List<RenameLabelDTO> criterias = new ArrayList<RenameLabelDTO>();
		RenameLabelDTO crit2 = new RenameLabelDTO();
		crit2.setType(0);
		criterias.add(crit2);
		
		RenameLabelDTO crit1 = new RenameLabelDTO();
		crit1.setType(1);
		crit1.setFrom("_");
		crit1.setTo(" ");
		criterias.add(crit1);
		
		RenameLabelDTO crit3 = new RenameLabelDTO();
		crit3.setType(2);
		criterias.add(crit3);
		
		for (SqlObject table : sqlObjects) {
			try{
				objName =  table.getObjectName();
				uploadFileName = table.getUploadFileName();
				uploadFileDesc = table.getUploadFileDesc();
				// When upload names are missing, the raw object name is used. For example, objName
				// "SALES_DATA" with no upload name or description gives "SALES_DATA" for both.
				uploadFileName = uploadFileName!=null ? Util.beautifyName(uploadFileName):objName;
				uploadFileDesc = uploadFileDesc!=null ? uploadFileDesc:objName;
				
				// On re-import, the old category is detached from its parent and deleted. A new
				// category with the same key is created further down.
				if (StringUtils.isNotBlank(table.getCategoryKey())) {
					Category cat = (Category) metaObjectRepository.findByObjectKey(table.getCategoryKey());
					if (cat != null) {
						Category bo = (Category) cat.getParent();
						bo.getCategories().remove(cat);
						metaObjectRepository.delete(cat);
						bo = metaObjectRepository.save(bo);
					}
				}
				// Check does logical table is already exists,
				// If exists remove it from logical model to generate it.
				if (StringUtils.isNotBlank(table.getLogicalTableKey())) {
					List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
					// The loop breaks straight after removing the match, so iteration does not go
					// on over the list it has just changed.
					for (LogicalTable logicalTable : logicalTables) {
						if (logicalTable.getObjectKey().equals(table.getLogicalTableKey())) {
							logicalTables.remove(logicalTable);
							metaObjectRepository.delete(logicalTable);
							logicalModel = metaObjectRepository.save(logicalModel);
							break;
						}
					}
				}

				// Removes the previous physical table with this key. The key is also passed to the
				// inline-query import.
				if (StringUtils.isNotBlank(table.getPhysicalTableKey())) {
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
				SqlPhysicalTable physicalTable = null;
				// With an inline query, the physical table is built from the query. Otherwise it
				// comes from the object's table definition with a fixed "en" locale and is saved
				// here.
				if (StringUtils.isNotBlank(table.getSqlQuery())) {
					InlineSqlDTO inlineSqlDTO = new InlineSqlDTO(table.getSchemaName(), uploadFileName, uploadFileDesc, table.getSqlQuery(),physicalModel.getId());
					inlineSqlDTO.setClientQueryModel(table.getClientQueryModel());
					physicalTable = sqlMetadataService.importMetaObjectFromQuery(inlineSqlDTO, criterias, table.getPhysicalTableKey());
				} else {
					physicalTable = sqlMetadataService.importPhysicalTableDefinition(table, "en", physicalModel, criterias);
					physicalTable = metaObjectRepository.save(physicalTable);
				}
				physicalModel.addPhysicalTable(physicalTable);
				LogicalTable logicalTable = sqlMetadataService.createBusinessTable(physicalTable, locale);
				// The rebuilt logical table takes the key of the one removed above.
				if (StringUtils.isNotBlank(table.getLogicalTableKey())) {
					logicalTable.setObjectKey(table.getLogicalTableKey());
				}
				logicalTable.setParent(logicalModel);
				logicalTable.setPhysicalMetaObject(physicalTable);
				if(table.getNodeType()!=null) {
					logicalTable.setProperty("NODE_TYPE", table.getNodeType().toLowerCase());
					logger.debug("NodeType=>{}",table.getNodeType());
				}
				logicalTable = metaObjectRepository.save(logicalTable);
				// Links the data node to the logical table. An empty table name defaults to the
				// physical table's "stt" property.
				if(table.getDataNode()!=null) {
					DataNode node =table.getDataNode();
					node.setLogicalTableKey(logicalTable.getObjectKey());
					if(StringUtils.isBlank(node.getTableName())) {
						node.setTableName((String)logicalTable.getPhysicalTable().getProperty("stt"));
					}
					int ind = 0;
					// Existing node columns are matched to logical columns by position. If the
					// node has fewer columns than the logical table, get(ind) throws, which the
					// generic catch below reports as an import failure. Otherwise, new node
					// columns are built from each logical column's name (used twice), its data
					// type name and its physical column's "tc" property.
					boolean columnsExist = CollectionUtils.isNotEmpty(node.getColumns());
					for(LogicalColumn lColumn:logicalTable.getLogicalColumns()) {
						if(columnsExist) {
							NodeColumn col = node.getColumns().get(ind);
							col.setLogicalColumnKey(lColumn.getObjectKey());
							col.setDatatype(lColumn.getDataType().getName());
							col.setName(lColumn.getDefaultLocaleName());
							col.setDescription(lColumn.getDefaultLocaleDescription());
						}else {
							NodeColumn col = new NodeColumn(lColumn.getDefaultLocaleName(),lColumn.getDefaultLocaleName(),lColumn.getDataType().getName(),(String)lColumn.getPhysicalColumn().getProperty("tc"));
							col.setLogicalColumnKey(lColumn.getObjectKey());
							node.addColumn(col);
						}
						ind++;
					}
					
					try {
						// A file node's file is stored through dataFileService for this physical
						// table, and the node's path is replaced by the stored path.
						if(node instanceof FileNode) {
							FileNode fNode =(FileNode) node;
							DataFile dataFile = dataFileService.saveFileData(new File(fNode.getFilePath()), (SqlPhysicalTable)logicalTable.getPhysicalTable(), null, null);
							fNode.setFilePath(dataFile.getFilePath());
						}
					}catch(Exception ee) {
						logger.error("Failed to file into destination directory",ee);
						throw ee;
					}
					// Checks the node previously stored on the table against the new node. A
					// refusal is caught by the generic catch below and reported as an
					// OrbitMetadataException.
					DataNode dnode =(DataNode)logicalTable.getProperty("DATA_NODE");
					if (!metaObjectService.getDatasetDeveloperSecurity(dnode,node)) {
						throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
					}
					logicalTable.setProperty("DATA_NODE",node);
					logger.debug("NodeData=>{}",node);
					logicalTable = metaObjectRepository.save(logicalTable);
				}
				logicalModel.addLogicalTable(logicalTable);
				// The business object is created at most once per run, on the first table when
				// none was found. Its name is businessObjectName if set, else that first table's
				// display name.
				boolean newBo = false;
				if (businessObject == null) {
					newBo = true;
					businessObject = new Category(logicalModel);
					businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
					businessObject.setName(new LocalizedString(locale, StringUtils.isNotBlank(businessObjectName) ?
			                  businessObjectName : uploadFileName));
					businessObject.setDescription(new LocalizedString(locale, modelDesc));
					
					// For a live dataset, only the logged-in user gets a security entry on the new
					// business object.
					if (liveDataset)
					{
						User loggedInUser = SecurityUtils.loggedInUser();
						Set<MetaObjectSecurity> securedUsers = new HashSet<MetaObjectSecurity>();
						// Grant the current user access to the new business object
						MetaObjectSecurity sec = new MetaObjectSecurity();
						sec.setMetaObject(businessObject);
						sec.setUser(loggedInUser);
						securedUsers.add(sec);
						
						businessObject.setMetaObjectSecurity(securedUsers);
					}
				}

				// Parent object to all category
				Category category = new Category(businessObject); 
				// The category reuses the requested key, or else uses "CAT_" plus the logical
				// table key, e.g. logical key "LT9" gives "CAT_LT9".
				if (StringUtils.isNotBlank(table.getCategoryKey())) {
					category.setObjectKey(table.getCategoryKey());
				} else {
					category.setObjectKey("CAT_" + logicalTable.getObjectKey());
				}
				category.setCategoryType(CategoryType.CATEGORY);
				category.setName(new LocalizedString(locale, uploadFileName));
				category.setDescription(new LocalizedString(locale,uploadFileDesc));
				// The category exposes every logical column of the table.
				category.setLogicalColumns(logicalTable.getLogicalColumns());
				category = metaObjectRepository.save(category);
				businessObject.addCategory(category);
				businessObject = metaObjectRepository.save(businessObject);
				// Only a business object created in this run is added to the logical model; a
				// reused one is already among its categories.
				if(newBo) {
				logicalModel.addCategory(businessObject);
				}
			}catch(InvalidQueryException qe) {
				throw new OrbitMetadataException("Invalid sql query. Error=>"+qe.getMessage());
			}catch (Exception e) {
				logger.error("Import failed for the table=>'" + objName+"'",e);
				throw new OrbitMetadataException("Import failed for the object=>'" + objName+"'");
			}
		}
		return domain;
	}

	public void generateCube(Domain domain, String modelName, List<String> tableNames, List<DatasetRelationshipDTO> relations) {
	}

	@Transactional
	public SqlPhysicalModel createPhysicalModel(Domain domain) {
		SqlPhysicalModel physicalModel = new SqlPhysicalModel();
		String physicalModelName = Util.beautifyName(dataSource.getDefaultLocaleName());
		physicalModel.setName(new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " " +physicalModelName));
		physicalModel.setDatasource(dataSource);
		physicalModel.setDomain(domain);
		physicalModel = metaObjectRepository.save(physicalModel);
		logger.debug("Saved and added physical model={},domainKey={}",  physicalModelName,domain.getObjectKey());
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

	public void setBusinessObjectName(String businessObjectName) {
		this.businessObjectName = businessObjectName;
	}

	public DomainType getDomainType() {
		return domainType;
	}

	public void setDomainType(DomainType domainType) {
		this.domainType = domainType;
	}
}
