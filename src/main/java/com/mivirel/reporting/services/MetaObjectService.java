package com.mivirel.reporting.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.LocaleConfig;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.LocaleType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.LogicalRelationshipDTO;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.job.RefreshDatasetService;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.repositories.CustomWidgetRepository;
import com.mivirel.reporting.repositories.DashboardPartRepository;
import com.mivirel.reporting.repositories.DataFileRepository;
import com.mivirel.reporting.repositories.FavouriteRepository;
import com.mivirel.reporting.repositories.FolderRepository;
import com.mivirel.reporting.repositories.LocaleConfigRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;
import com.mivirel.reporting.repositories.RecentItemRepository;
import com.mivirel.reporting.repositories.ReportStatisticsRepository;
import com.mivirel.reporting.repositories.ReportViewRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class MetaObjectService {

	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);

	public static final String TABLE_WIDGET = "grid";
	public static final String OPERATIONAL_REPORT = "oper";
	public static final String PIVOT_WIDGET = "pivot-grid";
	public static final String DASHBOARD_WIDGET = "dashboard";
	public static final String PUBLISHER_REPORT_WIDGET = "pub";
	public static final String SCRIPT_REPORT = "script";
	public static final String CUSTOM_REPORT = "CUSTOM";
	private static final String WEBSERVICES_PHYSICAL_MODEL = "Web Services Physical Model";

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private FolderRepository folderRepository;

	@Autowired
	private LocaleConfigRepository localeConfigRepository;

	@Autowired
	private ExportImportDomainService exportImportDomainService;

	@Autowired
	private ExportImportJobService exportImportJobService;

	@Autowired
	private XStreamSerializationServiceImpl xStreamSerializationServiceImpl;

	@Autowired
	private DashboardPartRepository dashboardPartRepository;

	@Autowired
	private FavouriteRepository favouriteRepository;

	@Autowired
	private RecentItemRepository recentItemRepository;

	@Autowired
	private TemplateRepository templateRepository;

	@Autowired
	private ExportImportReportService exportImportReportService;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private ReportViewRepository reportViewRepository;

	@Autowired
	private AutoModeler autoModeler;

	@Autowired
	private QueryResultService queryResultService;

	@Autowired
	private CustomWidgetRepository customWidgetRepository;

	@Autowired
	private ReportStatisticsRepository reportStatisticsRepository;

	@Autowired
	private MetaObjectSecurityRepository metaObjectSecurityRepository;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private RefreshDatasetService refreshDatasetService;

	@Autowired
	private EntityManagerFactory entityManagerFactory;

	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;

	@Autowired
	private ObjectMapper objectMapper;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private StagingDataService stagingDataService;

	@Autowired
	private DataFileRepository dataFileRepository;

	@Autowired
	private SqlMetadataService sqlMetadataService;

	@Autowired
	private ConcurrentJobService concurrentJobService;

	/**
	 * getOne returns a lazy reference, so an unknown id fails on first access. There is no
	 * explicit save: the renamed labels are written by the transaction when it commits.
	 */
	@Transactional
	public void renameLabels(Long objectId, List<RenameLabelDTO> criterias) {
		IMetaObject metaObject = metaObjectRepository.getOne(objectId);
		renameLabels(metaObject, criterias);
	}

	/**
	 * Renames this object's default locale name, then recurses depth-first through all descendants
	 * with the same criteria.
	 */
	private void renameLabels(IMetaObject metaObject, List<RenameLabelDTO> criterias) {
		String name = metaObject.getDefaultLocaleName();
		logger.debug("label name '{}'", name);
		final String changedName = Util.renameLabel(name, criterias);
		metaObject.setDefaultLocaleName(changedName);
		logger.debug("labels changed from '{}' to '{}'", name, changedName);

		List<IMetaObject> children = metaObject.getChildren();
		Iterator<IMetaObject> iterator = children.iterator();
		while (iterator.hasNext()) {
			IMetaObject iMetaObject = (IMetaObject) iterator.next();
			renameLabels(iMetaObject, criterias);
		}
	}

	/**
	 * Same as the two-argument form with loadChildren set to true.
	 */
	public List<INode> getLogicalTables(Long logicalModelId) {
		return getLogicalTables(logicalModelId, true);
	}

	public List<INode> getLogicalTables(Long logicalModelId, boolean loadChildren) {
		MetaObject metaObject = metaObjectRepository.getOne(logicalModelId);
		LogicalModel logicalModel = null;

		// When the id points at an object of type 10, its parent is used as the logical model. Any
		// other object is cast directly and must be a LogicalModel.
		if (metaObject.getObjType() == 10) {
			logicalModel = (LogicalModel) metaObject.getParent();
		} else {
			logicalModel = (LogicalModel) metaObject;
		}

		List<INode> logicalTableDTOList = new ArrayList<INode>();
		List<LogicalTable> logicalTables = logicalModel.getLogicalTables();

		for (LogicalTable logicalTable : logicalTables) {
			LogicalTableDTO logicalTableDTO = new LogicalTableDTO(MetaObjectType.LOGICAL_TABLE.getCode());
			Map<String, Object> properties = logicalTable.getProperties();
			// Every table is expected to have a LocalizedString "name" property. Description is
			// optional and passed as null when absent.
			String name = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
			String desc = properties.get("description") == null ? null
					: ((LocalizedString) properties.get("description")).getDefaultLocaleString();
			// A missing position defaults to [0, 0]. It is wrapped in an ArrayList because
			// Arrays.asList returns a fixed-size list.
			List<Integer> pos = (List<Integer>) (properties.get("position") == null ? new ArrayList(
					Arrays.asList(0, 0)) : properties.get("position"));

			logicalTableDTO.setId(logicalTable.getId() + "");
			logicalTableDTO.setText(name);
			logicalTableDTO.setQtip(EscapeChars.forHTMLTag(desc));
			logicalTableDTO.setObjectKey(logicalTable.getObjectKey());
			logicalTableDTO.setPhysicalObjectId(logicalTable.getPhysicalTable().getId());
			logicalTableDTO.setPosition(pos);
			String nodeType = (String) properties.get("NODE_TYPE");
			// A blank node type and "fusion" are both shown with the "sql" icon.
			if (StringUtils.isBlank(nodeType) || "fusion".equalsIgnoreCase(nodeType)) {
				nodeType = "sql";
			}

			logicalTableDTO.setProperties(logicalTable.getProperties());
			logicalTableDTO.setIconCls(nodeType);
			logicalTableDTO.setLeaf(loadChildren);
			logicalTableDTO.setLastModifiedDate(logicalModel.getLastModifiedDate());

			logicalTableDTOList.add(logicalTableDTO);
		}
		return logicalTableDTOList;
	}

	public List<INode> getLogicalColumns(Long logicalTableId, String loadProps) {
		LogicalTable logicalTable = (LogicalTable) metaObjectRepository.getOne(logicalTableId);
		List<INode> logicalColumnDTOList = new ArrayList<INode>();
		List<LogicalColumn> logicalcolumns = logicalTable.getLogicalColumns();
		for (LogicalColumn logicalcolumn : logicalcolumns) {
			Node node = new Node(8);
			Map<String, Object> properties = logicalcolumn.getProperties();
			String name = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
			String desc = properties.get("description") == null ? null
					: ((LocalizedString) properties.get("description")).getDefaultLocaleString();
			if ("Y".equals(loadProps)) {
				node.setProperties(properties);
			}
			node.setId(logicalcolumn.getId() + "");
			node.setText(name);
			node.setQtip(EscapeChars.forHTMLTag(desc));
			node.setLeaf(true);
			node.setAllowDrag(true);
			node.setAllowDrop(false);
			node.initStyles(logicalcolumn.getId(), 8, properties);
			node.setObjectKey(logicalcolumn.getObjectKey());
			node.setLastModifiedDate(logicalcolumn.getLastModifiedDate());
			node.setProperties(logicalcolumn.getProperties());

			logicalColumnDTOList.add(node);
		}
		return logicalColumnDTOList;
	}

	public List<INode> getLogicalRelationships(Long logicalModelId) {
		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);

		List<INode> logicalRelationshipDTOList = new ArrayList<INode>();
		List<LogicalRelationship> logicalRelationships = logicalModel.getLogicalRelationships();
		for (LogicalRelationship logicalRelationship : logicalRelationships) {
			LogicalRelationshipDTO logicalRelationshipDTO = new LogicalRelationshipDTO(9);
			Map<String, Object> properties = logicalRelationship.getProperties();
			String name = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
			String desc = properties.get("description") == null ? null
					: ((LocalizedString) properties.get("description")).getDefaultLocaleString();
			logger.debug("Relation Name And descriptions={},{}", name, desc);
			logicalRelationshipDTO.setId(logicalRelationship.getId() + "");
			logicalRelationshipDTO.setText(name);
			// The relationship's own description, when not blank, takes precedence over the
			// localized description. The same rule is used for the join description below.
			logicalRelationshipDTO.setQtip(
					StringUtils.isNotBlank(logicalRelationship.getRelationshipDescription()) ? logicalRelationship
							.getRelationshipDescription() : desc);
			logicalRelationshipDTO.setLeaf(true);
			logicalRelationshipDTO.setLastModifiedDate(logicalRelationship.getLastModifiedDate());

			logicalRelationshipDTO.setComplex(logicalRelationship.isComplex());
			logicalRelationshipDTO.setComplexJoin(logicalRelationship.getComplexJoin());

			logicalRelationshipDTO.setFromTable(logicalRelationship.getFromTable() != null ? logicalRelationship
					.getFromTable().getId() : null);
			logicalRelationshipDTO.setToTable(logicalRelationship.getToTable() != null ? logicalRelationship
					.getToTable().getId() : null);
			// From/to columns carry the ids of the underlying physical columns, while from/to
			// tables carry logical table ids.
			logicalRelationshipDTO.setFromColumn(logicalRelationship.getFromColumn() != null ? logicalRelationship
					.getFromColumn().getPhysicalColumn().getId() : null);
			logicalRelationshipDTO.setToColumn(logicalRelationship.getToColumn() != null ? logicalRelationship
					.getToColumn().getPhysicalColumn().getId() : null);

			logicalRelationshipDTO.setJoinOrderKey(logicalRelationship.getJoinOrderKey());
			logicalRelationshipDTO.setRelationshipType(logicalRelationship.getRelationshipType());
			logicalRelationshipDTO.setJoinType(logicalRelationship.getJoinType());
			logicalRelationshipDTO.setObjectKey(logicalRelationship.getObjectKey());
			logicalRelationshipDTO
					.setJoinDescription(StringUtils.isNotBlank(logicalRelationship.getRelationshipDescription()) ? logicalRelationship
							.getRelationshipDescription() : desc);
			logicalRelationshipDTOList.add(logicalRelationshipDTO);
		}
		return logicalRelationshipDTOList;
	}

	public List<INode> getBusinessViews(Long logicalModelId) {
		List<Class> classes = new ArrayList<>();
		classes.add(Category.class);
		// Only Category children of the logical model are returned, each converted with object
		// type 11.
		return convertToDTOList(metaObjectRepository.findLogicalModelChildren(logicalModelId, classes), 11);
	}

	private List<INode> convertToDTOList(List<MetaObject> findLogicalModelChildren, int objType) {
		List<INode> nodes = new ArrayList<INode>();
		for (MetaObject metaObject : findLogicalModelChildren) {
			Map<String, Object> properties = metaObject.getProperties();
			String name = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
			String desc = properties.get("description") == null ? null
					: ((LocalizedString) properties.get("description")).getDefaultLocaleString();
			Node node = new Node(metaObject.getId(), name, desc, objType, metaObject.getLastModifiedDate(),
					metaObject.getObjectKey());
			node.setLeaf(true);
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * Builds an unsaved Domain with one locale. It uses the stored "en" configuration, or falls
	 * back to "en" / "Default Locale" when that row is missing.
	 */
	public Domain createNewDomain() {
		Domain domain = new Domain();
		List<LocaleType> locales = new ArrayList<>();
		LocaleConfig localeConfig = localeConfigRepository.findByLocaleCode("en");
		if (localeConfig != null) {
			locales.add(new LocaleType(localeConfig.getLocaleCode(), localeConfig.getLocaleName()));
		} else {
			logger.debug("Locales seeded data is missing*************************************");
			locales.add(new LocaleType("en", "Default Locale"));
		}
		domain.setLocales(locales);
		return domain;
	}

	@Transactional
	public LogicalModel saveLogicalModel(Long logicalModelId, List<LogicalTableDTO> logicalTables,
			List<LogicalRelationshipDTO> logicalRelations, List<LogicalModelFilter> logicalModelFilters,
			boolean overrideFilters, boolean fromDataset, DataNode domainDataNode)
			throws UnAuthorizedOrbitActionException {

		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);

		// Removal runs against the loaded model before any create or update. Each step returns the
		// model instance used from then on.
		logicalModel = removeLogicalTables(logicalModel, logicalTables);
		logicalModel = removeLogicalRelations(logicalModel, logicalRelations);

		if (fromDataset) {
			for (LogicalTableDTO logicaltableDTO : logicalTables) {

				List<PropertiesNodeDTO> changedNodes = logicaltableDTO.getChangedNodes();

				if (logicaltableDTO.getClientQueryModel() != null) {
					if (CollectionUtils.isEmpty(changedNodes)) {
						changedNodes = new ArrayList<PropertiesNodeDTO>();
						logicaltableDTO.setChangedNodes(changedNodes);
					}

					PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO();
					// The DTO id must parse as a long, or NumberFormatException aborts the save.
					propertiesNode.setId(Long.parseLong(logicaltableDTO.getId()));
					propertiesNode.getProperties().put("QUERY_MODEL", logicaltableDTO.getClientQueryModel());
					logicaltableDTO.getChangedNodes().add(propertiesNode);
				}

				if (CollectionUtils.isNotEmpty(changedNodes)) {
					// Only the first changed node is checked for DATA_NODE. If the list was empty
					// before, that first node is the QUERY_MODEL node added above, because that
					// node is appended at the end.
					Map<String, Object> propertiesMap = logicaltableDTO.getChangedNodes().get(0).getProperties();
					if (propertiesMap.containsKey("DATA_NODE")) {
						DataNode node = (DataNode) propertiesMap.get("DATA_NODE");
						LogicalTable table = (LogicalTable) metaObjectRepository.getOne(logicaltableDTO.getLongId());
						// Compares the DATA_NODE stored on the persisted table with the submitted
						// one. The whole save is rejected before any create or update runs.
						if (!getDatasetDeveloperSecurity(
								(DataNode) table.getProperty("DATA_NODE"), node)) {
							throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
						}
					}
				}
			}
		}

		logicalModel = createOrupdateLogicalTables(logicalModel, logicalTables, logicalRelations, fromDataset);
		logicalModel = createOrUpdateLogicalRelations(logicalModel, logicalRelations);

		if (overrideFilters) {
			for (LogicalModelFilter logicalModelFilter : logicalModelFilters) {
				// A blank constraint key is derived from the model key and the parameter name. For
				// example, objectKey "LM42" and parameter "region" give "LM42_region".
				if (StringUtils.isBlank(logicalModelFilter.getCondition().getConstraintKey())) {
					logicalModelFilter.getCondition().setConstraintKey(
							logicalModel.getObjectKey() + "_" + logicalModelFilter.getParameter().getName());
				}
			}
			// The filter property is replaced as a whole, and only when overrideFilters is set.
			// Otherwise logicalModelFilters is ignored.
			logicalModel.setProperty("filters", logicalModelFilters);
		}

		/** Removing categories without logical columns and syncing category names with their logical tables **/
		if (fromDataset) {
			List<Category> businessObjects = logicalModel.getCategories();
			if (CollectionUtils.isNotEmpty(businessObjects)) {
				// Only the child categories of the first top-level category are pruned and
				// renamed.
				Category businessObject = businessObjects.get(0);
				List<Category> categeories = businessObject.getCategories();
				List<Category> emptyCategeories = new ArrayList<Category>();
				for (Category category : categeories) {
					if (category.getLogicalColumns().isEmpty()) {
						emptyCategeories.add(category);
					} else {
						LogicalTable tbl = category.getLogicalColumns().get(0).getLogicalTable();
						// A category is renamed to match the logical table of its first column,
						// and it is saved only when the names differ.
						if (!category.getDefaultLocaleName().equals(tbl.getDefaultLocaleName())) {
							category.setDefaultLocaleName(category.getLogicalColumns().get(0).getLogicalTable()
									.getDefaultLocaleName());
							metaObjectRepository.save(category);
						}
					}
				}
				if (CollectionUtils.isNotEmpty(emptyCategeories)) {
					// Empty categories are collected first and removed after the loop. Removing
					// them inside the for-each would throw ConcurrentModificationException.
					businessObject.getCategories().removeAll(emptyCategeories);
					metaObjectRepository.save(businessObject);
				}
			}
		}

		Domain domain = logicalModel.getDomain();
		if (domain != null) {
			if (domainDataNode != null) {

				String datasetTableName = (String) domain.getProperty("DATASET_TABLE_NAME");
				if (StringUtils.isNotBlank(datasetTableName) && !datasetTableName.equals(domainDataNode.getTableName())) {

					// Renaming the dataset table needs DATASET_DEVELOPER, checked before the
					// rename. If the map has no such entry, unboxing the null value throws
					// NullPointerException.
					if (!(Boolean) SecurityUtils.getUserPermissions().get("DATASET_DEVELOPER")) {
						throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
					}

					// The staging table is renamed before the metadata is located. The physical
					// model is then found by comparing its datasource objectKey with the staging
					// datasource.
					stagingDataService.renameTable(datasetTableName, domainDataNode.getTableName());

					SqlDataSource sqlDataSource = stagingDataService.getStagingDatasource();
					SqlPhysicalModel datasetPhysicalModel = null;
					for (IPhysicalModel ipm : domain.getPhysicalModels()) {
						SqlPhysicalModel candidate = (SqlPhysicalModel) ipm;
						if (candidate.getDatasource() != null
								&& candidate.getDatasource().getObjectKey()
										.equals(sqlDataSource.getObjectKey())) {
							datasetPhysicalModel = candidate;
							break;
						}
					}
					if (datasetPhysicalModel != null) {
						List<SqlPhysicalTable> physicalTables = datasetPhysicalModel.getPhysicalTables();

						for (SqlPhysicalTable sqlPhysicalTable : physicalTables) {
							// The "stt" property is matched against the old dataset table name,
							// and only the first match is changed. DATASET_TABLE_NAME on the
							// domain is updated only when a match is found. Otherwise the domain
							// keeps the old name even though the staging table was already
							// renamed.
							if (datasetTableName.equals(sqlPhysicalTable.getProperty("stt"))) {
								sqlPhysicalTable.setProperty("stt", domainDataNode.getTableName());
								metaObjectRepository.save(sqlPhysicalTable);
								domain.setProperty("DATASET_TABLE_NAME", domainDataNode.getTableName());
								logger.debug("Modifield target table name to=>{}", domainDataNode.getTableName());
								break;
							}
						}
					}
				}

				// The merge SQL check runs against the stored domain DATA_NODE after any rename. A
				// non-developer cannot get here with a changed table name, because the check above
				// throws first.
				DataNode node = (DataNode) domain.getProperty("DATA_NODE");
				if (!getDatasetDeveloperSecurity(node, domainDataNode)) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				domain.setProperty("DATA_NODE", domainDataNode);
			}

			// The domain is stamped with the current user and time and saved on every call, even
			// when no data node was supplied.
			domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
			domain.setLastModifiedDate(new Date());
			metaObjectRepository.save(domain);
		}

		// The logical model is stamped last, and the saved instance is returned.
		logicalModel.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
		logicalModel.setLastModifiedDate(new Date());
		return (LogicalModel) metaObjectRepository.save(logicalModel);
	}

	/**
	 * Returns true for any user whose DATASET_DEVELOPER permission is true. Otherwise, with no
	 * existing node, the new node must neither enable custom merge SQL nor carry any merge SQL
	 * text. With an existing node, the enable flag must stay the same, and the command text must
	 * stay the same when the flag is on. Text changes while the flag is off are accepted. newNode
	 * is dereferenced, so it must be non-null for such users.
	 */
	public boolean getDatasetDeveloperSecurity(DataNode existingNode, DataNode newNode) {
		if (!(Boolean) SecurityUtils.getUserPermissions().get("DATASET_DEVELOPER")) {

			if (existingNode != null) {
				if (existingNode.isEnableCustomMergeSqlCommands() != newNode.isEnableCustomMergeSqlCommands()) {
					return false;
				} else if (existingNode.isEnableCustomMergeSqlCommands() && !existingNode.getMergeSqlCommands().equals(
						newNode.getMergeSqlCommands())) {
					return false;
				}
			} else if (newNode.isEnableCustomMergeSqlCommands() || StringUtils.isNotBlank(newNode.getMergeSqlCommands())) {
				return false;
			}
		}
		return true;
	}

}
