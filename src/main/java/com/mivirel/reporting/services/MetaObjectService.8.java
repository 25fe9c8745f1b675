package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDomain;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransFolder;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransJob;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReport;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.dto.ChangedColumnPropertiesDTO;
import com.mivirel.reporting.dto.LogicalRelationshipDTO;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.impl.DomainIdNullException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.exceptions.BusinessObjectNotExistException;
import com.mivirel.reporting.services.exceptions.DoNotOverrideException;
import com.mivirel.reporting.services.exceptions.InvalidFileUplaodException;
import com.mivirel.reporting.services.exceptions.LogicalColumnNotExistException;
import com.mivirel.reporting.services.exceptions.LogicalModelNotExistException;
import com.mivirel.reporting.services.exceptions.MetaObjectNotFoundException;
import com.mivirel.reporting.services.util.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private ExportImportDomainService exportImportDomainService;

	@Autowired
	private ExportImportJobService exportImportJobService;

	@Autowired
	private XStreamSerializationServiceImpl xStreamSerializationServiceImpl;

	@Autowired
	private ExportImportReportService exportImportReportService;

	private LogicalModel createOrupdateLogicalTables(LogicalModel logicalModel, List<LogicalTableDTO> logicalTables,
			List<LogicalRelationshipDTO> logicalRelations, boolean fromDataset) {
		Iterator<LogicalTableDTO> iterator = logicalTables.iterator();
		while (iterator.hasNext()) {
			LogicalTableDTO logicaltableDTO = iterator.next();
			List<PropertiesNodeDTO> changedNodes = logicaltableDTO.getChangedNodes();
			List<String> newCols = logicaltableDTO.getNewColumns();
			List<Long> rmvedCols = logicaltableDTO.getRemovedColumns();
			List<PropertiesNodeDTO> rmvedAttrs = logicaltableDTO.getRemovedAttributes();
			LogicalTable logicalTable = null;
			long id = logicaltableDTO.getLongId();
			if (id > 0) {
				logicalTable = logicalModel.findLogicalTable(id);
				if (logicalTable != null) {
					logicalTable.setProperty("position", logicaltableDTO.getPosition());
				}
			} else {
				SqlPhysicalTable sqlPhysicalTable = (SqlPhysicalTable) metaObjectRepository
						.getOne(logicaltableDTO.getPhysicalObjectId());
				logicalTable = new LogicalTable(logicalModel, sqlPhysicalTable);

				LocalizedString nameMap = logicalTable.getName();
				String text = nameMap.getLocaleStringMap().get("en");
				String newText = logicaltableDTO.getText();
				if (!text.equals(newText)) {
					logicalTable.setProperty("name", new LocalizedString("en", newText));
					logger.debug("Node name changed from=>{} to=>{}", text, newText);
				}

				List<IMetaObject> sqlPhysicalColumns = sqlPhysicalTable.getChildren();
				Iterator<IMetaObject> columnIterator = sqlPhysicalColumns.iterator();
				while (columnIterator.hasNext()) {
					SqlPhysicalColumn sqlPhysicalColumn = (SqlPhysicalColumn) columnIterator.next();
					if (rmvedCols != null && rmvedCols.contains(sqlPhysicalColumn.getId())) {
						rmvedCols.remove(sqlPhysicalColumn.getId());
						continue;
					}
					LogicalColumn lc = new LogicalColumn();
					lc.setPhysicalColumn(sqlPhysicalColumn);
					lc.setInheritedMetaObject(sqlPhysicalColumn);
					lc.setParent(logicalTable);
					logicalTable.addLogicalColumn(lc);
				}
				logicalTable.setProperty("position", logicaltableDTO.getPosition());

				logicalTable = (LogicalTable) metaObjectRepository.save(logicalTable);
				logger.debug("Inserted logical Object Id=>{}", logicalTable.getId());
				logicalModel.addLogicalTable(logicalTable);

				Iterator<LogicalRelationshipDTO> relationIterator = logicalRelations.iterator();
				while (relationIterator.hasNext()) {
					LogicalRelationshipDTO logicalRelationshipDTO = relationIterator.next();
					if (id > 0) {
						continue;
					}
					if (logicalRelationshipDTO.getFromTable() != null && id == logicalRelationshipDTO.getFromTable()) {
						logicalRelationshipDTO.setFromTable(logicalTable.getId());
					}
					if (logicalRelationshipDTO.getToTable() != null && id == logicalRelationshipDTO.getToTable()) {
						logicalRelationshipDTO.setToTable(logicalTable.getId());
					}
				}
			}
			try {
				if (CollectionUtils.isNotEmpty(logicaltableDTO.getChangedColumnProperties())) {

					List<LogicalColumn> changedColumns = new ArrayList<LogicalColumn>();

					for (ChangedColumnPropertiesDTO changedColumnProperties : logicaltableDTO
							.getChangedColumnProperties()) {
						LogicalColumn changedCol = logicalTable
								.findLogicalColumn(changedColumnProperties.getId());

						changedCol.getProperties();
						changedCol.setDefaultLocaleName(
								(String) changedColumnProperties.getChangedProperties().get("name"));
						changedCol.setDefaultLocaleDescription(
								(String) changedColumnProperties.getChangedProperties().get("description"));

						changedCol.setProperty("hdn",
								(Boolean) changedColumnProperties.getChangedProperties().get("hdn"));
						changedCol.setProperty("INDEXED",
								(Boolean) changedColumnProperties.getChangedProperties().get("INDEXED"));

						changedColumns.add(changedCol);
					}
					metaObjectRepository.saveAll(changedColumns);
				}
			} catch (Exception e) {
				logger.error("Error when updating logical column properties for dataset", e);
			}

			if (logicalModel.getPhysicalModel() == null) {
				logicalModel.setPhysicalModel(logicalTable.getPhysicalTable().getPhysicalModel());
			}
			if (CollectionUtils.isNotEmpty(changedNodes) || CollectionUtils.isNotEmpty(newCols)
					|| CollectionUtils.isNotEmpty(rmvedCols) || CollectionUtils.isNotEmpty(rmvedAttrs)) {

				// a newly created table: map the physical ids sent by the client to the new logical ids
				if (id < 0) {
					Map<Long, Long> idMap = new HashMap<Long, Long>();
					Long logicalTableId = logicalTable.getId();
					idMap.put(logicaltableDTO.getPhysicalObjectId(), logicalTableId);
					for (LogicalColumn lc : logicalTable.getLogicalColumns()) {
						idMap.put(lc.getPhysicalColumn().getId(), lc.getId());
					}

					changedNodes = updateOldIdswithNewIds(logicalTableId, changedNodes, idMap);
					rmvedAttrs = updateOldIdswithNewIds(logicalTableId, rmvedAttrs, idMap);

					List<Long> removedCols = new LinkedList<Long>();
					if (rmvedCols != null) {
						for (Long rmvedId : rmvedCols) {
							removedCols.add(idMap.get(rmvedId));
						}
					}
					rmvedCols = removedCols;

				}
				saveMetaObjectProperties(changedNodes, rmvedAttrs, rmvedCols, newCols);
			}
		}
		return logicalModel;
	}

	@Transactional
	public void attachParentMetaObject(Long[] toObjectIds, Long parentMOId) {
		MetaObject parentMO = metaObjectRepository.getOne(parentMOId);
		List<MetaObject> saveMetaObjects = new LinkedList<MetaObject>();
		if (parentMO != null) {
			for (Long objId : toObjectIds) {
				MetaObject toMetaObject = metaObjectRepository.getOne(objId);
				toMetaObject.setParentMetaObject(parentMO);
				saveMetaObjects.add(toMetaObject);
			}
		}
		metaObjectRepository.saveAll(saveMetaObjects);
	}

	@Transactional
	public void detachParentMetaObject(Long[] toObjectIds) {
		for (Long objId : toObjectIds) {
			MetaObject toMetaObject = metaObjectRepository.getOne(objId);
			toMetaObject.setParentMetaObject(null);
			metaObjectRepository.save(toMetaObject);
		}
	}

	/**
	 * Main method used for exporting to xml any type of objects (Domain,
	 * Report, Folder and Job)
	 *
	 * @param id
	 * @param fileName
	 *            name of file to be created
	 * @throws MetaObjectNotFoundException
	 *             if metaobject is not found
	 * @throws InvalidFileUplaodException
	 *             if the object type cannot be exported
	 * @throws IOException
	 */
	public void exportMetaObject(Long id, String fileName, boolean zipExport)
			throws MetaObjectNotFoundException, InvalidFileUplaodException, IOException {
		MetaObject metaobject = null;
		Integer objectType = null;

		if (StringUtils.isBlank(fileName)) {
			logger.debug("File Name is empty {}", fileName);
			return;
		}

		// check metaobject existence
		if (id > 0) {
			metaobject = metaObjectRepository.getOne(id);
			objectType = metaobject.getObjType();
		}

		if (metaobject == null) {
			logger.debug("Meta Object is null {}", fileName);
			throw new MetaObjectNotFoundException("Metaobject not found");
		}

		// check for Domain
		if (objectType == MetaObjectType.DOMAIN.getCode()) {
			Domain domain = (Domain) metaObjectRepository.getOne(id);
			TransDomain tDomain = exportImportDomainService.convertToTransDomain(domain);
			xStreamSerializationServiceImpl.saveStream(tDomain, fileName, zipExport);
		}
		// check for Report
		else if (objectType == MetaObjectType.REPORT.getCode()) {
			Report report = (Report) metaObjectRepository.getOne(id);
			TransReport tReport = exportImportReportService.convertToTransReport(report, true);
			xStreamSerializationServiceImpl.saveStream(tReport, fileName, zipExport);
		}
		// check for Folder
		else if (objectType == MetaObjectType.FOLDER.getCode()) {
			Folder folder = (Folder) metaObjectRepository.getOne(id);
			TransFolder transFolder = exportImportReportService.convertToTransFolder(folder, true);
			xStreamSerializationServiceImpl.saveStream(transFolder, fileName, zipExport);
		}
		// check for Job
		else if (objectType == MetaObjectType.JOB.getCode()) {
			ConcurrentJob job = (ConcurrentJob) metaObjectRepository.getOne(id);
			TransJob transJob = exportImportJobService.convertToTransJob(job);
			xStreamSerializationServiceImpl.saveStream(transJob, fileName, zipExport);
		} else {
			logger.debug("Exporting metaobject type is not implemented for object type = {}", objectType);
			throw new InvalidFileUplaodException("Invalid file uploaded.");
		}

	}

	/**
	 * Main method used for importing from xml any type of objects (Report,
	 * Folder, Domain and Job). It is responsible of importing similar object
	 * that was exported into xml
	 *
	 * @param fileName
	 *            name of the imported file
	 * @param replace
	 *            whether an object already existing in the database is overwritten
	 * @return the meta object
	 * @throws JobExecutionException
	 *             wrapping any failure, including an existing object when
	 *             replace is not set
	 */
	@Transactional
	public MetaObject importMetaObject(String fileName, Boolean replace)
			throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException,
			DoNotOverrideException, LogicalColumnNotExistException, JobExecutionException {
		MetaObject metaObject = null;
		try{
		TransMetaObject transMetaObject = (TransMetaObject) (xStreamSerializationServiceImpl
				.getObjectUsingFileName(fileName));
		logger.debug("In importMetaObject method, transMetaObject is {}", transMetaObject.getObjectKey());
		MetaObject metaObjectFromDB = metaObjectRepository.findByObjectKey(transMetaObject.getObjectKey());
		logger.debug("In importMetaObject method, metaObjectFromDB is {}", metaObjectFromDB);

		int objType = transMetaObject.getObjType();
		String metaObjectName = "MetaObject";

		if (objType == MetaObjectType.REPORT.getCode() || objType == MetaObjectType.FOLDER.getCode()) {
			logger.debug("In importMetaObject method, importing object type  is  report");
			metaObjectName = "Report(s)";
		} else if (objType == MetaObjectType.DOMAIN.getCode()) {
			logger.debug("In importMetaObject method, importing object type  is  domain");
			metaObjectName = "Domain";
		} else if (objType == MetaObjectType.JOB.getCode()) {
			logger.debug("In importMetaObject method, importing object type  is  domain");
			metaObjectName = "Job";
		}

		boolean isExist = (metaObjectFromDB != null);
		if (objType != MetaObjectType.FOLDER.getCode() && isExist && !replace) {
			throw new DoNotOverrideException(metaObjectName + " already exist. "
					+ "Please check replace to overwrite " + metaObjectName.toLowerCase());
		}
		if (objType == MetaObjectType.REPORT.getCode()) {
			metaObject = exportImportReportService.saveReportAndClearCahce((TransReport) transMetaObject, replace,
					!isExist);
		} else if (objType == MetaObjectType.FOLDER.getCode()) {
			logger.debug("In importMetaObject method, importing object type  is  folder");
			metaObject = exportImportReportService.saveFolder((TransFolder) transMetaObject, replace);
		} else if (objType == MetaObjectType.DOMAIN.getCode()) {
			metaObject = exportImportDomainService.convertToDomain((TransDomain) transMetaObject);
		} else if (objType == MetaObjectType.JOB.getCode()) {
			metaObject = exportImportJobService.convertToJob((TransJob) transMetaObject);
		}
		if(metaObject!=null) {
			logger.debug("In importMetaObject method, constructed metaobject from xml is  is {}", metaObject.getObjectKey());
		}
		return metaObject;
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}
	}

	private void updateChangedProperties(List<PropertiesNodeDTO> changedNodes,
			List<PropertiesNodeDTO> removeAttrsList, ClientReport clientReport, Report savedReport) {

		if (changedNodes != null && !changedNodes.isEmpty()) {
			Map<Long, String> interMediateMap = new HashMap<Long, String>();
			Map<String, Long> idMap = new HashMap<String, Long>();
			ClientQueryModel queryModel = clientReport.getClientQueryModel();
			if (queryModel != null) {
				for (ClientSelection column : queryModel.getSelections()) {
					if (column.getReportColumnId() < 0 && column.getCategoryId() != null
							&& column.getLogicalColumnId() != null) {
						interMediateMap.put(column.getReportColumnId(),
								column.getCategoryId() + "~" + column.getLogicalColumnId());
					} else {
						interMediateMap.put(column.getReportColumnId(), column.getFormula());
					}
				}
			}

			List<ReportColumn> reportCols = savedReport.getColumns();
			for (ReportColumn reportColumn : reportCols) {
				if (StringUtils.isNotBlank(reportColumn.getExpression())) {
					idMap.put(reportColumn.getExpression(), reportColumn.getId());
				} else {
					idMap.put(reportColumn.getCategory().getId() + "~" + reportColumn.getLogicalColumn().getId(),
							reportColumn.getId());
				}
			}

			for (PropertiesNodeDTO cnode : changedNodes) {
				Long cnodeId = cnode.getId();
				if (cnodeId < 0) {
					cnode.setId(idMap.get(interMediateMap.get(cnodeId)));
				}
			}
			for (PropertiesNodeDTO cnode : removeAttrsList) {
				Long cnodeId = cnode.getId();
				if (cnodeId < 0) {
					cnode.setId(idMap.get(interMediateMap.get(cnodeId)));
				}
			}
		}

		saveMetaObjectProperties(changedNodes, removeAttrsList, null, null);

	}

	/**
	 * @param metaObjectId
	 * @return boolean array of 9 size representing access permissions
	 */
	public boolean[] getReportAccessPermissions(Long metaObjectId) {
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}

	/**
	 * @param metaObjectId
	 * @return boolean array of 9 size representing access permissions
	 */
	public boolean[] getDatasetAccessPermissions(Long metaObjectId) {
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}

	public boolean[] getDomainAccessPermissions(Long metaObjectId) {
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}

	public boolean[] getMetaObjectAccessPermissions(Long metaObjectId) {
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}


	public AclSecurityDTO getAccessPermissions(MetaObject metaObject) {

		User user = SecurityUtils.loggedInUser();
		Long userId = user.getId();

		/*
		 * see if the logged in user is the owner, if so, nothing more to do
		 * just return full access permissions
		 */
		AclSecurityDTO aclSecurityDTO = new AclSecurityDTO();
		aclSecurityDTO.setMetaObject(metaObject);

		boolean[] accessPermissions;
		if (metaObject != null && metaObject.getCreatedBy() == userId.longValue()) {
			logger.debug("Getting access permissions for metaObject=>{}", metaObject.getId());
			accessPermissions = new boolean[] { true, true, true, true, true, true, true, true, true };
			aclSecurityDTO.setAccessPermissions(accessPermissions);
			return aclSecurityDTO;
		} else {
			// get user roles
			List<Long> roleIds = new ArrayList<Long>();
			Set<Role> userRoles = user.getRoles();
			for (Role role : userRoles) {
				roleIds.add(role.getId());
			}

			// get user group's roles

			Set<Group> userGroups = user.getGroups();
			for (Group group : userGroups) {
				Set<Role> groupRoles = group.getRoles();
				for (Role role : groupRoles) {
					roleIds.add(role.getId());
				}
			}

			accessPermissions = new boolean[] { false, false, false, false, false, false, false, false, false };

			// get user meta object access permissions
			List<Integer> accessList = null;
			if (metaObject != null) {
				accessList = metaObjectRepository.findMetaObjectAccessPermissionByUserAndMetaObject(userId,
						metaObject.getId());
				for (Integer aclSum : accessList) {
					accessPermissions = Util.populateAccessPermissions(aclSum, accessPermissions);
				}
			}

			// get role metaobject access permissions
			if (CollectionUtils.isNotEmpty(roleIds) && metaObject != null) {
				accessList = metaObjectRepository.findMetaObjectAccessPermissionByRolesAndMetaObject(userId, roleIds,
						metaObject.getId());
				for (Integer aclSum : accessList) {
					accessPermissions = Util.populateAccessPermissions(aclSum, accessPermissions);
				}
			}
		}
		aclSecurityDTO.setAccessPermissions(accessPermissions);
		return aclSecurityDTO;
	}

	/**
	 * Loads the metaobject by id and resolves the logged in user's access
	 * permissions on it.
	 *
	 * @param metaObjectId
	 * @return the metaobject together with its access permissions
	 */
	public AclSecurityDTO getAccessPermissions(Long metaObjectId) {

		MetaObject metaObject = metaObjectRepository.getOne(metaObjectId);
		return getAccessPermissions(metaObject);
	}
}
