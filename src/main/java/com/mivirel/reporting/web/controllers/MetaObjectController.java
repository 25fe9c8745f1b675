/*
 * Serves the browser client's Ext Direct calls that load, create, rename, share and inspect
 * metadata objects: folders, domains and datasets, physical and logical models, categories and
 * business objects, reports and jobs. Most save methods follow the same path: check for a
 * duplicate name with isNameExists, load the existing entity with getOne or build a new one when
 * the id is negative, attach the parent, write the name and description into the default-locale
 * strings, then save through MetaObjectRepository. Many of them then build an EventContext with an
 * audit translator and pass it to auditEventRegister, so success, update and failure outcomes are
 * all recorded. The sharing methods rebuild MetaObjectSecurity rows per role or user and check
 * permission arrays from MetaObjectService before changing anything. Most errors are caught and
 * returned to the client as message text rather than thrown.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectResponse;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.filter.NumericFilter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.common.JobType;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.dto.BusinessObjectDTO;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.InlineSqlDTO;
import com.mivirel.reporting.dto.MetaObjectAndAccessDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityAliasDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityListDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.ReportDataSourceDTO;
import com.mivirel.reporting.dto.RoleDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ReportAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.ReportFolderAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.datasets.DataSetAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.AuditModel;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainLogicalTableAuditTranslator;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.SqlMetadataService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.InvalidQueryException;
import com.mivirel.reporting.services.exceptions.ObjectImportFailedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.Transactional;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Ext Direct Spring exposes the annotated methods under this bean name, so changing the name
 * changes the action the client calls.
 */
@Controller("MetaObjectController")
public class MetaObjectController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(MetaObjectController.class);

	/**
	 * Result property key under which form-post methods report duplicate-name and other business
	 * errors back to the client form.
	 */
	public static final String ERRORMSG = "errormsg";
	/**
	 * Message set on successful responses; shareMetaObjectSecurityToRoleOrUser also compares the
	 * strings returned by the mapping methods against it to decide whether to abort.
	 */
	public static final String SUCCESS = "success";
	/**
	 * Response type set on ExtDirectResponse when a call fails, so the client can tell an error
	 * message from a success message.
	 */
	public static final String EXCEPTION = "exception";
	/**
	 * Text used both as the message of UnAuthorizedOrbitActionException and as an ERRORMSG value
	 * when a permission check fails.
	 */
	public static final String UNAUTHORIZED = "UNAUTHORIZED";	
	/**
	 * Used in two ways: as the key of the flag that populateDomainAndDataSetProp puts in each
	 * DTO's properties, and as a domain type code compared during share pruning.
	 */
	public static final String DATASET = "dataset";
	public static final String QUERY = "query";
	/**
	 * Appended straight after the user-entered name in duplicate messages, which is why it starts
	 * with a space.
	 */
	public static final String NAME_PLEASE_ENTER_DIFFERENT_NAME = " name,Please enter different name.";
	/**
	 * Shared log text reused by several methods, including ones unrelated to table sync.
	 */
	public static final String EXCEPTION_OCCURED_IN_SYNC_PHYSICAL_TABLE_FROM_DB_METHOD = "Exception occured in syncPhysicalTableFromDB method ";
	/**
	 * Serves both as the request parameter name in loadMetaObject and as the result property that
	 * carries a saved object's id back to the client.
	 */
	private static final String OBJECT_ID = "objectId";
	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private MetaObjectService metaObjectService;

	/**
	 * Reads database metadata (schemas, tables), imports physical objects and syncs physical
	 * models and tables with the live database.
	 */
	@Autowired
	SqlMetadataService sqlMetaDataService;

	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;

	/**
	 * Looks up, saves and deletes the per-role and per-user access rows that the sharing methods
	 * rebuild.
	 */
	@Autowired
	private MetaObjectSecurityRepository metaObjectSecurityRepository;

	@Autowired
	QueryResultService queryResultService;

	@Autowired
	private ConcurrentJobService concurrentJobService;

	@Autowired
	private ObjectMapper objectMapper;


	/**
	 * Feeds an Ext form load: a negative objectId returns a blank template for a new object, and
	 * otherwise the object is fetched by a type-specific repository finder.
	 */
	@SuppressWarnings("rawtypes")
	@ExtDirectMethod(ExtDirectMethodType.FORM_LOAD)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS) OR hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
	public MetaObjectModelDTO loadMetaObject(@RequestParam(value = OBJECT_ID, required = true) long objectId, @RequestParam(value = "objectType", required = true) int objectType) {
		logger.info("objectId is {} and objectType is {}", objectId, objectType);
		MetaObjectModelDTO metaObjectModelDTO = null;
		// Any negative id counts as a new object; the template gets id -1 and data source id -1 so
		// the client can tell it from a saved record.
		if(objectId < 0){
			metaObjectModelDTO = new MetaObjectModelDTO();
			metaObjectModelDTO.setId(-1L);	
			String newName;
			// Default names depend on the type code: 1 gets an empty name, 2 gets New Physical
			// Model, 6 New Logical Model, 10 New Category, 11 New Business Object, 12 New Folder,
			// and any other code New Object.
			if(objectType == 1){
				newName="";
			}else if(objectType == 2){
				newName="New Physical Model";
			}else if(objectType == 6){
				newName="New Logical Model";
			}else if(objectType == 10){
				newName="New Category";
			}else if(objectType == 11){
				newName="New Business Object";
			}else if(objectType == 12){
				newName="New Folder";
			}else{
				newName="New Object";
			}
			metaObjectModelDTO.setName(newName);
			metaObjectModelDTO.setDataSourceId(-1L);
		}else{
			// Codes 10 and 11 share findCategory and codes 13 and 14 share findReport; a code
			// outside 1, 2, 6 and 10 to 14 leaves the result null, and null is returned.
			if(objectType == 12){
				metaObjectModelDTO = metaObjectRepository.findFolder(objectId);
			}
			else if(objectType == 10 || objectType == 11){
				metaObjectModelDTO = metaObjectRepository.findCategory(objectId);
			}
			else if(objectType == 1 ){
				metaObjectModelDTO = metaObjectRepository.findDomain(objectId);
			}
			else if(objectType == 6 ){
				metaObjectModelDTO = metaObjectRepository.findLogicalModel(objectId);
			}
			else if(objectType == 2  ){
				metaObjectModelDTO = metaObjectRepository.findSqlPhysicalModel(objectId);
			}
			else if(objectType == 13 || objectType == 14 ){
				metaObjectModelDTO = metaObjectRepository.findReport(objectId);	
			}
		}

		return metaObjectModelDTO;
	}

	/**
	 * Creates or updates a folder from a posted form, checking for duplicate names and recording
	 * an insert or update audit event.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult  saveFolder(@RequestParam(value = "parentId", required = false) Long parentId,
			@RequestParam(value = "objectType", required = false) int objectType, @Valid MetaObjectDTO metaObjectDTO, BindingResult result) {	
		Folder folder=null;
		// When binding or validation fails, the errors go back unchanged through
		// ExtDirectFormPostResult(result) and nothing is saved.
		if (!result.hasErrors()) {
			String name=metaObjectDTO.getName();
			Long objectId=metaObjectDTO.getId();
			ExtDirectFormPostResult result1 = new ExtDirectFormPostResult();
			// The duplicate check is scoped by objectType and parentId; on a hit only the ERRORMSG
			// property is returned and the folder is left untouched.
			if(metaObjectService.isNameExists(objectId,name,objectType,parentId) ){
				result1.addResultProperty(ERRORMSG, "Folder exists with "+name+" name, Please enter different name.");
			} else {
				// A null or negative id creates a new Folder; otherwise the stored entity is
				// loaded and cast to Folder, so the id must belong to a folder.
				if(objectId != null && objectId >=0){
					folder= (Folder) metaObjectRepository.getOne(objectId);
				} else{
					folder=new Folder();
				}
				// The parent is set only for a positive parentId, so a null or zero parentId
				// leaves an existing folder's parent as it was.
				if(parentId != null && parentId> 0){
					MetaObject parent= metaObjectRepository.getOne(parentId);
					folder.setParent(parent);
				}
				
				// The old name and description are copied into a separate Folder before the entity
				// is changed in place; for a new folder this snapshot holds whatever a fresh
				// Folder starts with.
				Folder oldFolder=new Folder();
				oldFolder.getName().setDefaultLocaleString(folder.getName().getDefaultLocaleString());
				oldFolder.getDescription().setDefaultLocaleString(folder.getDescription().getDefaultLocaleString());
				
				folder.getName().setDefaultLocaleString(name);
				folder.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());			
				
				MetaObject savedObject = metaObjectRepository.save(folder);
				// The same id test chooses the audit kind: an existing id records UPDATE with the
				// snapshot as the old value, a new folder records INSERT with no old value.
				if(objectId != null && objectId >=0){
					
					EventContext context = new ReportFolderAuditTranslator(AuditActionType.REPORT_FOLDER,"report folder updated",AuditChangeType.UPDATE,
							oldFolder,(Folder)savedObject).getContext();
					AuditEventBuilder builder = new AuditEventBuilder(context);
			    	auditEventRegister.register(builder);
			    	
				
				} else{
					EventContext context = new ReportFolderAuditTranslator(AuditActionType.REPORT_FOLDER,"report folder created",AuditChangeType.INSERT,
							null,(Folder)savedObject).getContext();
					AuditEventBuilder builder = new AuditEventBuilder(context);
			    	auditEventRegister.register(builder);
				}				
				// The id is read from the object returned by save, so a newly created folder
				// reports its assigned id to the client.
				result1.addResultProperty(OBJECT_ID,  savedObject.getId());
			}
			return result1;

		} else{
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 * Creates or updates a domain or dataset through MetaObjectService after a duplicate-name
	 * check; any exception is turned into an ERRORMSG property.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).CREATE_DOMAIN) OR hasAuthority(T(OrbitMenuPermissionConstants).DATASETS)")
	public ExtDirectFormPostResult  saveDomain(@RequestParam(value = "objectType", required = false) int objectType,
			@RequestParam(value = "dataSet", required = false) String dataSet,
			@Valid MetaObjectDTO metaObjectDTO, @RequestParam(value = "clientQueryModel", required = false) String model, BindingResult result) throws OrbitMetadataException {

		// Only the exact value Y marks a dataset; the flag changes the wording of the duplicate
		// message and is passed to saveDomain as a boolean.
		String type = "Y".equals(dataSet) ? "Dataset" : "Domain";
		if (!result.hasErrors()) {
			ExtDirectFormPostResult result1 = new ExtDirectFormPostResult();
			try {
				// A null parent is passed, so domain names are checked without a parent scope.
				if(metaObjectService.isNameExists(metaObjectDTO.getId(), metaObjectDTO.getName(),	objectType, null) ){
					result1.addResultProperty(ERRORMSG, type + " exists with " + metaObjectDTO.getName() + " name, please enter different name."); 
				} else {
					// The service builds and saves the entity; the controller only passes back its
					// id and objectKey.
					Domain domain = metaObjectService.saveDomain(metaObjectDTO, "Y".equals(dataSet));
					result1.addResultProperty(OBJECT_ID, domain.getId());
					result1.addResultProperty("objectKey", domain.getObjectKey());					
				}
			} catch (Exception e) {
				result1.addResultProperty(ERRORMSG, e.getMessage());
			}
			return result1;
		} else{
			return new ExtDirectFormPostResult(result);
		}
	}


	/**
	 * Creates or updates a physical model under a domain, binds it to a SQL data source and always
	 * records a domain audit event, including when the name is a duplicate.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectFormPostResult  saveSqlPhysicalModel(@RequestParam(value = "parentId", required = true) Long parentId,
			@RequestParam(value = "objectType", required = false) int objectType, 
			@Valid MetaObjectModelDTO metaObjectModelDTO, BindingResult result) {
		// Audit defaults assume an insert; the branches below overwrite them for updates and
		// duplicate names.
		String auditNote = "Domain Physical Object";
		AuditChangeType auditType = AuditChangeType.INSERT;
		AuditModel auditModel = new AuditModel();
		logger.info("domainId is {}",parentId);
		if (!result.hasErrors()) {
			String name=metaObjectModelDTO.getName();
			Long objectId=metaObjectModelDTO.getId();
			ExtDirectFormPostResult result1 = new ExtDirectFormPostResult();
			// On a duplicate, the audit type becomes FAILED and the note repeats the error
			// message, but the audit is still registered further down.
			if(metaObjectService.isNameExists(objectId, name, objectType, parentId) ){
				result1.addResultProperty(ERRORMSG, "Physicalmodel exists with "+name+NAME_PLEASE_ENTER_DIFFERENT_NAME);
				auditType = AuditChangeType.FAILED;
				auditNote = "Physicalmodel exists with "+name+NAME_PLEASE_ENTER_DIFFERENT_NAME;
			}else{
				SqlPhysicalModel model=null;
				// A negative id builds a new SqlPhysicalModel; otherwise the stored one is loaded
				// and its current name is kept as the audit's old name.
				if(objectId < 0){
					model=new SqlPhysicalModel();
				}else{
					model=(SqlPhysicalModel) metaObjectRepository.getOne(objectId);
					auditType = AuditChangeType.UPDATE;
					auditModel.setOldName(model.getName().getDefaultLocaleString());
				}

				// Only with a positive parentId are the old and new names and data source ids put
				// into the audit model and the parent's last-modified user and date set; a failure
				// while saving the parent is ignored so the model itself is still saved.
				if(parentId > 0){
					auditModel.setNewName(name);
					if(model.getDatasource()!=null){
						auditModel.setOldDataSourceId(model.getDatasource().getId());
					}
					auditModel.setNewDataSourceId(metaObjectModelDTO.getDataSourceId());
					MetaObject parent= metaObjectRepository.getOne(parentId);
					model.setParent(parent);
					try {
						if(parent != null){
							parent.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
							parent.setLastModifiedDate(new Date());
							metaObjectRepository.save(parent);
						}
					} catch (Exception e) {						
					}				
				}			

				// The data source is always replaced with the one whose id the form sent, for both
				// new and existing models.
				SqlDataSource dataSource= sqlDataSourceRepository.getOne(metaObjectModelDTO.getDataSourceId());
				model.setDatasource(dataSource);

				model.getName().setDefaultLocaleString(name);
				model.getDescription().setDefaultLocaleString(metaObjectModelDTO.getDescription());
				metaObjectRepository.save(model);

				result1.addResultProperty(OBJECT_ID, model.getId());		
			}			
			// The audit event is tied to parentId, the domain, rather than to the physical model's
			// own id.
			EventContext auditContext = new DomainAuditTranslator(	AuditActionType.DOMAIN, auditNote,auditType,parentId,auditModel).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(auditContext);
			auditEventRegister.register(builder);
			return result1;
		} else{
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 * Creates or updates a logical model under a domain, stamps last-modified details on both the
	 * model and its parent, and records an audit with the old and new model.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectFormPostResult  saveLogicalModel(@RequestParam(value = "parentId", required = true) Long parentId,
			@RequestParam(value = "objectType", required = false) int objectType, @Valid MetaObjectDTO metaObjectDTO, BindingResult result) {
		// The note starts as a successful insert and changes for updates and duplicate names.
		String auditNote = "Domain Physical Object : Logical table : Success";
		AuditChangeType auditType = AuditChangeType.INSERT;
		LogicalModel auditOldLogical = null;
		LogicalModel auditNewLogical = null;
		EventContext auditContext = null;
		logger.info("domainId is {}",parentId);
		if (!result.hasErrors()) {
			String name=metaObjectDTO.getName();
			Long objectId=metaObjectDTO.getId();
			ExtDirectFormPostResult result1 = new ExtDirectFormPostResult();
			if(metaObjectService.isNameExists(objectId, name, objectType, parentId) ){
				result1.addResultProperty(ERRORMSG, "Logicalmodel exists with "+name+NAME_PLEASE_ENTER_DIFFERENT_NAME);
				auditType = AuditChangeType.FAILED;
				auditNote = "Logicalmodel exists with "+name+NAME_PLEASE_ENTER_DIFFERENT_NAME;
			}else{
				LogicalModel logicalModel=null;
				// On update, a separate LogicalModel keeps the old name and description for the
				// audit; on insert and on a duplicate name the old value stays null.
				if(metaObjectDTO.getId() < 0){
					logicalModel=new LogicalModel();
				}else{
					logicalModel=(LogicalModel) metaObjectRepository.getOne(objectId);
					auditOldLogical = new LogicalModel();
					auditOldLogical.getName().setDefaultLocaleString(logicalModel.getName().getDefaultLocaleString());
					auditOldLogical.getDescription().setDefaultLocaleString(logicalModel.getDescription().getDefaultLocaleString());
					auditType = AuditChangeType.UPDATE;
					auditNote = "Domain Physical Object : Logical table : updated";
				}

				// A positive parentId attaches the parent and stamps its last-modified user and
				// date; exceptions from that stamping are ignored.
				if(parentId > 0){
					MetaObject parent= metaObjectRepository.getOne(parentId);
					logicalModel.setParent(parent);
					try {
						if(parent != null){
							parent.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
							parent.setLastModifiedDate(new Date());
							metaObjectRepository.save(parent);
						}
					} catch (Exception e) {

					}
				}
				logicalModel.getName().setDefaultLocaleString(name);
				logicalModel.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());
				// The logical model itself is stamped as well, so its last-modified details change
				// on every successful save, not only through the parent.
				logicalModel.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				logicalModel.setLastModifiedDate(new Date());
				
				metaObjectRepository.save(logicalModel);
				result1.addResultProperty(OBJECT_ID, logicalModel.getId());
				auditNewLogical = logicalModel;
			}	
			// In the duplicate case both old and new models are null, so the audit carries only
			// the FAILED type and the message.
			auditContext =new DomainLogicalTableAuditTranslator(AuditActionType.DOMAIN, auditNote,auditType,auditOldLogical,auditNewLogical).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(auditContext);
			auditEventRegister.register(builder);
			return result1;
		} else{
			return new ExtDirectFormPostResult(result);
		}
	}


	/**
	 * Saves a category or a business object under a parent; objectType picks the CategoryType and
	 * defaults to 10 when not sent.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectFormPostResult  saveCategoryOrBusinessObject(@RequestParam(value = "parentId", required = true) Long parentId,
			@RequestParam(value = "objectType", required = false, defaultValue="10") Integer objectType, 
			@Valid MetaObjectDTO metaObjectDTO, BindingResult result) {	
		logger.debug("parentId is {}, objectType is {}", parentId, objectType);
		if (!result.hasErrors()) {
			String name=metaObjectDTO.getName();
			Long objectId=metaObjectDTO.getId();
			ExtDirectFormPostResult result1 = new ExtDirectFormPostResult();
			// The duplicate check always uses the CATEGORY code, whatever objectType says, so
			// categories and business objects under the same parent share one name space.
			if(metaObjectService.isNameExists(objectId, name, MetaObjectType.CATEGORY.getCode(), parentId)){
				result1.addResultProperty(ERRORMSG, "Businessobject exists with "+name+" name, Please enter different name.");
			}else{
				Category category=null;
				if(objectId < 0){
					category=new Category();
				}else{
					category=(Category) metaObjectRepository.getOne(objectId);
				}
				if(parentId > 0){
					MetaObject parent= metaObjectRepository.getOne(parentId);
					category.setParent(parent);
				}

				category.getName().setDefaultLocaleString(name);
				category.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());
				// Only 11 gives BUSINESS_OBJECT; 10, or any other value such as 12, gives
				// CATEGORY.
				category.setCategoryType(objectType.intValue()==11?CategoryType.BUSINESS_OBJECT:CategoryType.CATEGORY);
				metaObjectRepository.save(category);
				// After the category is saved, its owning domain is found and stamped with the
				// current user and time; every exception here is ignored, so the category's id is
				// still returned.
				try{
					MetaObject domain = category.getDomainFromMetaObject();
					try {
						if(domain != null){
							domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
							domain.setLastModifiedDate(new Date());
							metaObjectRepository.save(domain);
						}
					} catch (Exception e) {

					}
					metaObjectRepository.save(domain);
				}catch(Exception e){}
				
				result1.addResultProperty(OBJECT_ID, category.getId());

			}
			return result1;

		} else{
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 * Renames an existing report or dashboard, or changes its description, and records a RENAME
	 * audit; the caller must be its creator or pass hasSecurity.
	 */
	@ExtDirectMethod(ExtDirectMethodType.FORM_POST)
	public ExtDirectFormPostResult  saveReportorDashboardObject(@RequestParam(value = "parentId", required = false) Long parentId,
			@RequestParam(value = "objectType", required = false) int objectType, @Valid MetaObjectDTO metaObjectDTO, BindingResult result) {	
		Report report=null;
		// Only a positive id is handled; an id of 0 or below falls to the else branch and returns
		// the BindingResult-based result even when there are no errors, so nothing is saved.
		if (!result.hasErrors() && metaObjectDTO.getId() > 0) {
			String name=metaObjectDTO.getName();
			Long objectId=metaObjectDTO.getId();
			ExtDirectFormPostResult result1 = new ExtDirectFormPostResult();
			if(metaObjectService.isNameExists(objectId,name,objectType,parentId) ){
				result1.addResultProperty(ERRORMSG, "Report exists with "+name+NAME_PLEASE_ENTER_DIFFERENT_NAME);
			} else {

				report= (Report) metaObjectRepository.getOne(objectId);
				// Ownership is checked by comparing createdBy as a long with the logged-in user's
				// id; a non-owner without security gets ERRORMSG UNAUTHORIZED and no change.
				if((long) report.getCreatedBy() != SecurityUtils.loggedInUser().getId() && !metaObjectService.hasSecurity(objectId)){
					result1.addResultProperty(ERRORMSG, UNAUTHORIZED);
					return result1;
				}
				// The old name and description are copied before the report is changed in place,
				// so the audit can show both before and after.
				Report oldReport = new Report();
				oldReport.getName().setDefaultLocaleString(report.getName().getDefaultLocaleString());
				oldReport.getDescription().setDefaultLocaleString(report.getDescription().getDefaultLocaleString());

				report.getName().setDefaultLocaleString(name);
				report.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());			

				// The audit event is registered before the save call, using the changed report as
				// the new value.
				EventContext context = new ReportAuditTranslator(
						AuditActionType.REPORT,
						"report name or description change",
						AuditChangeType.RENAME,
						oldReport,
						report).getContext();
			
				AuditEventBuilder builder = new AuditEventBuilder(context);
		    	auditEventRegister.register(builder);
				
				Report savedObject = metaObjectRepository.save(report);
				result1.addResultProperty(OBJECT_ID,  savedObject.getId());
			}
			return result1;

		} else{
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 * Passes label renames for an object to the service and records a domain audit for both
	 * success and failure; an exception's message is returned with type EXCEPTION.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectResponse renameLabels(Long objectId, List<RenameLabelDTO> criterias) {
		String auditNote = "Domain Physical Object rename labels";
		AuditChangeType auditType = AuditChangeType.UPDATE;
		logger.info("Criterias count=> {}",criterias.size());
		logger.info("objectId {}",objectId);
		ExtDirectResponse resp = null;
		try{
			metaObjectService.renameLabels(objectId,criterias);
			resp = new ExtDirectResponse();
			resp.setMessage(SUCCESS);
		}catch(Exception e){
			auditType = AuditChangeType.FAILED;
			resp = new ExtDirectResponse();
			resp.setType(EXCEPTION);
			resp.setMessage(e.getMessage());
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN,auditNote,auditType,objectId,null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		return resp;
	}


	/**
	 * Lists schema names of the physical model's data source; unlike getTables, any failure here
	 * is thrown to the caller instead of being logged.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectStoreResult<String> getSchemas(@RequestParam(value = "physicalModelId") long physicalModelId) throws Exception {
		SqlPhysicalModel physicalModel = (SqlPhysicalModel) metaObjectRepository.getOne(physicalModelId);
		SqlDataSource sqlDataSource = physicalModel.getDatasource();
		logger.debug("Physical Mode Data Source is {} ", sqlDataSource.getName().getDefaultLocaleString());
		List<String> schemaNames = sqlMetaDataService.getSchemaNames(sqlDataSource, null);
		logger.debug("Retrieved Schemas from datasource source are {} ", schemaNames);
		return new ExtDirectStoreResult<String>(schemaNames);
	}

	/**
	 * Lists tables and similar SQL objects that match the name, operator and ignoreCase settings
	 * in a schema of the physical model's data source.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectStoreResult<SqlObject> getTables(@RequestParam(value = "physicalModelId") long physicalModelId, @RequestParam(value = "schemaName") String schemaName, @RequestParam(value = "tableName") String tableName, @RequestParam(value = "operator") String operator, @RequestParam(value = "ignoreCase") boolean ignoreCase) {
		List<SqlObject> tables = new ArrayList<>();
		SqlPhysicalModel physicalModel = (SqlPhysicalModel) metaObjectRepository.getOne(physicalModelId);
		SqlDataSource sqlDataSource = physicalModel.getDatasource();

		try {
			// For the IGNITE dialect the schema is set to null, so the lookup is not limited by
			// schema name.
			if("IGNITE".equals(sqlDataSource.getDialectType())){
				schemaName = null;
			}	
			tables = sqlMetaDataService.getSqlObjects(sqlDataSource, schemaName, tableName, operator, ignoreCase);

		} catch (Exception e) {
			logger.error("Exception occured in getSchemas method ", e);			
		}	

		return new ExtDirectStoreResult<>(tables);
	}

	/**
	 * Imports the selected physical tables into a physical model and records a domain audit of the
	 * outcome keyed on the model id.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectResponse importTables(Long physicalModelId, List<SqlObject> physicalTablesList, List<RenameLabelDTO> criterias) {
		// The note starts as a failure and is changed only once the import returns normally.
		String auditNote = "Domain Physical Object Import table Failure";
		AuditChangeType auditType = AuditChangeType.INSERT;
		ExtDirectResponse resp = null;
		SqlPhysicalModel physicalModel = null;
		try {
			physicalModel=(SqlPhysicalModel) metaObjectRepository.getOne(physicalModelId);
			sqlMetaDataService.importMetaObjects(physicalTablesList, physicalModel, criterias);
			resp = new ExtDirectResponse();			
			resp.setMessage(SUCCESS);
			auditNote = "Domain Physical Object Import table Success";
		}catch (ObjectImportFailedException oe) {
			resp = new ExtDirectResponse();			
			resp.setMessage(oe.getMessage());
			resp.setType(EXCEPTION);
			auditType = AuditChangeType.FAILED;
					
		} catch (Exception e) {
			logger.error("Exception occured in getSchemas method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage("failed");
			resp.setType(EXCEPTION);
			auditType = AuditChangeType.FAILED;
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote,auditType,physicalModelId,null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		return resp;
	}


	/**
	 * Creates physical objects from an inline SQL query and records an audit against the DTO's
	 * physical model id.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectResponse importObjectsUsingSql(InlineSqlDTO inlineSqlDTO, List<RenameLabelDTO> criterias) {
		String auditNote = "Domain Physical Object Create Object from SQL Failure";
		AuditChangeType auditType = AuditChangeType.INSERT;
		ExtDirectResponse resp = null;
		try {
			// The third argument is passed as null for every call from this endpoint.
			sqlMetaDataService.importMetaObjectFromQuery(inlineSqlDTO, criterias,null);
			resp = new ExtDirectResponse();
			resp.setMessage(SUCCESS);
			auditNote = "Domain Physical Object Create Object from SQL Success";
		} catch (InvalidQueryException e) {
			logger.error("InvalidQueryException occured in getSchemas method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
			auditType = AuditChangeType.FAILED;
		} catch (SQLException e) {
			logger.error("InvalidQueryException occured in getSchemas method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
			auditType = AuditChangeType.FAILED;
		} catch (DataSourceConnectionFailedException e) {
			logger.error("DataSourceConnectionFailedException occured in getSchemas method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
			auditType = AuditChangeType.FAILED;
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote,auditType,inlineSqlDTO.getPhysicalModelId(),null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return resp;
	}


	/**
	 * Lists every business object for the security screens and requires the SECURITY entry in the
	 * user's permission map to be true, otherwise it throws.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<BusinessObjectDTO> getAllBusinessObjects() throws UnAuthorizedOrbitActionException {
		if(!SecurityUtils.getUserPermissions().get("SECURITY")){
			throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
		}
		List<BusinessObjectDTO> data = metaObjectRepository.findAllBusinessObjects();
		return new ExtDirectStoreResult<>(data);
	}

	/**
	 * Reads the first filter of the store request; only a field named businessObjectId, in any
	 * letter case, triggers the role lookup, otherwise the store result holds a null list.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<RoleDTO> getRolesByBusinessObject(ExtDirectStoreReadRequest storeReadRequest) {
		Long businessObjectId=null;
		String fieldName=null;
		if (CollectionUtils.isNotEmpty(storeReadRequest.getFilters())){
			fieldName = storeReadRequest.getFilters().get(0).getField();
		}
		List<RoleDTO> assignedROles = null;
		if(StringUtils.equalsIgnoreCase("businessObjectId", fieldName)) {
			// The filter is cast to NumericFilter, so the client must send this id as a numeric
			// filter.
			NumericFilter businessObjectIdFilter = (NumericFilter) storeReadRequest.getFirstFilterForField(fieldName);
			businessObjectId=businessObjectIdFilter.getValue().longValue();
			assignedROles = metaObjectService.getRolesByBusinessObject(businessObjectId);
		} 

		return new ExtDirectStoreResult<>(assignedROles);
	}

	/**
	 * Works the same way as getRolesByBusinessObject, but returns the users assigned to the
	 * business object.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<UserDTO> getUsersByBusinessObject(
			ExtDirectStoreReadRequest storeReadRequest) {
		Long businessObjectId = null;

		String fieldName=null;
		if (CollectionUtils.isNotEmpty(storeReadRequest.getFilters())){
			fieldName = storeReadRequest.getFilters().get(0).getField();
		}
		List<UserDTO> assignedusers = null;
		if(StringUtils.equalsIgnoreCase("businessObjectId", fieldName)) {
			NumericFilter businessObjectIdFilter = (NumericFilter) storeReadRequest.getFirstFilterForField(fieldName);
			businessObjectId = businessObjectIdFilter.getValue().longValue();
			assignedusers = metaObjectService.getUsersByBusinessObject(businessObjectId);

		} 
		return new ExtDirectStoreResult<>(assignedusers);			
	}


	/**
	 * Builds the metadata-object editor tree, starting from every METAOBJECT-type object that has
	 * no parent meta object and walking down through its children.
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).METAOBJECTS)")
	public List<PropertiesNodeDTO> getMetadataEditorItems() {
        
		List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<>();
		// Each root is expanded depth-first by populatechildrenitems, which appends one finished
		// node per root to the list.
		List<MetaObject> mos = metaObjectRepository.findByObjTypeAndParentMetaObjectIsNull(MetaObjectType.METAOBJECT.getCode());
		for (MetaObject tempM : mos) {
			populatechildrenitems(tempM, propertiesNodeList);
		}
		return propertiesNodeList;
	}

	/**
	 * Recursively turns one meta object and its METAOBJECT-type children into a PropertiesNodeDTO,
	 * appending it to the given list and returning whether it had children.
	 */
	private boolean populatechildrenitems(MetaObject tempM, List<PropertiesNodeDTO> propertiesNodeList) {
		Long baseId = tempM.getId();
		IMetaObject parentMetaObj = tempM.getParentMetaObject();
		PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO(baseId,tempM.getProperties(),tempM.getChildProperties(), true);
		propertiesNode.setIconCls("x-fa fa-transgender-alt");
		if(parentMetaObj !=null) {
			propertiesNode.setProperties(parentMetaObj.getProperties());
		}
		propertiesNode.setNodeType(tempM.getObjType());
		propertiesNode.setObjectKey(tempM.getObjectKey());
		propertiesNode.setProperties(tempM.getProperties());
		// Children are queried once per node, so a tree of N objects needs N repository queries.
		List<MetaObject> cObjs = metaObjectRepository.findByObjTypeAndParentMetaObject(MetaObjectType.METAOBJECT.getCode(), tempM);
		// With no children the node is marked as a leaf and appended, and the method returns
		// false.
		if(CollectionUtils.isEmpty(cObjs)) {
			propertiesNode.setLeaf(true);
			propertiesNode.setIconCls("x-fa fa-transgender-alt");
			propertiesNodeList.add(propertiesNode);
			return false;
		}
		// Children are built into their own list by recursion, then attached, and the node is
		// marked expanded.
		List<PropertiesNodeDTO> childrenNodes = new ArrayList<>();
		for(MetaObject cObj: cObjs) {
			populatechildrenitems(cObj, childrenNodes);
			propertiesNode.setExpanded(true);
		}
		propertiesNode.setChildren(childrenNodes);
		propertiesNodeList.add(propertiesNode);		
		return true;
	}
	
	/**
	 * Attaches each listed object to a parent meta object through the service; the client gets the
	 * literal SUCCESS or Failed, not the lowercase SUCCESS constant.
	 */
	@ExtDirectMethod
	public String attachParentMetaObject(Long[] toObjectIds, Long parentMOId) {
		String result = "Failed";
		try {
			metaObjectService.attachParentMetaObject(toObjectIds, parentMOId);
			result = "SUCCESS";
		}catch(Exception e) {
			logger.debug("Parent metaobject is not saved for the metaobjects Id {},parent metaobject id {}",toObjectIds, parentMOId);
			logger.debug("Exception occured while attching parent metaobject",e);
		}
		return result;
	}
	
	/**
	 * Detaches the listed objects from their parent meta object; like attach, it returns SUCCESS
	 * or Failed and only logs exceptions at debug level.
	 */
	@ExtDirectMethod
	public String detachParentMetaObject(Long[] toObjectIds) {
		String result = "Failed";
		try {
			metaObjectService.detachParentMetaObject(toObjectIds);
			result = "SUCCESS";
		} catch(Exception e) {
			logger.debug("Exception occured while attching parent metaobject", e);
		}
		return result;
	}

	@ExtDirectMethod
	public Map<String, Object> getProperties(long objectId) {
		return metaObjectRepository.getOne(objectId).getProperties();
	}


	/**
	 * Stores the posted query model as the lov property of a logical column, stamps the owning
	 * domain, and returns the column's updated properties.
	 */
	@ExtDirectMethod
	public ExtDirectResponse saveListOfValues(long logicalColumnId, ClientQueryModel queryModel) {
		ExtDirectResponse resp = new ExtDirectResponse();
		try {
			MetaObject metaObject = metaObjectRepository.getOne(logicalColumnId);
			metaObject.setProperty("lov", queryModel);
			try {
				// The domain is taken to be three parents above the column; if the chain is
				// shorter, the exception is swallowed and only the column is saved.
				MetaObject domain = (MetaObject) metaObject.getParent().getParent().getParent();
				if(domain != null){
					domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
					domain.setLastModifiedDate(new Date());
					metaObjectRepository.save(domain);
				}
			} catch (Exception e) {

			}
			
			metaObjectRepository.save(metaObject);
			resp.setMessage(SUCCESS);
			// The result holds the column's whole property map, including the new lov entry, so
			// the client can refresh it directly.
			resp.setResult(metaObject.getProperties());
		} catch (Exception e) {
			logger.error("error in saveListOfValues", e);
			resp.setMessage(e.getMessage());
		}
		return resp;
	}

	/**
	 * Returns the security rows of a meta object within a category: roleOrUser 1 gives roles, 2
	 * gives users, 0 gives both merged, and any other value gives null.
	 */
	@ExtDirectMethod
	public Set<MetaObjectSecurityAliasDTO> getSecurity(Long metaObjectId, Long categoryId, int roleOrUser) {
		Set<MetaObjectSecurityAliasDTO> security = null;
		try {
			// Access needs either the SECURITY permission or at least one true entry in the
			// object's access array; otherwise null is returned without any query.
			if(!Boolean.TRUE.equals(SecurityUtils.getUserPermissions().get("SECURITY")) && !ArrayUtils.contains(metaObjectService.getAccessPermissions(metaObjectId).getAccessPermissions(), true)) {
				return security;
			}
			if(roleOrUser == 1){
				security = metaObjectSecurityRepository.findByMetaObjectAndRoleAndCategory(metaObjectId, categoryId);
			}
			else if(roleOrUser == 2){
				security = metaObjectSecurityRepository.findByMetaObjectAndUserAndCategory(metaObjectId, categoryId);
			}
			else if(roleOrUser == 0){
				security = metaObjectSecurityRepository.findByMetaObjectAndRoleAndCategory(metaObjectId, categoryId);
				Set<MetaObjectSecurityAliasDTO> userSecurity = metaObjectSecurityRepository.findByMetaObjectAndUserAndCategory(metaObjectId, categoryId);
				security.addAll(userSecurity);							
			}
		} catch (Exception e) {
			logger.error("error in getSecuredRoles", e);
		}
		return security;
	}

	/**
	 * Applies a whole set of share changes for roles or users to reports and folders (objType
	 * REPORT) or business objects (objType CATEGORY), deleting shares no longer listed and then
	 * saving the rest.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SECURITY)")
	public ExtDirectResponse shareMetaObjectSecurityToRoleOrUser(List<MetaObjectSecurityDTO> security, int objType) {
		// A null or empty list returns null rather than a response object.
		if(CollectionUtils.isEmpty(security)) {
			logger.debug("No changes to save");
			return null;	
		}
		ExtDirectResponse resp = new ExtDirectResponse();
		try {
			// Maps each meta object id to the security DTOs collected for it across all input
			// entries; each entry carries either a role or a user.
			Map<Long,List<MetaObjectSecurityDTO>> metaObjSecurityMap = new HashMap<>();
			for(MetaObjectSecurityDTO metaObjectSecurityDTO: security) {
				List<MetaObjectAndAccessDTO> accessDtos= metaObjectSecurityDTO.getMetaObjectAndAccessList() ;
				Role r = null;
				User u = null;
				// For each object the entry lists, a DTO is built with the role or user and the
				// requested access; an existing security row's id is copied in so that the later
				// save updates that row instead of adding one.
				if(CollectionUtils.isNotEmpty(accessDtos)) {
					for(MetaObjectAndAccessDTO metaObjectAndAccessDTO: accessDtos ) {
						List<MetaObjectSecurityDTO> secs = metaObjSecurityMap.get(metaObjectAndAccessDTO.getMetaObjectId());
						if(secs == null) {
							secs = new ArrayList<>();
						}
						MetaObjectSecurityDTO sec = new MetaObjectSecurityDTO();
						sec.setRole(metaObjectSecurityDTO.getRole());
						sec.setUser(metaObjectSecurityDTO.getUser());
						sec.setAccessPermission(metaObjectAndAccessDTO.getAccess());
						Long secId = null;
						if(metaObjectSecurityDTO.getRole() != null) {
							r = metaObjectSecurityDTO.getRole();
							secId = metaObjectSecurityRepository.findSecurityIdByMetaObjectAndRole(metaObjectAndAccessDTO.getMetaObjectId(), metaObjectSecurityDTO.getRole().getId());
						} else if(metaObjectSecurityDTO.getUser() != null) {
							u = metaObjectSecurityDTO.getUser();
							secId = metaObjectSecurityRepository.findSecurityIdByMetaObjectAndUser(metaObjectAndAccessDTO.getMetaObjectId(), metaObjectSecurityDTO.getUser().getId());
						}
						if(secId != null){
							sec.setId(secId);
						}
						secs.add(sec);
						metaObjSecurityMap.put(metaObjectAndAccessDTO.getMetaObjectId(),secs);
					}					
					// REPORT also takes in FOLDER rows, so folder shares of the same role or user
					// are checked too; other types use the business-object queries.
					List<MetaObjectSecurity> deletedSecurityList = new ArrayList<>();

					List<MetaObjectSecurity> securityList = null;
					List<Integer> objTypes = new ArrayList<>();
					objTypes.add(objType);
					if(objType==MetaObjectType.REPORT.getCode()) objTypes.add(MetaObjectType.FOLDER.getCode());

					if(r != null){
						if(objType==MetaObjectType.REPORT.getCode()){
							securityList = metaObjectSecurityRepository.findByRoleAndMetaObjectType(objTypes,r.getId());
						}
						else{
							securityList = metaObjectSecurityRepository.findBusinessObjectsByRole(r.getId());
						}						
					}
					else if(u != null){
						if(objType==MetaObjectType.REPORT.getCode()){
							securityList = metaObjectSecurityRepository.findByUserAndMetaObjectType(objTypes,u.getId());
						}else{
							securityList = metaObjectSecurityRepository.findBusinessObjectsByUser(u.getId());
						}						
					}
					// Rows whose object is not in the map are deleted, so unticking an object
					// revokes it; for CATEGORY, rows whose grandparent is a dataset or query
					// Domain are kept. The map builds up over entries, so ids added by earlier
					// entries also count as present.
					for(MetaObjectSecurity metaObjectSecurity : securityList){
						MetaObject metaObject = metaObjectSecurity.getMetaObject();
						if(!metaObjSecurityMap.containsKey(metaObject.getId())){
							if(objType==MetaObjectType.CATEGORY.getCode() && metaObject.getParent().getParent() instanceof Domain){
								Domain dm = (Domain) metaObject.getParent().getParent();
								if(dm!=null && (DATASET.equals(dm.getDomainType().getCode()) || QUERY.equals(dm.getDomainType().getCode()))) continue;
							}
							deletedSecurityList.add(metaObjectSecurity);
						}				
					}

					if(!deletedSecurityList.isEmpty()){
						metaObjectSecurityRepository.deleteAll(deletedSecurityList);
					}
				}
				else {
					// An entry with no access list revokes all of that role's or user's shares
					// among the matching objects; job objects are always skipped.
					List<Long> metaObjectIds = null;
					List<MetaObjectSecurity> secs = new ArrayList<>();
					if(metaObjectSecurityDTO.getRole() != null) {
						metaObjectIds = metaObjectRepository.getRoleShareMetaObjectIds(metaObjectSecurityDTO.getRole().getId());
						for(Long metaObjectId: metaObjectIds) {
							MetaObject metaObject = metaObjectRepository.getOne(metaObjectId);
							if(metaObject == null || metaObject.getObjType() == MetaObjectType.JOB.getCode()) continue;
							// Because && binds tighter than ||, this reads (REPORT and not a
							// business object, category or logical column) or (CATEGORY and parent
							// is a LogicalModel). For example, with objType REPORT a folder
							// passes, and a category does not.
							if((objType==MetaObjectType.REPORT.getCode()) && metaObject.getObjType()!=MetaObjectType.BUSINESS_OBJECT.getCode() && 
									metaObject.getObjType()!=MetaObjectType.CATEGORY.getCode() && metaObject.getObjType()!=MetaObjectType.LOGICAL_COLUMN.getCode() ||
									(objType == MetaObjectType.CATEGORY.getCode()) && metaObject.getParent() instanceof LogicalModel) {
								MetaObjectSecurity sec = metaObjectSecurityRepository.findByMetaObjectAndRole(metaObject, metaObjectSecurityDTO.getRole());
								secs.add(sec);
							}
						}
					} else if(metaObjectSecurityDTO.getUser() != null) {
						metaObjectIds = metaObjectRepository.getUserShareMetaObjectIds(metaObjectSecurityDTO.getUser().getId());
						for(Long metaObjectId: metaObjectIds) {
							MetaObject metaObject = metaObjectRepository.getOne(metaObjectId);
							if(metaObject == null || metaObject.getObjType() == MetaObjectType.JOB.getCode()) continue;
							// The user branch also skips categories inside dataset domains; the
							// role branch above has no such skip.
							if(metaObject.getObjType() == MetaObjectType.CATEGORY.getCode() && metaObject.getParent().getParent() instanceof Domain){
								Domain dm = (Domain) metaObject.getParent().getParent();
								if(dm!=null && DATASET.equals(dm.getDomainType().getCode())) continue;
							}
							if((objType==MetaObjectType.REPORT.getCode()) && metaObject.getObjType()!=MetaObjectType.BUSINESS_OBJECT.getCode() &&
									metaObject.getObjType()!=MetaObjectType.CATEGORY.getCode() && metaObject.getObjType()!=MetaObjectType.LOGICAL_COLUMN.getCode() ||
									(objType == MetaObjectType.CATEGORY.getCode()) && metaObject.getParent() instanceof LogicalModel) {
								MetaObjectSecurity sec = metaObjectSecurityRepository.findByMetaObjectAndUser(metaObject, metaObjectSecurityDTO.getUser());
								secs.add(sec);
							}
						}
					}
					if(CollectionUtils.isNotEmpty(secs)) {
						metaObjectSecurityRepository.deleteAll(secs);
					}
				}
			}

			// The map is turned into one list entry per meta object; the HashSet removes DTOs that
			// are equal by MetaObjectSecurityDTO's equals.
			List<MetaObjectSecurityListDTO> metaobjectListDTO = new ArrayList<>();
			Set<Long> secs = metaObjSecurityMap.keySet();
			for(Long metaObjectId: secs) {
				List<MetaObjectSecurityDTO> sec = metaObjSecurityMap.get(metaObjectId);
				Set<MetaObjectSecurityDTO> set = new HashSet<>(sec);
				MetaObjectSecurityListDTO metaobjectDTO = new MetaObjectSecurityListDTO();
				metaobjectDTO.setMetaObjectId(metaObjectId);
				metaobjectDTO.setSecurity(set);
				metaobjectListDTO.add(metaobjectDTO);
			}

			
			// Reports are saved one object at a time through mapUsersAndRolesToMO with subfolders
			// and tab mode on; any reply other than SUCCESS is thrown and ends up as the response
			// message.
			if(objType==MetaObjectType.REPORT.getCode()){
				for (Iterator<MetaObjectSecurityListDTO> iterator = metaobjectListDTO.iterator(); iterator.hasNext();) {
					MetaObjectSecurityListDTO metaObjectSecurityListDTO =  iterator.next();
					String success = mapUsersAndRolesToMO(metaObjectSecurityListDTO,true,true);
					logger.debug("Security for metaObjectId=>{}, message=>{}", metaObjectSecurityListDTO.getMetaObjectId(), success);
					if(!SUCCESS.equals(success)) throw new IllegalStateException(success);
				}
			}
			else if(objType==MetaObjectType.CATEGORY.getCode()){
				String success = mapUsersAndRolesToBO(metaobjectListDTO,true);
				logger.debug("Security for list of business objects, message=>{}", success);
				if(!SUCCESS.equals(success)) throw new IllegalStateException(success);
			}	
			resp.setMessage(SUCCESS);
		} catch (Exception e) {
			logger.error(EXCEPTION_OCCURED_IN_SYNC_PHYSICAL_TABLE_FROM_DB_METHOD, e);
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
		}
		return resp;
	}
	
	
	/**
	 * Shares a dataset with users and roles after checking index 4 of the caller's access array,
	 * and always records a DATASET audit.
	 */
	@ExtDirectMethod
	public String mapUsersAndRolesToDataSet(MetaObjectSecurityListDTO metaobjectDTO){
		String auditNote = "DataSet : Share : Failed";
		AuditChangeType auditType = AuditChangeType.FAILED;
		AuditModel auditModel = new AuditModel();
		String result = null;
		try {			
			AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(metaobjectDTO.getMetaObjectId());
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			if(!accessPermissions[4]) {
				throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
			}
			metaObjectService.mapUsersAndRolesToDataSet(metaobjectDTO);
			result = SUCCESS;
			auditNote = "DataSet :  Share : Success";
			auditType = AuditChangeType.SHARE;
			// On success the audit model's old data source id field holds the dataset's meta
			// object id.
			auditModel.setOldDataSourceId(metaobjectDTO.getMetaObjectId());
		} catch (Exception e) {
			logger.error("error in mapUsersAndRolesToReport", e);
			result=e.getMessage();
			// On failure the exception message becomes both the returned result and the audit
			// note.
			auditNote=result;
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DATASET, auditNote,auditType,metaobjectDTO.getMetaObjectId(),auditModel).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return result;
	}

	/**
	 * Saves users' and roles' access to one meta object; for reports and dashboards, index 4 of
	 * the access array must be true, otherwise it throws instead of returning a message.
	 */
	@ExtDirectMethod
	public String mapUsersAndRolesToMO(MetaObjectSecurityListDTO metaobjectDTO, Boolean applyToSubfolders, Boolean fromSecondAndThirdTab) throws UnAuthorizedOrbitActionException {
		AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(metaobjectDTO.getMetaObjectId());
		boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
		String result;
		if(aclSecurityDTO.getMetaObject().getObjType() == MetaObjectType.REPORT.getCode() || aclSecurityDTO.getMetaObject().getObjType() == MetaObjectType.DASHBOARD.getCode()) {
			if(!accessPermissions[4]) {
				throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
			}
		}
		
		// A null tab flag is treated as false; applyToSubfolders is passed on unchanged.
		if(fromSecondAndThirdTab == null)
			fromSecondAndThirdTab = false;

		try {
			metaObjectService.mapUsersAndRolesToMO(metaobjectDTO, applyToSubfolders,fromSecondAndThirdTab);
			result = SUCCESS;
		} catch (Exception e) {
			logger.error("error in mapUsersAndRolesToReport", e);
			result=e.getMessage();
		}
		return result;
	}

	/**
	 * Writes role and user security rows to business objects, replacing each object's whole set,
	 * or in tab mode saving each row on its own so that rows not listed stay.
	 */
	@ExtDirectMethod
	public String mapUsersAndRolesToBO(List<MetaObjectSecurityListDTO> modifiedBOs, Boolean fromSecondAndThirdTab){		
		String result=null;
		if(fromSecondAndThirdTab == null)
			fromSecondAndThirdTab = false;
		try{
			List<MetaObject> businessObjects = new ArrayList<>();
			for(MetaObjectSecurityListDTO temp: modifiedBOs) {
				MetaObject bo = metaObjectRepository.getOne(temp.getMetaObjectId());
				// Each business object needs either the SECURITY permission or index 3 of its
				// owning domain's access array; the first failure stops the loop and its message
				// is returned.
				if(!Boolean.TRUE.equals(SecurityUtils.getUserPermissions().get("SECURITY")) && !metaObjectService.getAccessPermissions(bo.getDomainFromMetaObject()).getAccessPermissions()[3]) {
					throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
				}
				// In tab mode, an empty security set clears all of the object's security and moves
				// on to the next object.
				if(fromSecondAndThirdTab && CollectionUtils.isEmpty(temp.getSecurity())) {
					bo.setMetaObjectSecurity(null);
					metaObjectRepository.save(bo);
					continue;
				}
				Set<MetaObjectSecurityDTO> security = temp.getSecurity();
				Set<MetaObjectSecurity> secs = new HashSet<>();
				for(MetaObjectSecurityDTO metaObjectSecurityDTO: security) {
					MetaObjectSecurity sec = null;
					// An existing row is looked up by role when a role is present and otherwise by
					// user; if none is found, a new row is created for this object.
					if(metaObjectSecurityDTO.getRole() != null) {
						sec = metaObjectSecurityRepository.findByMetaObjectAndRole(bo, metaObjectSecurityDTO.getRole());
					} else {
						sec = metaObjectSecurityRepository.findByMetaObjectAndUser(bo, metaObjectSecurityDTO.getUser());
					}
					if( sec == null){
						sec = new MetaObjectSecurity();
						sec.setMetaObject(bo); 
						sec.setRole(metaObjectSecurityDTO.getRole());
						sec.setUser(metaObjectSecurityDTO.getUser());
					}
					sec.setAccess(metaObjectSecurityDTO.getAccessPermission());
					if(!fromSecondAndThirdTab)
						secs.add(sec);
					else
						metaObjectSecurityRepository.save(sec);
				}
				// Outside tab mode the collected rows replace the object's set, and all objects
				// are saved together after the loop with saveAll.
				if(!fromSecondAndThirdTab){
					bo.setMetaObjectSecurity(secs);
					businessObjects.add(bo);
				}
			}
			if(!fromSecondAndThirdTab)
				metaObjectRepository.saveAll(businessObjects);
			result = SUCCESS;
		} catch (Exception e) {
			logger.error("error in mapUsersAndRolesToBO"+this, e);
			result=e.getMessage();
		}
		return result;
	}

	/**
	 * Saves a meta object's shared access after a permission check that depends on its type, and
	 * always records an audit whose action type follows that type.
	 */
	@ExtDirectMethod
	public String saveMetaObjectSecurity(MetaObjectSecurityListDTO modifiedBO) {
		String result = null;
		String auditNote = "DataSet : Share : Failed";
		AuditChangeType auditType = AuditChangeType.FAILED;
		AuditModel auditModel = new AuditModel();
		AuditActionType actionType = AuditActionType.DOMAIN;
		try {
			AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(modifiedBO.getMetaObjectId());
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			// Data sources need index 2, domains need index 3, and jobs need index 4 unless the
			// job is SEEDED and the user has ORBIT ADMIN ROLE; any other type is not checked here.
			if(aclSecurityDTO.getMetaObject().getObjType() == MetaObjectType.SQL_DATASOURCE.getCode()) {
				actionType = AuditActionType.DATASOURCE;
				if(!accessPermissions[2]) {
					throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
				}
			} else if(aclSecurityDTO.getMetaObject().getObjType() == MetaObjectType.JOB.getCode()) {
				actionType = AuditActionType.JOB;
				ConcurrentJob concurrentJob = (ConcurrentJob) aclSecurityDTO.getMetaObject();
				boolean byPassSharePermissionForAdminSeededJobs = false;
				if(concurrentJob.getJobType().equals(JobType.SEEDED) && SecurityUtils.isUserInRole("ORBIT ADMIN ROLE") ){
					byPassSharePermissionForAdminSeededJobs = true;
				}
				if(!byPassSharePermissionForAdminSeededJobs && !accessPermissions[4]) {
					throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
				}
			} 	
			else if(aclSecurityDTO.getMetaObject().getObjType() == MetaObjectType.DOMAIN.getCode()) {
				if(!accessPermissions[3]) {
					throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
				}
			} 
			// The caller's access array is joined with a trailing comma for the audit, for example
			// [true, false] becomes "true,false,".
			StringBuilder permissions = new StringBuilder();
			for (int i=0; i < accessPermissions.length; i++) {
				permissions.append(accessPermissions[i]).append(",");                    
			}
			auditModel.setPermissions(permissions.toString());
			
			metaObjectService.saveMetaObjectSecurity(modifiedBO);
			result = SUCCESS;
			auditType = AuditChangeType.UPDATE;
			auditNote = "DataSet : Share : Success";
		} catch (Exception e) {
			logger.error("error in saveMetaObjectSecurity"+this, e);
			result = e.getMessage();
		} 
		EventContext auditContext = new DataSetAuditTranslator(actionType, auditNote,auditType,modifiedBO.getMetaObjectId(),auditModel).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		return result;
	}

	/**
	 * Refreshes a physical model's metadata from its database; only connection and SQL errors are
	 * caught, and the audit is FAILED unless the sync returns normally.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectResponse syncPhysicalModelFromDB( Long physicalModelId) {
		String auditNote = "Domain Physical Object failed";
		AuditChangeType auditType = AuditChangeType.FAILED;
		AuditModel auditModel = new AuditModel();
		ExtDirectResponse resp = null;
		try {
			sqlMetaDataService.syncPhysicalModelWithDB(physicalModelId);

			resp = new ExtDirectResponse();
			resp.setMessage(SUCCESS);
     
			auditNote = "Domain Physical Object sync";
			auditType = AuditChangeType.REFRESHED;
			// On success the model id, as text, is stored as the audit model's old name.
			auditModel.setOldName(physicalModelId+"");
		} catch (DataSourceConnectionFailedException e) {
			logger.error("Exception occured in syncPhysicalModelWithDB method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
		} catch (SQLException e) {
			logger.error("Exception occured in syncPhysicalModelWithDB method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote,auditType,physicalModelId,auditModel).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return resp;
	}

	/**
	 * Refreshes a single physical table from the database, in the same way as the model-level
	 * sync, with the audit keyed on the table id.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectResponse syncPhysicalTableFromDB( Long physicalTableId) {
		String auditNote = "Domain Physical Object Table : Failed";
		AuditChangeType auditType = AuditChangeType.FAILED;
		ExtDirectResponse resp = null;
		try {
			sqlMetaDataService.syncPhysicalTableWithDB(physicalTableId);

			resp = new ExtDirectResponse();
			resp.setMessage(SUCCESS);
			auditNote = "Domain Physical Object Table : Success";
			auditType = AuditChangeType.REFRESHED;
		} catch (DataSourceConnectionFailedException e) {
			logger.error(EXCEPTION_OCCURED_IN_SYNC_PHYSICAL_TABLE_FROM_DB_METHOD, e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
		} catch (SQLException e) {
			logger.error(EXCEPTION_OCCURED_IN_SYNC_PHYSICAL_TABLE_FROM_DB_METHOD, e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote,auditType,physicalTableId,null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return resp;
	}

	/**
	 * Asks the service to create a business object from a physical table; any exception becomes an
	 * EXCEPTION response and a FAILED audit.
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public ExtDirectResponse createBusinessObjectFromSQLTable( Long physicalTableId) {
		String auditNote = "Domain Physical Object Create Bussiness Object : failure";
		AuditChangeType auditType = AuditChangeType.FAILED;
		AuditModel auditModel = new AuditModel();
		ExtDirectResponse resp = null;
		try {
			logger.debug(physicalTableId+"");

			metaObjectService.createBusinessObjectFromSQLTable(physicalTableId);
			resp = new ExtDirectResponse();
			resp.setMessage(SUCCESS);

			auditNote = "Domain Physical Object Create Bussiness Object : Success";
			auditType = AuditChangeType.INSERT;
			auditModel.setOldName(physicalTableId+"");
		} catch (Exception e) {
			logger.error("Exception occured in createBusinessObject method ", e);
			resp = new ExtDirectResponse();
			resp.setMessage(e.getMessage());
			resp.setType(EXCEPTION);
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote,auditType,physicalTableId,auditModel).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return resp;
	}

	/**
	 * Returns business objects shared with a role or a user, chosen by the first filter's field
	 * name; any other field gives null.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SECURITY)")
	public List<BusinessObjectDTO> getBusinessObjectByType(ExtDirectStoreReadRequest storeReadRequest) {
		List<BusinessObjectDTO> metaObjects = null;
		Long roleId = null,userId =null;
		String fieldName=null;
		if (CollectionUtils.isNotEmpty(storeReadRequest.getFilters())){
			fieldName = storeReadRequest.getFilters().get(0).getField();
		}
		// Role and user ids come from NumericFilter values; only the first filter is ever read.
		if(StringUtils.equalsIgnoreCase("metaDataSecurityRoleId", fieldName)) {
			NumericFilter roleIdFilter = (NumericFilter) storeReadRequest.getFirstFilterForField(fieldName);
			roleId = roleIdFilter.getValue().longValue();
		} else if(StringUtils.equalsIgnoreCase("metaDataSecurityUserId", fieldName)) {
			NumericFilter userIdFilter = (NumericFilter) storeReadRequest.getFirstFilterForField(fieldName);
			userId = userIdFilter.getValue().longValue();
		}

		try {
			if(StringUtils.equalsIgnoreCase("metaDataSecurityRoleId", fieldName)) {
				metaObjects = metaObjectRepository.findAllBusinessObjectByRole(roleId);
			} else if(StringUtils.equalsIgnoreCase("metaDataSecurityUserId", fieldName)) {
				metaObjects = metaObjectRepository.findAllBusinessObjectByUser(userId);
			}
		} catch (Exception e) {
			logger.error("error in getBusinessObjectByRole", e);
		}
		return metaObjects;
	}

	/**
	 * Same repository query as getAllBusinessObjects, but guarded only by the SECURITY authority
	 * annotation; an error returns null.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).SECURITY)")
	public List<BusinessObjectDTO> getAllOwnedBusinessObjects() {
		List<BusinessObjectDTO> metaObjects = null;
		try {
			metaObjects = metaObjectRepository.findAllBusinessObjects();
		} catch (Exception e) {
			logger.error(EXCEPTION_OCCURED_IN_SYNC_PHYSICAL_TABLE_FROM_DB_METHOD, e);
		}
		return metaObjects;
	}

	/**
	 * For the JOB code only seeded jobs are returned; every other code lists all objects of that
	 * type, and an error returns null.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public List<MetaObjectModelDTO> getAllMetaObjectsByTenant(@RequestParam(value = "objType", required = true) int objType) {
		List<MetaObjectModelDTO> metaObjects = null;
		try {
			if(objType == MetaObjectType.JOB.getCode()) {
				metaObjects = metaObjectRepository.findSeededJobs();
			} else {
				metaObjects = metaObjectRepository.findAllMetaObjectsByObjType(objType);
			}
		} catch (Exception e) {
			logger.error(EXCEPTION_OCCURED_IN_SYNC_PHYSICAL_TABLE_FROM_DB_METHOD, e);
		}
		return metaObjects;
	}
	
	/**
	 * Gathers the custom jobs the logged-in user owns or has been given through a direct share or
	 * through a role.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
	public ExtDirectStoreResult<CustomJobOrReportDTO> getAllCustomJobs() {
		User user = SecurityUtils.loggedInUser();
		Set<CustomJobOrReportDTO> metaObjects = new HashSet<>();
		try {
			Long userId = user.getId();
			// Role ids come from the user's own roles and from the roles of each of their groups,
			// so the same id can appear twice.
			List<Long> roleIds = new ArrayList<>();
			Set<Role> userRoles = user.getRoles();
			for(Role role : userRoles) {
				roleIds.add(role.getId());
			}
			Set<Group> userGroups = user.getGroups();
			for(Group group: userGroups) {
				Set<Role> groupRoles = group.getRoles();
				for(Role role : groupRoles) {
					roleIds.add(role.getId());
				}
			}
			
			// Results go into a HashSet, so a job found both as owned and as shared appears once
			// if the DTOs compare equal.
			metaObjects.addAll(metaObjectRepository.findCustomJobs(userId));
			List<CustomJobOrReportDTO> sharedCustomJobsByUser = metaObjectRepository.findSharedCustomJobsByUser(userId);
			List<CustomJobOrReportDTO> sharedCustomJobsByRoles = null;
			// The role-share query is skipped when the user has no roles at all.
			if(CollectionUtils.isNotEmpty(roleIds)) {
				sharedCustomJobsByRoles = metaObjectRepository.findSharedCustomJobsByRole(userId, roleIds);
			}
			metaObjects.addAll(sharedCustomJobsByUser);
			if(sharedCustomJobsByRoles != null) {
				metaObjects.addAll(sharedCustomJobsByRoles);
			}
		} catch (Exception e) {
			logger.error("Exception occured in getAllCustomJobs method ", e);
		}
		return new ExtDirectStoreResult<>(metaObjects);
	}

	/**
	 * Returns the report access flags that the service computes, for the client to enable or
	 * disable actions.
	 */
	@ExtDirectMethod
	public boolean[] getACLPermissions(Long metaObjectId){
		return metaObjectService.getReportAccessPermissions(metaObjectId);
	}

	@ExtDirectMethod
	public boolean[] getDatasetACLPermissions(Long metaObjectId){
		return metaObjectService.getDatasetAccessPermissions(metaObjectId);
	}
	
	@ExtDirectMethod
	public boolean[] getDomainACLPermissions(Long metaObjectId){
		return metaObjectService.getDomainAccessPermissions(metaObjectId);
	}
	@ExtDirectMethod
	public boolean[] getMetaObjectACLPermissions(Long metaObjectId){
		return metaObjectService.getMetaObjectAccessPermissions(metaObjectId);
	}
	
	
	/**
	 * Lists folders, jobs, data sources, domains and datasets owned by a user; only the user
	 * themselves or a holder of SECURITY gets anything, everyone else an empty list.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MetaObjectDTO> getFoldersByUser(@RequestParam(value = "userId", required = true) Long userId) {
		if(!userId.equals(SecurityUtils.loggedInUser().getId()) && !Boolean.TRUE.equals(SecurityUtils.getUserPermissions().get("SECURITY"))) {
			return new ExtDirectStoreResult<>(new ArrayList<MetaObjectDTO>());
		}
		List<MetaObjectDTO> dataSources = metaObjectRepository.findByTypeAndUser(userId, new Class[] {Folder.class, ConcurrentJob.class, SqlDataSource.class});
		List<MetaObjectDTO> domains = metaObjectRepository.findUserOwnDomains(userId);
		List<MetaObjectDTO> dataSets = metaObjectRepository.findUserDataSets(userId);
		// Domains and datasets are tagged before they are appended, so the client can tell them
		// apart by the dataset flag.
		populateDomainAndDataSetProp(domains, dataSets);
		dataSources.addAll(domains);
		dataSources.addAll(dataSets);
		return new ExtDirectStoreResult<>(dataSources);
	}
	
	/**
	 * Gives every domain DTO one shared map with dataset false and every dataset DTO another with
	 * dataset true, and sets the type of both to DOMAIN.
	 */
	private void populateDomainAndDataSetProp(List<MetaObjectDTO> domains, List<MetaObjectDTO> dataSets){
		HashMap<String,Object> hm = new HashMap<>();
		hm.put(DATASET, false);
		domains.stream().forEach(ds-> {ds.setProperties(hm);  ds.setObjType(MetaObjectType.DOMAIN.getCode());});
		
		HashMap<String,Object> hmds = new HashMap<>();
		hmds.put(DATASET, true);
		dataSets.stream().forEach(ds-> {ds.setProperties(hmds);  ds.setObjType(MetaObjectType.DOMAIN.getCode());});
	
	}
	
	
	/**
	 * Turns type codes into entity classes: REPORT, CATEGORY, FOLDER and JOB map to a class, any
	 * other code is ignored, and the classes go to the repository's findByType.
	 */
	@SuppressWarnings("unchecked")
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MetaObjectDTO> getMetaObjectsByType(@RequestParam(value = "metaObjTypes", required = true) List<Long> metaObjTypes) {
		List<Class> classTypes = new ArrayList<>();
		for(Long objtype: metaObjTypes){
			if(objtype == MetaObjectType.REPORT.getCode()){
				classTypes.add(Report.class);
			}
			if(objtype == MetaObjectType.CATEGORY.getCode()){
				classTypes.add(Category.class);
			}
			if(objtype == MetaObjectType.FOLDER.getCode()){
				classTypes.add(Folder.class);
			}
			if(objtype == MetaObjectType.JOB.getCode()){
				classTypes.add(ConcurrentJob.class);
			}
		}		
		List<MetaObjectDTO> dataSources = metaObjectRepository.findByType(classTypes);
		return new ExtDirectStoreResult<>(dataSources);
	}
	
	/**
	 * Deletes a job inside a transaction once index 2 of the caller's access array is true,
	 * leaving the unscheduling and removal to ConcurrentJobService.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
	@Transactional
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
	public void deleteJob(Long jobId) throws UnAuthorizedOrbitActionException, SchedulerException {
		boolean[] accessPermissions = metaObjectService.getAccessPermissions(jobId).getAccessPermissions();
		if(!accessPermissions[2]) {
			throw new UnAuthorizedOrbitActionException(UNAUTHORIZED);
		}
		concurrentJobService.deleteConcurrentJob(jobId);
	}
	
	/**
	 * Builds the path from the root down to one object as nested Nodes, with the object as the
	 * only leaf.
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	public Node getMetadataHierarchy(@RequestParam(value = "metaObjectId", required = true) Long metaObjectId, @RequestParam(value = "categoryId", required = false) Long categoryId) {
		MetaObject metaObject = metaObjectRepository.getOne(metaObjectId);
		Node node = null;
		if(metaObject != null) {
			IMetaObject mo = null;
			node = new Node(metaObject);
			node.setLeaf(true);
			// A positive categoryId makes that category the object's parent in the path; for
			// example, column C with category K under model M gives M, then K, then C.
			if(categoryId != null && categoryId > 0) {
				mo = metaObjectRepository.getOne(categoryId);
			} else {
				mo = metaObject.getParent();
			}
			// Each loop turns the current node into the only child of a new parent node until
			// there is no parent left, so the node returned is the root.
			while(mo != null) {
				Node pNode = new Node(mo);
				pNode.addChildren(node);
				mo = mo.getParent();
				node = pNode;
			}
			node.setExpanded(true);
			node.setLoaded(true);
		}
		return node;
	}
	
	/**
	 * Gathers what the client needs to build a query from a base report: name, description,
	 * business object, the logical model's query executor and properties, filters and columns.
	 */
	@ExtDirectMethod
	public ReportDataSourceDTO getReportDataSource(Long baseReportId){
		logger.debug("Getting base report definition. baseReportId=>{}", baseReportId);
		ReportDataSourceDTO reportDataSourceDTO = new ReportDataSourceDTO();
		Report baseReport = (Report) metaObjectRepository.getOne(baseReportId);
		reportDataSourceDTO.setName(baseReport.getDefaultLocaleName());
		reportDataSourceDTO.setDescription(baseReport.getDefaultLocaleDescription());
		Category businessObject = baseReport.getBusinessObject();
		reportDataSourceDTO.setBusinessObjectId(businessObject.getId());
		LogicalModel logicalModel = (LogicalModel) businessObject.getParent();
		reportDataSourceDTO.setQueryExecutorName(logicalModel.getQueryExecName());		
		// The map from getProperties is filled in place with the executor name, the gllov property
		// and the merged filters.
		Map<String, Object> props = logicalModel.getProperties();
		props.put("qen", logicalModel.getQueryExecName());
		props.put("gllov", logicalModel.getProperty("gllov"));
		@SuppressWarnings("unchecked")
		List<LogicalModelFilter> lmFilters =(List<LogicalModelFilter>) logicalModel.getProperties().get("filters");
		if(lmFilters==null){
			lmFilters = new ArrayList<>();
		}
		lmFilters.addAll(metaObjectService.getBaseReportFilters(baseReport));
		props.put("filters", lmFilters);
		reportDataSourceDTO.setLogicalModelProperties(props);
					
		reportDataSourceDTO.setColumns(getBaseReportColumns(baseReport));
		return reportDataSourceDTO;
	}
	
	/**
	 * Turns a report's columns into ClientSelections, leaving out CONDITION columns and, once they
	 * are built, any whose dimension is CALCULATION.
	 */
	private List<ClientSelection> getBaseReportColumns(Report baseReport) {
		List<ClientSelection> basReportColumns = new ArrayList<>();
		for (ReportColumn reportColumn : baseReport.getColumns()) {
			if(reportColumn.getDimensionType()!=DimensionType.CONDITION){
					ClientSelection clientSelection = new ClientSelection();
					// Aggregation codes and dimension names are upper-cased, so the CALCULATION
					// check below compares against the upper-case form.
					clientSelection.setAggregation(reportColumn.getAggregationType().getCode().toUpperCase());
					clientSelection.setName(reportColumn.getDefaultLocaleName());
					clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
					clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
					if(reportColumn.getCategory()!=null){
						clientSelection.setCategoryId(reportColumn.getCategory().getId());
						clientSelection.setCategoryName(reportColumn.getCategory().getDefaultLocaleName());
					}
					if(reportColumn.getLogicalColumn()!=null){
						clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
					}
					clientSelection.setFormula(reportColumn.getExpression());
					clientSelection.setProperties(reportColumn.getProperties());
					
					@SuppressWarnings("unchecked")
					Map<String, Object> childProperties = reportColumn.getChildProperties();
					clientSelection.setChildProperties(childProperties);
					if(reportColumn.getLogicalColumn()!=null){
						// The linked logical column's properties are sent as previous properties,
						// so the client can compare them with the column's own.
						clientSelection.setPreviousProperties(reportColumn.getLogicalColumn().getProperties());
					}
					if(clientSelection.getDimension().equalsIgnoreCase("CALCULATION")){
						continue;
					}
					basReportColumns.add(clientSelection);
				
			}	
		}
		return basReportColumns;
	}
	
	
	/**
	 * Lists a base report's angles for its creator or for a user who passes hasSecurity; anyone
	 * else gets an OrbitMetadataException.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<INode> getReportAngles(Long baseReportId) throws  OrbitMetadataException{
		Report report = (Report) metaObjectRepository.getOne(baseReportId);
		boolean reportSecurity = (long) report.getCreatedBy() == SecurityUtils.loggedInUser().getId();
		if(!reportSecurity){
			reportSecurity = metaObjectService.hasSecurity(baseReportId);
			logger.debug("Report security=>{}", reportSecurity);
		}
		if(!reportSecurity){
			throw new OrbitMetadataException("You do not have access to report");
		}
		logger.debug("Getting base report columns. baseReportId=>{}", baseReportId);
		List<INode> result =  metaObjectService.getReportAngles(report);
		return new ExtDirectStoreResult<>(result);
	}
	
	/**
	 * Returns the repository's count of angles that the given user has for the base report.
	 */
	@ExtDirectMethod
	public Integer getReportAnglesByUserId(Long baseReportId, Long userId){
		return metaObjectRepository.getCountOfReportAngles(baseReportId, userId);
	}
	@ExtDirectMethod
	public Boolean isReportOwnerShareAngles(Long baseReportId, String baseReportOwner){
		return metaObjectService.isReportOwnerShareAngles(baseReportId, baseReportOwner);
	}
}
