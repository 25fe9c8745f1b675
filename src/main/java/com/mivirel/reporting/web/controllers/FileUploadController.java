/*
 * Handles uploaded data files in two steps. The first step predicts field metadata and a data
 * sample from a multipart upload. The second step pushes the file data into the tenant's staging
 * database. It then either imports the resulting SQL objects into an existing physical model or
 * auto-generates a dataset domain from them and records the file against its tables. Before
 * pushing, the staging datasource is resolved by key, then by key plus tenant id, and finally
 * copied from another tenant. Every import attempt posts exactly one audit event.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectResponse;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.dto.FileInitialDataDTO;
import com.mivirel.reporting.dto.FileMetaDataDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainAuditTranslator;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.AutoModeler;
import com.mivirel.reporting.services.DataFileService;
import com.mivirel.reporting.services.FileMetaDataService;
import com.mivirel.reporting.services.SqlMetadataService;
import com.mivirel.reporting.services.exceptions.InvalidFileUplaodException;
import com.mivirel.reporting.services.exceptions.NoStagingDBException;
import com.mivirel.reporting.services.exceptions.ObjectImportFailedException;
import com.mivirel.reporting.services.exceptions.TempDirectoryNotFoundException;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;
import javax.transaction.Transactional;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller("FileUploadController")
public class FileUploadController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(FileUploadController.class);

	@Autowired
	private SqlMetadataService sqlMetaDataService;

	@Autowired
	private AutoModeler autoModeler;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private FileMetaDataService fileMetaDataService;

	@Autowired
	private DataFileService dataFileService;
	
	/**
	 * Used only to open the separate tenant-specific entity manager that
	 * copyStagingDataSourceToCurrentTenant queries for the source datasource.
	 */
	@Autowired
    private EntityManagerFactory entityManagerFactory;
	 

	/**
	 * Generate a {@link FileMetaDataDTO} object which holds all the metadata and
	 * data sample like Field List (metadata, type etc) and sampled data of the
	 * file.
	 * 
	 * @param fileUpload
	 *            multipart file object.
	 * @param fileIntialDataDTO
	 *            a {@link FileInitialDataDTO} object holds all the intial details
	 *            of datafile.
	 * @param bindingResult
	 *            holds the result of a validation.
	 * @return the form post result holding the file metadata or an error message.
	 * @throws IOException
	 * @throws NoHTMLScriptAllowedException
	 */
	@PostMapping(value = "/web/secure/predictFileMetaData")
	@ResponseBody
	public ExtDirectFormPostResult predictFileMetaData(
			@RequestPart(value = "fileUpload", required = false) MultipartFile fileUpload,
			@Valid FileInitialDataDTO fileIntialDataDTO,
			BindingResult bindingResult) throws IOException, NoHTMLScriptAllowedException {
		// Any validation error on the DTO is reported as NoHTMLScriptAllowedException, whichever
		// constraint failed.
		if (bindingResult.hasErrors()) {
			throw new NoHTMLScriptAllowedException();
		}

		// The result stays flagged successful even when the temp directory is missing, so the
		// client has to look for the ERROR property rather than the success flag.
		ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
		FileMetaDataDTO fileMetaDataDTO = null;
		try {
			fileMetaDataDTO = fileMetaDataService.extractFileMetaData(fileUpload, fileIntialDataDTO);
			resp.addResultProperty("fileMetaData", fileMetaDataDTO);

		} catch (TempDirectoryNotFoundException e) {
			resp.addResultProperty("ERROR", e.getMessage());
			logger.error("TempDirectory is not configured in application.properties", e);
		}
		// Logs null when extraction failed, because the DTO is only assigned on success.
		logger.debug("FileMetaData object=>{}", fileMetaDataDTO);
		return resp;
	}


	/**
	 * Ext.direct web service method for import the file metadata and data to staging
	 * table.
	 * 
	 * @param fileIntialDataDTO
	 *            a Data processing {@link FileInitialDataDTO} object holds the
	 *            information of file.
	 * @param fileMetaDataDTO
	 *            a {@link FileMetaDataDTO} object holds the fields info of file
	 * @param physicalModelId
	 *            the physical model to import into, or null to create a dataset.
	 *
	 * @return an ext.direct response object.
	 */
	@ExtDirectMethod
	public ExtDirectResponse importFileData(FileInitialDataDTO fileIntialDataDTO, FileMetaDataDTO fileMetaDataDTO, Long physicalModelId) {

		// These defaults describe a failed domain import; the type becomes INSERT only if the try
		// block reaches its last line, and each catch block replaces the note.
		String auditNote = "Domain Physical Object Import File data Success";
		AuditChangeType auditType = AuditChangeType.FAILED; 
		AuditActionType auditAction = AuditActionType.DOMAIN; 
		
		ExtDirectResponse resp = new ExtDirectResponse();
		try {
			// Resolution order: exact key, then the key suffixed with the tenant id, then a fresh
			// copy. With a null key none of this runs and dataSource stays null for the rest of
			// the method.
			String stagingDBKey = SecurityUtils.getUserTenant().getStagingDatasourceKey();
			SqlDataSource dataSource = null;
			if (stagingDBKey != null) {
				dataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDBKey);
				if (dataSource == null) {
					// For key "stg" and tenant id 42 this looks up "stg_42", which is the key
					// copyStagingDataSourceToCurrentTenant gives its copies, so a copy made
					// earlier is found here instead of being copied again.
					dataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDBKey + "_" + SecurityUtils.getUserTenant().getId());
					if (dataSource == null) {
						dataSource = copyStagingDataSourceToCurrentTenant(stagingDBKey);
					}
				}
				// Stores the key that actually matched, such as the suffixed one, on the tenant
				// object so it names the resolved datasource.
				if (dataSource != null) {
					SecurityUtils.getUserTenant().setStagingDatasourceKey(dataSource.getObjectKey());
				}
			}
			 
			// The returned SQL objects feed whichever branch follows: the physical model import or
			// the auto-modeler.
			List<SqlObject> sqlObjs = fileMetaDataService.pushFileData(fileIntialDataDTO, fileMetaDataDTO, physicalModelId, "en");
			if (physicalModelId != null) {
				try {
					// A non-null id means the data goes into this existing physical model instead
					// of a new dataset.
					SqlPhysicalModel pm = (SqlPhysicalModel) metaObjectRepository.getOne(physicalModelId);
					List<RenameLabelDTO> criterias = new ArrayList<RenameLabelDTO>();
					// Two rename criteria of type 2 go to the import; the first maps underscores
					// to spaces, the second is passed with no from or to value set.
					RenameLabelDTO crit1 = new RenameLabelDTO();
					crit1.setType(2);
					crit1.setFrom("_");
					crit1.setTo(" ");
					criterias.add(crit1);
					RenameLabelDTO crit2 = new RenameLabelDTO();
					crit2.setType(2);
					criterias.add(crit2);
					sqlMetaDataService.importMetaObjects(sqlObjs, pm, criterias);
				} catch (ObjectImportFailedException e) {
					logger.error("ObjectImportFailedException in pushFileData method :", e);
					throw e;
				} catch (SQLException e) {
					logger.error("SQLException in pushFileData method :", e);
					throw e;
				}
				// The plain "success" result is set only on this branch; the dataset branch
				// returns the generated business object instead.
				resp.setResult("success");
			} else {
				String datasetName = fileIntialDataDTO.getDatasetName();
				String desc = fileIntialDataDTO.getDatasetDescription();
				String objectKey = fileIntialDataDTO.getObjectKey();
				// With a blank dataset name no model is generated and no file record is written,
				// yet the audit still records a successful DATASET insert with no result set.
				if (org.apache.commons.lang3.StringUtils.isNotBlank(datasetName)) {
					MetaObjectModelDTO businessObject = updateAutomodel(dataSource, datasetName, desc, objectKey, sqlObjs);
					// Replaces the name updateAutomodel set from the dataset name with the DTO's
					// own name and description.
					businessObject.setName(fileIntialDataDTO.getName());
					businessObject.setDescription(fileIntialDataDTO.getDescription());
					resp.setResult(businessObject);
					// Runs after model generation because insertDataFileRecord looks the domain up
					// by this object key and walks its logical tables.
					insertDataFileRecord(objectKey, fileMetaDataDTO);
				}
				auditNote = "DataSet Import File Data Success";
				auditAction = AuditActionType.DATASET; 
			}
			auditType = AuditChangeType.INSERT; 
		} catch (NoStagingDBException e) {
			logger.error("NO_STAGING_DB", e);
			resp.setResult("NO_STAGING_DB");
			auditNote = "Domain Physical Object Import File data failed : NO_STAGING_DB ";
		} catch (InvalidFileUplaodException e) {
			logger.error("Error is :  ", e);
			resp.setResult(e.getMessage());
			auditNote = " Domain Physical Object Import File data failed InvalidFileUplaodException :" + e.getMessage();
		} catch (SQLException e) {
			logger.error("Error when importing file.", e);
			resp.setResult("Error when importing file.Error=>" + e.getMessage() + " please check orbit.log.");
			auditNote = "Domain Physical Object Import File data failed SQLException :" + e.getMessage();
		} catch (Exception e) {
			logger.error("Error when importing file.", e);
			resp.setResult("Error when importing file.Error=>" + e.getMessage() + " please check orbit.log.");
			auditNote = "Domain Physical Object Import File data failed Exception :" + e.getMessage();
		}
		
		//Post Audit Event 
		EventContext auditContext = new DomainAuditTranslator(auditAction, auditNote, auditType, physicalModelId, null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		
		return resp;
	}
	
	/**
	 * Picks the domain's main logical model: the first one by default, replaced by any whose key
	 * equals the MAIN_LOGICAL_MODEL_KEY property, the last match winning. For each of its logical
	 * tables with a non-empty NODE_TYPE whose physical table's FILE_META_DATA points at the same
	 * file location as the upload, the file is saved against that physical table. For file name
	 * "sales" and location "/tmp/x/abc.csv" the stored name is "sales.csv".
	 */
	private void insertDataFileRecord(String objectKey, FileMetaDataDTO fileMetaDataDTO) throws IOException {
		Domain domain = (Domain) metaObjectRepository.findByObjectKey(objectKey);
		// Requires the domain to have at least one logical model.
		LogicalModel logicalModel = domain.getLogicalModels().get(0);
		for (LogicalModel LModel : domain.getLogicalModels()) {
			if (LModel.getObjectKey().equals(domain.getProperty("MAIN_LOGICAL_MODEL_KEY"))) {
				logicalModel = LModel;
			}
		}
		for (LogicalTable lTable : logicalModel.getLogicalTables()) {
			IMetaObject physicalTable = lTable.getPhysicalMetaObject();
			String fileType = (String)lTable.getProperty("NODE_TYPE");
			FileMetaDataDTO filedto = (FileMetaDataDTO)physicalTable.getProperty("FILE_META_DATA");
			if (!fileType.isEmpty() && filedto.getFileLocation().equals(fileMetaDataDTO.getFileLocation())) {
				File file = new File(fileMetaDataDTO.getFileLocation()); 
				String fileName = fileMetaDataDTO.getFileName() + "." + FilenameUtils.getExtension(fileMetaDataDTO.getFileLocation());
				dataFileService.saveFileData(file, physicalTable.getId(), null, fileName);
			}
		}
	}
	
    /**
     * Looks up the datasource with the given staging key through a separate tenant-specific entity
     * manager. It saves a new datasource for the current tenant with that key plus "_" and the
     * tenant id, marked STAGING=Y and with a suffixed name. Returns null when no source is found
     * or when any exception is logged.
     */
    @Transactional
    private SqlDataSource copyStagingDataSourceToCurrentTenant(String stagingDBKey) {
    	
    	Tenant currentTenant = SecurityUtils.getUserTenant();
    	EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, 1L);
		try {
			Query sqlDataSourceQuery = em.createQuery("Select s from SqlDataSource s where s.objectKey = :objKey");

			sqlDataSourceQuery.setParameter("objKey", stagingDBKey);
			SqlDataSource sqlDataSource = null;
			// When several datasources share the key, the first result is used.
			if (sqlDataSourceQuery.getResultList().size() > 0) {
				sqlDataSource = (SqlDataSource) sqlDataSourceQuery.getResultList().get(0);
			}
			if (sqlDataSource != null) {
				SqlDataSource newSqlDataSource = new SqlDataSource();
				newSqlDataSource.setAttrs(sqlDataSource.getAttrs());
				newSqlDataSource.setChildProperties(sqlDataSource.getChildProperties());
				newSqlDataSource.setCreatedBy(SecurityUtils.loggedInUser().getId());
				newSqlDataSource.setProperty("STAGING", "Y");
				newSqlDataSource.setDefaultLocaleName(sqlDataSource.getDefaultLocaleName()+"(Staging datasource)");
				newSqlDataSource.setDefaultLocaleDescription("Staging datasource copied from ORBIT organization unit.");
				newSqlDataSource.setObjectKey(stagingDBKey + "_" + currentTenant.getId());
				newSqlDataSource.setDatabaseName(sqlDataSource.getDatabaseName());
				newSqlDataSource.setDataSourceClassName(sqlDataSource.getDataSourceClassName());
				newSqlDataSource.setDataSourceType(sqlDataSource.getDataSourceType());
				newSqlDataSource.setDerivedFromJdbcUrl(sqlDataSource.getDerivedFromJdbcUrl());
				newSqlDataSource.setDialectType(sqlDataSource.getDialectType());
				newSqlDataSource.setDriverClassName(sqlDataSource.getDriverClassName());
				newSqlDataSource.setHostname(sqlDataSource.getHostname());
				newSqlDataSource.setJdbcUrl(sqlDataSource.getJdbcUrl());
				newSqlDataSource.setJndiName(sqlDataSource.getJndiName());
				newSqlDataSource.setPassword(sqlDataSource.getPassword());
				newSqlDataSource.setPort(sqlDataSource.getPort());
				newSqlDataSource.setServername(sqlDataSource.getServername());
				newSqlDataSource.setUsername(sqlDataSource.getUsername());

				// Saved through the repository rather than the entity manager that read the
				// source, so the copy is stored under the current tenant's context.
				newSqlDataSource = metaObjectRepository.save(newSqlDataSource);
				logger.debug("Copied staging datasource from orbit tenant.");
				return newSqlDataSource;
			}
		} catch (Exception e) {
			logger.error("Error when copying datasource from another tenant.", e);
		}finally {
			// Close failures are swallowed so they cannot replace the returned value or a logged
			// error.
			try {
				em.close();
			}catch(Exception e) {}
		}
	return null;
    }
	
	

	/**
	 * @param dataSource
	 *            the jdbcUrl datasource which is used to connect on jdbcUrl
	 * @param name
	 *            the dataSet Name
	 * @param description
	 *            the dataSet description.
	 * @param objectKey
	 *            a unique key under which the DataSet created earlier
	 * @param sqlObjs
	 *            the sql objects the model is generated from.
	 * @return a object holds the datasetModel {@link MetaObjectModelDTO}
	 *         information.
	 */
	private MetaObjectModelDTO updateAutomodel(SqlDataSource dataSource, String name, String description, String objectKey, List<SqlObject> sqlObjs) {
		// Every setter on the injected AutoModeler must run before generateDomain, which builds
		// the domain from this configured state.
		MetaObjectModelDTO businessObjectNode = null;
		autoModeler.setDataSource(dataSource);
		autoModeler.setLocale("en");
		autoModeler.setModelName(name);
		// With a blank object key setModelKey is not called at all.
		if (org.apache.commons.lang3.StringUtils.isNotBlank(objectKey)) {
			autoModeler.setModelKey(objectKey);
		}
		autoModeler.setSqlObjects(sqlObjs);
		autoModeler.setBusinessObjectName(name);
		Domain dm = null;
		try {
			// The DTO is built only from the first category of the first logical model. The method
			// returns null when the domain, its models or its categories are missing.
			dm = autoModeler.generateDomain(true);
			if (dm != null) {
				List<LogicalModel> logicalmodels = dm.getLogicalModels();
				if (CollectionUtils.isNotEmpty(logicalmodels)) {
					List<Category> categories = logicalmodels.get(0).getCategories();
					if (CollectionUtils.isNotEmpty(categories)) {
						Category businessObject = categories.get(0);
						if (businessObject != null) {
							businessObjectNode = new MetaObjectModelDTO(businessObject.getId(), businessObject.getProperties(), "N");
							LogicalModel lm = (LogicalModel) businessObject.getParent();
							businessObjectNode.setQueryExecutorName(lm.getQueryExecName());
							businessObjectNode.setLogicalModelId(lm.getId());
							businessObjectNode.setLogicalModelName(lm.getDefaultLocaleName());
							Domain domain = lm.getDomain();
							// Overwrites the category properties passed to the constructor with
							// the parent logical model's properties.
							businessObjectNode.setProperties(lm.getProperties());
							businessObjectNode.setDomainId(domain.getId());
							businessObjectNode.setDomainName(domain.getDefaultLocaleName());
							businessObjectNode.setDomainKey(domain.getObjectKey());
							businessObjectNode.setDomainType(domain.getDomainType().getCode());
							businessObjectNode.setCreatedBy(domain.getCreatedBy());
							// The caller overwrites this name with the DTO's own name.
							businessObjectNode.setName(name);
						}
					}
				}
			}
		} catch (OrbitMetadataException e) {
			logger.error("Exception in updateAutomodel method  ", e);
			// Wrapped unchecked so the generic catch in importFileData turns it into an error
			// result string.
			throw new IllegalStateException("Domain generation failed: " + e.getMessage(), e);
		}
		return businessObjectNode;
	}

}
