/*
 * Serves the Ext Direct remote calls behind the domain and dataset metadata screens. These calls
 * list domains and datasets, feed tree panels of physical models, logical models, business objects
 * and their properties, save logical models, business objects, properties, locales and row-level
 * security, and delete or copy meta objects. Most calls load a MetaObject by id through
 * metaObjectRepository, walk up to its owning domain, read a boolean array from
 * metaObjectService.getAccessPermissions and check one index of it, then hand the real work to a
 * service. Write calls usually report their outcome as a string or a small map instead of
 * throwing, and many register an audit event, built by a translator, through the inherited
 * auditEventRegister. The only state kept here is the injected collaborators, and saveLogicalModel
 * also locks on the controller instance.
 */
package com.mivirel.reporting.web.controllers;

import static ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.FORM_POST;
import static ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.STORE_MODIFY;
import static ch.ralscha.extdirectspring.annotation.ExtDirectMethodType.STORE_READ;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.nodes.ReportNode;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocaleType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.metaobjects.security.SecurityOwner;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.dto.BusinessObjectCategoriesDTO;
import com.mivirel.reporting.dto.DataSecurityDTO;
import com.mivirel.reporting.dto.DatasetCubifyModelDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.LogicalModelDTO;
import com.mivirel.reporting.dto.LogicalRelationshipDTO;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.LogicalTableDetails;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.RoleBasedConstraintsDTO;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.datasets.DataSetAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.AuditModel;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainLogicalTableAuditTranslator;
import com.mivirel.reporting.job.RefreshDatasetService;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.DomainService;
import com.mivirel.reporting.services.MetaObjectDeletionService;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.datehierarchy.ISplitDateHierarchy;
import com.mivirel.reporting.services.datehierarchy.SplitDateHierarchyImplFactory;
import com.mivirel.reporting.services.datehierarchy.SplitDateHierarchyImplType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.persistence.OptimisticLockException;
import javax.validation.Valid;

import org.apache.commons.collections.map.HashedMap;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for domains
 *
 */
@Controller("DomainController")
public class DomainController extends AbstractController {

	private static final Logger logger = LoggerFactory.getLogger(DomainController.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;
	/**
	 * Used only by getDetails, to turn a logical table's creator id into a login name.
	 */
	@Autowired
	private UserRepository userRepository;
	@Autowired
	private MetaObjectService metaObjectService;
	@Autowired
	private RefreshDatasetService refreshDatasetService;
	@Autowired
	private DomainService domainService;
	/**
	 * Handles whole-domain deletion and the dependent-report lookup in deleteDomain and
	 * forcedeleteMetaObject; smaller objects are deleted through metaObjectService instead.
	 */
	@Autowired
	private MetaObjectDeletionService metaObjectDeletionService;
	/**
	 * Picks the date-hierarchy implementation for a SplitDateHierarchyImplType in
	 * createDateDimensions.
	 */
	@Autowired
	private SplitDateHierarchyImplFactory splitDateHierarchyImplFactory;
	/**
	 * Used by saveLogicalModel to turn the JSON text stored under a changed node's DATA_NODE
	 * property into a typed DataNode.
	 */
	@Autowired
	private ObjectMapper objectMapper;

	@ExtDirectMethod
	public Domain exportDomain(final Long domainId) {
		// Returns the stored meta object for the id as a Domain; the id is expected to be a
		// domain's, since the result is cast without a type check.
		return (Domain) metaObjectRepository.getOne(domainId);
	}

	/**
	 * The result depends on domainType after defaulting. Datasets visible to the user come from
	 * repository queries keyed by the user id and by the ids of every role the user holds directly
	 * or through a group. Any domainType other than DOMAINS or DATASETS, and any exception after
	 * the permission check, ends in a null result.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MetaObjectDTO> getAll(
			@RequestParam(value = "domainType", required = false) String domainType,
			@RequestParam(value = "datasets", required = false) String datasets)
			throws UnAuthorizedOrbitActionException {
		// A missing domainType means domains, and datasets=Y overrides whatever was sent:
		// domainType=DOMAINS with datasets=Y lists datasets, while domainType=null with datasets=N
		// lists domains.
		if (domainType == null)
			domainType = "DOMAINS";
		if ("Y".equals(datasets)) {
			domainType = "DATASETS";
		}

		// The permission check sits outside the try block, so the unauthorized exception reaches
		// the caller instead of being logged and turned into a null result.
		User user = SecurityUtils.loggedInUser();
		if (!SecurityUtils.getUserPermissions().get(domainType)) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}

		try {
			Long userId = user.getId();

			// Role ids are gathered from the user's own roles and then from each group's roles; a
			// role reached both ways is added twice, and the role query receives the list as is.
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

			if ("DATASETS".equals(domainType)) {
				// Merging into a HashSet drops DTOs that are equal under MetaObjectDTO's equals
				// and hashCode, so a dataset returned by more than one of the three queries is
				// listed once.
				Set<MetaObjectDTO> allDatasets = new HashSet<MetaObjectDTO>();
				allDatasets.addAll(metaObjectRepository.findUserDataSets(userId));
				allDatasets.addAll(metaObjectRepository.findDatasetsByUser(userId));
				allDatasets.addAll(metaObjectRepository.findDatasetsByRoles(userId, roleIds));
				
				return new ExtDirectStoreResult<MetaObjectDTO>(allDatasets);
			} else if ("DOMAINS".equals(domainType)) {
				// Domains are every object of the Domain class, found through the class list, plus
				// the datasets the user reaches by user or by role; unlike the DATASETS branch,
				// findUserDataSets is not queried here.
				Set<MetaObjectDTO> allDomains = new HashSet<MetaObjectDTO>();

				List<Class> classTypes = new ArrayList<Class>();
				classTypes.add(Domain.class);
				allDomains.addAll(metaObjectRepository.findAllDomains(classTypes));
				allDomains.addAll(metaObjectRepository.findDatasetsByUser(userId));
				allDomains.addAll(metaObjectRepository.findDatasetsByRoles(userId, roleIds));

				return new ExtDirectStoreResult<MetaObjectDTO>(allDomains);
			}
		} catch (Exception e) {
			// Failures in the queries are only logged; the client then gets the null result at the
			// end.
			logger.error("Execption in getAll", e);
		}
		return null;
	}

	@ExtDirectMethod(STORE_MODIFY)
	public ExtDirectStoreResult<MetaObjectDTO> createOrUpdate(List<MetaObjectDTO> newOrUpdatedDomains) {
		return null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@ExtDirectMethod(STORE_MODIFY)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public void delete(List<MetaObjectDTO> deleteDomain) {
		// Deletes each listed meta object by id straight through the repository, in list order and
		// without an audit event; the DOMAINS authority is enforced by PreAuthorize.
		for (Iterator<?> iterator = deleteDomain.iterator(); iterator.hasNext();) {
			MetaObjectDTO metaObjectDTO = (MetaObjectDTO) iterator.next();
			metaObjectRepository.deleteById(metaObjectDTO.getId());
		}
	}

	/**
	 *
	 * @param logicalTableId
	 * @return List<INode>
	 */
	@ExtDirectMethod
	public List<INode> getLogicalTableColumns(final Long logicalTableId) {
		logger.debug("logicalTableId=>{}", logicalTableId);
		// The same service call serves getLogicalTableColumnsList and getLogicalTablesAndColumns,
		// which pass "Y" as the second argument where this one passes "N".
		return metaObjectService.getLogicalColumns(logicalTableId, "N");
	}

	/**
	 *
	 * @param objectId
	 * @return List<INode>
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public List<INode> getTreeNodes(@RequestParam(value = "id", required = false) final String id,
			@RequestParam(value = "domainId", required = true) final Long domainId,
			@RequestParam(value = "objectType", required = false, defaultValue = "0") int objectType) {
		logger.debug("objectId='{}', objectType='{}'", id, objectType);
		logger.debug("domainId={}", domainId);

		// Loads one level of the domain tree at a time for an Ext tree panel. The node id decides
		// the branch: "root", the synthetic folder ids "-1" and "-2", a logical model id, a
		// synthetic "<id>-5" business objects folder, or any other numeric meta object id.
		// objectType 0 means the client did not send one.
		List<INode> result = null;
		// The root request builds two folders with negative ids, which the type lookup below never
		// treats as stored objects. Each folder is expanded with its children preloaded: -1,
		// labelled Physical Models, uses object type 2, and -2, labelled Logical Models, uses
		// object type 6. The client sends these types back when it reloads a folder.
		if ("root".equals(id)) {
			final Node physicalModels = new Node(-1L, "Physical Models", "List of physical models",
					2, null, null);
			final List<INode> physicalModelChildren = metaObjectRepository.getNodeChildren(domainId,
					2);
			logger.debug("Loaded physicalmodel children. Child count is {}", physicalModelChildren.size());

			physicalModels.setExpanded(true);
			physicalModels.setLeaf(false);
			physicalModels.setChildren(physicalModelChildren);

			final Node logicalModels = new Node(-2L, "Logical Models", "List of logical models",
					6, null, null);
			final List<INode> logicalModelChildren = metaObjectRepository.getNodeChildren(domainId,
					6);
			logger.debug("Loaded logicalModel children. Child count is {}", logicalModelChildren.size());

			logicalModels.setLeaf(false);
			logicalModels.setExpanded(true);
			logicalModels.setChildren(logicalModelChildren);

			result = new ArrayList<INode>();
			result.add(physicalModels);
			result.add(logicalModels);
		} else {
			try {
                // When objectType is missing, a positive numeric id is looked up to learn its
                // stored type. Ids such as "-1" skip the lookup and keep type 0. A non-numeric id
                // such as "42-5" throws NumberFormatException, which is swallowed so the branch
                // selection below still runs.
                if (objectType == 0){
                    Long objId = Long.parseLong(id);

                        if(objId > 0) {
                            objectType = metaObjectRepository.getOne(objId).getObjType();
                            logger.debug("Object type is fetched from database due to absence of objectType parameter. ObjectType=>{}", objectType);
                        }
                }
			}catch(NumberFormatException e){
				// ignore, the id is not numeric
			}
			// Folder ids reload their children using the objectType passed in; for example, id
			// "-2" with objectType 6 lists the domain's logical models again.
			if ("-1".equals(id) || "-2".equals(id)) {
				result = metaObjectRepository.getNodeChildren(domainId, objectType);
			} else if(objectType == MetaObjectType.LOGICAL_MODEL.getCode()) {
				// Under a logical model the tree shows one synthetic folder whose id is the model
				// id plus "-5", e.g. "42-5", with object type 11 and the model's business views as
				// preloaded children.
				Long objId = Long.parseLong(id);
				// a logical model gets a 'Business Objects' folder listing its business views
				final Node businessViews = new Node(id + "-5", "Business Objects", "Contains list of Business Objects", 11, null, null);
				final List<INode> businessChildren = metaObjectService.getBusinessViews(objId);
				businessViews.setChildren(businessChildren);
				result = new ArrayList<INode>();
				result.add(businessViews);
			} else if (id.contains("-5")) {
				// A "-5" folder id is split at the first dash to recover the logical model id:
				// "42-5" gives 42. The logical-model test runs first, so a plain model id such as
				// "42" is handled above.
				Long objId = Long.parseLong(StringUtils.substringBefore(id, "-"));
				result = metaObjectService.getBusinessViews(objId);
			} else {
				// Any other id is a stored meta object whose children are listed by parent id
				// alone, with no type filter.
				result = metaObjectRepository.getNodeChildren(Long.parseLong(id), null);
				// For parent types 2, 7, 9, 10 and 11 the children are marked as leaves, so the
				// tree does not request their children. Each child is cast to Node, so
				// getNodeChildren must return Node instances here.
				if (objectType == 2 || objectType == 7 || objectType == 9 || objectType == 10
						|| objectType == 11) {
					Iterator<INode> iterator = result.iterator();
					while (iterator.hasNext()) {
						Node node = (Node) iterator.next();
						node.setLeaf(true);
					}
				}
			}
		}

		return result;
	}

	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<MetaObjectModelDTO> getPhysicalColumns(
			@RequestParam(value = "physicalObjectId", required = true) final Long physicalObjectId) {
		try {
			// Any failure while reading the columns is logged and becomes a null result instead of
			// an exception.
			return new ExtDirectStoreResult<MetaObjectModelDTO>(metaObjectRepository.findSqlPhysicalColumns(physicalObjectId));
		} catch (Exception e) {
			logger.error("Execption in getPhysicalColumns", e);
		}
		return null;
	}

	/**
	 * Saves the edited tables, relationships and filters of one logical model, optionally
	 * regenerates the dataset model, and audits the change with the table lists from before and
	 * after. The "Y" flags become booleans, and any other value means false. Permission and JSON
	 * parsing failures are thrown. Failures while saving are returned as text: "success", a reload
	 * message for OptimisticLockException, or the exception's toString.
	 */
	@ExtDirectMethod
	public String saveLogicalModel(final Long logicalModelId, final List<LogicalTableDTO> logicalTables,
			final List<LogicalRelationshipDTO> logicalRelations, final List<LogicalModelFilter> logicalModelFilters,
			final String overrideFilters, final String fromDataSet, final String generateDataset,
				DataNode domainDataNode) throws UnAuthorizedOrbitActionException,
	 JsonMappingException, JsonProcessingException {
		LogicalModel logicalModel;
		String auditNote;
		AuditChangeType auditType;
		
		// Holds the audit payload keyed by OLD_TABLES and NEW_TABLES; the map starts empty, so
		// each putIfAbsent below always stores its value.
		Map<String, Object> audits = new HashedMap();
		logger.debug("logicalModelId=>{}", logicalModelId);
		MetaObject metaObject = metaObjectRepository.getOne(logicalModelId);
		// The children are captured before the save so the audit can compare the tables as they
		// were with the tables after the change.
		audits.putIfAbsent("OLD_TABLES", metaObject.getChildren());
		// The logical model's parent is expected to be its Domain; the cast fails otherwise.
		Domain domain = (Domain) metaObject.getParent();
		AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
		boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
		// The required permission index depends on the domain type: a DATASET domain needs index 1
		// and every other type needs index 0.
		if (domain.getDomainType() == DomainType.DATASET) {
			if (!accessPermissions[1]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		} else {
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		}
		
		// Client DTOs carry a data node as a JSON string under DATA_NODE. Before the service sees
		// them, each node with both DATA_NODE and NODE_TYPE set is parsed, and the string is
		// replaced by the object in the same property map. Nodes lacking either key keep their
		// properties unchanged.
		for (LogicalTableDTO logicaltableDTO : logicalTables) {
			List<PropertiesNodeDTO> changedNodes = logicaltableDTO.getChangedNodes();
			if (changedNodes != null) {
				for (PropertiesNodeDTO propertiesNodeDTO : changedNodes) {
					if (propertiesNodeDTO.getProperties().get("DATA_NODE") != null &&
							propertiesNodeDTO.getProperties().get("NODE_TYPE") != null) {
						// convert the serialized data node into its concrete node type

						Class dataNodeClass = FileNode.class;
						// NODE_TYPE picks the concrete class: excel, csv, xml and json give
						// FileNode; webservice gives WebServiceNode; report gives ReportNode; sql
						// gives SqlNode. Any other value falls back to FileNode from the initial
						// assignment, and since the comparisons are case-sensitive, "CSV" reaches
						// FileNode only through that fallback.
						String nodeType = (String) propertiesNodeDTO.getProperties().get("NODE_TYPE");

						if (nodeType.equals("excel") || nodeType.equals("csv") || nodeType.equals("xml") ||
								nodeType.equals("json")) {
							dataNodeClass = FileNode.class;
						} else if (nodeType.equals("webservice")) {
							dataNodeClass = WebServiceNode.class;
						} else if (nodeType.equals("report")) {
							dataNodeClass = ReportNode.class;
						} else if (nodeType.equals("sql")) {
							dataNodeClass = SqlNode.class;
						}
						// Parsing errors surface as the declared Jackson exceptions, outside the
						// try below, so they reach the caller rather than being returned as text.
						DataNode dataNode = (DataNode) objectMapper.readValue(
								(String) propertiesNodeDTO.getProperties().get("DATA_NODE"), dataNodeClass);

						propertiesNodeDTO.getProperties().put("DATA_NODE", dataNode);
					}
				}
			}
		}

		try {
			// Locking on this controller makes saves, and any dataset generation that follows, run
			// one at a time across all callers of this bean; with Spring's default singleton scope
			// that means one at a time per application instance. The audit registration stays
			// outside the lock.
			synchronized (this) {
				logicalModel = metaObjectService.saveLogicalModel(logicalModelId, logicalTables, logicalRelations,
						logicalModelFilters, "Y".equals(overrideFilters), "Y".equals(fromDataSet), domainDataNode);
				logger.debug("Logical model {} saved successfully.", logicalModel.getDefaultLocaleName());
				// Read after the save, so the audit records the table list as it stands once the
				// service has applied the changes.
				audits.putIfAbsent("NEW_TABLES", logicalModel.getChildren());
				auditNote = "DataSet Update : Success";
				auditType = AuditChangeType.UPDATE;
				// Regeneration runs inside the lock, right after the save, and only when
				// generateDataset is exactly "Y", so it works on the model just saved; its
				// modified flag is only logged.
				if ("Y".equals(generateDataset)) {					
					boolean modified = refreshDatasetService.generateDatasetModel(logicalModel);
					logger.debug("Dataset model generated successfully. Modified=>{}", modified);;
				}
			}
			// Reached only when the save succeeded. The event is recorded as a dataset action when
			// fromDataSet is y in either case, and as a domain action otherwise.
			EventContext auditContext = new DataSetAuditTranslator("Y".equalsIgnoreCase(fromDataSet)?AuditActionType.DATASET:AuditActionType.DOMAIN, auditNote, auditType,
					logicalModelId, audits).getContext();
			AuditEventBuilder builder = new AuditEventBuilder(auditContext);
			auditEventRegister.register(builder);
			return "success";
		} catch (OptimisticLockException e) {
			logger.error("OptimisticLockException in saveLogicalModel", e);
			// Concurrent edits are reported to the client as a reload message rather than as an
			// error.
			return "Object was modified by somebody else, please reload and try again...";
		} catch (final Exception e) {
			logger.error("Execption in saveLogicalModel", e);
			// Any other failure, including one from dataset generation, is returned as the
			// exception's text, and no audit event is registered.
			return e.toString();
		} 
	}

	/**
	 *
	 * @param id
	 * @param logicalModelId
	 * @return List<INode>
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public List<INode> getLogicalTablesAndColumns(@RequestParam(value = "id", required = true) final String id,
			@RequestParam(value = "logicalModelId", required = false) final Long logicalModelId,
			@RequestParam(value = "loadProps", required = false, defaultValue = "N") String loadProps) {

		logger.debug("id=>{}, logicalModelId=>{}", id, logicalModelId);
		List<INode> result = null;
		// Builds a two-level tree for a logical model: the root level lists its logical tables,
		// and any other node id is taken as a logical table id whose columns are returned. A
		// missing or -1 logicalModelId at root yields null. The comparison with -1L unboxes the
		// Long, which is why the null test must come first.
		if (id == null || "root".equals(id)) {
			if (logicalModelId == null || logicalModelId == -1L) {
				return null;
			} else {
				result = metaObjectService.getLogicalTables(logicalModelId, false);
			}
		} else {
			// The id must be numeric here; a non-numeric node id throws NumberFormatException to
			// the caller.
			result = metaObjectService.getLogicalColumns(Long.parseLong(id), "Y");
		}
		return result;
	}

	/**
	 *
	 * @param id
	 * @param view
	 * @param applySecurity
	 * @return List<INode>
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	public List<INode> loadBusinessViewTree(@RequestParam(value = "id", required = false) final String id,
			@RequestParam(value = "businessObjectId", required = false) final Long businessObjectId,
			@RequestParam(value = "loadParent", required = false, defaultValue = "N") final String loadParent,
			@RequestParam(value = "view", required = false, defaultValue = "G") final String view,
			@RequestParam(value = "applySecurity", required = false, defaultValue = "N") final String applySecurity) {
		logger.debug("id=>{},businessObjectId=>{}", id, businessObjectId);
		List<INode> result = null;

		// With loadParent N and a root or missing id, the first level is the business object's
		// parent, and a missing or -1 businessObjectId gives null. Every other request lists the
		// children of a category.
		if ("N".equals(loadParent) && (id == null || "root".equals(id))) {
			if (businessObjectId == null || businessObjectId == -1L) {
				return null;
			}
			result = metaObjectService.loadBusinessObjectParent(businessObjectId);
		} else {
			// The category is the clicked node's id, or the business object itself when loading
			// from the root with a loadParent other than N.
			Long categoryId = null;
			if (id != null && !"root".equals(id)) {
				categoryId = Long.parseLong(id);
			} else {
				categoryId = businessObjectId;
			}

			// The type view ("T") and negative category ids are served by type grouping within the
			// business object, so id "-3" with view G still goes this way; positive ids in any
			// other view list the category's own children.
			if ("T".equals(view) || categoryId < 0) {
				result = metaObjectService.loadBusinessObjectChildrenByType(businessObjectId, categoryId,
						"Y".equals(applySecurity));
			} else {
				// Parent loading is on for any loadParent other than N, and security is applied
				// only when applySecurity is exactly Y.
				result = metaObjectService.loadBusinessObjectChildren(categoryId, !"N".equals(loadParent),
						"Y".equals(applySecurity));
			}
		}

		return result;
	}

	/**
	 *
	 * @param businessObjectDTO
	 * @return String
	 * @throws UnAuthorizedOrbitActionException 
	 */
	@ExtDirectMethod
	public String saveBusinessObject(final BusinessObjectCategoriesDTO businessObjectDTO,
			final HashMap<Long, Long> modLogicalCols) throws UnAuthorizedOrbitActionException {

		logger.debug("Saving business object=>{}", businessObjectDTO.getText());
		// The business object's grandparent is taken as its Domain, and the permission index
		// depends on that domain's type: a BUSINESSOBJECT domain needs index 0 and any other type
		// needs index 1. These checks throw before the try, so the caller sees the unauthorized
		// exception instead of a string.
		MetaObject metaObject = metaObjectRepository.getOne(businessObjectDTO.getId());
		Domain domain = (Domain) metaObject.getParent().getParent();
		AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(domain);
		boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();

		if (domain.getDomainType().equals(DomainType.BUSINESSOBJECT)) {
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}	
		}else {
			if (!accessPermissions[1]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}	
		}
		try {

			// modLogicalCols is passed through unchanged. The outcome follows the same string
			// convention as saveLogicalModel: "success", a reload message on
			// OptimisticLockException, or the exception text.
			metaObjectService.saveBusinessObjectChanges(businessObjectDTO, modLogicalCols);
			return "success";
		} catch (OptimisticLockException e) {
			logger.error("OptimisticLockException in saveLogicalModel", e);
			return "Object was modified by somebody else, please reload and try again...";
		} catch (final Exception e) {
			logger.error("Execption in saveBusinessObject", e);
			return e.toString();
		}
	}

	/**
	 *
	 * @param id
	 * @param objectId
	 * @return List<PropertiesNode>
	 */
	@ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
	public List<PropertiesNodeDTO> loadProperties(@RequestParam(value = "id", required = false) final String id,
			@RequestParam(value = "objectId", required = true) Long objectId,
			@RequestParam(value = "domainId", required = false) Long domainId,
			@RequestParam(value = "physicalTableId", required = false) Long physicalTableId) {
		logger.debug("id=>{},objectId=>{}", id, objectId);

		List<PropertiesNodeDTO> result = null;
		// A negative objectId is replaced by physicalTableId, so objectId -1 with physicalTableId
		// 55 loads the properties of object 55; if physicalTableId is null, the service then
		// receives null.
		if (objectId < 0) {
			objectId = physicalTableId;
		}
		// The root request returns the object's own properties, and any deeper request returns its
		// children's properties.
		if (id == null || "root".equals(id)) {
			result = metaObjectService.loadObjectProperties(objectId, domainId);
		} else {
			result = metaObjectService.loadChildrenProperties(objectId, domainId);
		}

		// Whenever physicalTableId is sent, even with a positive objectId, SQL physical table and
		// column entries are relabelled with the logical table and logical column type codes and
		// lose their child properties, so the client can treat them as logical nodes. Other node
		// types pass through unchanged.
		if (physicalTableId != null) { // present physical nodes as logical ones
			for (PropertiesNodeDTO propDTO : result) {
				int objType = propDTO.getNodeType();
				if (objType == MetaObjectType.SQL_PHYSICAL_TABLE.getCode()) { // sql physicaltable
					propDTO.setNodeType(MetaObjectType.LOGICAL_TABLE.getCode());
					propDTO.setChildProperties(null);
				} else if (objType == MetaObjectType.SQL_PHYSICAL_COLUMN.getCode()) { // sql physical column
					propDTO.setNodeType(MetaObjectType.LOGICAL_COLUMN.getCode());
					propDTO.setChildProperties(null);
				}
			}
		}

		return result;
	}

	/**
	 *
	 * @param propertiesList
	 * @return String
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS) OR "
			+ "hasAuthority(T(OrbitMenuPermissionConstants).METAOBJECTS)")
	public String saveProperties(List<PropertiesNodeDTO> propertiesList, List<PropertiesNodeDTO> removeAttrsList,
			List<Long> removedColumns, List<String> newColumns) {
		// All four lists go to the service in one call. Outcomes follow the string convention:
		// "success", a reload message for OptimisticLockException, or the exception text.
		try {
			metaObjectService.saveMetaObjectProperties(propertiesList, removeAttrsList, removedColumns, newColumns);
			return "success";
		} catch (OptimisticLockException e) {
			logger.error("OptimisticLockException in saveLogicalModel", e);
			return "Object was modified by somebody else, please reload and try again...";
		} catch (Exception e) {
			logger.error("Execption in saveProperties", e);
			return e.toString();
		}
	}

	@ExtDirectMethod(STORE_READ)
	public ExtDirectStoreResult<MetaObjectModelDTO> findUserBusinessObjects() {
		// Lists the business objects the service finds for the currently logged-in user.
		return new ExtDirectStoreResult<MetaObjectModelDTO>(
				metaObjectService.findUserBusinessObjects(SecurityUtils.loggedInUser()));
	}

	@ExtDirectMethod
	public MetaObjectModelDTO findBusinessObject(Long businessObjectId) {
		return metaObjectRepository.findBusinessObjectById(businessObjectId);
	}

	@ExtDirectMethod(STORE_READ)
	public ExtDirectStoreResult<MetaObjectModelDTO> findDomainBusinessObjects(@RequestParam(value="domainId", required=false) Long domainId) {
		// domainId is optional and is passed to the query as is, even when null.
		return new ExtDirectStoreResult<MetaObjectModelDTO>(
				metaObjectRepository.findBusinessObjects(domainId));
	}

	/**
	 * get All logical models of domain 
	 * @param domainId
	 * @return
	 */
	@ExtDirectMethod(STORE_READ)
	public ExtDirectStoreResult<MetaObjectModelDTO> findDomainLogicalModels(@RequestParam(value="domainId", required=false) Long domainId) {
		return new ExtDirectStoreResult<MetaObjectModelDTO>(
				metaObjectRepository.findLogicalModels(domainId));
	}

	/**
	 *
	 * @param domainId
	 * @return List<LocaleType>
	 */
	@ExtDirectMethod(STORE_READ)
	public ExtDirectStoreResult<LocaleType> getDomainLocales(
			@RequestParam(value = "domainId", required = true) final Long domainId) {
		// Any failure, including an id that does not belong to a domain, is logged and returns
		// null to the store.
		try {
			Domain domain = (Domain) metaObjectRepository.getOne(domainId);
			return new ExtDirectStoreResult<LocaleType>(domain.getLocales());
		} catch (Exception e) {
			logger.error("Execption in getDomainLocales", e);
			return null;
		}
	}

	/**
	 *
	 * @param domainId
	 * @param saveOrUpdateLocales
	 * @return String
	 */
	@ExtDirectMethod
	public String saveLocales(final Long domainId, final List<LocaleType> saveOrUpdateLocales) {
		try {
			// The submitted list replaces the domain's locales as a whole, so it must still
			// contain the "en" entry. For example, [en, fr] is saved, while [fr, de] or an empty
			// list is refused before anything is loaded. The code match is exact, so "EN" does not
			// count.
			boolean flag = false;
			for (LocaleType localeType : saveOrUpdateLocales) {
				if ("en".equals(localeType.getCode())) {
					flag = true;
					break;
				}
			}

			if (!flag) {
				return "Default Locale(en) can not be deleted.";
			}

			// Only after the check is the domain loaded, given the new list and saved; failures
			// come back as the exception text.
			Domain domain = (Domain) metaObjectRepository.getOne(domainId);
			domain.setLocales(saveOrUpdateLocales);
			metaObjectRepository.save(domain);
			return "success";
		} catch (Exception e) {
			logger.error("error in saveLocales", e);
			return e.toString();
		}
	}

	/**
	 *
	 * @param logicalTableId
	 * @return PropertiesNode
	 */
	@ExtDirectMethod(STORE_READ)
	public ExtDirectStoreResult<PropertiesNodeDTO> getPhysicalColumnsNotThereInLogicalTable(
			@RequestParam(value = "logicalTableId", required = true) final Long logicalTableId) {		
		// Wraps the service's list of physical columns for the store without further filtering.
		return new ExtDirectStoreResult<PropertiesNodeDTO>(
				metaObjectService.getPhysicalColumnsNotThereInLogicalTable(logicalTableId));
	}

	/**
	 *
	 * @param logicalModelId
	 * @param dataSecurityDTO
	 * @return String
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public String saveDataSecurity(Long logicalModelId, DataSecurityDTO dataSecurityDTO) {
		// An audit event is registered only after a successful save; a failing save returns its
		// exception text straight away, without one.
		String auditNote = "Domain Data Security : failed";
		AuditChangeType auditType = AuditChangeType.FAILED;
		
		try {
			metaObjectService.saveDataSecurity(logicalModelId, dataSecurityDTO);
			auditNote = "Domain Data Security : Success";
			auditType = AuditChangeType.UPDATE;
		} catch (Exception e) {
			logger.error("error in saveDataSecurity", e);
			return e.toString();
		}
		
		// The event is keyed by the logical model id and carries no audit model.
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote, auditType, logicalModelId, null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		
		return "success";
	}

	/**
	 * Method to generate date hierarchies
	 * 
	 * @param objectId
	 * @param dateColumns
	 * @return
	 */
	@ExtDirectMethod
	public String createDateDimensions(Long businessObjectId, Long parentCategoryId, Long objectId,
			String[] dateColumns, SplitDateHierarchyImplType splitType) {
		
		logger.info("Started creating datedimensions on column {}", objectId);
		String status = null;
		try {
			// The factory returns the implementation for splitType, which receives all three ids
			// and the column names unchanged. Any failure, including one from the factory, is
			// logged and returned as text instead of "success".
			ISplitDateHierarchy splitDate = splitDateHierarchyImplFactory.getDateHierarchyImplementation(splitType);
			splitDate.createDateDimensions(businessObjectId, parentCategoryId, objectId, dateColumns);
			status = "success";
		} catch (Exception e) {
			logger.error("Exception when creating date dimensions.", e);
			status = e.toString();
		}
		return status;
	}

	/**
	 *
	 * @param domainId
	 * @return LogicalModelDTO
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS) OR "
			+ "hasAuthority(T(OrbitMenuPermissionConstants).DATASETS)")
	public LogicalModelDTO getLogicalTablesAndRelationsFromDomain(final Long domainId) {
		// Builds the editor model for a domain from its main logical model. A domain with no
		// logical models gets an empty DTO holding only the domain key.
		Domain domain = (Domain) metaObjectRepository.getOne(domainId);
		LogicalModelDTO dto = null;
		if (CollectionUtils.isNotEmpty(domain.getLogicalModels())) {
			String mainLogicalModelKey = (String)domain.getProperty("MAIN_LOGICAL_MODEL_KEY");
			logger.debug("mainLogicalModelKey=>{}", mainLogicalModelKey);
			LogicalModel mainLogicalModel = null;
			// The main model is the one named by the MAIN_LOGICAL_MODEL_KEY property when that is
			// not blank, and otherwise the first in the domain's list; with no key and models [A,
			// B], A is used.
			if(StringUtils.isNotBlank(mainLogicalModelKey)) {
				mainLogicalModel = domain.findLogicalModel(mainLogicalModelKey);
			} else {
				mainLogicalModel = domain.getLogicalModels().get(0);
				mainLogicalModelKey = mainLogicalModel.getObjectKey();
			}
			// Tables and relationships come from getLogicalTablesAndRelations, which for dataset
			// domains also fills the dataset business object id; the model id and domain key are
			// set on top.
			dto = getLogicalTablesAndRelations(mainLogicalModel.getId());
			dto.setLogicalModelId(mainLogicalModel.getId());
			dto.setDomainKey(domain.getObjectKey());
			// Only DATASET domains get row-level security, business object ids, the data node and
			// the refresh date.
			if (domain.getDomainType() == DomainType.DATASET) {
				Map<String, Object> properties = mainLogicalModel.getProperties();
				// An "rls" property is copied into a DataSecurityDTO: its type as text, the global
				// constraint, the initialization block, and one RoleBasedConstraintsDTO per
				// security owner with the owner type, owner name and formula. Without the
				// property, the DTO has no data security.
				if (properties != null && properties.containsKey("rls")) {
					RowLevelSecurity rls = (RowLevelSecurity) properties.get("rls");
					DataSecurityDTO dataSecurity = new DataSecurityDTO();
					dataSecurity.setType(rls.getType().toString());
					dataSecurity.setGlobalConstraint(rls.getGlobalConstraint());
					dataSecurity.setInitializationBlock(rls.getInitilaizationBlock());
					Map<SecurityOwner, String> roleBasedConstrains = rls.getRoleBasedConstraintMap();
					if (roleBasedConstrains != null) {
						for (SecurityOwner key : roleBasedConstrains.keySet()) {
							RoleBasedConstraintsDTO rbcd = new RoleBasedConstraintsDTO();
							rbcd.setType(key.getOwnerType().toString());
							rbcd.setName(key.getOwnerName());
							rbcd.setFormula(roleBasedConstrains.get(key));
							dataSecurity.getRoleConstraints().add(rbcd);
						}
					}

					dto.setDataSecurity(dataSecurity);
				}

				// The business object is the first category of the main model. A model without
				// categories throws here, and the catch below only logs it, leaving the DTO
				// without the ids, data node and refresh date that are set after this point.
				try {
					Long businessObjectId = domain.findLogicalModel(mainLogicalModel.getId()).getCategories()
							.get(0).getId();
					dto.setBusinessObjectId(businessObjectId);
					logger.debug("businessObjectId=>{}", businessObjectId);
					// A separate dataset logical model, when DATASET_LOGICAL_MODEL_KEY names one,
					// supplies the dataset business object id from its first category.
					String datasetLogicalModelKey = (String)domain.getProperty("DATASET_LOGICAL_MODEL_KEY");
					logger.debug("datasetLogicalModelKey=>{}", datasetLogicalModelKey);
					if(StringUtils.isNotBlank(datasetLogicalModelKey)) { 
						LogicalModel datasetLogicalModel = domain.findLogicalModel(datasetLogicalModelKey);
						Long datasetBusinessObjectId = datasetLogicalModel.getCategories().get(0).getId();
						dto.setDatasetBusinessObjectId(datasetBusinessObjectId);
						logger.debug("datasetBusinessObjectId=>{}", datasetBusinessObjectId);
					}
					
					// The client always receives a data node. A stored DATA_NODE property is used
					// with its name and description overwritten by the domain's default locale
					// texts; without one, a new node is made from those texts.
					DataNode dataNode = null;
					if(domain.getProperty("DATA_NODE") == null) {
						dataNode = new DataNode(domain.getDefaultLocaleName(), domain.getDefaultLocaleDescription());
					} else {
						dataNode = (DataNode)domain.getProperty("DATA_NODE");
						dataNode.setName(domain.getDefaultLocaleName());
						dataNode.setDescription(domain.getDefaultLocaleDescription());
					}
					dto.setDataNode(dataNode);
					dto.setLastRefreshDate(domain.getLastRefreshDate());
					
					
				} catch (Exception e) {
					// Failures inside the dataset part are only logged, so the caller still
					// receives the DTO filled up to the failing step.
					logger.error("Exception in getLogicalTablesAndRelationsFromDomain", e);
				}
			}
		} else {
			dto = new LogicalModelDTO();
			dto.setDomainKey(domain.getObjectKey());
		}

		return dto;
	}

	/**
	 *
	 * @param logicalModelId
	 * @return LogicalModelDTO
	 */
	@ExtDirectMethod
	public LogicalModelDTO getLogicalTablesAndRelations(final Long logicalModelId) {
		// Loads the model's tables and relationships; the third DTO slot is left null. For dataset
		// domains, the id of the first category of the model named by DATASET_LOGICAL_MODEL_KEY is
		// added. A blank key leaves it unset, and any failure there is only logged.
		final List<INode> logicalTables = metaObjectService.getLogicalTables(logicalModelId);
		final List<INode> logicalRelations = metaObjectService.getLogicalRelationships(logicalModelId);

		final LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);

		LogicalModelDTO dto = new LogicalModelDTO(logicalTables, logicalRelations, null);

		Domain domain = logicalModel.getDomain(); 
		if (domain.getDomainType() == DomainType.DATASET) {
			try {
				String datasetLogicalModelKey = (String)domain.getProperty("DATASET_LOGICAL_MODEL_KEY");
				logger.debug("datasetLogicalModelKey=>{}", datasetLogicalModelKey);
				if(StringUtils.isNotBlank(datasetLogicalModelKey)) { 
					LogicalModel datasetLogicalModel = domain.findLogicalModel(datasetLogicalModelKey);
					Long datasetBusinessObjectId = datasetLogicalModel.getCategories().get(0).getId();
					dto.setDatasetBusinessObjectId(datasetBusinessObjectId);
					logger.debug("datasetBusinessObjectId=>{}", datasetBusinessObjectId);
				}
			} catch (Exception e) {
				logger.error("Exception in getLogicalTablesAndRelations", e);
			}
		}
		return dto;
	}

	@ExtDirectMethod
	public LogicalModelDTO getLogicalTables(final Long logicalModelId) {
		// Returns the same kind of table list as getLogicalTablesAndRelations, but without
		// relationships or dataset ids, through the one-argument getLogicalTables call;
		// getLogicalTablesAndColumns uses a two-argument form.
		List<INode> logicalTables = metaObjectService.getLogicalTables(logicalModelId);
		return new LogicalModelDTO(logicalTables, null, null);
	}

	/**
	 *
	 * @param logicalTableId
	 * @return ExtDirectStoreResult Logical Columns
	 */
	@ExtDirectMethod(STORE_READ)
	public ExtDirectStoreResult<INode> getLogicalTableColumnsList(
			@RequestParam(value = "logicalTableId", required = true) final Long logicalTableId) {
		logger.debug("logicalTableId=>{}", logicalTableId);
		// Exposes the column list, with flag "Y", as a store result; any failure is logged and
		// yields null.
		try {
			return new ExtDirectStoreResult<INode>(
					metaObjectService.getLogicalColumns(logicalTableId, "Y"));
		} catch (Exception e) {
			logger.error("Execption in logical columns", e);
		}
		return null;
	}

	/**
	 *
	 * @param id
	 * @return Map<String,String>
	 */
	@ExtDirectMethod
	public Map<String, String> forcedeleteMetaObject(Long id, int objType) {
		// Deletes the object named by id according to the caller-supplied objType, and makes no
		// dependent-report check, unlike deleteDomain. All failures, permission refusals included,
		// are caught and turned into status failed. An audit event is registered whatever the
		// outcome, with the id as the old name.
		String auditNote = "Domain Physical Object : Force delete MetaObject : failure";
		AuditChangeType auditType = AuditChangeType.UNASSIGN_PERMISSION;
		AuditModel auditModel = new AuditModel();

		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			// A domain is checked against its own permissions: a BUSINESSOBJECT domain needs index
			// 1 and any other domain type needs index 2, the same rule deleteDomain applies.
			if (objType == MetaObjectType.DOMAIN.getCode()) {
				AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(id);
				boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
				Domain domain = (Domain) aclSecurityDTO.getMetaObject();
				if (domain.getDomainType().equals(DomainType.BUSINESSOBJECT)) {
					if (!accessPermissions[1]) {
						throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
					}
				} else {
					if (!accessPermissions[2]) {
						throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
					}
				}
				// Passes true as the second argument, where deleteDomain passes false.
				metaObjectDeletionService.deleteDomainAndDependents(id, true);
				auditNote = "Domain Physical Object : force delete Domain : Success";
			} else if (objType == MetaObjectType.SQL_PHYSICAL_MODEL.getCode()) {
				// The remaining types check index 0 of the owning domain's permissions. The domain
				// is found one level up for a physical or logical model and two levels up for a
				// business object or a physical table. Each cast to the concrete class fails when
				// objType does not match the stored object.
				SqlPhysicalModel sqlphysicalModel = (SqlPhysicalModel) metaObjectRepository.getOne(id);
				AclSecurityDTO aclSecurityDTO = metaObjectService
						.getAccessPermissions((MetaObject) sqlphysicalModel.getParent());
				boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
				if (!accessPermissions[0]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				metaObjectService.deletePhysicalModel(sqlphysicalModel);
				auditNote = "Domain Physical Object : force delete Sql Pyhsical Object : Success";
			} else if (objType == MetaObjectType.LOGICAL_MODEL.getCode()) {
				LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(id);
				AclSecurityDTO aclSecurityDTO = metaObjectService
						.getAccessPermissions((MetaObject) logicalModel.getParent());
				boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
				if (!accessPermissions[0]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				metaObjectService.deleteLogicalModel(logicalModel);
				auditNote = "Domain Physical Object : force delete Logical model : Success";
			} else if (objType == MetaObjectType.BUSINESS_OBJECT.getCode()) {
				Category businessObject = (Category) metaObjectRepository.getOne(id);
				AclSecurityDTO aclSecurityDTO = metaObjectService
						.getAccessPermissions((MetaObject) businessObject.getParent().getParent());
				boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
				if (!accessPermissions[0]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				metaObjectService.deleteBusinessObject(businessObject);
				auditNote = "Domain Physical Object : force delete Business Object : Success";
			} else if (objType == MetaObjectType.SQL_PHYSICAL_TABLE.getCode()) {
				SqlPhysicalTable sqlPhysicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(id);
				AclSecurityDTO aclSecurityDTO = metaObjectService
						.getAccessPermissions((MetaObject) sqlPhysicalTable.getParent().getParent());
				boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
				if (!accessPermissions[0]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				metaObjectService.deletePhysicalTable(id);
				auditNote = "Domain Physical Object : force delete Sql Physical table : Success";
			} else {
				// An objType outside these five is only logged, and the method then carries on to
				// report success with a DELETE audit.
				logger.debug("deleting metaobject not found in the implemented list id = {},objType = {} ", id,
						objType);
			}

			resultMap.put("status", "success");
			auditType = AuditChangeType.DELETE;
		} catch (Exception e) {
			// The failure note replaces the type-specific note, so the audit records only that
			// force deletion failed.
			resultMap.put("status", "failed");
			logger.debug("Exception occured while deleting metaobject id = {}", id, e);
			auditType = AuditChangeType.FAILED;
			auditNote = "Exception occured while force deleting metaobject";
		}
		auditModel.setOldName(id + "");
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote, auditType, id,
				auditModel).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		return resultMap;
	}

	/**
	 *
	 * @param id
	 * @return Map<String,String>
	 * @throws UnAuthorizedOrbitActionException 
	 */
	@ExtDirectMethod
	public Map<String, String> deleteMetaObject(Long id) throws UnAuthorizedOrbitActionException {
		// Deletes one meta object after checking permissions by its stored type. The permission
		// checks run before the try, so a refusal throws to the caller with no audit event; once
		// past them, an event is always registered.
		String auditNote = "Domain Physical Object : MetaObject : deleted";
		AuditModel auditModel = new AuditModel();

		MetaObject metaObject = metaObjectRepository.getOne(id);
		int objType = metaObject.getObjType();
		// Physical and logical models take their parent's permissions, and business objects and
		// physical tables take their grandparent's, each needing index 0. Other types are deleted
		// without a check here and keep the generic note.
		if (objType == MetaObjectType.SQL_PHYSICAL_MODEL.getCode()) {
			AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions((MetaObject) metaObject.getParent());
			auditNote = "Domain : SQL Physical Model : deleted";
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		} else if (objType == MetaObjectType.LOGICAL_MODEL.getCode()) {
			AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions((MetaObject) metaObject.getParent());
			auditNote = "Domain : Logical Model : deleted";
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		} else if (objType == MetaObjectType.BUSINESS_OBJECT.getCode()) {
			AclSecurityDTO aclSecurityDTO = metaObjectService
					.getAccessPermissions((MetaObject) metaObject.getParent().getParent());
			auditNote = "Domain : Business model : deleted";
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		} else if (objType == MetaObjectType.SQL_PHYSICAL_TABLE.getCode()) {
			AclSecurityDTO aclSecurityDTO = metaObjectService
					.getAccessPermissions((MetaObject) metaObject.getParent().getParent());
			auditNote = "Domain : SQL Physical Table : deleted";
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			if (!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		} else {
			logger.debug("deleting metaobject not found in the implemented list id = {},objType = {} ", id, objType);
		}

		Map<String, String> resultMap = new HashMap<String, String>();
		AuditChangeType auditType;
		try {
			// Unlike forcedeleteMetaObject, every type goes through this one service call.
			metaObjectService.deleteMetaObject(id);
			resultMap.put("status", "success");
			auditType = AuditChangeType.DELETE;
			auditModel.setOldName(id + "");
		} catch (TransactionSystemException e) {
			// A TransactionSystemException is reported as refexists=true with no status key, the
			// same key deleteDomain sends when reports depend on a domain; the client receives
			// {refexists=true} instead of {status=failed}.
			resultMap.put("refexists", "true");
			logger.debug("TransactionSystemException occured while deleting metaobject ", e);
			auditType = AuditChangeType.FAILED;
			auditNote = "TransactionSystemException occured while deleting metaobject ";
		} catch (Exception e) {
			// Any other failure gives status failed. In both failure cases the audit carries no
			// old name, since that is set only after a successful delete.
			resultMap.put("status", "failed");
			logger.debug("Exception occured while deleting metaobject id = {}", id, e);
			auditType = AuditChangeType.FAILED;
			auditNote = "Exception occured while deleting metaobject";
		}
		EventContext auditContext = new DomainAuditTranslator(AuditActionType.DOMAIN, auditNote, auditType, id,
				auditModel).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);
		return resultMap;
	}

	/**
	 *
	 * @param id
	 * @return Map<String,String>
	 */
	@ExtDirectMethod
	public Map<String, String> deleteDomain(Long id) {
		// Deletes a domain and its dependents unless reports depend on it. A permission refusal is
		// thrown inside the try, so it is caught like any other failure and reported as status
		// failed with a FAILED audit. An audit event is always registered: a dataset action for
		// DATASET domains and a domain action otherwise.
		boolean isDataSet = false;
		String auditNote = "UNAUTHORIZED  Domain deletion";
		AuditChangeType auditType = AuditChangeType.UNASSIGN_PERMISSION;
		Domain domain = null;
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			// The permissions and the domain itself come from the same service call;
			// BUSINESSOBJECT domains need index 1 and other types need index 2.
			AclSecurityDTO aclSecurityDTO = metaObjectService.getAccessPermissions(id);
			boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
			domain = (Domain) aclSecurityDTO.getMetaObject();
			auditNote = "Domain deleted";
			if (domain.getDomainType().equals(DomainType.DATASET)) {
				auditNote = "DataSet deleted";
				isDataSet = true;
			}
			if (domain.getDomainType().equals(DomainType.BUSINESSOBJECT)) {
				if (!accessPermissions[1]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
			} else {
				if (!accessPermissions[2]) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
			}

			// When any dependent report id exists, nothing is deleted and only refexists=true is
			// returned. The audit then keeps the note set above and the initial change type, since
			// only the delete branch changes the type.
			if (!metaObjectDeletionService.getDependentReportIds(id).isEmpty()) {
				resultMap.put("refexists", "true");
			} else {
				long startTime = System.currentTimeMillis();
				metaObjectDeletionService.deleteDomainAndDependents(id, false);
				long endTime = System.currentTimeMillis();
				long duration = endTime - startTime;
				// Duration is logged in whole minutes and in milliseconds; 125000 ms logs as 2min
				// (125000mills), because toMinutes truncates.
				logger.debug("Total Time taken : {}min ({}mills)", TimeUnit.MILLISECONDS.toMinutes(duration), duration);
				auditType = AuditChangeType.DELETE;
				resultMap.put("status", "success");
			}
		} catch (Exception e) {
			auditNote = "Domain deletion failed";
			auditType = AuditChangeType.FAILED;
			resultMap.put("status", "failed");
			logger.debug("Exception occured while deleting metaobject id = {}", id, e);
		}
		// If the domain could not be loaded, domain is still null and isDataSet is false, so the
		// event is a domain action without a domain object.
		EventContext auditContext = new DomainAuditTranslator(isDataSet?AuditActionType.DATASET:AuditActionType.DOMAIN, auditNote, auditType, domain, null)
				.getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return resultMap;
	}

	/**
	 *
	 * @param businessObjectId
	 * @return Map<String, Object>
	 */
	@ExtDirectMethod
	public Map<String, Object> getBusineesObjectParentProperties(Long businessObjectId) {

		Map<String, Object> resultMap = null;

		// Returns null for a null id and for an id with no parent properties. Otherwise it returns
		// a map with the logical model id and name, the query executor name and the properties.
		if (businessObjectId == null) {
			return resultMap;
		}

		MetaObjectModelDTO metadataDTO = metaObjectRepository.getBusineesObjectParentProperties(businessObjectId);
		if (metadataDTO != null) {
			resultMap = new HashMap<String, Object>();
			resultMap.put("logicalModelId", metadataDTO.getLogicalModelId());
			resultMap.put("queryExecutorName", metadataDTO.getQueryExecutorName());
			resultMap.put("logicalModelName", metadataDTO.getLogicalModelName());
			resultMap.put("properties", metadataDTO.getProperties());
		}

		return resultMap;
	}

	@ExtDirectMethod
	public Long getDatasetBusinessObjectId(final Long domainId) {
		Domain domain = (Domain) metaObjectRepository.getOne(domainId);
		String datasetLogicalModelKey = (String)domain.getProperty("DATASET_LOGICAL_MODEL_KEY");
		// Only a non-blank DATASET_LOGICAL_MODEL_KEY leads to an id, taken from the first category
		// of that logical model. A blank or missing key gives null, and a model without categories
		// throws.
		if(StringUtils.isNotBlank(datasetLogicalModelKey)) {
			logger.debug("datasetLogicalModelKey=>{}", datasetLogicalModelKey);
			LogicalModel datasetLogicalModel = domain.findLogicalModel(datasetLogicalModelKey);
			Long datasetBusinessObjectId = datasetLogicalModel.getCategories().get(0).getId();
			logger.debug("datasetBusinessObjectId=>{}", datasetBusinessObjectId);
			return datasetBusinessObjectId;
		}
		
		return null;
	}
	
	@ExtDirectMethod
	public void pouplateDatasetOutput(final Long logicalModelId, final String publishType, 
			final DatasetCubifyModelDTO datasetCubifyModelDTO) throws Exception {
		// Publishes a dataset. For publishType CUBIFY the cubify model is saved first; then the
		// dataset model is generated and the dataset refreshed, in that order, on the same logical
		// model. Nothing is caught, so a failure stops the later steps and reaches the caller.
		// Other publishType values skip only the cubify step.
		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);
		if("CUBIFY".equals(publishType)) {			
			metaObjectService.saveCubifyModel(logicalModel, datasetCubifyModelDTO);
		}
		refreshDatasetService.generateDatasetModel(logicalModel);
		logger.debug("Dataset model created successfully");
		refreshDatasetService.refreshDataSet(logicalModel, null);
	}
	
	@ExtDirectMethod
	public LogicalTableDetails getDetails(final Long logicalTableId) {
		// Assembles the details by walking from the logical table to its physical table, that
		// table's physical model, and the model's parent, whose name and key are reported as the
		// domain's. The logical table must have a physical table and its creator id must resolve
		// to a user, or the walk ends in an exception to the caller.
		LogicalTableDetails details = new LogicalTableDetails();
		LogicalTable lTable = (LogicalTable) metaObjectRepository.getOne(logicalTableId);
		details.setLogicalTableId(logicalTableId);
		details.setName(lTable.getDefaultLocaleName());
		details.setLogicalTableKey(lTable.getObjectKey());
		details.setPhysicalTableKey(lTable.getPhysicalTable().getObjectKey());
		details.setPhysicalTableName(lTable.getPhysicalTable().getDefaultLocaleName());
		details.setPhysicalModelKey(lTable.getPhysicalTable().getPhysicalModel().getObjectKey());
		details.setPhysicalModelName(lTable.getPhysicalTable().getPhysicalModel().getDefaultLocaleName());
		details.setLastModifiedDate(lTable.getLastModifiedDate());
		details.setDomainName(lTable.getPhysicalTable().getPhysicalModel().getParent().getDefaultLocaleName());
		details.setDomainKey(lTable.getPhysicalTable().getPhysicalModel().getParent().getObjectKey());
		User user = userRepository.getOne(lTable.getCreatedBy());
		details.setCreatedBy(user.getLogin());
		return details;
	}
	
	/**
	 *
	 * @param metaObjectDTO
	 * @param result
	 * @return ExtDirectFormPostResult
	 * @throws UnAuthorizedOrbitActionException
	 */
	@ExtDirectMethod(FORM_POST)
	public ExtDirectFormPostResult copyDomain(@Valid MetaObjectDTO metaObjectDTO, BindingResult result)
			throws UnAuthorizedOrbitActionException {
		// Copies a domain under the name and description posted in the form. Permission index 4 of
		// the source domain is checked first, before validation, and a refusal throws. An audit
		// event is registered only after a successful copy, and the initial audit values are
		// replaced before that happens.
		String auditNote = "UNAUTHORIZED  Domain copy";
		AuditChangeType auditType = AuditChangeType.UNASSIGN_PERMISSION;
		boolean[] accessPermissions = metaObjectService.getAccessPermissions(metaObjectDTO.getId())
				.getAccessPermissions();
		if (!accessPermissions[4]) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}
		// Validation errors from @Valid come back as a form result built from the BindingResult,
		// and no copy is attempted.
		if (!result.hasErrors()) {
			ExtDirectFormPostResult response = new ExtDirectFormPostResult();
			try {
				domainService.copyDomain(metaObjectDTO.getId(), metaObjectDTO.getName(), metaObjectDTO.getDescription());
				auditType = AuditChangeType.COPY;
				auditNote = "domain copied";
				// The audit domain is a new, unsaved Domain holding the source id and the posted
				// name and description; it serves only to describe the event.
				Domain auditDomain = new Domain();
				auditDomain.setId(metaObjectDTO.getId());
				auditDomain.getName().setDefaultLocaleString(metaObjectDTO.getName());
				auditDomain.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());

				EventContext auditContext = new DomainAuditTranslator(
						AuditActionType.DOMAIN, auditNote, auditType,
						auditDomain, null).getContext();
				AuditEventBuilder builder = new AuditEventBuilder(auditContext);
				auditEventRegister.register(builder);
			} catch (Exception e) {
				// A failed copy is reported through an errormsg property on an otherwise default
				// form result, and no audit event is registered.
				response.addResultProperty("errormsg", e.getMessage());
				logger.error("Error in copying domain ", e);
			}

			return response;
		} else {
			return new ExtDirectFormPostResult(result);
		}
	}

	/**
	 *
	 * @param metaObjectDTO
	 * @return Map<String,String>
	 */
	@ExtDirectMethod
	@PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).DOMAINS)")
	public Map<String, String> copyLogicalModel(MetaObjectDTO metaObjectDTO) {
		// Copies a logical model through the domain service and always registers an audit event:
		// COPY on success, or FAILED with the error message returned under errormsg. The result
		// map's success key holds "true" or "false" as text.
		String auditNote = "Logical table copied ";
		AuditChangeType auditType = AuditChangeType.COPY;
		Map<String, String> resultMap = new HashMap<String, String>();
		try {
			domainService.copyLogicalModel(metaObjectDTO);
			resultMap.put("success", "true");
		} catch (Exception e) {
			logger.error("Error in copying logical model ", e);
			resultMap.put("success", "false");
			resultMap.put("errormsg", e.getMessage());

			auditType = AuditChangeType.FAILED;
			auditNote = "logical model  coping failed";
		}

		// The event describes the source through a new, unsaved LogicalModel carrying the DTO's
		// id, name and description.
		LogicalModel auditLogicalModel = new LogicalModel();
		auditLogicalModel.setId(metaObjectDTO.getId());
		auditLogicalModel.getName().setDefaultLocaleString(metaObjectDTO.getName());
		auditLogicalModel.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());

		EventContext auditContext = new DomainLogicalTableAuditTranslator(
				AuditActionType.DOMAIN, auditNote, auditType,
				auditLogicalModel, null).getContext();
		AuditEventBuilder builder = new AuditEventBuilder(auditContext);
		auditEventRegister.register(builder);

		return resultMap;
	}
}
