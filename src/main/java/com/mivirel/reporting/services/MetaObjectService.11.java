package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.business.types.TemplateType;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.TemplateDTO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.ReportStatisticsRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.MetaObjectNotFoundException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.TemplateCodeAlreadyExistException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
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
	private TemplateRepository templateRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ReportStatisticsRepository reportStatisticsRepository;

	@Transactional
	public boolean deleteLogicalColumnDependents(LogicalColumn column) {
		boolean isSaveLogicalModel = false;
		if (column == null) {
			return isSaveLogicalModel;
		}
		// The column's parent must be a logical table whose parent is the logical model; any other
		// layout fails this cast.
		LogicalModel model = (LogicalModel) column.getParent().getParent();
		// Report columns built on this column are cleared before the column is taken out of
		// categories and relationships.
		deleteLogicalColumnReportDependencies(column);

		// Checking the logical column is exist on business object or not and removing from business object
		List<Category> categories = model.getCategories();
		for (Category category : categories) {
			logger.debug("Checking column exist or not in business object=>{}", category.getDefaultLocaleName());
			removeColumnFromCategrory(category, column);
		}

		logger.debug("Checking column exist in any relationship of logical model=>{}", model.getDefaultLocaleName());
		List<LogicalRelationship> relations = model.getLogicalRelationships();
		List<LogicalRelationship> relationsList = new ArrayList<>();

		for (LogicalRelationship logicalRelationship : relations) {
			if (!logicalRelationship.isComplex() && logicalRelationship.getFromColumn() != null && logicalRelationship
					.getToColumn() != null) {
				// Ids are compared as long values because == on two boxed Long objects compares
				// references, not values.
				if (logicalRelationship.getFromColumn().getId().longValue() == (column.getId().longValue()) ||
					logicalRelationship.getToColumn().getId().longValue() == (column.getId().longValue())) {
					relationsList.add(logicalRelationship);
				}
			} else if (logicalRelationship.getFromTable().getId().longValue() == (column.getParent().getId().longValue())
					||
					logicalRelationship.getToTable().getId().longValue() == (column.getParent().getId().longValue())) {
				relationsList.add(logicalRelationship);
			}

		}
		if (!relationsList.isEmpty()) {
			// This changes the model's own relationship list in memory, so callers must save the
			// model whenever this method returns true.
			relations.removeAll(relationsList);
			isSaveLogicalModel = true;
			logger.debug("Removed {} relationships buiuld on the column {}", relationsList.size(),
					column.getDefaultLocaleName());
		}
		return isSaveLogicalModel;
	}

	@Transactional
	public void deleteLogicalColumnReportDependencies(LogicalColumn column) {
		List<IMetaObject> reportColumns = metaObjectRepository.findByInheritedMetaObject(column);
		for (IMetaObject reportCol : reportColumns) {
			ReportColumn reportColumn = (ReportColumn) reportCol;
			List<MetaObjectDTO> conditions = metaObjectRepository
					.findReportConditionsByReportColumn(reportColumn.getId());
			for (MetaObjectDTO condition : conditions) {
				metaObjectRepository.deleteById(condition.getId());
			}
			if (CollectionUtils.isEmpty(conditions)) {
				metaObjectRepository.delete(reportColumn);
			}
		}
	}

	@Transactional
	public Template saveTemplate(TemplateDTO templatedto) throws TemplateCodeAlreadyExistException {
		Template template = null;
		Long templateId = templatedto.getId();
		List<Template> templateExist = null;
		// On update the duplicate check skips the template's own id, so keeping the same code is
		// allowed. Codes are compared and stored in upper case, so "abc" and "ABC" clash.
		if (templatedto.getId() != null && templatedto.getId() > 0) {
			// update case
			templateExist = templateRepository.findAllByReportIdAndCodeAndIdNot(templatedto.getReportId(),
					templatedto.getCode().toUpperCase(), templatedto.getId());
		} else {
			// Insert case
			templateExist = templateRepository.findAllByReportIdAndCode(templatedto.getReportId(),
					templatedto.getCode().toUpperCase());
		}

		// A duplicate code throws here, before anything is written.
		if (templateExist != null && !templateExist.isEmpty()) {
			throw new TemplateCodeAlreadyExistException(
					"Short name already exists '" + templateExist.get(0).getCode() + "', Please enter different name.");
		}

		if (templateId != null && templateId > 0) {
			// update case
			template = templateRepository.getOne(templateId);
			// On update the stored file is replaced only when a non-empty upload is given;
			// otherwise the old file is kept.
			if (templatedto.getFileContents() != null && !templatedto.getFileContents().isEmpty()) {
				template.setFileContents(templatedto.getFileContents().getBytes());
				template.setFileName(templatedto.getFileContents().getOriginalFilename());
			}
			template.setName(templatedto.getName());
			template.setCode(templatedto.getCode().toUpperCase());
			template.setOutputType(templatedto.getOutputType());
			template.setDescription(templatedto.getDescription());
			// TemplateType.valueOf throws IllegalArgumentException for a type name that matches no
			// constant.
			template.setType(TemplateType.valueOf(templatedto.getType()));
			template.setReport((Report) metaObjectRepository.getOne(templatedto.getReportId()));
			template = templateRepository.save(template);
		} else {
			// insert case
			template = new Template();
			template.setName(templatedto.getName());
			template.setCode(templatedto.getCode().toUpperCase());
			template.setDescription(templatedto.getDescription());
			template.setType(TemplateType.valueOf(templatedto.getType()));
			// On insert a file is required; null file contents throw here.
			template.setFileName(templatedto.getFileContents().getOriginalFilename());
			template.setFileContents(templatedto.getFileContents().getBytes());
			template.setReport((Report) metaObjectRepository.getOne(templatedto.getReportId()));
			template.setOutputType(templatedto.getOutputType());
			template = (Template) templateRepository.save(template);
		}
		return template;

	}

	@Transactional
	public void deletePhysicalColumn(SqlPhysicalColumn sqlPhysicalColumn) {
		if (sqlPhysicalColumn != null) {
			List<IMetaObject> logicalColumns = metaObjectRepository.findByInheritedMetaObject(sqlPhysicalColumn);
			for (IMetaObject logicalColumn : logicalColumns) {
				LogicalColumn lc = (LogicalColumn) logicalColumn;
				// Each logical column's dependents go first, then the logical column, and the
				// physical column last, so nothing is left pointing at a deleted row.
				deleteLogicalColumnDependents(lc);
				logger.debug("deleting logical column =>{}", lc);
				metaObjectRepository.delete(lc);
			}
			logger.debug("deleting physical column =>{}", sqlPhysicalColumn);
			metaObjectRepository.delete(sqlPhysicalColumn);
		}
	}

    @Transactional
    public void changeOwnership(final Long fromUserId, final Long toUserId, final List<Long> items) {
        List<MetaObject> createdMetaObjects = null;

        // A null or empty item list means every object created by the source user is transferred.
        if (CollectionUtils.isEmpty(items)) {
            createdMetaObjects = metaObjectRepository.findByCreatedBy(fromUserId);
        } else {
            createdMetaObjects = metaObjectRepository.findByCreatedByAndIdIn(fromUserId, items);
        }

        List<Long> sharedMetaObjects = metaObjectRepository.getSharedMetaObjectsByUser(fromUserId);
        boolean hasSharedObjects = CollectionUtils.isNotEmpty(sharedMetaObjects);

        User fromUser = null, toUser = null;
        // Users are loaded only when the source user has shared objects, because only the security
        // rewrite below needs them.
        if (hasSharedObjects) {
			fromUser = (User) userRepository.getOne(fromUserId);
			toUser = (User) userRepository.getOne(toUserId);
			logger.debug("From user ==> {} , To User is ==> {}", fromUser, toUser);
		}

        for (MetaObject metaObject : createdMetaObjects) {
            if (hasSharedObjects) {
                Set<MetaObjectSecurity> users = metaObject.getMetaObjectSecurity();
                for (MetaObjectSecurity metaObjectSecurity : users) {
                    // Only security entries of objects created by the source user are re-pointed
                    // to the target user. Entries on objects they did not create stay unchanged.
                    if (metaObjectSecurity.getUser() != null
                            && null != metaObjectSecurity.getUser().getId()
                            && metaObjectSecurity.getUser().getId().equals(fromUser.getId())) {
                        metaObjectSecurity.setUser(toUser);
                    }
                }
            }

			// A transferred folder takes its whole Report and Folder subtree with it and is
			// detached from its parent.
			if (metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
				changeFolderOwnership(toUserId, metaObject);
				metaObject.setParent(null);
			}

            metaObject.setCreatedBy(toUserId);
        }
        metaObjectRepository.saveAll(createdMetaObjects);
        // The source user's report statistics are deleted after ownership has moved.
        cleanReportStats(fromUserId);
    }

    private void cleanReportStats(Long fromUserId) {
		logger.debug("deleting users report stats...");
		reportStatisticsRepository.deleteByUserId(fromUserId);
	}

    private void changeFolderOwnership(Long toUserId, MetaObject metaObject) {
        if (metaObject != null) {
            List<Class> classes = new ArrayList<>();
            classes.add(Report.class);
            classes.add(Folder.class);
            // Only Report and Folder children are reassigned. Recursion goes as deep as the
            // folders nest.
            List<MetaObject> childMetaObjects = metaObjectRepository.findLogicalModelChildren(
                    metaObject.getId(), classes);
            for (MetaObject metaObject2 : childMetaObjects) {
                if (metaObject2.getObjType() == MetaObjectType.FOLDER.getCode()) {
                    changeFolderOwnership(toUserId, metaObject2);
                }
                metaObject2.setCreatedBy(toUserId);
            }
            metaObjectRepository.saveAll(childMetaObjects);
        }
	}

	public List<INode> getFolderSharedReports(String excludeWidgetType) {
		User user = SecurityUtils.loggedInUser();
		List<INode> securedObjs = new ArrayList<>();
		Long userId = user.getId();
		// Role ids come from the user's own roles and from the roles of every group. A role
		// reached both ways appears twice in the list.
		List<Long> roleIds = new ArrayList<>();
		Set<Role> userRoles = user.getRoles();
		for (Role role : userRoles) {
			roleIds.add(role.getId());
		}
		Set<Group> userGroups = user.getGroups();
		for (Group group : userGroups) {
			Set<Role> groupRoles = group.getRoles();
			for (Role role : groupRoles) {
				roleIds.add(role.getId());
			}
		}
		List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsByUser(userId);
		List<INode> sharedNodesByRoles = null;
		// A set removes nodes returned by both the user query and the role query, based on INode
		// equality.
		Set<INode> sharedNodes = new HashSet<>();
		if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
			sharedNodes.addAll(sharedNodesByUser);
		}
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedNodesByRoles = metaObjectRepository.findSharedReportsByRoles(userId, roleIds);
			if (CollectionUtils.isNotEmpty(sharedNodesByRoles)) {
				sharedNodes.addAll(sharedNodesByRoles);
			}
		}
		Map<Long, INode> history = new HashMap<>();
		for (INode node : sharedNodes) {
			Node sharedNode = (Node) node;
			// A null excludeWidgetType excludes nothing.
			if (excludeWidgetType != null && excludeWidgetType.equals(sharedNode.getWidgetType())) {
				continue;
			}
			sharedNode.setShared(true);
			// Only the parent folder of each shared report is returned, not the report itself.
			Node topNode = getOnlyFolderHeirarchy(sharedNode, history);
			// Reports in the same folder get the same cached folder instance, so the folder is
			// listed once.
			int index = securedObjs.indexOf(topNode);
			if (index >= 0) {
				securedObjs.set(index, topNode);
			} else {
				securedObjs.add(topNode);
			}

		}
		return securedObjs;
	}

	/**
	 * Folder nodes are cached by parent id, so each folder is loaded from the repository once per
	 * call. The node is marked shared, leaf and not a drop target.
	 */
	private Node getOnlyFolderHeirarchy(Node sharedNode, Map<Long, INode> history) {
		Node parentFolder = (Node) history.get(sharedNode.getLongParentId());
		if (parentFolder == null) {
			// parent folder not processed yet: build it and remember it
			Long parentId = sharedNode.getLongParentId();
			MetaObject parent = metaObjectRepository.getOne(parentId);
			parentFolder = new Node(parentId, parent.getProperties(), parent.getObjType(),
					parent.getLastModifiedDate(), parent.getObjectKey());
			parentFolder.setCreatedBy(parent.getCreatedBy());
			parentFolder.setShared(true);
			parentFolder.setAllowDrop(false);
			parentFolder.setLeaf(true);
			history.put(parentId, parentFolder);
		}
		return parentFolder;
	}

	public List<INode> getAllSharedReports() {
		User user = SecurityUtils.loggedInUser();
		Long userId = user.getId();
		List<Long> roleIds = new ArrayList<>();
		Set<Role> userRoles = user.getRoles();
		for (Role role : userRoles) {
			roleIds.add(role.getId());
		}
		Set<Group> userGroups = user.getGroups();
		for (Group group : userGroups) {
			Set<Role> groupRoles = group.getRoles();
			for (Role role : groupRoles) {
				roleIds.add(role.getId());
			}
		}
		List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsByUser(userId);
		List<INode> sharedNodesByRoles = null;
		// Unlike the folder view, this list keeps a report returned by both the user query and the
		// role query twice.
		List<INode> sharedNodes = new ArrayList<>();
		if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
			sharedNodes.addAll(sharedNodesByUser);
		}
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedNodesByRoles = metaObjectRepository.findSharedReportsByRoles(userId, roleIds);
			if (CollectionUtils.isNotEmpty(sharedNodesByRoles)) {
				sharedNodes.addAll(sharedNodesByRoles);
			}
		}
		return sharedNodes;
	}

	private List<String> getLogicalColumnIdsFromCategory(List<Category> categories) {
		List<String> logicalColIds = new ArrayList<String>();
		for (Category category : categories) {
			List<LogicalColumn> logicalColumns = category.getLogicalColumns();
			for (LogicalColumn logicalColumn : logicalColumns) {
				// Each entry is "columnId~categoryId", for example "15~42". Entries from nested
				// categories are added too, at any depth.
				logicalColIds.add(logicalColumn.getId() + "~" + category.getId());
			}
			if (category.getCategories() != null) {
				for (String logicalColumn : getLogicalColumnIdsFromCategory(category.getCategories())) {
					String[] SArr = logicalColumn.split("~");
					logicalColIds.add(SArr[0] + "~" + SArr[1]);
				}
			}

		}
		return logicalColIds;
	}

	private HashMap<String, List<Long>> findReportColOnCategoryCol(HashMap<Long, Long> modLogicalCols) {
		List<String> logicalColIds = new ArrayList<String>();
		Category categoryMain = null;
		HashMap<String, List<Long>> result = new HashMap<>();
		List<MetaObjectDTO> metaList = null;
		List<Long> logColList = null;
		for (Map.Entry<Long, Long> e : modLogicalCols.entrySet()) {
			// An entry whose key equals its value stands for a whole category. For example 42→42
			// expands to every column of category 42 and its nested categories. 7→42 yields the
			// single pair "42~7".
			if (e.getValue().equals(e.getKey())) {
				categoryMain = (Category) metaObjectRepository.getOne(e.getValue());
				List<LogicalColumn> logicalColumns = categoryMain.getLogicalColumns();
				for (LogicalColumn logicalColumn : logicalColumns) {
					logicalColIds.add(e.getKey() + "~" + logicalColumn.getId());
				}
				for (String logicalColumn : getLogicalColumnIdsFromCategory(categoryMain.getCategories())) {
					String[] SArr = logicalColumn.split("~");
					logicalColIds.add(SArr[0] + "~" + SArr[1]);
				}
			} else {
				logicalColIds.add(e.getValue() + "~" + e.getKey());
			}
		}
		// Each pair is split on "~" and its two ids are passed to the report-column query in the
		// same order.
		for (String id : logicalColIds) {
			String[] SArr = id.split("~");
			metaList = metaObjectRepository.findReportColumnsByLogicalColumn(Long.parseLong(SArr[0]),
					Long.parseLong(SArr[1]));
			logColList = new ArrayList<>();
			for (MetaObjectDTO m : metaList) {
				logColList.add(m.getId());
			}
			logger.debug("Fetching -> No of report columns based on logical column id:{} is {}",
					Long.parseLong(SArr[0]), logColList.size());
			// Pairs with no report columns are left out of the result.
			if (!CollectionUtils.isEmpty(logColList)) {
				result.put(SArr[0] + "~" + SArr[1], logColList);
			}
		}
		logger.debug("Fetching -> No of report columns size:{}", result.size());
		return result;
	}

	@Transactional
	private String deleteReportColBasedonLogicalCol(HashMap<String, List<Long>> modLogicalCols) {
		String result = "success";
		logger.debug("Deleting -> No of logical columns:{}", modLogicalCols.size());
		// Any exception stops the loop, and its message is returned instead of "success".
		// Deletions made before the failure are not undone here.
		try {
			for (Map.Entry<String, List<Long>> e : modLogicalCols.entrySet()) {
				for (Long repCol : e.getValue()) {
					ReportColumn repColumn =(ReportColumn) metaObjectRepository.getOne(repCol);
					List<MetaObjectDTO> conditions = metaObjectRepository
							.findReportConditionsByReportColumn(repColumn.getId());
					for (MetaObjectDTO condition : conditions) {
						metaObjectRepository.deleteById(condition.getId());
					}
					if (CollectionUtils.isEmpty(conditions)) {
						metaObjectRepository.delete(repColumn);
					}
				}
			}
		} catch (Exception e) {
			result = e.getMessage();
			logger.error("Error while deleting report columns based on logical cols. ERROR:{}", e);
			logger.error("Error while deleting report columns based on logical cols", e.getCause());
		}
		return result;
	}

	/**
	 * Objects are saved in order so that each save can refer to an object that already has an id.
	 * The order is model, domain, table with columns, business object, its security, category, and
	 * then the final links.
	 */
	public void createBusinessObjectFromSQLTable(Long physicalTableId)
			throws NameAlreadyExistException, MetaObjectNotFoundException {
		SqlPhysicalTable sqlTable = (SqlPhysicalTable) metaObjectRepository.getOne(physicalTableId);

		if (sqlTable != null) {
			logger.debug("Creating LogicalModel for " + sqlTable.getName());
			SqlPhysicalModel sqlModel = (SqlPhysicalModel) sqlTable.getPhysicalModel();
			Domain domain = (Domain) sqlModel.getDomain();

			LogicalModel logicalModel = new LogicalModel();
			logicalModel.setDomain(domain);
			logicalModel.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			logicalModel.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());
			logicalModel.setPhysicalModel(sqlModel);

			// An id of -1 means no existing object is excluded from the name check.
			if (isNameExists(-1L, logicalModel.getDefaultLocaleName(), MetaObjectType.LOGICAL_MODEL.getCode(),
					logicalModel.getParent().getId())) {
				logger.debug("LogicalModel already exists with name : " + sqlTable.getName());
				throw new NameAlreadyExistException("Logical model already exists with name ");
			}

			logicalModel = (LogicalModel) metaObjectRepository.save(logicalModel);
			logger.debug("logicalModel saved.");

			domain.addLogicalModel(logicalModel);
			domain = (Domain) metaObjectRepository.save(domain);
			logger.debug("domain saved.");

			logger.debug("Creating LogicalTable for " + sqlTable.getName());
			LogicalTable logicalTable = new LogicalTable(logicalModel, sqlTable);
			logicalTable.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			logicalTable.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());

			for (IPhysicalColumn physicalColumn : sqlTable.getPhysicalColumns()) {
				LogicalColumn logicalColumn = new LogicalColumn();
				logicalColumn.setPhysicalColumn(physicalColumn);
				logicalColumn.setLogicalTable(logicalTable);
				logicalTable.addLogicalColumn(logicalColumn);
			}
			logicalTable = (LogicalTable) metaObjectRepository.save(logicalTable);
			logger.debug("logicalTable saved.");
			logicalModel.addLogicalTable(logicalTable);

			logger.debug("Creating business Object for " + sqlTable.getName());
			Category businessObject = new Category(logicalModel);
			businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
			businessObject.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			businessObject.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());
			// The business object is saved before its security entry is attached, so the entry
			// refers to a saved object.
			businessObject = (Category) metaObjectRepository.save(businessObject);

			User loggedInUser = SecurityUtils.loggedInUser();
			Set<MetaObjectSecurity> securedUsers = new HashSet<>();
			// The logged-in user is the only user given access to the new business object.
			MetaObjectSecurity security = new MetaObjectSecurity();
			security.setUser(loggedInUser);
			security.setMetaObject(businessObject);
			securedUsers.add(security);
			logger.debug("Adding BO security for :" + loggedInUser.getLogin());
			businessObject.setMetaObjectSecurity(securedUsers);

			businessObject = (Category) metaObjectRepository.save(businessObject);
			logger.debug("businessObject saved.");

			logger.debug("Creating Category for " + sqlTable.getName());
			Category category = new Category(businessObject);
			category.setCategoryType(CategoryType.CATEGORY);
			category.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			category.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());
			// The category gets every logical column of the new table.
			category.setLogicalColumns(logicalTable.getLogicalColumns());
			category = (Category) metaObjectRepository.save(category);
			logger.debug("category saved.");

			businessObject.addCategory(category);
			businessObject = (Category) metaObjectRepository.save(businessObject);
			logicalModel.addCategory(businessObject);
			logicalModel = (LogicalModel) metaObjectRepository.save(logicalModel);
			logger.debug("Creating Business Object Completed");
		} else {
			logger.debug("Physical Table cannot be found with id : " + physicalTableId);
			throw new MetaObjectNotFoundException("Physical Table cannot be found");
		}
	}

}
