package com.mivirel.reporting.services;
import com.mivirel.reporting.domain.metaobjects.business.DashboardGroup;
import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.ConcurrentJobDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.LogicalRelationshipDTO;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.RoleDTO;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.dashboard.ClientDashboardGroup;
import com.mivirel.reporting.dto.dashboard.ClientDashboardPart;
import com.mivirel.reporting.dto.dashboard.ClientDashboardRefreshPart;
import com.mivirel.reporting.dto.dashboard.DashboardWidget;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaObjectService {

	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	public ClientDashboard convertToClientDashboard(Report dashboard) {
		ClientDashboard clientDashboard = new ClientDashboard();
		clientDashboard.setReportId(dashboard.getId());
		clientDashboard.setName(dashboard.getDefaultLocaleName());
		clientDashboard.setDescription(dashboard.getDefaultLocaleDescription());
		clientDashboard.setFolderId(dashboard.getFolder().getId());
		clientDashboard.setProperties(dashboard.getProperties());
		clientDashboard.setCreatedBy(dashboard.getCreatedBy());
		clientDashboard.setCreationDate(dashboard.getCreatedDate());
		clientDashboard.setLastUpdatedBy(dashboard.getLastModifiedBy());
		clientDashboard.setLastUpdateDate(dashboard.getLastModifiedDate());
		// build query model
		ClientQueryModel clientQueryModel = new ClientQueryModel();
		for (ReportCondition reportCondition : dashboard.getConditions()) {
			ClientConstraint clientConstraint = new ClientConstraint();
			clientConstraint.setCombinationType(reportCondition.getCombinationType().toString());
			clientConstraint.setOperator(reportCondition.getOperator());
			// Values are copied only from a non-empty array, so a null or empty array leaves the
			// constraint's list unset.
			if (reportCondition.getValues() != null && reportCondition.getValues().length > 0) {
				clientConstraint.setValues(Arrays.asList(reportCondition.getValues()));
			}
			// The expression set here from the formula is always overwritten below, by the column
			// expression when there is a column and by the formula otherwise.
			clientConstraint.setValue(reportCondition.getValue());
			clientConstraint.setValueType(reportCondition.getValueType());
			clientConstraint.setExpression(reportCondition.getFormula());
			clientConstraint.setIgnoreCase(reportCondition.getIgnoreCase());
			// DASHBOARD_GROUP_ID is null when the property is absent, and it must be stored as a
			// Long or the cast fails.
			clientConstraint.setDashboardGroupId((Long) reportCondition.getProperty("DASHBOARD_GROUP_ID"));
			// copy query column as client selection
			ReportColumn reportColumn = reportCondition.getReportColumn();
			if (reportColumn != null) {
				ClientSelection clientSelection = new ClientSelection();
				// A column without an aggregation type is sent as "NONE".
				clientSelection.setAggregation(reportColumn.getAggregationType() != null
						? reportColumn.getAggregationType().getCode().toUpperCase() : "NONE");
				clientSelection.setName(reportColumn.getDefaultLocaleName());
				clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
				// Unlike category and logical column, the dimension type is read without a null
				// check, so every condition column must have one.
				clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
				if (reportColumn.getCategory() != null)
					clientSelection.setCategoryId(reportColumn.getCategory().getId());
				if (reportColumn.getLogicalColumn() != null)
					clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
				clientSelection.setFormula(reportColumn.getExpression());
				clientSelection.setProperties(reportColumn.getProperties());
				clientConstraint.setClientSelection(clientSelection);
				clientConstraint.setExpression(reportColumn.getExpression());
			} else {
				clientConstraint.setExpression(reportCondition.getFormula());
			}
			clientQueryModel.getConstraints().add(clientConstraint);
		}
		// copy report parameters to client parameters
		List<ReportParameter> parameters = dashboard.getParameters();
		for (ReportParameter reportParameter : parameters) {
			ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(),
					reportParameter.getParamType(), reportParameter.getDefaultValue());
			clientParam.setComponentType(reportParameter.getComponentType());
			clientParam.setRequired(reportParameter.getRequired());
			clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
			clientParam.setStaticValues(reportParameter.getStaticValuesList());
			clientParam.setLabel(reportParameter.getDefaultLocaleName());
			clientParam.setQueryModel(reportParameter.getQueryModel());
			// set other attributes
			boolean value = reportParameter.getProperties().get("NO_FILTER") != null
					? (boolean) reportParameter.getProperties().get("NO_FILTER") : false;
			clientParam.setNoFilter(value);
			value = reportParameter.getProperties().get("INCLUDE_TIME") != null
					? (boolean) reportParameter.getProperties().get("INCLUDE_TIME") : false;
			clientParam.setIncludeTime(value);
			clientParam.setDashboardGroupId((Long) reportParameter.getProperty("DASHBOARD_GROUP_ID"));
			clientQueryModel.getParameters().add(clientParam);
		}
		clientDashboard.setClientQueryModel(clientQueryModel);
		// construct dashboard pages
		List<DashboardGroup> dashboardGroup = dashboard.getDashboardGroups();
		for (DashboardGroup dashboardGroup2 : dashboardGroup) {
			ClientDashboardGroup clientDashboardGroup = new ClientDashboardGroup();
			clientDashboardGroup.setGroupId(dashboardGroup2.getId());
			clientDashboardGroup.setName(dashboardGroup2.getDefaultLocaleName());
			clientDashboardGroup.setDescription(dashboardGroup2.getDefaultLocaleDescription());
			List<DashboardPart> parts = dashboardGroup2.getParts();
			for (DashboardPart dashboardPart : parts) {
				ClientDashboardPart part = new ClientDashboardPart();
				part.setPartId(dashboardPart.getId());
				part.setDashboardPartId(dashboardPart.getDashboardPartId());
				part.setColumnIndex(dashboardPart.getColumnIndex());
				part.setRowIndex(dashboardPart.getRowIndex());
				part.setColumnWidth(dashboardPart.getColumnWidth());
				part.setHeight(dashboardPart.getHeight());
				if (dashboardPart.getReport() != null) {
					// An embedded report is converted in edit form and then stripped of its
					// external parameter map.
					ClientReport report = convertToClientReportForEdit(dashboardPart.getReport());
					report.setExternalParametersMap(null);
					part.setReport(report);
				} else {
					// A part without a report is a widget, whose definition is held in its
					// properties.
					part.setWidgetDef((DashboardWidget)dashboardPart.getProperty("DASHBOARD_WIDGET_DEF"));
				}
				// add refresh parts information
				if (dashboardPart.getProperty("REFRESH_PARTS") != null) {
					@SuppressWarnings("unchecked")
					List<ClientDashboardRefreshPart> property = (List<ClientDashboardRefreshPart>) dashboardPart.getProperty("REFRESH_PARTS");
					part.setRefreshParts(property);
				}
				clientDashboardGroup.addChild(part);
			}
			clientDashboard.addChild(clientDashboardGroup);
		}
		// return the dashboard
		return clientDashboard;
	}

	/**
	 * This builds the whole folder tree eagerly, with one repository call per folder, and the
	 * recursion goes as deep as the folders are nested. Nodes with no children are marked as
	 * leaves instead of getting an empty child list.
	 */
	public List<INode> getAllUserFolders(Long userId) {
		List<INode> rootFolders = metaObjectRepository.getUserRootFolders(userId);
		for (INode iNode : rootFolders) {
			// The repository results are assumed to be Node instances, because the drag and leaf
			// flags exist only there.
			Node n = (Node) iNode;
			// NEVER allow users to drag top level folders
			n.setAllowDrag(false);
			n.setAllowDrop(true);
			// now get the children for this node
			List<INode> childNodes = getChildFolders(n.getLongId());
			if (childNodes != null && !childNodes.isEmpty()) {
				n.setChildren(childNodes);
			} else {
				n.setLeaf(true);
			}
		}
		return rootFolders;
	}

	public List<INode> getChildFolders(Long parentId) {
		List<INode> childFolders = metaObjectRepository.getUserChildFoders(parentId);
		for (INode iNode : childFolders) {
			Node n = (Node) iNode;
			// Child folders cannot be dragged either, but every folder still accepts drops.
			n.setAllowDrag(false);
			n.setAllowDrop(true);
			// now get the children for this node
			List<INode> childNodes = getChildFolders(n.getLongId());
			if (childNodes == null || childNodes.size() == 0) {
				n.setLeaf(true);
			} else {
				n.setChildren(childNodes);
			}
		}
		return childFolders;
	}

	/**
	 * An unknown id yields an empty list instead of failing.
	 */
	public List<RoleDTO> getRolesByBusinessObject(Long boId) {
		MetaObject metaObject = metaObjectRepository.getOne(boId);
		List<RoleDTO> boRoles = new ArrayList<RoleDTO>();
		if (metaObject != null) {
			Set<Role> secRoles = getMetaObjectSecurityRoles(boId);
			for (Role role : secRoles) {
				RoleDTO tempRole = new RoleDTO();
				tempRole.setId(role.getId());
				tempRole.setName(role.getName());
				logger.info("Assigned role for businessObject Id is " + metaObject.getId() + " Role " + role);
				boRoles.add(tempRole);
			}
		}
		return boRoles;
	}

	public List<UserDTO> getUsersByBusinessObject(Long boId) {
		MetaObject metaObject = metaObjectRepository.getOne(boId);
		List<UserDTO> boUsers = new ArrayList<UserDTO>();
		if (metaObject != null) {
			Set<User> secUsers = getMetaObjectSecurityUsers(boId);
			for (User usr : secUsers) {
				UserDTO tempUser = new UserDTO();
				tempUser.setId(usr.getId());
				tempUser.setLogin(usr.getLogin());
				tempUser.setFirstName(usr.getFirstName());
				logger.info("Assigned role for businessObject Id is " + metaObject.getId() + " Role " + usr);
				boUsers.add(tempUser);
			}
		}
		return boUsers;
	}

	/**
	 * Visible business objects are the union of those shared with the user directly and those
	 * shared with any of the user's roles, including roles held through groups. A null user means
	 * the logged-in user.
	 */
	public List<MetaObjectModelDTO> findUserBusinessObjects(User user) {
		if (user == null) {
			user = SecurityUtils.loggedInUser();
		}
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
		List<MetaObjectModelDTO> userObjects = new ArrayList<MetaObjectModelDTO>();
		List<MetaObjectModelDTO> sharedBosByUser = metaObjectRepository.findAllBusinessObjectsByUser(userId);
		List<MetaObjectModelDTO> sharedBosByRoles = null;
		Set<MetaObjectModelDTO> sharedNodes = new HashSet<MetaObjectModelDTO>();
		if (CollectionUtils.isNotEmpty(sharedBosByUser)) {
			sharedNodes.addAll(sharedBosByUser);
		}
		// The role query runs only when at least one role id was collected.
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedBosByRoles = metaObjectRepository.findAllBusinessObjectsByRoles(roleIds);
			if (CollectionUtils.isNotEmpty(sharedBosByRoles)) {
				sharedNodes.addAll(sharedBosByRoles);
			}
		}
		// The HashSet removes objects reachable through more than one share, using the DTO's
		// equality. It also leaves the result order unspecified.
		userObjects.addAll(sharedNodes);
		return userObjects;
	}

	/**
	 * This follows the same rules as findUserBusinessObjects: direct shares plus role and
	 * group-role shares, merged without duplicates, in no fixed order.
	 */
	public List<ConcurrentJobDTO> findUserJobs(User user) {
		if (user == null) {
			user = SecurityUtils.loggedInUser();
		}
		Long userId = user.getId();
		List<Long> roleIds = new ArrayList<Long>();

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
		List<ConcurrentJobDTO> userObjects = new ArrayList<ConcurrentJobDTO>();
		List<ConcurrentJobDTO> sharedBosByUser = metaObjectRepository.findAllJobsByUser(userId);
		List<ConcurrentJobDTO> sharedBosByRoles = null;
		Set<ConcurrentJobDTO> sharedNodes = new HashSet<>();
		if (CollectionUtils.isNotEmpty(sharedBosByUser)) {
			sharedNodes.addAll(sharedBosByUser);
		}
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedBosByRoles = metaObjectRepository.findAllJobsByRoles(roleIds);
			if (CollectionUtils.isNotEmpty(sharedBosByRoles)) {
				sharedNodes.addAll(sharedBosByRoles);
			}
		}
		userObjects.addAll(sharedNodes);
		return userObjects;
	}

	/**
	 * Negative ids stand for nodes saved in the same pass. They take the parent id, while other
	 * ids are remapped through idMap and left unchanged when unmapped. For example, with parentId
	 * 40 and idMap {5=12}, ids -1, 5 and 7 become 40, 12 and 7. A null list is returned as null.
	 */
	private List<PropertiesNodeDTO> updateOldIdswithNewIds(Long parentId, List<PropertiesNodeDTO> propertyNodes,
														   Map<Long, Long> idMap) {
		if (propertyNodes != null) {
			for (PropertiesNodeDTO cnode : propertyNodes) {
				Long cnodeId = cnode.getId();
				// Zero is not negative, so an id of 0 goes through the map lookup.
				if (cnodeId < 0) {
					cnode.setId(parentId);// a negative id takes the parent id
				} else {
					Long value = idMap.get(cnodeId);
					if (value != null) {
						cnode.setId(value);
					}
				}
			}
		}
		return propertyNodes;
	}

	// removes the relations that are no longer in the given list
	private LogicalModel removeLogicalRelations(LogicalModel logicalModel, List<LogicalRelationshipDTO> logicalRelations) {
		List<LogicalRelationship> removeLogicalRelations = new ArrayList<LogicalRelationship>();
		for (LogicalRelationship logicalRelationship : logicalModel.getLogicalRelationships()) {
			boolean found = false;
			for (LogicalRelationshipDTO logicalRelationshipDTO : logicalRelations) {
				// Both ids are unboxed, so neither the entity id nor the DTO id may be null here.
				if (logicalRelationship.getId().longValue() == logicalRelationshipDTO.getLongId().longValue()) {
					found = true;
					break;
				}
			}
			if (!found) {
				removeLogicalRelations.add(logicalRelationship);
			}
		}

		if (removeLogicalRelations.size() > 0) {
			logger.debug("Removed Logical relations=>{}", removeLogicalRelations.size());
			logicalModel.getLogicalRelationships().removeAll(removeLogicalRelations);
			removeLogicalRelations = null;
		}

		return logicalModel;
	}

	private LogicalModel removeLogicalTables(LogicalModel logicalModel, List<LogicalTableDTO> logicalTables) {
		// delete logical tables
		List<LogicalTable> removeLogicalTables = new ArrayList<LogicalTable>();
		for (LogicalTable logicalTable : logicalModel.getLogicalTables()) {
			boolean found = false;
			for (LogicalTableDTO logicaltableDTO : logicalTables) {
				if (logicalTable.getId().longValue() == logicaltableDTO.getLongId().longValue()) {
					found = true;
					break;
				}
			}
			if (!found) {
				removeLogicalTables.add(logicalTable);
			}
		}
		// Each unmatched table is deleted by id before the model's own collection drops it.
		if (!removeLogicalTables.isEmpty()) {
			logger.debug("Removed Logical tables=>{}", removeLogicalTables);
			for (LogicalTable logicalTable : removeLogicalTables) {
				deleteLogicalTable(logicalTable.getId());
			}
			logicalModel.getLogicalTables().removeAll(removeLogicalTables);
		}
		return logicalModel;
	}

	private LogicalModel createOrUpdateLogicalRelations(LogicalModel logicalModel, List<LogicalRelationshipDTO> logicalRelations) {
		for (LogicalRelationshipDTO logicalRelationshipDTO : logicalRelations) {
			LogicalRelationship logicalRelationship = null;
			logger.debug("fromObj and toObj {}, {}", logicalRelationshipDTO.getFromTable(), logicalRelationshipDTO.getToTable());
			logger.debug("fromColumn and toColumn {}, {}", logicalRelationshipDTO.getFromColumn(), logicalRelationshipDTO.getToColumn());
			LogicalTable fromObject = logicalModel.findLogicalTable(logicalRelationshipDTO.getFromTable());
			logger.debug("fromObj is null {}", fromObject == null);
			LogicalTable toObject = logicalModel.findLogicalTable(logicalRelationshipDTO.getToTable());
			logger.debug("toObj is null {}", toObject == null);
			LogicalColumn fromColumn = null;
			// A column is resolved only when the DTO names one, and by physical column id within
			// the resolved table. A null column id leaves that side of the join without a column.
			if (logicalRelationshipDTO.getFromColumn() != null)
				fromColumn = fromObject.findLogicalColumnWithPhysicalColumnId(logicalRelationshipDTO.getFromColumn());
			LogicalColumn toColumn = null;
			if (logicalRelationshipDTO.getToColumn() != null)
				toColumn = toObject.findLogicalColumnWithPhysicalColumnId(logicalRelationshipDTO.getToColumn());
			// A positive id updates the relationship already joining the two tables, found by the
			// table pair rather than by id, so a positive id with no matching pair changes
			// nothing. Any other id builds a new relationship.
			if (logicalRelationshipDTO.getLongId() > 0) { //find logical relation existing
				logicalRelationship = logicalModel.findRelationshipUsing(fromObject, toObject);
				if (logicalRelationship != null) {
					logicalRelationship.setFromColumn(fromColumn);
					logicalRelationship.setToColumn(toColumn);
				}
			} else {
				logicalRelationship = new LogicalRelationship(logicalModel, fromObject, toObject, fromColumn, toColumn);
			}
			if (logicalRelationship != null) {
				logicalRelationship.setDefaultLocaleName(logicalRelationshipDTO.getText());
				logicalRelationship.setDefaultLocaleDescription(logicalRelationshipDTO.getText());
				logicalRelationship.setComplex(logicalRelationshipDTO.getComplex());
				logicalRelationship.setComplexJoin(logicalRelationshipDTO.getComplexJoin());
				logicalRelationship.setJoinOrderKey(logicalRelationshipDTO.getJoinOrderKey());
				logicalRelationship.setRelationshipDescription(logicalRelationshipDTO.getQtip());
				logicalRelationship.setRelationshipType(logicalRelationshipDTO.getRelationshipType());
				logicalRelationship.setJoinType(logicalRelationshipDTO.getJoinType());
				// add to logical model if new
				if (logicalRelationshipDTO.getLongId() < 0) {
					logicalModel.addLogicalRelationship(logicalRelationship);
				}
			}
		}
		return logicalModel;
	}

}
