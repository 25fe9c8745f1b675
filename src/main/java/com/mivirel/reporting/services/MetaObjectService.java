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
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.BusinessObjectCategoriesDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityDTO;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import com.mchange.v2.ser.SerializableUtils;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.domain.metaobjects.business.types.Font;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.MetaObjectAuditTranslator;
import java.util.LinkedHashMap;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.TemplateType;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;
import com.mivirel.reporting.domain.metaobjects.security.SecurityOwner;
import com.mivirel.reporting.dto.DataSecurityDTO;
import com.mivirel.reporting.dto.RoleBasedConstraintsDTO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ConditionalFormat;
import com.mivirel.reporting.dto.query.Drilldown;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.event.audit.build.translator.ReportAuditTranslator;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.dto.CustomWidgetDTO;
import com.mivirel.reporting.dto.query.ConstraintGroup;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import com.mivirel.reporting.domain.metaobjects.business.DashboardGroup;
import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.dashboard.ClientDashboardFilterMapping;
import com.mivirel.reporting.dto.dashboard.ClientDashboardGroup;
import com.mivirel.reporting.dto.dashboard.ClientDashboardPart;
import com.mivirel.reporting.dto.dashboard.ClientDashboardRefreshPart;
import com.mivirel.reporting.dto.dashboard.DashboardImageWidget;
import java.io.FileInputStream;
import java.util.Base64;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.ConcurrentJobDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.RoleDTO;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.dto.dashboard.DashboardWidget;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDomain;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransFolder;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransJob;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReport;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.dto.AclSecurityDTO;
import com.mivirel.reporting.dto.ChangedColumnPropertiesDTO;
import com.mivirel.reporting.metadata.query.impl.DomainIdNullException;
import com.mivirel.reporting.services.exceptions.BusinessObjectNotExistException;
import com.mivirel.reporting.services.exceptions.DoNotOverrideException;
import com.mivirel.reporting.services.exceptions.InvalidFileUplaodException;
import com.mivirel.reporting.services.exceptions.LogicalColumnNotExistException;
import com.mivirel.reporting.services.exceptions.LogicalModelNotExistException;
import com.mivirel.reporting.services.exceptions.MetaObjectNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import org.quartz.JobExecutionException;
import com.mivirel.reporting.dto.MetaObjectSecurityListDTO;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.domain.metaobjects.business.DataFile;
import com.mivirel.reporting.domain.metaobjects.report.Favourite;
import com.mivirel.reporting.domain.metaobjects.report.RecentItem;
import com.mivirel.reporting.domain.metaobjects.report.ReportView;
import com.mivirel.reporting.dto.FavouriteOrRecentDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.event.audit.build.translator.FavoriteReportAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.ReportFolderAuditTranslator;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import java.io.File;
import org.apache.commons.io.FileUtils;
import com.mivirel.reporting.dto.TemplateDTO;
import com.mivirel.reporting.services.exceptions.TemplateCodeAlreadyExistException;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.common.JobType;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.dto.FinanceReportDTO;
import com.mivirel.reporting.event.audit.build.translator.JobAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.domains.DomainAuditTranslator;
import org.apache.commons.lang3.RandomStringUtils;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.dto.DatasetCubifyModelDTO;
import com.mivirel.reporting.dto.SearchReportDTO;
import java.sql.Connection;
import java.sql.Statement;
import java.text.ParseException;
import java.util.stream.Stream;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.math.NumberUtils;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.ReportNode;
import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.dataset.nodes.WebServiceNode;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.dto.SqlObject;

@Service
public class MetaObjectService {


	private final Logger logger = LoggerFactory.getLogger(MetaObjectService.class);


	/**
	 * Report-type and widget-type codes stored on reports; getSharedReports and saveReport compare
	 * report types against the same string values written inline.
	 */
	public static final String TABLE_WIDGET = "grid";

	public static final String OPERATIONAL_REPORT = "oper";

	public static final String PIVOT_WIDGET = "pivot-grid";

	public static final String DASHBOARD_WIDGET = "dashboard";

	public static final String PUBLISHER_REPORT_WIDGET = "pub";

	public static final String SCRIPT_REPORT = "script";

	public static final String CUSTOM_REPORT = "CUSTOM";

	/**
	 * Display name for a physical model that has no datasource; createOrUpdatePhysicalModel builds
	 * the same name from an inline literal.
	 */
	private static final String WEBSERVICES_PHYSICAL_MODEL = "Web Services Physical Model";


	/**
	 * Single repository for every meta object type: getOne, save and delete here act on domains,
	 * models, tables, columns, reports, folders and jobs alike, and callers cast the result to the
	 * subtype they expect.
	 */
	@Autowired
	private MetaObjectRepository metaObjectRepository;


	@Autowired
	private FolderRepository folderRepository;


	@Autowired
	private LocaleConfigRepository localeConfigRepository;


	/**
	 * Converts domains to and from their transport (Trans*) form for exportMetaObject and
	 * importMetaObject.
	 */
	@Autowired
	private ExportImportDomainService exportImportDomainService;


	@Autowired
	private ExportImportJobService exportImportJobService;


	/**
	 * Writes transport objects to files and reads them back; exportMetaObject passes its zipExport
	 * flag through to it.
	 */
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


	/**
	 * Builder that addNonStagingReportNode configures through setters before calling
	 * generateDomain, so the order of those calls matters.
	 */
	@Autowired
	private AutoModeler autoModeler;


	@Autowired
	private QueryResultService queryResultService;


	@Autowired
	private CustomWidgetRepository customWidgetRepository;


	@Autowired
	private ReportStatisticsRepository reportStatisticsRepository;


	/**
	 * Reads and writes per-object security rows and answers the count queries behind hasSecurity.
	 */
	@Autowired
	private MetaObjectSecurityRepository metaObjectSecurityRepository;


	/**
	 * Supplies pooled JDBC connections for createViewWithQuery.
	 */
	@Autowired
	private UserDataSourceManager userDataSourceManager;


	/**
	 * Generates and refreshes dataset models in createDataSetModel.
	 */
	@Autowired
	private RefreshDatasetService refreshDatasetService;


	/**
	 * Used only to open an entity manager bound to the default tenant when copying the staging
	 * datasource.
	 */
	@Autowired
	private EntityManagerFactory entityManagerFactory;


	/**
	 * Receives AuditEventBuilder instances for create, update and delete events on reports,
	 * dashboards, folders, favourites, jobs, domains and metadata objects.
	 */
	@Autowired
	private EventRegister<AuditEvent> auditEventRegister;


	/**
	 * Converts loosely typed client maps into ClientQueryModel and Font values.
	 */
	@Autowired
	private ObjectMapper objectMapper;


	@Autowired
	private ReportingProperties reportingProperties;


	/**
	 * Owns the staging database side of datasets: renames and drops dataset tables, creates
	 * staging data nodes and supplies the staging datasource.
	 */
	@Autowired
	private StagingDataService stagingDataService;


	@Autowired
	private DataFileRepository dataFileRepository;


	/**
	 * Finds the parent meta object for a data type when mergeDataNodeWithLogicalTable builds
	 * physical columns.
	 */
	@Autowired
	private SqlMetadataService sqlMetadataService;


	/**
	 * Registers a job in saveCustomJob before the job is saved.
	 */
	@Autowired
	private ConcurrentJobService concurrentJobService;


	/**
	 * Renames the object and, through the private overload, every descendant. No save is called:
	 * the objects are managed entities inside this transaction, so the changed names are written
	 * when it commits.
	 */
	@Transactional
	public void renameLabels(Long objectId, List<RenameLabelDTO> criterias) {
		IMetaObject metaObject = metaObjectRepository.getOne(objectId);
		renameLabels(metaObject, criterias);
	}


	/**
	 * Depth-first: this object's default-locale name is passed through Util.renameLabel with all
	 * criteria, then each child in getChildren order is handled the same way; recursion stops at
	 * objects with no children.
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
			IMetaObject iMetaObject = iterator.next();
			renameLabels(iMetaObject, criterias);
		}
	}


	/**
	 * Convenience form with loadChildren true, which marks every returned table node as a leaf.
	 */
	public List<INode> getLogicalTables(Long logicalModelId) {
		return getLogicalTables(logicalModelId, true);
	}


	/**
	 * Builds one LogicalTableDTO per logical table of the model. The id may name the model itself
	 * or an object of type 10, whose parent is then cast to LogicalModel. Name and description are
	 * the default-locale strings from each table's property map, and a missing position becomes
	 * [0, 0].
	 */
	public List<INode> getLogicalTables(Long logicalModelId, boolean loadChildren) {
		MetaObject metaObject = metaObjectRepository.getOne(logicalModelId);
		LogicalModel logicalModel = null;

		// Type 10 objects are resolved to their parent, so callers may pass either id and get the
		// same tables.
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
			String name = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
			String desc = properties.get("description") == null ? null
					: ((LocalizedString) properties.get("description")).getDefaultLocaleString();
			// A new [0, 0] list is built for each table that has no stored position.
			List<Integer> pos = (List<Integer>) (properties.get("position") == null ? new ArrayList(
					Arrays.asList(0, 0)) : properties.get("position"));

			logicalTableDTO.setId(logicalTable.getId() + "");
			logicalTableDTO.setText(name);
			logicalTableDTO.setQtip(EscapeChars.forHTMLTag(desc));
			logicalTableDTO.setObjectKey(logicalTable.getObjectKey());
			// The physical table id travels with the DTO; for new tables saveLogicalModel uses it
			// to find the physical table to build on.
			logicalTableDTO.setPhysicalObjectId(logicalTable.getPhysicalTable().getId());
			logicalTableDTO.setPosition(pos);
			String nodeType = (String) properties.get("NODE_TYPE");
			// A blank NODE_TYPE, or the one other type this check accepts, is shown with the 'sql'
			// icon; any other type keeps its own name as icon class.
			if (StringUtils.isBlank(nodeType) || "fusion".equalsIgnoreCase(nodeType)) {
				nodeType = "sql";
			}

			logicalTableDTO.setProperties(logicalTable.getProperties());
			logicalTableDTO.setIconCls(nodeType);
			// setLeaf takes loadChildren directly, so the one-argument overload yields leaf nodes.
			logicalTableDTO.setLeaf(loadChildren);
			// Every table DTO carries the logical model's modified date, not the table's own.
			logicalTableDTO.setLastModifiedDate(logicalModel.getLastModifiedDate());

			logicalTableDTOList.add(logicalTableDTO);
		}
		return logicalTableDTOList;
	}


	/**
	 * Returns one leaf Node per logical column of the table, draggable but not a drop target. The
	 * property map is attached only when loadProps is exactly 'Y'; initStyles gets the column id,
	 * type 8 and the properties to derive its display style.
	 */
	public List<INode> getLogicalColumns(Long logicalTableId, String loadProps) {
		LogicalTable logicalTable = (LogicalTable) metaObjectRepository.getOne(logicalTableId);
		List<INode> logicalColumnDTOList = new ArrayList<INode>();
		List<LogicalColumn> logicalcolumns = logicalTable.getLogicalColumns();
		for (LogicalColumn logicalcolumn : logicalcolumns) {
			Node node = new Node(8);
			Map<String, Object> properties = logicalcolumn.getProperties();
			// The 'name' property must hold a LocalizedString; a missing description gives a null
			// tooltip.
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
			if ("Y".equals(loadProps)) {
				node.setProperties(logicalcolumn.getProperties());
			}

			logicalColumnDTOList.add(node);
		}
		return logicalColumnDTOList;
	}


	public List<INode> getLogicalRelationships(Long logicalModelId) {
		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);

		List<INode> logicalRelationshipDTOList = new ArrayList<INode>();
		List<LogicalRelationship> logicalRelationships = logicalModel.getLogicalRelationships();
		for (LogicalRelationship logicalRelationship : logicalRelationships) {
			// Each relationship becomes a leaf DTO; tables are sent by logical table id but
			// columns by the id of their physical column, the form createOrUpdateLogicalRelations
			// expects back since it resolves columns with findLogicalColumnWithPhysicalColumnId.
			LogicalRelationshipDTO logicalRelationshipDTO = new LogicalRelationshipDTO(9);
			Map<String, Object> properties = logicalRelationship.getProperties();
			String name = ((LocalizedString) properties.get("name")).getDefaultLocaleString();
			String desc = properties.get("description") == null ? null
					: ((LocalizedString) properties.get("description")).getDefaultLocaleString();
			logger.debug("Relation Name And descriptions={},{}", name, desc);
			logicalRelationshipDTO.setId(logicalRelationship.getId() + "");
			logicalRelationshipDTO.setText(name);
			// A non-blank stored relationship description wins over the localized description; the
			// same choice feeds joinDescription below.
			logicalRelationshipDTO.setQtip(
					StringUtils.isNotBlank(logicalRelationship.getRelationshipDescription()) ? logicalRelationship
							.getRelationshipDescription() : desc);
			logicalRelationshipDTO.setLeaf(true);
			logicalRelationshipDTO.setLastModifiedDate(logicalRelationship.getLastModifiedDate());

			logicalRelationshipDTO.setComplex(logicalRelationship.isComplex());
			logicalRelationshipDTO.setComplexJoin(logicalRelationship.getComplexJoin());

			// A missing end table or column is sent as null rather than as an id.
			logicalRelationshipDTO.setFromTable(logicalRelationship.getFromTable() != null ? logicalRelationship
					.getFromTable().getId() : null);
			logicalRelationshipDTO.setToTable(logicalRelationship.getToTable() != null ? logicalRelationship
					.getToTable().getId() : null);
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


	/**
	 * Loads only the Category children of the logical model and shows them as leaf nodes of type
	 * 11.
	 */
	public List<INode> getBusinessViews(Long logicalModelId) {
		List<Class> classes = new ArrayList<>();
		classes.add(Category.class);
		return convertToDTOList(metaObjectRepository.findLogicalModelChildren(logicalModelId, classes), 11);
	}


	/**
	 * Builds a leaf Node per object from the default-locale name and description in its property
	 * map; objType is applied to every node regardless of the object's own type.
	 */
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
	 * Returns an unsaved Domain with exactly one locale: the 'en' row from the locale table when
	 * present, otherwise a built-in 'en' / 'Default Locale' pair, so a new domain always has a
	 * locale.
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


	/**
	 * Synchronises a logical model with the editor in a fixed order: tables and relations missing
	 * from the lists are removed, dataset permissions are checked, tables and then relations are
	 * created or updated, filters replaced, dataset categories tidied, and the domain's dataset
	 * table and data node updated. Relations follow tables because createOrupdateLogicalTables
	 * rewrites negative table ids in the relation DTOs to saved ids. A dataset change refused by
	 * getDatasetDeveloperSecurity throws UnAuthorizedOrbitActionException.
	 */
	@Transactional
	public LogicalModel saveLogicalModel(Long logicalModelId, List<LogicalTableDTO> logicalTables,
			List<LogicalRelationshipDTO> logicalRelations, List<LogicalModelFilter> logicalModelFilters,
			boolean overrideFilters, boolean fromDataset, DataNode domainDataNode)
			throws UnAuthorizedOrbitActionException {

		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);

		// Removal runs first so the later lookups by id only see tables and relations that stay.
		logicalModel = removeLogicalTables(logicalModel, logicalTables);
		logicalModel = removeLogicalRelations(logicalModel, logicalRelations);

		if (fromDataset) {
			for (LogicalTableDTO logicaltableDTO : logicalTables) {

				List<PropertiesNodeDTO> changedNodes = logicaltableDTO.getChangedNodes();

				// A query model sent with a table becomes an extra changed node that holds
				// QUERY_MODEL under the table's own id, so saveMetaObjectProperties later stores
				// it like any other property.
				if (logicaltableDTO.getClientQueryModel() != null) {
					if (CollectionUtils.isEmpty(changedNodes)) {
						changedNodes = new ArrayList<PropertiesNodeDTO>();
						logicaltableDTO.setChangedNodes(changedNodes);
					}

					PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO();
					// The table DTO id must be numeric text here, since Long.parseLong reads it.
					propertiesNode.setId(Long.parseLong(logicaltableDTO.getId()));
					propertiesNode.getProperties().put("QUERY_MODEL", logicaltableDTO.getClientQueryModel());
					logicaltableDTO.getChangedNodes().add(propertiesNode);
				}

				if (CollectionUtils.isNotEmpty(changedNodes)) {
					// Only the first changed node is inspected for a DATA_NODE; its value is
					// compared with the node stored on the table.
					Map<String, Object> propertiesMap = logicaltableDTO.getChangedNodes().get(0).getProperties();
					if (propertiesMap.containsKey("DATA_NODE")) {
						DataNode node = (DataNode) propertiesMap.get("DATA_NODE");
						LogicalTable table = (LogicalTable) metaObjectRepository.getOne(logicaltableDTO.getLongId());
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
				if (StringUtils.isBlank(logicalModelFilter.getCondition().getConstraintKey())) {
					logicalModelFilter.getCondition().setConstraintKey(
							logicalModel.getObjectKey() + "_" + logicalModelFilter.getParameter().getName());
				}
			}
			logicalModel.setProperty("filters", logicalModelFilters);
		}

		/** Removing categories without logical columns and syncing category names with their logical tables **/
		if (fromDataset) {
			// Dataset models keep their categories under the first business object; each
			// sub-category is either dropped when it has no columns or renamed to the logical
			// table of its first column.
			List<Category> businessObjects = logicalModel.getCategories();
			if (CollectionUtils.isNotEmpty(businessObjects)) {
				Category businessObject = businessObjects.get(0);
				List<Category> categeories = businessObject.getCategories();
				List<Category> emptyCategeories = new ArrayList<Category>();
				for (Category category : categeories) {
					if (category.getLogicalColumns().isEmpty()) {
						emptyCategeories.add(category);
					} else {
						LogicalTable tbl = category.getLogicalColumns().get(0).getLogicalTable();
						// Only a changed name causes a save of the category.
						if (!category.getDefaultLocaleName().equals(tbl.getDefaultLocaleName())) {
							category.setDefaultLocaleName(category.getLogicalColumns().get(0).getLogicalTable()
									.getDefaultLocaleName());
							metaObjectRepository.save(category);
						}
					}
				}
				if (CollectionUtils.isNotEmpty(emptyCategeories)) {
					businessObject.getCategories().removeAll(emptyCategeories);
					metaObjectRepository.save(businessObject);
				}
			}
		}

		// Dataset bookkeeping: when the incoming data node names a different table, the staging
		// table is renamed and the dataset physical table's 'stt' property is pointed at the new
		// name.
		Domain domain = logicalModel.getDomain();
		if (domain != null) {
			if (domainDataNode != null) {

				String datasetTableName = (String) domain.getProperty("DATASET_TABLE_NAME");
				if (StringUtils.isNotBlank(datasetTableName) && !datasetTableName.equals(domainDataNode.getTableName())) {

					// Renaming the dataset table requires the DATASET_DEVELOPER permission.
					if (!SecurityUtils.getUserPermissions().get("DATASET_DEVELOPER")) {
						throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
					}

					// The staging table is renamed before the metadata is changed.
					stagingDataService.renameTable(datasetTableName, domainDataNode.getTableName());

					SqlDataSource sqlDataSource = stagingDataService.getStagingDatasource();
					SqlPhysicalModel datasetPhysicalModel = null;
					// The dataset physical model is the first one whose datasource has the same
					// object key as the staging datasource.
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
							// Only the first physical table whose 'stt' equals the old name is
							// repointed, and DATASET_TABLE_NAME on the domain changes only when
							// such a table is found.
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

				// The domain's stored data node is compared with the incoming one before it is
				// replaced.
				DataNode node = (DataNode) domain.getProperty("DATA_NODE");
				if (!getDatasetDeveloperSecurity(node, domainDataNode)) {
					throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
				}
				domain.setProperty("DATA_NODE", domainDataNode);
			}

			// The domain is stamped and saved whenever it exists, with or without a data node.
			domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
			domain.setLastModifiedDate(new Date());
			metaObjectRepository.save(domain);
		}

		logicalModel.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
		logicalModel.setLastModifiedDate(new Date());
		return metaObjectRepository.save(logicalModel);
	}


	/**
	 * Returns true for users holding DATASET_DEVELOPER. Others may save a data node only if its
	 * custom merge SQL setting is unchanged: with an existing node the enable flag must match and,
	 * when enabled, the command text must be equal; with no existing node the new node must have
	 * the flag off and blank commands. Example: stored flag off and new flag on gives false; both
	 * off with any commands gives true.
	 */
	public boolean getDatasetDeveloperSecurity(DataNode existingNode, DataNode newNode) {
		if (!SecurityUtils.getUserPermissions().get("DATASET_DEVELOPER")) {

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


    /**
     * Wraps the business object as a single root node of type 11 that accepts drops but cannot be
     * dragged; runs in a read-only transaction.
     */
    @Transactional(readOnly = true)
    public List<INode> loadBusinessObjectParent(Long businessObjectId){
        Category businessObject = (Category) metaObjectRepository.getOne(businessObjectId);
        if(businessObject == null){
            throw new IllegalStateException("businessObject not found with ID : "+businessObjectId);
        }
        Node mainNode = new Node(businessObject.getId(),
                businessObject.getDefaultLocaleName(),
                businessObject.getDefaultLocaleDescription(),
                11,
                businessObject.getLastModifiedDate(),
                businessObject.getObjectKey());
        mainNode.setAllowDrop(true);
        mainNode.setAllowDrag(false);
        List<INode> nodes = new ArrayList<>();
        nodes.add(mainNode);
        return nodes;
    }


    /**
     * A positive type returns the two virtual group nodes, Measures first then Dimensions. Zero or
     * negative types return the column nodes under every direct sub-category of the business
     * object, filtered by field-type code.
     */
    public List<INode> loadBusinessObjectChildrenByType(Long businessObjectId, Long type, boolean applySecurity){
        List<INode> nodes = new ArrayList<>();
        if(type > 0l){
            // top level: virtual "Dimensions" (-1) and "Measures" (-2) groups
            Node node1 = new Node(-1l, "Dimensions", "Shows all dimension fields in this business object", -21, null, null);
            Node node2 = new Node(-2l, "Measures", "Shows all measure fields in this business object", -22, null, null);

            nodes.add(node2);
            nodes.add(node1);
        }
        else{
            Category categoryMain = (Category) metaObjectRepository.getOne(businessObjectId);
            // The filter is a comma list tested with indexOf in getAllColumnsUnderCategory: -1
            // gives 'dim,attr,key,other', -2 gives 'fact', and any other value 'attr,key,other'.
            String attrType = "attr,key,other";
            if(type.intValue() == -1){
                attrType = "dim,attr,key,other";
            }
            else if(type.intValue() == -2){
                attrType = "fact";
            }
            List<Category> categories = categoryMain.getCategories();
            for (Category category : categories) {
                nodes.addAll(getAllColumnsUnderCategory(category, attrType, applySecurity));
            }
        }
        return nodes;
    }


    /**
     * Recursively collects leaf nodes for the category's columns and those of its sub-categories.
     * With applySecurity, an object with no security rows is visible and otherwise hasSecurity
     * decides; a column whose 'hdn' is true is hidden, and a sub-category that fails the check
     * hides its whole subtree. Node ids are 'categoryId~columnId', for example '42~15'.
     */
    private List<INode> getAllColumnsUnderCategory(Category category, String attrType, boolean applySecurity){
        List<INode> nodes = new ArrayList<>();
        List<LogicalColumn> logicalColumns = category.getLogicalColumns();
        for (LogicalColumn logicalColumn : logicalColumns) {
            boolean hasSecurity = false;
            if(!applySecurity){
                hasSecurity = true;
            }
            else {
                if (metaObjectSecurityRepository.hasSecurityDefined(logicalColumn.getId()) == 0) {
                    hasSecurity = true;
                } else {
                    hasSecurity = hasSecurity(logicalColumn.getId());
                }
            }
            // A non-boolean 'hdn' value makes the cast throw; the catch keeps the visibility
            // already decided.
            try {
                if (logicalColumn.getProperties().get("hdn") != null && (true == (boolean) logicalColumn.getProperties().get("hdn"))) {
                    hasSecurity = false;
                }
            }
            catch(Exception e){
                //ignore
            }
            // A field-type code is accepted when it appears anywhere in the comma list; for
            // example 'attr' is found in 'dim,attr,key,other'.
            if(hasSecurity && attrType.indexOf(logicalColumn.getFieldType().getCode()) != -1) {
                Node node = new Node(category.getId()+"~"+logicalColumn.getId(), logicalColumn.getProperties(),
                        8,
                        logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
                node.setLeaf(true);
                node.setAllowDrop(false);
                node.setAllowDrag(true);
                node.setProperties(logicalColumn.getProperties());
                node.setCategoryName(category.getDefaultLocaleName());
                nodes.add(node);
            }

        }
        List<Category> categories = category.getCategories();
        for(Category category1 : categories) {
            boolean hasSecurity = false;
            if(!applySecurity){
                hasSecurity = true;
            }
            else {
                if (metaObjectSecurityRepository.hasSecurityDefined(category1.getId()) == 0) {
                    hasSecurity = true;
                } else {
                    hasSecurity = hasSecurity(category1.getId());
                }
            }
            if(hasSecurity) {
                nodes.addAll(getAllColumnsUnderCategory(category1, attrType, applySecurity));
            }
        }
        return nodes;
    }


    /**
     * Returns the visible direct sub-categories first, then the visible direct columns of the
     * business object. Sub-categories are draggable only outside the report editor; without
     * applySecurity, column nodes get a tooltip naming their logical table.
     */
    public List<INode> loadBusinessObjectChildren(Long businessObjectId, Boolean reportEditor, boolean applySecurity){
        Category categoryMain = (Category) metaObjectRepository.getOne(businessObjectId);
        List<INode> nodes = new ArrayList<>();
        List<Category> categories = categoryMain.getCategories();
        if(categories != null){
            for (Category category : categories) {
                boolean hasSecurity = false;
                if(!applySecurity){
                    hasSecurity = true;
                }
                else {
                    // An object with no security rows at all is open to everyone; only objects
                    // with rows are checked against the user.
                    if (metaObjectSecurityRepository.hasSecurityDefined(category.getId()) == 0) {
                        hasSecurity = true;
                    } else {
                        hasSecurity = hasSecurity(category.getId());
                    }
                }
                if(hasSecurity) {
                    Node node = new Node(category.getId(), category.getDefaultLocaleName(), category.getDefaultLocaleDescription(), category.getObjType(), category.getLastModifiedDate(), category.getObjectKey());
                    node.setAllowDrag(!reportEditor);
                    node.setAllowDrop(true);
                    node.setCategoryType(category.getCategoryType().getCode());
                    node.setCategoryName(category.getDefaultLocaleName());
                    node.setProperties(category.getProperties());
                    // Sub-categories with a 'hier' property get a fixed icon, are always draggable
                    // and carry their columns as child nodes; these child columns are not passed
                    // through the security or 'hdn' checks.
                    if(category.getProperties().get("hier") != null){
                        node.setIconCls("x-fa fa-sitemap");
                        node.setAllowDrag(true);
                        List<INode> childNodes = new ArrayList<>();
                        List<LogicalColumn> logicalColumns = category.getLogicalColumns();
                        for (LogicalColumn logicalColumn : logicalColumns) {
                            Node childNode = new Node(category.getId() + "~" + logicalColumn.getId(), logicalColumn.getProperties(),
                                    8,
                                    logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
                            childNode.setLeaf(true);
                            if (!applySecurity) {
                                childNode.setQtip("Derived from logical table =>" + logicalColumn.getLogicalTable().getDefaultLocaleName());
                            }
                            childNode.setAllowDrop(false);
                            childNode.setAllowDrag(true);
                            childNode.setProperties(logicalColumn.getProperties());
                            childNodes.add(childNode);
                        }
                        node.setChildren(childNodes);
                    }
                    nodes.add(node);
                }
            }
        }
        // Columns placed directly on the business object get the same security and 'hdn' filtering
        // as in getAllColumnsUnderCategory, with ids of the form 'businessObjectId~columnId'.
        List<LogicalColumn> logicalColumns = categoryMain.getLogicalColumns();
        for (LogicalColumn logicalColumn : logicalColumns) {
            boolean hasSecurity = false;
            if(!applySecurity){
                hasSecurity = true;
            }
            else {
                if (metaObjectSecurityRepository.hasSecurityDefined(logicalColumn.getId()) == 0) {
                    hasSecurity = true;
                } else {
                    hasSecurity = hasSecurity(logicalColumn.getId());
                }
            }
            try {
                if (logicalColumn.getProperties().get("hdn") != null && (true == (boolean) logicalColumn.getProperties().get("hdn"))) {
                    hasSecurity = false;
                }
            }
            catch(Exception e){
                //ignore
            }
            if(hasSecurity) {
                Node node = new Node(categoryMain.getId() + "~" + logicalColumn.getId(), logicalColumn.getProperties(),
                        8,
                        logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
                node.setLeaf(true);
                node.setAllowDrop(false);
                node.setAllowDrag(true);
                if (!applySecurity) {
                    node.setQtip("Derived from logical table =>" + logicalColumn.getLogicalTable().getDefaultLocaleName());
                }
                node.setProperties(logicalColumn.getProperties());
                nodes.add(node);
            }

        }

        return nodes;
    }


    /**
     * Builds a fully loaded node tree: the category with the given type, its columns as type-8
     * leaf nodes that refuse drops, and each sub-category recursively with type 10.
     */
    private INode getBusinessObject(Category cat, int objectType){
        Node mainNode = new Node(cat.getId(), cat.getDefaultLocaleName(), cat.getDefaultLocaleDescription(),
                objectType, cat.getLastModifiedDate(), cat.getObjectKey());
        mainNode.setLoaded(true);
        List<LogicalColumn> logicalColumns = cat.getLogicalColumns();
        for(LogicalColumn logicalColumn : logicalColumns){
            Node node = new Node(logicalColumn.getId(),logicalColumn.getDefaultLocaleName(), logicalColumn.getDefaultLocaleDescription(),
                    8, logicalColumn.getLastModifiedDate(), logicalColumn.getObjectKey());
            node.setLeaf(true);
            node.setAllowDrop(false);
            mainNode.addChildren(node);
        }
        List<Category> categories = cat.getCategories();
        for (Category category : categories){
            mainNode.addChildren(getBusinessObject(category, 10));
        }
        return mainNode;
    }


    /**
     * Applies a business-object editor save. removedCols maps a removed id to its category id; for
     * example {15→42} removes column 15 from category 42 and {42→42} removes category 42 itself.
     * Report columns built on removed category/column pairs are deleted (or their conditions),
     * matching security rows are deleted, and only then is the tree rewritten. Finally the domain
     * two levels up is stamped; a failure there is ignored.
     */
    @Transactional
    public void saveBusinessObjectChanges(BusinessObjectCategoriesDTO businessObjectDTO, HashMap<Long, Long> removedCols){
        HashMap<String, List<Long>> logicalCols = new HashMap<>();
        if(removedCols != null && !removedCols.keySet().isEmpty()) {
            // Keys of the result are 'categoryId~columnId' strings, each mapped to the ids of
            // report columns built on that pair.
            logicalCols = findReportColOnCategoryCol(removedCols);
        }if(logicalCols != null && !logicalCols.isEmpty()){
            deleteReportColBasedonLogicalCol(logicalCols);
        }
        if(removedCols != null && !removedCols.keySet().isEmpty()) {
            Set<MetaObjectSecurity> secs = new HashSet<>();
            Set<Map.Entry<Long, Long>> entries = removedCols.entrySet();
            for(Map.Entry<Long, Long> entry : entries){
                Long key = entry.getKey();
                Long value = entry.getValue();
                // A key equal to its value marks a whole category, so all its security rows go;
                // otherwise only the rows for that column within that category.
                if(key.equals(value)){
                    List<MetaObjectSecurity> security = metaObjectSecurityRepository.findSecurityByCategoryId(value);
                    secs.addAll(security);
                }
                else {
                    List<MetaObjectSecurity> security = metaObjectSecurityRepository.findSecurityByCategoryIdAndLogicalColumnId(value, key);
                    secs.addAll(security);
                }
            }

            if(secs != null){
                metaObjectSecurityRepository.deleteAll(secs);
            }
        }
        Category businessObject = (Category) metaObjectRepository.getOne(businessObjectDTO.getId());
        // Children and security are rewritten only when the DTO was loaded on the client;
        // otherwise only the removals above take effect.
        if(businessObjectDTO.getLoaded()){
            setBusinessObjectChildren(businessObject, businessObjectDTO);
            // A null category makes the security rows attach to the business object itself.
            setSecurityRolesAndUsers(businessObject, businessObjectDTO, null);
            if(StringUtils.isNotBlank(businessObjectDTO.getText())){
                businessObject.setDefaultLocaleName(businessObjectDTO.getText());
            }
            metaObjectRepository.save(businessObject);
        }
        try {
            // Business object, then logical model, then domain; a missing link throws and is
            // swallowed, leaving the domain unstamped.
            MetaObject domain = (MetaObject) businessObject.getParent().getParent();
            if(domain != null){
                domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
                domain.setLastModifiedDate(new Date());
                metaObjectRepository.save(domain);
            }
        }
        catch(Exception e){
        }
    }


    /**
     * Replaces the security rows of one object when the DTO is marked modified. For column nodes
     * (type 8) rows are scoped to the given parent category; for categories they are stored on the
     * object. Existing rows are reused when they match by role, or by user when the entry has no
     * role, so their ids are kept.
     */
    private void setSecurityRolesAndUsers(MetaObject metaObject, BusinessObjectCategoriesDTO businessObjectDTO, Category category){
        if(businessObjectDTO.isModified()) {
            if (CollectionUtils.isNotEmpty(businessObjectDTO.getSecurityList().getSecurity())) {

                Set<MetaObjectSecurityDTO> secs = businessObjectDTO.getSecurityList().getSecurity();
                Set<MetaObjectSecurity> secs1 = new HashSet<>();

                for (MetaObjectSecurityDTO metaObjectSecurityDTO : secs) {
                    MetaObjectSecurity security = null;
                    if (metaObjectSecurityDTO.getRole() != null) {
                        if (businessObjectDTO.getNodeType() == 8) {
                            security = metaObjectSecurityRepository.findByMetaObjectAndRoleAndCategory(metaObject, metaObjectSecurityDTO.getRole(), category);
                        } else {
                            security = metaObjectSecurityRepository.findByMetaObjectAndRole(metaObject, metaObjectSecurityDTO.getRole());
                        }
                    } else {
                        User user = null;
                        // A user given only by id (blank login) is loaded so the lookups below
                        // compare a full entity.
                        if (StringUtils.isBlank(metaObjectSecurityDTO.getUser().getLogin())) {
                            user = userRepository.getOne(metaObjectSecurityDTO.getUser().getId());
                            metaObjectSecurityDTO.setUser(user);
                        }
                        if (businessObjectDTO.getNodeType() == 8) {
                            security = metaObjectSecurityRepository.findByMetaObjectAndUserAndCategory(metaObject, metaObjectSecurityDTO.getUser(), category);
                        } else {
                            security = metaObjectSecurityRepository.findByMetaObjectAndUser(metaObject, metaObjectSecurityDTO.getUser());
                        }
                    }
                    // A new row copies role and user from the DTO; access is written on new and
                    // reused rows alike.
                    if (security == null) {
                        security = new MetaObjectSecurity();
                        security.setMetaObject(metaObject);
                        security.setRole(metaObjectSecurityDTO.getRole());
                        security.setUser(metaObjectSecurityDTO.getUser());
                        if (businessObjectDTO.getNodeType() == 8) {
                            security.setCategory(category);
                        }
                    }
                    security.setAccess(metaObjectSecurityDTO.getAccessPermission());
                    secs1.add(security);
                }

                // category is non-null only for logical columns: their scoped rows are deleted and
                // the rebuilt ones saved directly, while a business object or category takes the
                // whole set on the entity.
                if (category != null) {//Logical Column
                    metaObjectSecurityRepository.deleteMetaObjectSecurityByMetaObjectAndCategory(metaObject, category);
                    metaObjectSecurityRepository.saveAll(secs1);
                } else {//Business Object
                    metaObject.setMetaObjectSecurity(secs1);
                }

            } else {
                if (category != null) {//Logical Column
                    metaObjectSecurityRepository.deleteMetaObjectSecurityByMetaObjectAndCategory(metaObject, category);
                } else {//Business Object
                    metaObject.setMetaObjectSecurity(null);
                }
            }
        }
    }


    /**
     * Rebuilds the parent's sub-categories and columns from the DTO children in their given order.
     * Type 10 children are categories: an id of zero or less creates a new one under the parent
     * (category type 2 also sets 'hier'), otherwise the stored one is loaded; all are renamed to
     * the node text and loaded ones recurse. Type 8 children are columns. Children of any other
     * type do not appear in the rebuilt lists.
     */
    private void setBusinessObjectChildren(Category parent, BusinessObjectCategoriesDTO businessObjectDTO){
        List<Category> bussCategories = new ArrayList<>();
        List<LogicalColumn> logicalColumns = new ArrayList<>();
        List<BusinessObjectCategoriesDTO> nodes = businessObjectDTO.getChildren();
        for(BusinessObjectCategoriesDTO node : nodes){
            if(node.getNodeType() == 10){
                Category category = null;
                // Ids of zero or less belong to categories created on the client.
                if(node.getId() <= 0) {
                    category = new Category();
                    category.setParent(parent);
                    if(node.getCategoryType() ==2){
                        category.setProperty("hier", true);
                    }
                    category.setCategoryType(CategoryType.CATEGORY);
                }
                else{
                    category = (Category) metaObjectRepository.getOne(node.getId());
                }
                category.setDefaultLocaleName(node.getText());
                setSecurityRolesAndUsers(category,node, null);
                bussCategories.add(category);
                if(node.getLoaded()){
                    setBusinessObjectChildren(category, node);
                }
            }
            else if(node.getNodeType() == 8){
                LogicalColumn logicalColumn = null;
                // A non-positive node id means the column was newly dropped into this category, so
                // its real id is in columnId.
                if(node.getId() <= 0) {
                    logicalColumn = (LogicalColumn) metaObjectRepository.getOne(node.getColumnId());
                }
                else{
                    logicalColumn = (LogicalColumn) metaObjectRepository.getOne(node.getId());
                }
                setSecurityRolesAndUsers(logicalColumn,node, parent);
                logicalColumns.add(logicalColumn);
            }
        }
        parent.setLogicalColumns(logicalColumns);
        parent.setCategories(bussCategories);
    }


    /**
     * Returns a one-element list with the object's properties, its own (child) properties, the
     * inherited parent's properties as previous properties and the locales of its domain.
     * domainId, when given, overrides the domain found by walking up from the object.
     */
    public List<PropertiesNodeDTO> loadObjectProperties(Long objectId, Long domainId){
        Domain domain = null;
        List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<>();
        MetaObject metaObject = metaObjectRepository.getOne(objectId);
        Map<String, Object> childProperties = metaObject.getChildProperties();
        IMetaObject inheritedParent =  metaObject.getInheritedMetaObject();
        if(domainId == null) {
            domain = (Domain) metaObject.getDomainFromMetaObject();
        }else {
            domain = (Domain) metaObjectRepository.getOne(domainId);
        }
        PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO(metaObject.getId(), metaObject.getProperties(), childProperties, "Y", metaObject.getObjType(), domain.getLocales());
        if(inheritedParent != null){
            propertiesNode.setPreviousProperties(inheritedParent.getProperties());
        }
        propertiesNode.setNodeType(metaObject.getObjType());
        propertiesNode.setObjectKey(metaObject.getObjectKey());

        propertiesNodeList.add(propertiesNode);

        return propertiesNodeList;
    }


    /**
     * Builds property DTOs for each child of the object; domainId, when given, overrides the
     * domain that supplies the locales.
     */
    public List<PropertiesNodeDTO> loadChildrenProperties(Long objectId, Long domainId){
        Domain domain = null;
        List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<>();
        MetaObject metaObject = metaObjectRepository.getOne(objectId);
        if(domainId == null) {
            domain = (Domain) metaObject.getDomainFromMetaObject();
        }else {
            domain = (Domain) metaObjectRepository.getOne(domainId);
        }
        List<IMetaObject> children = metaObject.getChildren();
        for(IMetaObject iMetaObject : children){
            int objType = iMetaObject.getObjType();
            // Relationships are left out, so only the other children are listed.
            if(objType != MetaObjectType.LOGICAL_RELATIONSHIP.getCode()){
                Map<String, Object>  childProperties = iMetaObject.getChildProperties();
                IMetaObject inheritedParent =  iMetaObject.getInheritedMetaObject();
                PropertiesNodeDTO childNode = new PropertiesNodeDTO(iMetaObject.getId(), iMetaObject.getProperties(), childProperties, "Y",  iMetaObject.getObjType(), domain.getLocales());
                if(inheritedParent != null){
                    childNode.setPreviousProperties(inheritedParent.getProperties());
                }

                // For logical and physical columns, the parent meta object's properties are merged
                // into the previous properties (its values win on equal keys) and its 'label' is
                // exposed.
                if(objType == MetaObjectType.LOGICAL_COLUMN.getCode() || objType == MetaObjectType.SQL_PHYSICAL_COLUMN.getCode() ) {
                    IMetaObject parentMetaObj = iMetaObject.getParentMetaObject();
                    if (parentMetaObj != null) {
                        Map<String, Object> parentMetaObjectProps  = parentMetaObj.getProperties();
                        childNode.setParentMetaObject((String)parentMetaObjectProps.get("label"));
                        childNode.setParentMOProperties(parentMetaObjectProps);
                        Map<String, Object> parentProps = childNode.getPreviousProperties();
                        if(parentProps == null){
                            parentProps = parentMetaObjectProps;
                        }
                        else{
                            parentProps.putAll(parentMetaObjectProps);
                        }
                        childNode.setPreviousProperties(parentProps);
                    }
                }
                childNode.setLeaf(true);
                childNode.setNodeType(iMetaObject.getObjType());
                childNode.setObjectKey(iMetaObject.getObjectKey());
                propertiesNodeList.add(childNode);
            }
        }
        return propertiesNodeList;
    }


	/**
	 * Removes the given columns, inserts the new columns (encoded as "id~sourceId~parentId"),
	 * applies the changed properties and removes the given attributes.
	 */
	@Transactional
	public void saveMetaObjectProperties(List<PropertiesNodeDTO> propertiesList
			, List<PropertiesNodeDTO> removeAttrsList
			, List<Long> removedColumns, List<String> newColumns) {
		// domain keeps the first owning domain found by any step below so it is stamped once at
		// the end.
		MetaObject columnObj = null;
		int objType = -1;
		MetaObject domain = null;

		if(removedColumns != null && !removedColumns.isEmpty()){
			for (Long removeColumnId : removedColumns) {
				 logger.debug("Removeing column Id=>{}",removeColumnId);
				 // Only positive ids refer to stored objects; zero or negative entries in
				 // removedColumns are skipped.
				 if(removeColumnId > 0){
					 columnObj = metaObjectRepository.getOne(removeColumnId);
					 objType = columnObj.getObjType();
					 
					 boolean isPhysicalColumn = objType == MetaObjectType.SQL_PHYSICAL_COLUMN.getCode();
					 boolean isLogicalColumn = objType == MetaObjectType.LOGICAL_COLUMN.getCode();
					 boolean isMetaDataEditor = objType == MetaObjectType.METAOBJECT.getCode();
					 
					// Physical columns take their logical columns with them through
					// removePhysicalColumn; the domain is three parents above the column.
					if(isPhysicalColumn){
						removePhysicalColumn(columnObj);
						if (domain == null) {
							try {
								domain = (MetaObject) columnObj.getParent().getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						}
					} else if(isLogicalColumn){
						// The logical column is also taken out of its table's column list so the
						// table stops referring to the deleted row.
						LogicalTable lt= (LogicalTable)columnObj.getParent();
			    	    removeLogicalColumn((LogicalColumn)columnObj);
			    	    lt.getLogicalColumns().remove(columnObj);
						if (domain == null) {
							try {
								domain = (MetaObject) columnObj.getParent().getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						}
					} else if(isMetaDataEditor){						
						// Objects that use the removed metadata object as their parent meta object
						// are detached first, then it is deleted; an audit entry is written only
						// when it had a parent meta object itself.
						List<MetaObject> metaObjs = metaObjectRepository.findByParentMetaObject(columnObj);
						for (MetaObject metaObj : metaObjs) {
							metaObj.setParentMetaObject(null);
							metaObjectRepository.save(metaObj);
						}						
						metaObjectRepository.delete(columnObj);						
						if (objType == MetaObjectType.METAOBJECT.getCode()) {			    	    
				    	    if(columnObj.getParentMetaObject() != null){
					    	    EventContext context = new MetaObjectAuditTranslator(AuditActionType.METAOBJECT,columnObj.getLabel() +" MetaObject deleted",AuditChangeType.DELETE,columnObj,null).getContext();
					            AuditEventBuilder builder = new AuditEventBuilder(context);
					            auditEventRegister.register(builder);
				    	    }
			    	    }
					}
				}
			}
		}
		// Entries are handled in list order. Example '-5~120~77': column 120 is copied into table
		// 77, the copy is saved, and the saved id replaces -5 wherever later entries and
		// propertiesList refer to it.
		if(newColumns != null && !newColumns.isEmpty()){
			for (String string : newColumns) {
				
				String[] ids = string.split("~");
				IMetaObject parentObject = metaObjectRepository.getOne(Long.valueOf(Long.parseLong(ids[2])));
				objType = parentObject.getObjType();
				boolean isPhysicalTable = objType == MetaObjectType.SQL_PHYSICAL_TABLE.getCode();
				boolean isLogicalTable = objType == MetaObjectType.LOGICAL_TABLE.getCode();
				boolean isMetaDataEditor = objType == MetaObjectType.METAOBJECT.getCode();
				
				// Parents of any other type are ignored.
				if(isPhysicalTable || isLogicalTable || isMetaDataEditor){				
					
					MetaObject newColumn = null;
					// A physical copy keeps the source's parent meta object and gets a deep copy
					// of its own properties, so later edits on one do not reach the other; a
					// failed copy is logged and leaves the new column without own properties.
					if(isPhysicalTable){
						SqlPhysicalColumn column = (SqlPhysicalColumn)metaObjectRepository.getOne(Long.valueOf(Long.parseLong(ids[1])));			
						
						newColumn = new SqlPhysicalColumn();
						newColumn.setParentMetaObject(column.getParentMetaObject());
						
						try {
							java.util.HashMap<String, Object> deepCopy = (java.util.HashMap<String, Object>)SerializableUtils.deepCopy(column.getChildProperties());
							newColumn.setChildProperties(deepCopy);
						} catch (Exception e) {
							logger.debug("Copying properties failed.", e);
						} 
						if (domain == null) {
							try {
								domain = (MetaObject) parentObject.getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						}
				}
					else if(isLogicalTable){
						newColumn =  new LogicalColumn();
						MetaObject column = metaObjectRepository.getOne(Long.valueOf(Long.parseLong(ids[1])));
						// Copying a logical column keeps its inherited source; copying any other
						// object makes that object the inherited source of the new logical column.
						if(column instanceof LogicalColumn){
							newColumn.setInheritedMetaObject(((LogicalColumn)column).getInheritedMetaObject());
							
							try {
								java.util.HashMap<String, Object> deepCopy = (java.util.HashMap<String, Object>)SerializableUtils.deepCopy(column.getChildProperties());
								newColumn.setChildProperties(deepCopy);
							} catch (Exception e) {
								logger.debug("Copying properties failed.", e);
							}
							 
						} else{
							newColumn.setInheritedMetaObject(column);
						}
						newColumn.setParentMetaObject(column.getParentMetaObject());

						if (domain == null) {
							try {
								domain = (MetaObject) parentObject.getParent().getParent();
							} catch(Exception e) {
								// if domain is not available through the hierarchy, just proceed without it.
							}
						} 
					
					} else{
							// Under a metadata object the new entry is a plain MetaObject whose
							// parent meta object is the receiving object.
							newColumn = new MetaObject();
							newColumn.setParentMetaObject(parentObject );
					
					}
					
					// A null id makes save insert a new row instead of updating the object that
					// was copied.
					newColumn.setId(null);
					newColumn.setObjectKey(null);
					newColumn.setObjVersion(null);
					newColumn.setParent(parentObject );								
					
					logger.debug("Before inserting new column Id=>{}",ids[1]);
					MetaObject insertedColumn = metaObjectRepository.save(newColumn);
					
					logger.debug("After inserting new column Id=>{}",insertedColumn.getId());
					
					
					int j=0;
					// Metadata objects only get an audit entry; for table columns, later entries
					// that copy from this new column's negative id are rewritten to copy from the
					// saved id. Example: after '-5~120~77' saves as 900, '-6~-5~77' becomes
					// '-6~900~77'.
					if(!isPhysicalTable && !isLogicalTable ){
						if(isMetaDataEditor){
							if(insertedColumn.getParentMetaObject() != null){
								EventContext context = new MetaObjectAuditTranslator(AuditActionType.METAOBJECT,insertedColumn.getLabel() +" MetaObject created",AuditChangeType.INSERT,null,insertedColumn).getContext();
					            AuditEventBuilder builder = new AuditEventBuilder(context);
					            auditEventRegister.register(builder);
							}
						}
					} else{
			
			
						for (String newRecord : newColumns) {
							String[] recIds = (newRecord).split("~");
							if(Long.parseLong(recIds[1]) == Long.parseLong(ids[0])){					
								newColumns.set(j,recIds[0]+"~"+insertedColumn.getId()+"~"+recIds[2]);				
							}
							j=j+1;
						}
					}


					// Property changes sent for the negative id are retargeted to the saved
					// column.
					Long negativeId = Long.parseLong(ids[0]);
					for (PropertiesNodeDTO propertiesNodeDTO : propertiesList) 
					{
					if((propertiesNodeDTO.getId()).longValue() == negativeId.longValue()){
					
						propertiesNodeDTO.setId(insertedColumn.getId());

					
					}
				}
					// Entries whose parent is this new object's negative id get the saved id as
					// parent, so children created in the same request can attach to it.
					int i=0;
					for (String newRecord : newColumns) {
						String[] recIds = (newRecord).split("~");
						final Long parentId = Long.parseLong(recIds[2]);
					if(parentId.equals(negativeId)){
						newColumns.set(i,recIds[0]+"~"+recIds[1]+"~"+insertedColumn.getId());					
					}
					i=i+1;
					}
				}
			}
		}
		// Property changes run after inserts so every retargeted id points at a saved row; nodes
		// still without an id are skipped.
		if(propertiesList != null && !propertiesList.isEmpty()){
			
			for (PropertiesNodeDTO propertiesNodeDTO : propertiesList) {
				MetaObject metaObject = null;
				if(propertiesNodeDTO.getId()!= null){

					metaObject = metaObjectRepository.getOne(propertiesNodeDTO.getId());
				}
				if(metaObject != null)
				{
					logger.debug("Changing properties for the objectId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					MetaObject oldMetaObject = null;
					
					oldMetaObject = metaObjectRepository.getOne(propertiesNodeDTO.getId());
					
					// The first object whose domain is found supplies the domain to stamp.
					if (domain == null) {
						domain = metaObject.getDomainFromMetaObject();
					}
					
					Map<String, Object> map = propertiesNodeDTO.getProperties();
					
					// updateMetaObjectProperties converts the client values to their stored types
					// before the save.
					metaObject = updateMetaObjectProperties(metaObject, map);
					
					logger.debug("Before saving properties for the objectId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					metaObjectRepository.save(metaObject);
					
					 if (metaObject.getObjType() == MetaObjectType.METAOBJECT.getCode())  {
							
							if(metaObject.getParentMetaObject() != null){										
								EventContext context = new MetaObjectAuditTranslator(AuditActionType.METAOBJECT,metaObject.getLabel()  +" MetaObject updated",AuditChangeType.UPDATE,oldMetaObject,metaObject).getContext();
									AuditEventBuilder builder = new AuditEventBuilder(context);
									auditEventRegister.register(builder);	
							}
						}
								
				}
			}
		}
		

		// Removing attributes deletes the object's own (child) properties; a localized key such as
		// 'Name(en)' clears the whole own name or description, not just one locale.
		if(removeAttrsList != null && !removeAttrsList.isEmpty()){
			
			for (PropertiesNodeDTO propertiesNodeDTO : removeAttrsList) {
				MetaObject metaObject = null;
				if(propertiesNodeDTO.getId()!= null){
					metaObject = metaObjectRepository.getOne(propertiesNodeDTO.getId());
				}
				if(metaObject != null)
				{
					if (domain == null) {
						domain = metaObject.getDomainFromMetaObject();
					}
					logger.debug("Removing properties for the objectId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					
					Map<String, Object> map = propertiesNodeDTO.getProperties();
					
					Set<String> keys = map.keySet();
					for (String string : keys) {
						if(string.startsWith("Name(") &&  metaObject.getChildProperty("name")!=null){
							metaObject.removeChildProperty("name");
						} else if(string.startsWith("Description(") &&  metaObject.getChildProperty("description")!=null){
							metaObject.removeChildProperty("description");
						} else{
							metaObject.removeChildProperty(string);
						}
						
					}						
												
					logger.debug("Saving object after removing properties for the objId=>{}, objType=>{}",metaObject.getId()
							, metaObject.getObjType());
					metaObjectRepository.save(metaObject);
				}
			}
		}
		
				
		try {
			if (domain != null) {
				domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				domain.setLastModifiedDate(new Date());
				metaObjectRepository.save(domain);
			}
		} catch(Exception e) {
			// a failure to update the domain's modification data is ignored
		}
	}

	
	@Transactional
	public MetaObject saveListOfValues(Long logicalColumnId, Map<String, Object> properties) {
				
		// Sets or clears the 'lov' property of a logical column. A map is converted to
		// ClientQueryModel, and a conversion failure is logged and leaves the old value; any
		// non-map value, null included, clears it. The domain reached through table and model is
		// stamped and the saved column returned.
		LogicalColumn column= (LogicalColumn)metaObjectRepository.getOne(logicalColumnId);
		
		Object value =properties.get("lov");
		
		if(value instanceof Map){
			
			ClientQueryModel query;
			try {
				query = objectMapper.convertValue(value,ClientQueryModel.class);
				column.setProperty("lov",query);
			} catch (IllegalArgumentException e) {
				logger.error("IllegalArgumentException message {}",e);
			}

		} else{			
			column.setProperty("lov", null);
		}
		try {
			MetaObject domain = column.getLogicalTable().getLogicalModel().getDomain();
			
			if (domain != null) {
				domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				domain.setLastModifiedDate(new Date());
				
				metaObjectRepository.save(domain);
			}
		} catch(Exception e) {
			// a failure to update the domain's modification data is ignored
		}
		
		return (MetaObject) metaObjectRepository.save(column);
	}

	
	
	/**
	 * Writes client property edits onto the object, converting strings to the types the metadata
	 * expects. 'Name(xx)' and 'Description(xx)' set one locale of the name or description. Enum
	 * keys (tt, sttt, aggregation, datatype, ft, tct, srtpe) go through valueOf, so an unknown
	 * name throws IllegalArgumentException. Blank aggregation and sort type become null; ppk, pfk,
	 * sr and uidx become Boolean, or null when blank; font and lov maps become objects; bare
	 * 'name' and 'description' keys are ignored; everything else is stored as sent.
	 */
	private  MetaObject updateMetaObjectProperties(MetaObject metaObject, Map<String, Object> map) {
		
		if(map!= null && !map.keySet().isEmpty()){
			Set<String> keys = map.keySet();
			
			Object value = null;			
			
			
			for (String key : keys) {
				value = map.get(key);
				
				if(key.startsWith("Name(") ){
					
					// The locale code is the text inside the parentheses; for example 'Name(fr)'
					// gives 'fr'.
					String localeCode = StringUtils.substringBetween(key, "(", ")");
					
					// Without an own name, the inherited one is deep-copied onto the object so the
					// edit below does not change the source object's name.
					if(metaObject.getChildProperty("name") == null){
						try {
							metaObject.setName((LocalizedString)SerializableUtils.deepCopy(metaObject.getName()));
						} catch (Exception e) {
							// consider as normal flow - let it continue
							logger.debug("Failed to set properties.");
						}
					}	
					
					// A map value is reduced to its 'en' entry, which is then stored under the
					// locale taken from the key.
					if(value instanceof LinkedHashMap){
						value = ((LinkedHashMap)value).get("en");
					}
					
					((LocalizedString)metaObject.getChildProperty("name")).setString(localeCode,(String)value );					
					
				} else if(key.startsWith("Description(") ){
					
					String localeCode = StringUtils.substringBetween(key, "(", ")");
					if(metaObject.getChildProperty("description") == null){
						try {
							metaObject.setDescription((LocalizedString)SerializableUtils.deepCopy(metaObject.getDescription()));
						} catch (Exception e) {
							// consider as normal flow - let it continue
							logger.debug("Failed to set properties.");
						}
						
					}
					
					if(value instanceof LinkedHashMap){
						value = ((LinkedHashMap)value).get("en");
					}					
					((LocalizedString)metaObject.getChildProperty("description")).setString(localeCode,(String)value );
					
				} else {					
					if("tt".equals(key)){

						// Enum names must match a constant exactly; valueOf throws for any other
						// text.
						TableType tableType = TableType.valueOf((String)value);
						metaObject.setProperty("tt", tableType);
						
					} else if("sttt".equals(key)){
						
						TargetTableType targetTableType = TargetTableType.valueOf((String)value);
						metaObject.setProperty("sttt", targetTableType);
						
					} else if("lov".equals(key)||"aggregation".equals(key)||"datatype".equals(key)||"ft".equals(key)||"tct".equals(key)){ 					
						// these values arrive as a query map or as enum names and are converted to their types
						
						if("lov".equals(key)){
							if(value !=null && value instanceof Map){
								ClientQueryModel query;
								try {
									query = objectMapper.convertValue(value,ClientQueryModel.class);
									metaObject.setProperty(key, query);
								} catch (IllegalArgumentException e) {
									logger.error("IllegalArgumentException message {}",e);
								}
							} else{
								metaObject.setProperty(key, null);
							}
						
						} else {							
							
							// The remaining enum keys arrive as String names; a value of another
							// type fails this cast.
							String propValue = (String) value;														
							if("aggregation".equals(key)){
								if(StringUtils.isNotBlank(propValue)){
									metaObject.setProperty("aggregation", AggregationType.valueOf(propValue));
								} else{
									metaObject.setProperty("aggregation", null);
								}
							} else if("datatype".equals(key)){
								metaObject.setProperty("datatype", DataType.valueOf(propValue));
								
							} else if("ft".equals(key)){
								metaObject.setProperty("ft", FieldType.valueOf(propValue));
							} else if("tct".equals(key)){
								metaObject.setProperty("tct", TargetColumnType.valueOf(propValue));
						}
						}
						
							
						
					} else if("sttt".equals(key)){
						
						TargetTableType targetTableType = TargetTableType.valueOf((String)value);
						metaObject.setProperty("sttt", targetTableType);
						
					}  else if("tt".equals(key)){
						TableType tableType = TableType.valueOf((String)value);
						metaObject.setProperty("tt", tableType);
						
					} else if("srtpe".equals(key)){
						if(StringUtils.isNotBlank((String)value)){
						ReportColumn.SortType sortType = ReportColumn.SortType.valueOf((String)value);								  
						metaObject.setProperty(key, sortType);
						} else{
							metaObject.setProperty(key, null);
						}
				
				} else if("ppk".equals(key) || "pfk".equals(key) || "sr".equals(key) || "uidx".equals(key)){
						// Any non-blank text other than 'true' (case ignored) becomes false, as
						// Boolean.parseBoolean decides.
						metaObject.setProperty(key,  
								 StringUtils.isNotBlank(value.toString())? Boolean.valueOf(Boolean.parseBoolean(value.toString())):null);
					

					}  	else if("font".equals(key)){
						if(value instanceof Map){
							metaObject.setProperty(key, 
									objectMapper.convertValue(value ,Font.class));
						} else{
							metaObject.setProperty(key, null);
						}  
					} else if("name".equals(key) || "description".equals(key)){
						// plain name and description keys are not stored
					} else {
						metaObject.setProperty(key, value);
				}
			}			
		}
			return metaObject;
		}
		return metaObject;
	}

	
	@Transactional
	public void removePhysicalColumn(MetaObject physicalColumn) {
		// Deletes each logical column inheriting from the physical column together with its
		// report, category and relationship dependents, saves the logical model of the first
		// column whose removal dropped relationships, stamps the object two parents above the
		// physical column, and deletes the physical column last.
		List<IMetaObject> logicalColumns = metaObjectRepository.findByInheritedMetaObject(physicalColumn);
		LogicalModel lmodel = null;
		for (IMetaObject logicalColumn : logicalColumns) {
			if(removeLogicalColumn((LogicalColumn)logicalColumn) && lmodel == null) {
				lmodel = (LogicalModel) logicalColumn.getParent().getParent();
			}
		}
		if(lmodel != null) {
			metaObjectRepository.save(lmodel);
		}
				 
		try {
			MetaObject domain = (MetaObject) physicalColumn.getParent().getParent();
			if (domain != null) {
				domain.setLastModifiedBy(SecurityUtils.loggedInUser().getId());
				domain.setLastModifiedDate(new Date());
				metaObjectRepository.save(domain);
			}
		} catch(Exception e) {
			// a failure to update the domain's modification data is ignored
		}
		
		metaObjectRepository.delete(physicalColumn);
	}

	
	@Transactional
	public boolean removeLogicalColumn(LogicalColumn column) {
		// Dependents go first; the returned flag tells the caller that relationships were removed
		// and the logical model needs saving.
		boolean saveLmodel = deleteLogicalColumnDependents(column);
		metaObjectRepository.delete(column);
		return saveLmodel;
	}

	
	public void removeColumnFromCategrory(Category category, LogicalColumn column) {
		// Only descendants' column lists change: every sub-category, at any depth, drops the
		// columns whose id equals the given column's id.
		List<Category> categories = category.getCategories();
		if (categories != null && !categories.isEmpty()) {
			for (Category category2 : categories) {
				List<LogicalColumn> columns = category2.getLogicalColumns();
				// Matches are collected first and removed after the loop, so the list is not
				// changed while it is being iterated.
				List<LogicalColumn> columnsList = new ArrayList<>();
				for (LogicalColumn logicalColumn : columns) {
					if(logicalColumn.getId().longValue() == column.getId().longValue()){
						logger.debug("Removing logical column from category=>{},columnLabel=>{}",category2.getDefaultLocaleName(),logicalColumn.getDefaultLocaleName());
						columnsList.add(logicalColumn);
					}
				}
				if (!columnsList.isEmpty()) {
					columns.removeAll(columnsList);
				}
				removeColumnFromCategrory(category2, column);
			}
		}
	}


	/**
	 * Returns the columns of the logical table's physical table that no logical column of the table maps to.
	 */	
	public List<PropertiesNodeDTO> getPhysicalColumnsNotThereInLogicalTable(Long logicalTableId) {
		LogicalTable logicalTable = (LogicalTable)metaObjectRepository.getOne(logicalTableId);
		SqlPhysicalTable physicalTable = (SqlPhysicalTable)logicalTable.getPhysicalTable();
		// The domain is two parents above the logical table and supplies the locales for each DTO.
		Domain domain = (Domain)logicalTable.getParent().getParent();
		List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
		List<IPhysicalColumn> physicalColumns = physicalTable.getPhysicalColumns();
		List<PropertiesNodeDTO> propertiesNodeList = new ArrayList<PropertiesNodeDTO>();
		for (IPhysicalColumn iPhysicalColumn : physicalColumns) {
			boolean flag = false;
			for (LogicalColumn logicalColumn : logicalColumns) {
				// A physical column counts as mapped only if some logical column points at it and
				// both have the same 'tc' value, so a column mapped under another target column
				// name is listed again.
				if(logicalColumn.getPhysicalColumn().getId().equals(iPhysicalColumn.getId())
						&& iPhysicalColumn.getChildProperty("tc").equals(logicalColumn.getProperty("tc"))){
					flag = true;
					break;
				}
			}
			if(!flag){
				PropertiesNodeDTO propertiesNode = new PropertiesNodeDTO(iPhysicalColumn.getId(), iPhysicalColumn.getProperties(),null,"Y", iPhysicalColumn.getObjType(),domain.getLocales());
				propertiesNodeList.add(propertiesNode);
			}
		}
		return propertiesNodeList;
		
	}


	@Transactional
	public void saveDataSecurity(Long logicalModelId, DataSecurityDTO dataSecurityDTO) {
		// Stores row-level security on the logical model's own properties under 'rls'. 'NONE'
		// removes it; 'ROLEBASED' maps each owner (owner type and name) to its formula; 'GLOBAL'
		// keeps one constraint; 'INIT_BLOCK' keeps an initialization block; any other type stores
		// a RowLevelSecurity with no type set.
		LogicalModel logicalModel = (LogicalModel) metaObjectRepository.getOne(logicalModelId);
		logger.debug("Security type=>" + dataSecurityDTO.getType());
		if ("NONE".equals(dataSecurityDTO.getType())) {
			if (logicalModel.getChildProperties().containsKey("rls")) {
				logicalModel.getChildProperties().remove("rls");
			}
		} else {
			RowLevelSecurity rls = new RowLevelSecurity();
			if ("ROLEBASED".equals(dataSecurityDTO.getType())) {
				rls.setType(RowLevelSecurity.Type.ROLEBASED);
				Map<SecurityOwner, String> roleBasedConstraintMap = new HashMap<>();
				List<RoleBasedConstraintsDTO> roleConstraints = dataSecurityDTO.getRoleConstraints();
				for (RoleBasedConstraintsDTO roleBasedConstraintsDTO : roleConstraints) {
					// OwnerType.valueOf throws for an unknown owner type; two constraints for the
					// same owner keep the last formula.
					roleBasedConstraintMap.put(
							new SecurityOwner(SecurityOwner.OwnerType.valueOf(roleBasedConstraintsDTO.getType()),
									roleBasedConstraintsDTO.getName()),
							roleBasedConstraintsDTO.getFormula());
				}
				rls.setRoleBasedConstraintMap(roleBasedConstraintMap);
				logger.debug("Role based constraint is set");
			} else if ("GLOBAL".equals(dataSecurityDTO.getType())) {
				rls.setType(RowLevelSecurity.Type.GLOBAL);
				rls.setGlobalConstraint(dataSecurityDTO.getGlobalConstraint());
				logger.debug("Global constraint is set");
			} else if ("INIT_BLOCK".equals(dataSecurityDTO.getType())) {
				rls.setType(RowLevelSecurity.Type.INIT_BLOCK);
				rls.setInitilaizationBlock(dataSecurityDTO.getInitializationBlock());
				logger.debug("Global constraint is set");
			}
			logicalModel.getChildProperties().put("rls", rls);
		}
		metaObjectRepository.save(logicalModel);
	}


	@Transactional
	public Folder saveFolder(Long folderId, String folderName, String folderDescription) {
		// A non-negative id, zero included, loads the existing folder; null or a negative id
		// creates a new Folder. Name and description are replaced either way.
		Folder folder = null;
		if (folderId != null && folderId >= 0) {
			folder = (Folder) metaObjectRepository.getOne(folderId);

		} else {
			folder = new Folder();
		}
		folder.setDefaultLocaleName(folderName);
		folder.setDefaultLocaleDescription(folderDescription);
		folder = metaObjectRepository.save(folder);
		return folder;
	}

	/**
	 * Builds or updates a Report entity from the client model without saving it. The report is new
	 * when saveAs is set or its id is null or not positive. Columns, conditions and parameters are
	 * rebuilt as ordered lists numbered from 1; stored column and condition entities are reused
	 * only when the report is not new.
	 */
	private Report convertToReport(ClientReport clientReport, boolean saveAs) {
		if (clientReport == null) {
			return null;
		}
		// A null or non-positive business object id in the query model means it was not set there,
		// so the report DTO's own field is used.
		Long businessObjectId = clientReport.getClientQueryModel().getBusinessObjectId();
		if (businessObjectId == null || businessObjectId <= 0) {
			businessObjectId = clientReport.getBusinessObjectId();
		}
		logger.debug("Report Id :{}, Business Object Id :{}", clientReport.getReportId(), businessObjectId);
		Report report = null;
		boolean newReport = saveAs || clientReport.getReportId() == null || clientReport.getReportId() <= 0;
		if (newReport) {
			Long parentId = clientReport.getFolderId();
			// A null folder id gives a report with no parent.
			IMetaObject parent = parentId != null ? metaObjectRepository.getOne(parentId) : null;
			report = new Report(parent);
			// A positive baseReportId makes the new report an angle of that base report through
			// its parent meta object.
			if(clientReport.getBaseReportId() != null && clientReport.getBaseReportId() >0) {
				IMetaObject baseReport = metaObjectRepository.getOne(clientReport.getBaseReportId());
				report.setParentMetaObject(baseReport);
			}
		} else {
			report = (Report) metaObjectRepository.getOne(clientReport.getReportId());
		}

		// Without any business object id the stored business object of an existing report is kept.
		if (businessObjectId != null) {
			Category businessObject = (Category) metaObjectRepository.getOne(businessObjectId);
			report.setBusinessObject(businessObject);
		}

		List<ConditionalFormat> conditionFormatRules = clientReport.getConidtionalFormats();
		
		Map<String, Object> reportProps = clientReport.getProperties();

		report.setDefaultLocaleName(clientReport.getName());
		report.setDefaultLocaleDescription(clientReport.getDescription());
		report.setReportType(clientReport.getReportType());
		report.setReportConfigType(clientReport.getConfigType());
		report.setReportResultType(clientReport.getResultType());
		report.setWidgetProperties(reportProps.get("widgetProperties"));
		report.setQuerySettings(clientReport.getClientQueryModel().getQuerySettings());
		report.setScheduleQuerySettings(clientReport.getClientQueryModel().getScheduleQuerySettings());
		report.setPublisherBand(clientReport.getPublisherBand());
		report.setScriptBean(clientReport.getScriptBean());
		// Constraint layout group
		report.setProperty("constraintGroup", clientReport.getConstraintGroup());
		report.setProperty("cfrules", conditionFormatRules);

		// PRE_EXECUTE_BLOCK is written only when a value is sent, so an existing block survives a
		// save that omits it.
		if (reportProps.containsKey("PRE_EXECUTE_BLOCK") && reportProps.get("PRE_EXECUTE_BLOCK") != null) {
			String preExecuteBlock = (String) reportProps.get("PRE_EXECUTE_BLOCK");
			report.setProperty("PRE_EXECUTE_BLOCK", preExecuteBlock);
		}

		List<Drilldown> drilldowns = clientReport.getDrilldowns();
		report.setProperty("drilldowns", drilldowns);

		List<ClientSelection> selections = clientReport.getClientQueryModel().getSelections();

		List<ReportColumn> columns = new ArrayList<ReportColumn>();
		int i = 0;
		for (ClientSelection clientSelection : selections) {
			Long colId = clientSelection.getReportColumnId();
			ReportColumn col = null;
			// On existing reports, columns are loaded by id and keep their stored logical column
			// and category; new columns, and every column of a save-as copy, are created fresh and
			// linked from the selection.
			if (colId != null && colId > 0 && !newReport) {
				col = (ReportColumn) metaObjectRepository.getOne(colId);
			} else {
				col = new ReportColumn(report);
				if (colId != null && colId > 0) {
					ReportColumn oldCol = (ReportColumn) metaObjectRepository.getOne(colId);
					if (oldCol != null) {
						// Retain inner report properties
						col.setChildProperties(oldCol.getChildProperties());
					}
				}
				if (clientSelection.getLogicalColumnId() != null) {
					col.setLogicalColumn(
							(LogicalColumn) metaObjectRepository.getOne(clientSelection.getLogicalColumnId()));
				}
				if (clientSelection.getCategoryId() != null) {
					col.setCategory((Category) metaObjectRepository.getOne(clientSelection.getCategoryId()));
				}
				// Only formula selections are given the selection's name here.
				if (clientSelection.getFormula() != null) {
					col.setDefaultLocaleName(clientSelection.getName());
				}
			}
			logger.debug("Aggregation code=>{}", clientSelection.getAggregation());
			// Aggregation and dimension names are upper-cased before valueOf, so lower-case input
			// such as 'none' matches NONE; an unknown name throws.
			col.setAggregationType(AggregationType.valueOf(clientSelection.getAggregation().toUpperCase()));
			col.setDimensionType(DimensionType.valueOf(clientSelection.getDimension().toUpperCase()));
			col.setExpression(clientSelection.getFormula());

			// A formula with no logical column is a calculated column: it gets an 'en' name and
			// description and copies uiFormula, font, fmt and datatype from the selection;
			// datatype may arrive as an enum or as its name.
			if (StringUtils.isNotBlank(clientSelection.getFormula()) && clientSelection.getLogicalColumnId() == null) {
				col.setName(new LocalizedString("en", clientSelection.getName()));
				col.setDescription(new LocalizedString("en", clientSelection.getName()));
				logger.debug("Formula=>{}, Converted formula=>{}", clientSelection.getProperties().get("uiFormula"),
						clientSelection.getFormula());
				col.setProperty("uiFormula", clientSelection.getProperties().get("uiFormula"));
				col.setProperty("font", clientSelection.getProperties().get("font"));
				col.setProperty("fmt", clientSelection.getProperties().get("fmt"));
				if (clientSelection.getProperties().get("datatype") instanceof DataType) {
					col.setDataType((DataType) clientSelection.getProperties().get("datatype"));
				} else {
					col.setDataType(DataType.valueOf((String) clientSelection.getProperties().get("datatype")));
				}
			}
			// columnOrder starts at 1 and follows the selection order, e.g. three selections give
			// 1, 2, 3.
			i++;
			col.setColumnOrder(i);
			columns.add(col);
		}

		// Setup sort columns
		List<ClientOrder> orders = clientReport.getClientQueryModel().getOrders();
		int k = 0;
		
		// Clear all sort orders
		for (Iterator<ReportColumn> coliterator = columns.iterator(); coliterator.hasNext();) {
			ReportColumn column = coliterator.next();
			column.clearSortOrder();
		}
		
		// Each order applies to the first column that matches it: linked columns by category id,
		// logical column id and dimension; formula columns by expression (case ignored) and
		// dimension. 'scord' in the selection's own properties gives the position among sort
		// columns; a non-integer value is dropped by the empty catch.
		for (Iterator<ClientOrder> iterator = orders.iterator(); iterator.hasNext();) {
			ClientOrder clientOrder = iterator.next();
			inner: for (Iterator<ReportColumn> coliterator = columns.iterator(); coliterator.hasNext();) {
				ReportColumn column = coliterator.next();
				if (column.getCategory() != null && 
					clientOrder.getClientSelection().getCategoryId() != null &&
					clientOrder.getClientSelection().getLogicalColumnId() != null &&
					column.getCategory().getId().longValue() == clientOrder.getClientSelection().getCategoryId().longValue() &&
					column.getLogicalColumn().getId().longValue() == clientOrder.getClientSelection().getLogicalColumnId().longValue() &&
					column.getDimensionType().toString().equalsIgnoreCase(clientOrder.getClientSelection().getDimension().toString())) {
					
					// Check and update column sort orders
					try {
						Object scord = clientOrder.getClientSelection().getChildProperties().get("scord");
						if (scord != null) {
							column.setSortColumnOrder((Integer) scord);
						}
					} catch (Exception e) {}
					// The order type must be a SortType name; valueOf throws for anything else.
					column.setSortType(ReportColumn.SortType.valueOf(clientOrder.getType()));
					break inner;
				} else if (StringUtils.isNotBlank(column.getExpression()) && 
						   column.getExpression().equalsIgnoreCase(clientOrder.getClientSelection().getFormula()) &&
						   column.getDimensionType().toString().equalsIgnoreCase(clientOrder.getClientSelection().getDimension().toString())) {
					// Check and update column sort orders
					try {
						Object scord = clientOrder.getClientSelection().getChildProperties().get("scord");
						if (scord != null) {
							column.setSortColumnOrder((Integer) scord);
						}
					} catch (Exception e) {}
					column.setSortType(ReportColumn.SortType.valueOf(clientOrder.getType()));
					break inner;
				}
			}
		}
		report.setColumns(columns);

		List<ReportCondition> reportConditions = new ArrayList<ReportCondition>();
		int j = 0;
		List<ClientConstraint> constraints = clientReport.getClientQueryModel().getConstraints();

		// On existing reports a condition is matched by the constraint key the client sent, which
		// is the stored condition's object key, so edits update the same rows; new reports always
		// create conditions.
		for (Iterator<ClientConstraint> iterator = constraints.iterator(); iterator.hasNext();) {
			ClientConstraint clientConstraint = iterator.next();
			String objectKey = clientConstraint.getConstraintKey();
			ReportCondition condition = null;
			if (!newReport && StringUtils.isNotBlank(objectKey)) {
				condition = (ReportCondition) metaObjectRepository.findByObjectKey(objectKey);
			}
			if (condition == null) {
				condition = new ReportCondition(report);
			}
			condition.setParent(report);
			condition.setValueType(clientConstraint.getValueType());
			condition.setConstraintKey(clientConstraint.getConstraintKey());
			// Every condition gets a fresh ReportColumn with dimension CONDITION, replacing the
			// one it had.
			ReportColumn col = new ReportColumn(condition);

			if (clientConstraint.getClientSelection().getCategoryId() != null) {
				col.setCategory(
						(Category) metaObjectRepository.getOne(clientConstraint.getClientSelection().getCategoryId()));
			}
			if (clientConstraint.getClientSelection().getLogicalColumnId() != null) {
				LogicalColumn logicalColumn = (LogicalColumn) metaObjectRepository
						.getOne(clientConstraint.getClientSelection().getLogicalColumnId());
				col.setLogicalColumn(logicalColumn);
				col.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
				// Conditions on a logical column take that column's name; formula conditions take
				// the name and datatype sent with the selection.
				condition.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
			} else {
				col.setName(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
				col.setDescription(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
				col.setDataType(DataType
						.valueOf((String) clientConstraint.getClientSelection().getProperties().get("datatype")));
			}
			col.setExpression(clientConstraint.getClientSelection().getFormula());
			// Here the aggregation name is not upper-cased, so it must match the enum constant
			// exactly.
			col.setAggregationType(AggregationType.valueOf(clientConstraint.getClientSelection().getAggregation()));
			col.setDimensionType(DimensionType.CONDITION);
			condition.setReportColumn(col);
			// A missing combination type defaults to AND.
			if (clientConstraint.getCombinationType() != null) {
				condition.setCombinationType(CombinationType.valueOf(clientConstraint.getCombinationType()));
			} else {
				condition.setCombinationType(CombinationType.AND);
			}
			condition.setFormula(clientConstraint.getExpression());
			condition.setOperator(clientConstraint.getOperator());
			condition.setValue(clientConstraint.getValue());
			condition.setValues(
					clientConstraint.getValues() != null ? clientConstraint.getValues().toArray() : null);
			condition.setValueObject(clientConstraint.getValueObject());
			// Value objects are copied into an array in list order; a null or empty list leaves a
			// reused condition's stored value objects as they were.
			if(CollectionUtils.isNotEmpty(clientConstraint.getValueObjects())){
				ValueObject[] values = new ValueObject[clientConstraint.getValueObjects().size()];
				int mmm = 0;
				for(ValueObject valueObject : clientConstraint.getValueObjects()){
					values[mmm++] = valueObject;
				}
				condition.setValueObjects(values);
			}
			condition.setIgnoreCase(clientConstraint.getIgnoreCase());
			condition.setIncludeTime(clientConstraint.getIncludeTime());
			j++;
			// conditionOrder starts at 1 and follows the constraint order.
			condition.setConditionOrder(j);
			reportConditions.add(condition);
		}
		report.setConditions(reportConditions);

		List<ReportParameter> reportParameters = new ArrayList<ReportParameter>();
		int ss = 0;
		List<ClientParameter> params = clientReport.getClientQueryModel().getParameters();
		// Parameters are always recreated from the client list; a null list gives an empty
		// parameter list.
		if (params != null) {
			for (ClientParameter clientParameter : params) {
				ReportParameter param = new ReportParameter(report);
				param.setDefaultLocaleName(clientParameter.getLabel());
				param.setParamName(clientParameter.getName());
				param.setParamType(clientParameter.getType());
				param.setComponentType(clientParameter.getComponentType());
				param.setRequired(clientParameter.getRequired());
				param.setDefaultValue(clientParameter.getDefaultValue());
				param.setDefaultValuesList(clientParameter.getDefaultValues());
				param.setStaticValuesList(clientParameter.getStaticValues());
				param.setQueryModel(clientParameter.getQueryModel());
				param.setProperty("NO_FILTER", clientParameter.getNoFilter());
				param.setProperty("INCLUDE_TIME", clientParameter.getIncludeTime());
				param.setProperty("AVOID_LIST_SEARCH", clientParameter.getAvoidListSearch());
				ss++;
				param.setParameterOrder(ss);
				reportParameters.add(param);
			}
		}
		report.setParameters(reportParameters);
		return report;
	}


	/**
	 * Loads a report and returns its view form, which leaves out calculation and ALT selections.
	 */
	public ClientReport getReport(Long reportId) {
		Report report = (Report) metaObjectRepository.getOne(reportId);
		return convertToClientReport(report);
	}


	@Transactional
	public Report saveReport(ClientReport clientReport, boolean saveAs, Long oldReportId) {
		// Saves a report built by convertToReport and then finishes it in order: index-based
		// calculation references before the first save, key-based ones after it, changed
		// properties with ids resolved to saved ones, template and insight copies on save-as, the
		// constraint group rewritten to saved keys, and an insert or update audit entry.
		boolean newReport = saveAs || clientReport.getReportId() == null || clientReport.getReportId() <= 0;
		// oldReport is an unsaved holder of the previous name and description, used only by the
		// update audit entry.
		Report oldReport = new Report();
		if(!newReport){
			Report report = (Report) metaObjectRepository.getOne(clientReport.getReportId());
			oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
			oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
		}
		
		// retainCalculationColumnReferences indexes the report's columns and conditions by
		// selection and constraint position, so it must run while those lists still line up with
		// the client model.
		Report report = convertToReport(clientReport, saveAs);
		
		// Collect calc column references
		retainCalculationColumnReferences(clientReport, report);
		
		// Note current version
		report.setProperty("VERSION", 92);
		// References are resolved after this first save, so the object keys read by
		// reloadAndSaveCalculationColumnReferences are those of the saved columns.
		report = metaObjectRepository.save(report);
		
		// Save calculation column references
		reloadAndSaveCalculationColumnReferences(report);
		report = metaObjectRepository.save(report);
		
		try {
			// The changed node that describes the report itself may carry a client id; it is
			// pointed at the saved report id before properties are applied, and errors here are
			// only logged.
			List<PropertiesNodeDTO> nodes = clientReport.getChangedNodes();
			if(nodes != null){
				for (PropertiesNodeDTO propertiesNodeDTO : nodes) {
					if(propertiesNodeDTO.getNodeType()!=null && propertiesNodeDTO.getNodeType().intValue() == 13){ //Report node type is 13
						propertiesNodeDTO.setId(report.getId());	
						break;
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error when changing report node id to saved one", e);
		}
		// updateChangedProperties maps negative column ids to the saved columns and then calls
		// saveMetaObjectProperties.
		updateChangedProperties(clientReport.getChangedNodes(), clientReport.getRemovedAttributes(), clientReport, report);
		
		// On save-as, each template of the old report is copied field by field onto a new row
		// attached to the new report; the old report keeps its templates.
		if (saveAs && oldReportId != null) {
			List<Template> templates = templateRepository.findAllByReportId(oldReportId);
			List<Template> newTemplates = new ArrayList<>();
			for (Template temp : templates) {
				Template template = new Template();
				template.setName(temp.getName());
				template.setDescription(temp.getDescription());
				template.setType(TemplateType.valueOf(temp.getType()));
				template.setFileName(temp.getFileName());
				template.setFileContents(temp.getFileContents());
				template.setReport(report);
				newTemplates.add(template);
			}
			if (CollectionUtils.isNotEmpty(newTemplates)) {
				templateRepository.saveAll(newTemplates);
			}
		}
		
		// Apply the constraint group when one is set
		if(clientReport.getConstraintGroup() != null){
			// Constraint keys in the client's group are replaced by the saved conditions' object
			// keys, and the group is stored and saved again.
			modifyContraintGroup(clientReport,report);
			report.setProperty("constraintGroup", clientReport.getConstraintGroup());
			report = metaObjectRepository.save(report);
		}		
		
		// Copy over insights data
		if (saveAs && oldReportId != null && report.getReportType().equals("oper")) {
			copyOldReportInsights(report, oldReportId);
		}
		
		// Audit entry creation
		if (newReport) {
			final EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "report created",
					AuditChangeType.INSERT, null, report).getContext();
			final AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		} else {
			final EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "report updated",
					AuditChangeType.UPDATE, oldReport, report).getContext();
			final AuditEventBuilder builder = new AuditEventBuilder(context);
			auditEventRegister.register(builder);
		}
		
		return report;
	}

	
	/**
	 * Turns the temporary REF_CALC_COL_ID, an index into the report's column list, into
	 * REF_CALC_COL_KEY, the referenced column's object key, for columns and condition columns,
	 * then removes the index. Columns without an index lose any stale key. Example:
	 * REF_CALC_COL_ID 2 sets REF_CALC_COL_KEY to the key of columns.get(2). An error is logged and
	 * leaves the remaining columns unprocessed.
	 */
	private void reloadAndSaveCalculationColumnReferences(Report report) {
		try {
			List<ReportColumn> columns = report.getColumns();
			List<ReportCondition> conditions = report.getConditions();
			
			// Get and set REF_CALC_COL_KEY values
			for (ReportColumn reportColumn : columns) {
				if (reportColumn.getProperty("REF_CALC_COL_ID") != null) {
					ReportColumn calcColumn = columns.get((Integer) reportColumn.getProperty("REF_CALC_COL_ID"));
					reportColumn.setProperty("REF_CALC_COL_KEY", calcColumn.getObjectKey());
				} else {
					reportColumn.removeChildProperty("REF_CALC_COL_KEY");
				}
				reportColumn.removeChildProperty("REF_CALC_COL_ID");
			}
			
			// Get and set REF_CALC_COL_KEY values
			for (ReportCondition condition : conditions) {
				ReportColumn reportColumn = condition.getReportColumn();
				if (reportColumn.getProperty("REF_CALC_COL_ID") != null) {
					ReportColumn calcColumn = columns.get((Integer) reportColumn.getProperty("REF_CALC_COL_ID"));
					reportColumn.setProperty("REF_CALC_COL_KEY", calcColumn.getObjectKey());
				} else {
					reportColumn.removeChildProperty("REF_CALC_COL_KEY");
				}
				reportColumn.removeChildProperty("REF_CALC_COL_ID");
			}
		} catch (Exception e) {
			logger.error("Error when saving calculation column references.", e);
		}
	}

    
    /**
     * Records which calculation column each selection or condition refers to, as an index into the
     * selection list. The first pass maps each CALCULATION selection's reportColumnId to its
     * position; the second sets REF_CALC_COL_ID on the report column at the same position, or
     * clears both reference properties when the referenced id is not a calculation of this report.
     * Example: selections [A, CALC id -3, B referring to -3] give B's column REF_CALC_COL_ID 1.
     */
    private void retainCalculationColumnReferences(ClientReport clientReport, Report report) {
        Map<Long, Integer> map = new HashMap<>();
        List<ClientSelection> clientSelections = clientReport.getClientQueryModel().getSelections();
        List<ClientConstraint> clientConstraints = clientReport.getClientQueryModel().getConstraints();
        Integer index = 0;
        for (ClientSelection clientSelection : clientSelections) {
            if ("CALCULATION".equalsIgnoreCase(clientSelection.getDimension())) {
                map.put(clientSelection.getReportColumnId(), index);
            }
            index++;
        }
        List<ReportColumn> reportColumns = report.getColumns();
        List<ReportCondition> reportConditions = report.getConditions();
        int ind = 0;
        for (ClientSelection clientSelection : clientSelections) {
            if (!"CALCULATION".equalsIgnoreCase(clientSelection.getDimension())) {
                if (clientSelection.getReferenceColumnId() != null) {
                    // Report columns line up with selections by position because convertToReport
                    // built them in selection order.
                    ReportColumn reportColumn = reportColumns.get(ind);
                    if (map.containsKey(clientSelection.getReferenceColumnId())) {
                        reportColumn.setProperty("REF_CALC_COL_ID", map.get(clientSelection.getReferenceColumnId()));
                    } else {
                        reportColumn.removeChildProperty("REF_CALC_COL_ID");
                        reportColumn.removeChildProperty("REF_CALC_COL_KEY");
                    }
                }
            }
            ind++;
        }
        ind = 0;
        for (ClientConstraint clientConstraint : clientConstraints) {
            ClientSelection clientSelection = clientConstraint.getClientSelection();
            // Conditions line up with constraints by position because convertToReport built them
            // in constraint order.
            ReportColumn reportColumn = reportConditions.get(ind).getReportColumn();
            if (clientSelection != null) {
                if (clientSelection.getReferenceColumnId() != null) {
                    if (map.containsKey(clientSelection.getReferenceColumnId())) {
                        reportColumn.setProperty("REF_CALC_COL_ID", map.get(clientSelection.getReferenceColumnId()));
                    } else {
                        reportColumn.removeChildProperty("REF_CALC_COL_ID");
                        reportColumn.removeChildProperty("REF_CALC_COL_KEY");
                    }
                }
            }
            ind++;
        }
    }


    /**
     * Copies every angle of the old report onto the new one: each is turned into its view form,
     * pointed at the new report as base, given id -1 so it is treated as new, and converted back;
     * the copies are saved together. Because the view form is used, calculation and ALT selections
     * are not copied.
     */
    private void copyOldReportInsights(Report report, Long oldReportId) {
        List<MetaObject> interimList = new ArrayList<MetaObject>();
        List<MetaObject> newInsights = new ArrayList<MetaObject>();
        if (oldReportId != null && oldReportId > -1l) {
            interimList = metaObjectRepository.findReportAngles(oldReportId);
        }
        for (MetaObject temp : interimList) {
            ClientReport clientReport = this.convertToClientReport((Report) temp);
            clientReport.setBaseReportId(report.getId());
            // Reset report Id so new report will be created.
            clientReport.setReportId(-1l);
            Report insight = this.convertToReport(clientReport, false);
            newInsights.add(insight);
        }
        if (CollectionUtils.isNotEmpty(newInsights)) {
            metaObjectRepository.saveAll(newInsights);
        }
    }


    /**
     * For each condition whose saved object key differs from the key the client used, that key is
     * replaced inside the client's constraint group, so the group refers to the saved conditions.
     */
    private void modifyContraintGroup(ClientReport clientReport, Report report) {
        List<ReportCondition> reportConditions = report.getConditions();

        for (ReportCondition reportCondition : reportConditions) {
            if (!reportCondition.getObjectKey().equals(reportCondition.getConstraintKey())) {
                clientReport.getConstraintGroup().modifyKey(reportCondition.getConstraintKey(), reportCondition.getObjectKey());
            }
        }
    }


    // Converts a report for view.
    public ClientReport convertToClientReport(Report report) {
        // The edit form is built first; only its selection list is filtered afterwards, while
        // constraints and orders are left as they are.
        ClientReport clientReport = convertToClientReportForEdit(report);

        // Create a local pointer to query model.
        ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();

        Predicate<ClientSelection> predicate = item -> !item.getDimension().equals("CALCULATION")
                && item.getDimension().indexOf("ALT") == -1;
        // Keep columns that are neither calculation nor ALT columns
        clientQueryModel.setSelections(clientQueryModel.getSelections().stream().filter(predicate).collect(Collectors.toList()));
        return clientReport;

    }


    /**
     * Rebuilds the client query model from a stored report: non-condition columns become
     * selections, sorted columns become orders, conditions become constraints keyed by their
     * object key, and parameters become client parameters. It also fills report-level data:
     * folder, domain, logical model (with 'qen' and 'gllov' added to its properties), base report,
     * custom widget when the report type is numeric, and business-object security.
     */
    public ClientReport convertToClientReportForEdit(Report report) {

        ClientQueryModel clientQueryModel = new ClientQueryModel();
        Domain domain = null;
        LogicalModel logicalModel = null;
        Category businessObject = report.getBusinessObject();
        if (businessObject != null) {
            clientQueryModel.setBusinessObjectId(businessObject.getId());
            // A business object's parent is its logical model, and that model gives the domain.
            logicalModel = (LogicalModel) businessObject.getParent();
            domain = logicalModel.getDomain();
            clientQueryModel.setDomainId(domain.getId());
        }
        clientQueryModel.setQuerySettings(report.getQuerySettings());
        clientQueryModel.setScheduleQuerySettings(report.getScheduleQuerySettings());
        clientQueryModel.setReportId(report.getId());
        clientQueryModel.setReportType(report.getReportType());
        clientQueryModel.setProperties(report.getProperties());
        clientQueryModel.getExtraParams().put("PRE_EXECUTE_BLOCK", report.getProperty("PRE_EXECUTE_BLOCK"));
        clientQueryModel.setScriptBean(report.getScriptBean());
        List<ReportColumn> columns = report.getColumns();
        for (ReportColumn reportColumn : columns) {
            if (reportColumn.getDimensionType() != DimensionType.CONDITION) {
                ClientSelection clientSelection = new ClientSelection();
                clientSelection.setReportColumnId(reportColumn.getId());
                clientSelection.setAggregation(reportColumn.getAggregationType().getCode().toUpperCase());
                clientSelection.setName(reportColumn.getDefaultLocaleName());
                clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
                clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
                if (reportColumn.getCategory() != null) {
                    clientSelection.setCategoryId(reportColumn.getCategory().getId());
                    clientSelection.setCategoryName(reportColumn.getCategory().getDefaultLocaleName());
                }
                if (reportColumn.getLogicalColumn() != null) {
                    clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
                }
                clientSelection.setFormula(reportColumn.getExpression());
                clientSelection.setProperties(reportColumn.getProperties());
                Map<String, Object> childProperties = reportColumn.getChildProperties();
                clientSelection.setChildProperties(childProperties);
                if (reportColumn.getLogicalColumn() != null) {
                    clientSelection.setPreviousProperties(reportColumn.getLogicalColumn().getProperties());
                }
                // REF_CALC_COL_KEY is turned back into the id of the referenced column, the form
                // the client sends on the next save.
                if (reportColumn.getProperty("REF_CALC_COL_KEY") != null) {
                    for (ReportColumn rc : columns) {
                        if (rc.getObjectKey().equals(reportColumn.getProperty("REF_CALC_COL_KEY"))) {
                            clientSelection.setReferenceColumnId(rc.getId());
                        }
                    }
                }
                clientQueryModel.getSelections().add(clientSelection);
                if (reportColumn.getSortType() != null) {
                    // An order is inserted at the column's order position while that fits in the
                    // list, otherwise appended; for example with two orders present, a column with
                    // order 1 goes in at index 1 and one with order 5 goes at the end.
                    if (reportColumn.getColumnOrder() <= clientQueryModel.getOrders().size()) {
                        clientQueryModel.getOrders().add(reportColumn.getColumnOrder(), new ClientOrder(clientSelection, reportColumn.getSortType().toString()));
                    } else {
                        clientQueryModel.getOrders().add(new ClientOrder(clientSelection, reportColumn.getSortType().toString()));
                    }
                }                
            }
        }

        List<ReportCondition> conditions = report.getConditions();
        for (ReportCondition reportCondition : conditions) {
            ClientConstraint clientConstraint = new ClientConstraint();
            clientConstraint.setCombinationType(reportCondition.getCombinationType().toString());
            clientConstraint.setOperator(reportCondition.getOperator());
            // Empty value arrays are not copied, leaving the constraint's defaults.
            if (reportCondition.getValues() != null && reportCondition.getValues().length > 0) {
                clientConstraint.setValues(Arrays.asList(reportCondition.getValues()));
            }
            clientConstraint.setValue(reportCondition.getValue());
            if (reportCondition.getValueObjects() != null && reportCondition.getValueObjects().length > 0) {
                clientConstraint.setValueObjects(Arrays.asList(reportCondition.getValueObjects()));
            }
            clientConstraint.setValueObject(reportCondition.getValueObject());
            clientConstraint.setValueType(reportCondition.getValueType());
            clientConstraint.setExpression(reportCondition.getFormula());
            clientConstraint.setIgnoreCase(reportCondition.getIgnoreCase());
            clientConstraint.setIncludeTime(reportCondition.getIncludeTime());
            clientConstraint.setConstraintKey(reportCondition.getObjectKey());
            ReportColumn reportColumn = reportCondition.getReportColumn();
            if (reportColumn != null) {
                ClientSelection clientSelection = new ClientSelection();
                clientSelection.setAggregation(reportColumn.getAggregationType() != null ? reportColumn.getAggregationType().getCode().toUpperCase() : "NONE");
                clientSelection.setName(reportColumn.getDefaultLocaleName());
                clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
                clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
                if (reportColumn.getCategory() != null) {
                    clientSelection.setCategoryId(reportColumn.getCategory().getId());
                }
                if (reportColumn.getLogicalColumn() != null) {
                    clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
                }
                clientSelection.setFormula(reportColumn.getExpression());
                clientSelection.setProperties(reportColumn.getProperties());
                clientConstraint.setClientSelection(clientSelection);
                clientConstraint.setExpression(reportColumn.getExpression());
                if (reportColumn.getProperty("REF_CALC_COL_KEY") != null) {
                    for (ReportColumn rc : columns) {
                        if (rc.getObjectKey().equals(reportColumn.getProperty("REF_CALC_COL_KEY"))) {
                            clientSelection.setReferenceColumnId(rc.getId());
                        }
                    }
                }
            } else {
                clientConstraint.setExpression(reportCondition.getFormula());
            }
            clientQueryModel.getConstraints().add(clientConstraint);

        }
        clientQueryModel.setConstraintGroup((ConstraintGroup) report.getProperty("constraintGroup"));
        List<ReportParameter> parameters = report.getParameters();
        for (ReportParameter reportParameter : parameters) {
            ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(), reportParameter.getParamType(), reportParameter.getDefaultValue());
            clientParam.setComponentType(reportParameter.getComponentType());
            clientParam.setRequired(reportParameter.getRequired());
            clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
            clientParam.setStaticValues(reportParameter.getStaticValuesList());
            clientParam.setLabel(reportParameter.getDefaultLocaleName());
            clientParam.setQueryModel(reportParameter.getQueryModel());
            // A stored null flag reads as false.
            clientParam.setNoFilter(reportParameter.getProperties().get("NO_FILTER") != null ? (Boolean) reportParameter.getProperties().get("NO_FILTER") : Boolean.FALSE);
            clientParam.setIncludeTime(reportParameter.getProperties().get("INCLUDE_TIME") != null ? (Boolean) reportParameter.getProperties().get("INCLUDE_TIME") : Boolean.FALSE);
            clientParam.setAvoidListSearch(reportParameter.getProperties().get("AVOID_LIST_SEARCH") != null ? (Boolean) reportParameter.getProperties().get("AVOID_LIST_SEARCH") : Boolean.FALSE);
            clientQueryModel.getParameters().add(clientParam);
        }
        // Value-type-3 constraints take the names of the parameters in order, as QueryResultService does.
        int psequence = 0;
        for (ClientConstraint c : clientQueryModel.getConstraints()) {
            if (c.getValueType() == 3) {
                if (clientQueryModel.getParameters().size() > psequence && StringUtils.isBlank(c.getParameterName())) {
                    c.setParameterName(clientQueryModel.getParameters().get(psequence).getName());
                }
                psequence++;
            }
        }

        ClientReport modifiedClientReport = new ClientReport(clientQueryModel);
        modifiedClientReport.setReportId(report.getId());
        modifiedClientReport.setReportKey(report.getObjectKey());
        // Angles (reports with a parent meta object) always get boSecurity true; other reports ask
        // hasSecurity for their business object.
        if (report.getParentMetaObject() != null) {
        	modifiedClientReport.setBoSecurity(true);
        } else if(businessObject != null) {
        	modifiedClientReport.setBoSecurity(getBusinessObjectSecurity(businessObject));
        }
        // Only reports that are not angles and have a parent report a folder id.
        if (report.getParentMetaObject() == null && report.getParent() != null) {
            modifiedClientReport.setFolderId(report.getFolder().getId());
        }
        modifiedClientReport.setName(report.getDefaultLocaleName());
        modifiedClientReport.setDescription(report.getDefaultLocaleDescription());
        modifiedClientReport.setReportType(report.getReportType());
        modifiedClientReport.setConfigType(report.getReportConfigType());
        modifiedClientReport.setResultType(report.getReportResultType());
        modifiedClientReport.setProperties(report.getProperties());
        modifiedClientReport.setCreatedBy(report.getCreatedBy());
        modifiedClientReport.setLastUpdatedBy(report.getLastModifiedBy());
        modifiedClientReport.setCreationDate(report.getCreatedDate());
        modifiedClientReport.setLastUpdateDate(report.getLastModifiedDate());
        modifiedClientReport.setPublisherBand(report.getPublisherBand());
        modifiedClientReport.setScriptBean(report.getScriptBean());
        if (domain != null) {
            modifiedClientReport.setDomainId(domain.getId());
            modifiedClientReport.setDomainName(domain.getDefaultLocaleName());
            modifiedClientReport.setDomainType(domain.getDomainType().getCode().toLowerCase());
            modifiedClientReport.setDomainKey(domain.getObjectKey());
        }
        if (logicalModel != null) {
            modifiedClientReport.setLogicalModelId(logicalModel.getId());
            modifiedClientReport.setLogicalModelName(logicalModel.getDefaultLocaleName());
            Map<String, Object> props = logicalModel.getProperties();
            // qen and gllov are added to the map returned by getProperties before it is handed to
            // the client.
            props.put("qen", logicalModel.getQueryExecName());
            props.put("gllov",logicalModel.getProperty("gllov"));
            modifiedClientReport.setLogicalModelProperties(props);
        }
        try {
            // A numeric report type is the id of a custom widget definition; a failed parse is
            // logged.
            if (StringUtils.isNumeric(report.getReportType())) {
                CustomWidgetDTO customWidgetDTO = customWidgetRepository.findWidgetById(Long.parseLong(report.getReportType()));
                modifiedClientReport.setCustomWidgetDTO(customWidgetDTO);
            }
        } catch (NumberFormatException e) {
            logger.debug("Error when loading custom widget record.");
            logger.error("Error when loading custom widget", e);
        }
        if(businessObject != null) {
        	modifiedClientReport.setBusinessObjectId(businessObject.getId());
        	modifiedClientReport.setBusinessObjectName(businessObject.getDefaultLocaleName());
        }
        modifiedClientReport.setProperties(report.getProperties());
        modifiedClientReport.setConstraintGroup((ConstraintGroup) report.getProperty("constraintGroup"));
        if(report.getParentMetaObject() != null) {
        	modifiedClientReport.setBaseReportId(report.getParentMetaObject().getId());
        }

        return modifiedClientReport;
    }


    /**
     * Turns the base report's parameter-bound conditions (value type 3) into LogicalModelFilter
     * pairs: the n-th such condition is paired with the n-th parameter, the positional rule
     * convertToClientReportForEdit also uses. More type-3 conditions than parameters make
     * clientParameters.get throw IndexOutOfBoundsException.
     */
    public List<LogicalModelFilter> getBaseReportFilters(Report baseReport) {
        logger.debug("Adding base report filters to angle definition.");
        List<LogicalModelFilter> logicalModelFilters = new ArrayList<LogicalModelFilter>();
        List<ClientParameter> clientParameters = new ArrayList<ClientParameter>();

        List<ReportParameter> parameters = baseReport.getParameters();
        for (ReportParameter reportParameter : parameters) {
            ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(), reportParameter.getParamType(), reportParameter.getDefaultValue());
            clientParam.setComponentType(reportParameter.getComponentType());
            clientParam.setRequired(reportParameter.getRequired());
            clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
            clientParam.setStaticValues(reportParameter.getStaticValuesList());
            clientParam.setLabel(reportParameter.getDefaultLocaleName());
            clientParam.setQueryModel(reportParameter.getQueryModel());
            clientParam.setNoFilter(reportParameter.getProperties().get("NO_FILTER") != null ? (Boolean) reportParameter.getProperties().get("NO_FILTER") : Boolean.FALSE);
            clientParameters.add(clientParam);
        }

        int i = 0;
        List<ReportCondition> conditions = baseReport.getConditions();
        for (ReportCondition reportCondition : conditions) {
            if (reportCondition.getValueType() == 3) {
                ClientConstraint clientConstraint = new ClientConstraint();
                clientConstraint.setCombinationType(reportCondition.getCombinationType().toString());
                clientConstraint.setOperator(reportCondition.getOperator());
                if (reportCondition.getValues() != null && reportCondition.getValues().length > 0) {
                    clientConstraint.setValues(Arrays.asList(reportCondition.getValues()));
                }
                clientConstraint.setValue(reportCondition.getValue());
                if (reportCondition.getValueObjects() != null && reportCondition.getValueObjects().length > 0) {
                    clientConstraint.setValueObjects(Arrays.asList(reportCondition.getValueObjects()));
                }
                clientConstraint.setValueObject(reportCondition.getValueObject());
                clientConstraint.setValueType(reportCondition.getValueType());
                clientConstraint.setExpression(reportCondition.getFormula());
                clientConstraint.setIgnoreCase(reportCondition.getIgnoreCase());
                clientConstraint.setConstraintKey(reportCondition.getObjectKey());
                ReportColumn reportColumn = reportCondition.getReportColumn();
                if (reportColumn != null) {
                    ClientSelection clientSelection = new ClientSelection();
                    clientSelection.setAggregation(reportColumn.getAggregationType() != null ? reportColumn.getAggregationType().getCode().toUpperCase() : "NONE");
                    clientSelection.setName(reportColumn.getDefaultLocaleName());
                    clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
                    clientSelection.setDimension(reportColumn.getDimensionType().toString().toUpperCase());
                    if (reportColumn.getCategory() != null) {
                        clientSelection.setCategoryId(reportColumn.getCategory().getId());
                    }
                    if (reportColumn.getLogicalColumn() != null) {
                        clientSelection.setLogicalColumnId(reportColumn.getLogicalColumn().getId());
                    }
                    clientSelection.setFormula(reportColumn.getExpression());
                    clientSelection.setProperties(reportColumn.getProperties());
                    clientConstraint.setExpression(reportColumn.getExpression());
                    clientConstraint.setClientSelection(clientSelection);
                } else {
                    clientConstraint.setExpression(reportCondition.getFormula());
                }
                ClientParameter clientParameter = clientParameters.get(i);
                LogicalModelFilter logicalModelFilter = new LogicalModelFilter();
                logicalModelFilter.setCondition(clientConstraint);
                logicalModelFilter.setParameter(clientParameter);
                logicalModelFilters.add(logicalModelFilter);
                i++;
            }

        }

        return logicalModelFilters;
    }

    
    @Transactional
    public Report saveDashboard(ClientDashboard clientDashboard, boolean saveAs) {
    	// Saves a dashboard report with its filter conditions, parameters, groups (pages) and
    	// parts. Group membership of conditions and parameters is recorded by list index, because
    	// new groups have no database id until the report is saved. Each part holds either an
    	// embedded report built by convertToReport and flagged as a dashboard part, or a widget
    	// definition. After the save, constraint keys, group ids and calculation references are
    	// fixed, the report saved again if anything changed, and an audit entry written.
    	boolean newReport = (saveAs || (clientDashboard.getReportId() == null || clientDashboard.getReportId() <= 0)) ? true : false;
    	Report report = null, oldReport = new Report();
    	
        // Only an update (no saveAs and a positive id) loads the stored report; otherwise a new
        // report is created in the given folder.
        if (!saveAs && clientDashboard.getReportId() != null && clientDashboard.getReportId() > 0) {
            report = (Report) metaObjectRepository.getOne(clientDashboard.getReportId());
            oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
            oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
        } else {
            report = new Report(metaObjectRepository.getOne(clientDashboard.getFolderId()));
        }
        
        report.setDefaultLocaleName(clientDashboard.getName());
        report.setDefaultLocaleDescription(clientDashboard.getDescription());
        report.setReportType(clientDashboard.getReportType());
        
        Map<Long, List<Integer>> condsMapping = new HashMap<>();
        Map<Long, List<Integer>> paramsMapping = new HashMap<>();
        Map<Long, Integer> dashboardGroupMapping = new HashMap<>();
        
        // Display settings are copied key by key with whatever value the client map holds, null
        // included.
        report.setProperty("autoInteraction", clientDashboard.getProperties().get("autoInteraction"));
        report.setProperty("autoRefreshDuration", clientDashboard.getProperties().get("autoRefreshDuration"));
        report.setProperty("autoRefresh", clientDashboard.getProperties().get("autoRefresh"));
        report.setProperty("theme", clientDashboard.getProperties().get("theme"));
        report.setProperty("thumbnails", clientDashboard.getProperties().get("thumbnails"));
        report.setProperty("highlightOthers", clientDashboard.getProperties().get("highlightOthers"));
        report.setProperty("focusMode", clientDashboard.getProperties().get("focusMode"));
        report.setProperty("crossFilters", clientDashboard.getProperties().get("crossFilters"));
        report.setProperty("crossFiltersAcrossBusinessObjects", clientDashboard.getProperties().get("crossFiltersAcrossBusinessObjects"));
        report.setProperty("drilldown", clientDashboard.getProperties().get("drilldown"));
        report.setProperty("sorting", clientDashboard.getProperties().get("sorting"));
        report.setProperty("filterOthers", clientDashboard.getProperties().get("filterOthers"));
        report.setProperty("annotations", clientDashboard.getProperties().get("annotations"));
        report.setProperty("underlyingData", clientDashboard.getProperties().get("underlyingData"));
        
        // customThemeSettings is removed when the client no longer sends it, so an old theme does
        // not linger.
        if (clientDashboard.getProperties().containsKey("customThemeSettings")) {
        	report.setProperty("customThemeSettings", clientDashboard.getProperties().get("customThemeSettings"));
        } else {
        	report.removeChildProperty("customThemeSettings");
        }
        
        report.setProperty("VERSION", 92);
        
        if (clientDashboard.getClientQueryModel() != null) {
            List<ReportCondition> reportConditions = new ArrayList<>();
            int j = 0;
            List<ClientConstraint> constraints = clientDashboard.getClientQueryModel().getConstraints();
            for (Iterator<ClientConstraint> iterator = constraints.iterator(); iterator.hasNext(); ) {
                ClientConstraint clientConstraint = iterator.next();
                ReportCondition condition = null;
                
                // On updates a condition is reused when its constraint key matches a stored object
                // key.
                if (!newReport) {
            		if (StringUtils.isNotBlank(clientConstraint.getConstraintKey()) ) {
            			condition = (ReportCondition) metaObjectRepository.findByObjectKey(clientConstraint.getConstraintKey());
            		}
                }
                
                if (condition == null) {
                	condition = new ReportCondition(report);
                }

                condition.setParent(report);

                condition.setValueType(clientConstraint.getValueType());

                ReportColumn col = new ReportColumn(condition);
                
                if (clientConstraint.getClientSelection().getCategoryId() != null) {
                    col.setCategory((Category) metaObjectRepository.getOne(clientConstraint.getClientSelection().getCategoryId()));
                }
                
                if (clientConstraint.getClientSelection().getLogicalColumnId() != null) {
                    LogicalColumn logicalColumn = (LogicalColumn) metaObjectRepository.getOne(clientConstraint.getClientSelection().getLogicalColumnId());
                    col.setLogicalColumn(logicalColumn);
                    col.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
                    condition.setDefaultLocaleName(logicalColumn.getDefaultLocaleName());
                } else {
                    col.setName(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
                    col.setDescription(new LocalizedString("en", clientConstraint.getClientSelection().getName()));
                    col.setDataType(DataType.valueOf((String) clientConstraint.getClientSelection().getProperties().get("datatype")));
                }
                
                col.setExpression(clientConstraint.getClientSelection().getFormula());
                col.setAggregationType(AggregationType.valueOf(clientConstraint.getClientSelection().getAggregation()));
                col.setDimensionType(DimensionType.CONDITION);

                condition.setReportColumn(col);

                if (clientConstraint.getCombinationType() != null) {
                	condition.setCombinationType(CombinationType.valueOf(clientConstraint.getCombinationType()));
                } else {
                	condition.setCombinationType(CombinationType.AND);
                }

                condition.setFormula(clientConstraint.getExpression());
                condition.setOperator(clientConstraint.getOperator());
                condition.setValue(clientConstraint.getValue());
                condition.setValues(clientConstraint.getValues() != null ? clientConstraint.getValues().toArray() : null);
                condition.setIgnoreCase(clientConstraint.getIgnoreCase());
                // conditionOrder starts at 1, while the group mapping records the zero-based list
                // index j.
                condition.setConditionOrder(j + 1);
                reportConditions.add(condition);

                // Membership is recorded by list index; for example constraints 0 and 2 in client
                // group -7 give {-7: [0, 2]}. Conditions without a group lose any stored
                // DASHBOARD_GROUP_ID.
                if (clientConstraint.getDashboardGroupId() != null) {
	                if (!condsMapping.containsKey(clientConstraint.getDashboardGroupId())) {
	                	condsMapping.put(clientConstraint.getDashboardGroupId(), new ArrayList<>());
	                }
	                
	                condsMapping.get(clientConstraint.getDashboardGroupId()).add(j);
                } else {
                	condition.removeChildProperty("DASHBOARD_GROUP_ID");
                }
                
                j++;
            }
            report.setConditions(reportConditions);

            int ss = 0;
            List<ReportParameter> reportParameters = new ArrayList<>();
            List<ClientParameter> params = clientDashboard.getClientQueryModel().getParameters();
            
            if(params != null) {
                for (ClientParameter clientParameter : params) {
                    ReportParameter param = new ReportParameter(report);
                    param.setDefaultLocaleName(clientParameter.getLabel());
                    param.setParamName(clientParameter.getName());
                    param.setParamType(clientParameter.getType());
                    param.setComponentType(clientParameter.getComponentType());
                    param.setRequired(clientParameter.getRequired());
                    param.setDefaultValue(clientParameter.getDefaultValue());
                    param.setDefaultValuesList(clientParameter.getDefaultValues());
                    param.setStaticValuesList(clientParameter.getStaticValues());
                    param.setQueryModel(clientParameter.getQueryModel());
                    
                    param.setProperty("NO_FILTER", clientParameter.getNoFilter());
                    param.setProperty("INCLUDE_TIME", clientParameter.getIncludeTime());
                    
                    param.setParameterOrder(ss + 1);
                    reportParameters.add(param);
                    
                    // Parameters use the same index mapping as conditions, keyed by client group
                    // id.
                    if (clientParameter.getDashboardGroupId() != null) {
	                    if (!paramsMapping.containsKey(clientParameter.getDashboardGroupId())) {
	                    	paramsMapping.put(clientParameter.getDashboardGroupId(), new ArrayList<>());
	                	}
	                	paramsMapping.get(clientParameter.getDashboardGroupId()).add(ss);
                    } else {
                    	param.removeChildProperty("DASHBOARD_GROUP_ID");
                    }
                    
                    ss++;
                }
            }
            report.setParameters(reportParameters);
        }

        List<ClientDashboardGroup> dashboardGroups = clientDashboard.getDashboardGroups();
        List<DashboardGroup> groups = new ArrayList<>();
        
        int groupOrder = 0;
        
        for (Iterator<ClientDashboardGroup> iterator = dashboardGroups.iterator(); iterator.hasNext(); ) {
            ClientDashboardGroup clientDashboardGroup = iterator.next();
            DashboardGroup dashboardGroup = null;
            
            // Groups are reused by id on plain saves; save-as always creates new ones.
            if (!saveAs && clientDashboardGroup.getGroupId() != null && clientDashboardGroup.getGroupId() > 0) {
                dashboardGroup = (DashboardGroup) metaObjectRepository.getOne(clientDashboardGroup.getGroupId());
            } else {
                dashboardGroup = new DashboardGroup(report);
            }
            
            dashboardGroup.setDefaultLocaleName(clientDashboardGroup.getName());
            dashboardGroup.setDefaultLocaleDescription(clientDashboardGroup.getDescription());
            dashboardGroup.setGroupOrder(groupOrder);
            
            // Keyed by the client's group id and valued by the group's position, which indexes
            // report.getDashboardGroups() after the save.
            dashboardGroupMapping.put(clientDashboardGroup.getGroupId(), groupOrder);
            groupOrder++;
            
            int partOrder = 0;
            
            List<ClientDashboardPart> parts = clientDashboardGroup.getParts();
            List<DashboardPart> dParts = new ArrayList<>();
            
            for (Iterator<ClientDashboardPart> iterator2 = parts.iterator(); iterator2.hasNext(); ) {
                ClientDashboardPart clientDashboardPart = iterator2.next();
                DashboardPart dashboardPart = null;
                
                ClientReport clientReport = clientDashboardPart.getReport();
                
                if (!saveAs && clientDashboardPart.getPartId() != null && clientDashboardPart.getPartId() > 0) {
                    dashboardPart = (DashboardPart) metaObjectRepository.getOne(clientDashboardPart.getPartId());
                } else {
                    dashboardPart = new DashboardPart(dashboardGroup);
                    // A new part's embedded report loses its id and folder, so convertToReport
                    // creates a fresh report with no parent.
                    if(clientReport != null){
                        clientReport.setReportId(null);
                        clientReport.setFolderId(null);
                    }
                }
                
                // partOrder restarts at 0 in every group.
                dashboardPart.setDashboardPartOrder(partOrder++);
                dashboardPart.setColumnIndex(clientDashboardPart.getColumnIndex());
                dashboardPart.setRowIndex(clientDashboardPart.getRowIndex());
                dashboardPart.setColumnWidth(clientDashboardPart.getColumnWidth());
                dashboardPart.setHeight(clientDashboardPart.getHeight());
                dashboardPart.setDashboardPartId(clientDashboardPart.getDashboardPartId());
                
                // convertToReport returns null for parts without a report; those parts keep a
                // widget definition instead.
                Report convertedReport = convertToReport(clientReport, saveAs);
                
                if (convertedReport != null) {
                    convertedReport.setDashboardPart(true);
                }

                if (CollectionUtils.isNotEmpty(clientDashboardPart.getRefreshParts())) {
                	dashboardPart.setProperty("REFRESH_PARTS", clientDashboardPart.getRefreshParts());
                } else {
                	dashboardPart.removeChildProperty("REFRESH_PARTS");
                }
                
                if (convertedReport != null) {
                    if(clientReport != null){
                        // Changed properties of the embedded report are applied through
                        // updateChangedProperties.
                        updateChangedProperties(clientReport.getChangedNodes(),
                                clientReport.getRemovedAttributes(), clientReport, convertedReport);
                    }
                
                    logger.debug("Converted report for dashboard part is ReportId=>{}, Report Name{}",
                            convertedReport.getId(), convertedReport.getDefaultLocaleName());
                }

                if (convertedReport != null) {
                    dashboardPart.setReport(convertedReport);
                } else {
                    if (clientDashboardPart.getWidgetDef() instanceof DashboardImageWidget) {
                    	DashboardImageWidget widget = (DashboardImageWidget) clientDashboardPart.getWidgetDef();
                    	
                    	if (StringUtils.isNotBlank(widget.getUploadFilePath())) {
                    		// embed the uploaded image as a data URL; only its bare file name is used so the read stays inside the temporary directory
                    		try (FileInputStream imageStream = new FileInputStream(new File(reportingProperties.getTemporaryFilesDirectory(), new File(widget.getUploadFilePath()).getName()))) {
                    			byte[] imageBytes = IOUtils.toByteArray(imageStream);
                    			String base64 = Base64.getEncoder().encodeToString(imageBytes);
                    			widget.setImageUrl("data:image/" + FilenameUtils.getExtension(widget.getUploadFilePath()) + ";base64," + base64);
                    			widget.setUploadFilePath(null);
                    		} catch (Exception e) {
                    			logger.error("Error when set the image property value", e);
                    		}
                    	}
                    }
                    // The widget definition, including any image embedded above, is stored on the
                    // part.
                    dashboardPart.setProperty("DASHBOARD_WIDGET_DEF", clientDashboardPart.getWidgetDef());
                }

                if (convertedReport != null && clientReport != null) {
                    // Calculation references of the embedded report are recorded as indexes now
                    // and turned into keys in updateRefreshParts after the save.
                    retainCalculationColumnReferences(clientReport, convertedReport);
                }
                
                dParts.add(dashboardPart);
            }

            dashboardGroup.setParts(dParts);
            groups.add(dashboardGroup);
        }

        report.setDashboardGroups(groups);
        report = metaObjectRepository.save(report);
        
        // Both fix-ups need the ids and object keys of the saved rows, so they run after the first
        // save; a second save writes their changes.
        boolean modified = updateRefreshParts(report);
        boolean modified1 = updateGroupedConditionsAndParameters(report, dashboardGroupMapping, condsMapping, paramsMapping);
        
        if (modified || modified1) {
            report = metaObjectRepository.save(report);
        }
        
        if (newReport) {
	        ReportAuditTranslator translator = new ReportAuditTranslator(AuditActionType.REPORT, "dashboard created", AuditChangeType.INSERT, null, report);
	        EventContext context = translator.getContext();
	        AuditEventBuilder builder = new AuditEventBuilder(context);
	        auditEventRegister.register(builder);
        } else {
	        ReportAuditTranslator translator = new ReportAuditTranslator(AuditActionType.REPORT, "dashboard updated", AuditChangeType.UPDATE, oldReport, report);
	        EventContext context = translator.getContext();
	        AuditEventBuilder builder = new AuditEventBuilder(context);
	        auditEventRegister.register(builder);
        }
        
        return report;
    }


    /**
     * Writes DASHBOARD_GROUP_ID on conditions and parameters now that groups have ids. For each
     * client group id, its position selects the saved group and the recorded indexes select the
     * entries. Example: {-7 → position 1} with conditions {-7 → [0, 2]} sets the id of the second
     * group on conditions 0 and 2. Returns true when anything was set.
     */
    private boolean updateGroupedConditionsAndParameters(Report report, Map<Long, Integer> dashboardGroupMapping, Map<Long, List<Integer>> condsMapping, Map<Long, List<Integer>> paramsMapping) {
    	boolean modified = false;
    	
        for (Long key : dashboardGroupMapping.keySet()) {
    		Long groupId = report.getDashboardGroups().get(dashboardGroupMapping.get(key)).getId();
    		if (condsMapping.containsKey(key)) {
    			List<Integer> condOrders = condsMapping.get(key);
    			for (Integer index : condOrders) {
    				ReportCondition cond = report.getConditions().get(index);
    				cond.setProperty("DASHBOARD_GROUP_ID", groupId);
    				modified = true;
    			}
    		}
    		
    		if (paramsMapping.containsKey(key)) {
    			List<Integer> paramOrders = paramsMapping.get(key);
    			for (Integer index : paramOrders) {
    				ReportParameter param = report.getParameters().get(index);
    				param.setProperty("DASHBOARD_GROUP_ID", groupId);
    				modified = true;
    			}
    		}
        }
        
        return modified;
    }

    
    /**
     * After a dashboard save, maps each embedded condition's OLD_CONSTRAINT_KEY to its saved
     * object key and removes the marker, resolves calculation references of every embedded report,
     * then rewrites constraint keys in all REFRESH_PARTS filter mappings through that map. Any
     * exception is swallowed and the flag gathered so far is returned.
     */
    private boolean updateRefreshParts(Report report) {
        boolean modified = false;
        
    	try {
	        Map<String, String> constraintKeysMap = new HashMap<>();
	        final List<DashboardGroup> groups = report.getDashboardGroups();
	        
	        for (DashboardGroup dashboardGroup : groups) {
	            List<DashboardPart> parts = dashboardGroup.getParts();
	            
	            for (DashboardPart part : parts) {
	                Report partReport = part.getReport();
	                
	                if (partReport != null) {
	                    List<ReportCondition> conditions = partReport.getConditions();
	                    
	                    for (ReportCondition cond : conditions) {
	                        if (cond.getProperty("OLD_CONSTRAINT_KEY") != null) {
	                            constraintKeysMap.put((String) cond.getProperty("OLD_CONSTRAINT_KEY"), cond.getObjectKey());
	                            cond.removeChildProperty("OLD_CONSTRAINT_KEY");
	                            modified = true;
	                        }
	                    }
	                }
	                
	                // Any part with a report counts as modified, since its calculation references
	                // are rewritten.
	                if (partReport != null) {
	                    reloadAndSaveCalculationColumnReferences(partReport);
	                    modified = true;
	                }
	            }
	        }
	        
	        if (constraintKeysMap.size() > 0) {
	            for (DashboardGroup dashboardGroup : groups) {
	                List<DashboardPart> parts = dashboardGroup.getParts();
	                
	                for (DashboardPart part : parts) {
	                	if (part.getProperty("REFRESH_PARTS") != null) {
	                		List<ClientDashboardRefreshPart> clientRefreshDashboardParts = (List<ClientDashboardRefreshPart>) part.getProperty("REFRESH_PARTS");
	                		for (ClientDashboardRefreshPart clientDashboardRefreshPart : clientRefreshDashboardParts) {
		                		List<ClientDashboardFilterMapping> filterMappings = clientDashboardRefreshPart.getFilterMapping();
		                		
		                		for (ClientDashboardFilterMapping clientDashboardFilterMapping : filterMappings) {
		                			// Only filter mappings whose key was replaced on this save
		                			// change.
		                			if (constraintKeysMap.containsKey(clientDashboardFilterMapping.getConstraintKey())) {
		                				String oldConstraintKey = clientDashboardFilterMapping.getConstraintKey();
		                				clientDashboardFilterMapping.setConstraintKey(constraintKeysMap.get(clientDashboardFilterMapping.getConstraintKey()));
		                				logger.debug("Constraint key is modified in dashboard part manual dependency from {} to {}", oldConstraintKey, clientDashboardFilterMapping.getConstraintKey());    				
		                				modified = true;
		                			}
		                		}
	                		}
		                }
	                }
	            }
	        }
    	} catch (Exception e) {

    	}

    	return modified;
    }


    public ClientDashboard getDashboard(Long reportId) {
        Report dashboard = (Report) metaObjectRepository.getOne(reportId);
        return convertToClientDashboard(dashboard);
    }


	/**
	 * Builds the client form of a dashboard: its own conditions and parameters, each with its
	 * DASHBOARD_GROUP_ID, form the query model; then one group per stored DashboardGroup with its
	 * parts in stored order. Parts with a report get that report's edit form with external
	 * parameters cleared; others get their stored widget definition; REFRESH_PARTS are passed
	 * through.
	 */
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
			if (reportCondition.getValues() != null && reportCondition.getValues().length > 0) {
				clientConstraint.setValues(Arrays.asList(reportCondition.getValues()));
			}
			clientConstraint.setValue(reportCondition.getValue());
			clientConstraint.setValueType(reportCondition.getValueType());
			clientConstraint.setExpression(reportCondition.getFormula());
			clientConstraint.setIgnoreCase(reportCondition.getIgnoreCase());
			clientConstraint.setDashboardGroupId((Long) reportCondition.getProperty("DASHBOARD_GROUP_ID"));
			// copy query column as client selection
			ReportColumn reportColumn = reportCondition.getReportColumn();
			if (reportColumn != null) {
				ClientSelection clientSelection = new ClientSelection();
				clientSelection.setAggregation(reportColumn.getAggregationType() != null
						? reportColumn.getAggregationType().getCode().toUpperCase() : "NONE");
				clientSelection.setName(reportColumn.getDefaultLocaleName());
				clientSelection.setDescription(reportColumn.getDefaultLocaleDescription());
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
					ClientReport report = convertToClientReportForEdit(dashboardPart.getReport());
					report.setExternalParametersMap(null);
					part.setReport(report);
				} else {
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
	 * Returns the user's root folders with their full subfolder trees; root folders take drops but
	 * cannot be dragged, and a folder with no subfolders is marked leaf so the tree shows no
	 * expander.
	 */
	public List<INode> getAllUserFolders(Long userId) {
		List<INode> rootFolders = metaObjectRepository.getUserRootFolders(userId);
		for (INode iNode : rootFolders) {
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
		// Depth-first, one repository query per folder, so the cost grows with the number of
		// folders in the tree.
		List<INode> childFolders = metaObjectRepository.getUserChildFoders(parentId);
		for (INode iNode : childFolders) {
			Node n = (Node) iNode;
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
	 * Lists the roles that have security rows on the object as id and name DTOs.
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


	/**
	 * Lists the users that have security rows on the object as DTOs with id, login and first name.
	 */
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
	 * Returns business objects shared with the user directly or through any role the user holds,
	 * own or via groups; a null user means the logged-in user. Results are merged in a HashSet, so
	 * duplicates collapse by MetaObjectModelDTO equality and the order is not defined.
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
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedBosByRoles = metaObjectRepository.findAllBusinessObjectsByRoles(roleIds);
			if (CollectionUtils.isNotEmpty(sharedBosByRoles)) {
				sharedNodes.addAll(sharedBosByRoles);
			}
		}
		userObjects.addAll(sharedNodes);
		return userObjects;
	}


	/**
	 * Same merge as findUserBusinessObjects, for jobs shared with the user directly or through
	 * roles.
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
	 * Rewrites ids in property nodes for a newly created logical table: negative ids become the
	 * table's id, and ids found in idMap (physical id to logical id) are replaced; others stay.
	 * Example: idMap {120→901} turns node ids [-1, 120, 55] into [tableId, 901, 55].
	 */
	private List<PropertiesNodeDTO> updateOldIdswithNewIds(Long parentId, List<PropertiesNodeDTO> propertyNodes,
														   Map<Long, Long> idMap) {
		if (propertyNodes != null) {
			for (PropertiesNodeDTO cnode : propertyNodes) {
				Long cnodeId = cnode.getId();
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
				// Matching is by id, so incoming relations with negative ids never match a stored
				// one.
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
		if (!removeLogicalTables.isEmpty()) {
			logger.debug("Removed Logical tables=>{}", removeLogicalTables);
			for (LogicalTable logicalTable : removeLogicalTables) {
				deleteLogicalTable(logicalTable.getId());
			}
			logicalModel.getLogicalTables().removeAll(removeLogicalTables);
		}
		return logicalModel;
	}


	/**
	 * Resolves each relation DTO's table ids to the model's logical tables and its column ids,
	 * which are physical column ids, to the logical columns built on them. Name and description
	 * both take the DTO text and the qtip becomes the relationship description.
	 */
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
			if (logicalRelationshipDTO.getFromColumn() != null)
				fromColumn = fromObject.findLogicalColumnWithPhysicalColumnId(logicalRelationshipDTO.getFromColumn());
			LogicalColumn toColumn = null;
			if (logicalRelationshipDTO.getToColumn() != null)
				toColumn = toObject.findLogicalColumnWithPhysicalColumnId(logicalRelationshipDTO.getToColumn());
			// A positive id updates the relationship found by its table pair, not by its id,
			// replacing its columns; if no relationship joins those tables the DTO is skipped.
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


	/**
	 * Creates or updates each logical table from its DTO. A positive id only updates the position.
	 * Otherwise a new logical table is built on the physical table, renamed when the client text
	 * differs from its 'en' name, given a logical column per physical column except those marked
	 * removed, saved and added to the model. Dataset column edits are then applied, and remaining
	 * property changes go through saveMetaObjectProperties after ids are translated.
	 */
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
					// Columns removed on the client before the first save are skipped here and
					// dropped from rmvedCols, so they are not deleted again later.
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

				logicalTable = metaObjectRepository.save(logicalTable);
				logger.debug("Inserted logical Object Id=>{}", logicalTable.getId());
				logicalModel.addLogicalTable(logicalTable);

				Iterator<LogicalRelationshipDTO> relationIterator = logicalRelations.iterator();
				while (relationIterator.hasNext()) {
					LogicalRelationshipDTO logicalRelationshipDTO = relationIterator.next();
					if (id > 0) {
						continue;
					}
					// Example: a relation DTO with fromTable -3 and a new table saved as 850 gets
					// fromTable 850.
					if (logicalRelationshipDTO.getFromTable() != null && id == logicalRelationshipDTO.getFromTable()) {
						logicalRelationshipDTO.setFromTable(logicalTable.getId());
					}
					if (logicalRelationshipDTO.getToTable() != null && id == logicalRelationshipDTO.getToTable()) {
						logicalRelationshipDTO.setToTable(logicalTable.getId());
					}
				}
			}
			// Dataset column edits set name, description, hdn and INDEXED; a failure is logged and
			// does not stop the save.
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

			// A model without a physical model takes the one of this table's physical table.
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

					// Removed physical column ids are translated to logical column ids; an id
					// without a mapping becomes null in the list.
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


	/**
	 * Sets the given object as parent meta object of every listed object and saves them together;
	 * nothing is saved when the parent is not found.
	 */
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
		// A blank file name ends the call without writing anything.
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
		// The stored object is looked up by the object key in the file, so an import is matched to
		// an existing object by key, not by id.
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
		// Folders are exempt from the no-replace check; for other types an existing key without
		// replace aborts with DoNotOverrideException, which reaches the caller wrapped below.
		if (objType != MetaObjectType.FOLDER.getCode() && isExist && !replace) {
			throw new DoNotOverrideException(metaObjectName + " already exist. "
					+ "Please check replace to overwrite " + metaObjectName.toLowerCase());
		}
		if (objType == MetaObjectType.REPORT.getCode()) {
			// The third argument is true when no stored object has the key.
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


	/**
	 * Maps the client's negative report-column ids in changed and removed property nodes to the
	 * saved columns, then applies them. A new linked selection is identified by
	 * 'categoryId~logicalColumnId', any other by its formula; saved columns are keyed the same
	 * way. Example: selection -4 on category 42, column 15 finds the saved column keyed '42~15'.
	 * Ids without a match become null, and saveMetaObjectProperties skips those nodes.
	 */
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

			// Saved columns with an expression are keyed by it; the rest by
			// 'categoryId~logicalColumnId'.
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

		// Runs whether or not any ids were translated, with no columns to remove or insert.
		saveMetaObjectProperties(changedNodes, removeAttrsList, null, null);

	}


	/**
	 * @param metaObjectId
	 * @return boolean array of 9 size representing access permissions
	 */
	public boolean[] getReportAccessPermissions(Long metaObjectId) {
		// Returns the permission flags from getAccessPermissions for the object.
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}


	/**
	 * @param metaObjectId
	 * @return boolean array of 9 size representing access permissions
	 */
	public boolean[] getDatasetAccessPermissions(Long metaObjectId) {
		// Same lookup as getReportAccessPermissions.
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}


	public boolean[] getDomainAccessPermissions(Long metaObjectId) {
		// Same lookup as getReportAccessPermissions.
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}


	public boolean[] getMetaObjectAccessPermissions(Long metaObjectId) {
		// Same lookup as getReportAccessPermissions.
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(metaObjectId);
		return aclSecurityDTO.getAccessPermissions();
	}



	public AclSecurityDTO getAccessPermissions(MetaObject metaObject) {

		// Computes nine permission flags for the logged-in user. The creator gets all nine true.
		// Otherwise the flags start false and every access value granted to the user directly,
		// then to any of the user's roles (own or through groups), is folded in with
		// Util.populateAccessPermissions. A null object yields all false.
		User user = SecurityUtils.loggedInUser();
		Long userId = user.getId();

		/*
		 * see if the logged in user is the owner, if so, nothing more to do
		 * just return full access permissions
		 */
		AclSecurityDTO aclSecurityDTO = new AclSecurityDTO();
		aclSecurityDTO.setMetaObject(metaObject);

		boolean[] accessPermissions;
		// createdBy is compared as a long with the user id.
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


	
	/**
	 * Builds the shared-reports tree: reports shared directly or via roles are merged, filtered
	 * and wrapped in their folder chains. excludeWidgetType drops one widget type; with
	 * fromWidgetScreen 'Y', currentReportType narrows which report types may be picked.
	 */
	public List<INode> getSharedReports(String excludeWidgetType,String fromWidgetScreen,String currentReportType) {
		logger.debug("Started shared reports root node");
		
		boolean widgetsOnly = "Y".equals(fromWidgetScreen);
		User user = SecurityUtils.loggedInUser();
		List<INode> securedObjs = new ArrayList<INode>();
		List<INode> sharedNodes = null;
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
		// Each node's access is turned into flags as it is read, so role grants can be added to
		// the same node below.
		List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsWithAccessByUser(userId);
		for (INode iNode : sharedNodesByUser) {
			Node node = (Node) iNode;
			node.populateAccessPermissions(node.getAccess());
		}
		Set<INode> sharedNodes1 = new HashSet<INode>();
		if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
			sharedNodes1.addAll(sharedNodesByUser);
		}
		List<INode> sharedNodesByRoles = null;
		if (CollectionUtils.isNotEmpty(roleIds)) {
			sharedNodesByRoles = metaObjectRepository.findSharedReportsWithAccessByRoles(userId, roleIds);
			for (INode iNode : sharedNodesByRoles) {
				Node node = (Node) iNode;
				// A report shared both ways keeps one node, which also receives the role grant's
				// access; consolidatePermissions then combines them, and runs only when the user
				// has at least one role.
				if (sharedNodes1.contains(node)) {
					for (INode iNode2 : sharedNodes1) {
						Node node1 = (Node) iNode2;
						if (node1.equals(node)) {
							node1.populateAccessPermissions(node.getAccess());
						}
					}
				} else {
					node.populateAccessPermissions(node.getAccess());
					sharedNodes1.add(node);
				}
			}
			for (INode iNode : sharedNodes1) {
				Node node = (Node) iNode;
				node.consolidatePermissions();
			}
		}

		sharedNodes = new ArrayList<INode>(sharedNodes1);
		logger.debug("Got all the shared reports");
		Node sharedNode;
		Map<Long, INode> history = new HashMap<Long, INode>();
		Map<Long, Folder> availFolders = new HashMap<Long, Folder>();
		for (INode node : sharedNodes) {
			sharedNode = (Node)node;
			// A report whose merged access is not positive carries no usable grant and is skipped.
			if(sharedNode.getAccess() <= 0) {
				continue;
			}
			if (excludeWidgetType != null && excludeWidgetType.equals(sharedNode.getWidgetType())) {
				continue;
			}
			// Widget-screen rules: inside an 'oper' report, CUSTOM reports are hidden; inside a
			// dashboard, oper, dashboard, pub, script and CUSTOM are hidden; for any other type
			// except pub and script, oper and CUSTOM are hidden; pub and script allow every type.
			if(widgetsOnly) {
				if("oper".equals(currentReportType)) {
					String reportType = sharedNode.getWidgetType();
					if("CUSTOM".equals(reportType)) {
						continue;
					}
				} else if("dashboard".equals(currentReportType)) {
					String reportType = sharedNode.getWidgetType();
					if("oper".equals(reportType) || "dashboard".equals(reportType) || "pub".equals(reportType) || 
						"script".equals(reportType) || "CUSTOM".equals(reportType)) {
						continue;
					}
				} else if(!"pub".equals(currentReportType) && !"script".equals(currentReportType)) {
					String reportType = sharedNode.getWidgetType();
					if("oper".equals(reportType) || "CUSTOM".equals(reportType)) {
						continue;
					}
				}
			}
			sharedNode.setShared(true);
			Node topNode = getFolderHeirarchy(sharedNode,history,availFolders);
			// The same top folder can come back for several reports; replacing it by index keeps
			// one entry per top node.
			int index = securedObjs.indexOf(topNode);
			if(index >= 0) {
				securedObjs.set(index, topNode);
			} else {
				securedObjs.add(topNode);
			}
		}
		logger.debug("After shared folder hierarchy is build.");
		return securedObjs;
	}


	/**
	 * Attaches the shared node under its parent folder node and returns the top folder node built
	 * so far. history caches folder nodes by id across calls, so later reports in the same folder
	 * reuse them; availFolders caches loaded Folder entities. A new parent is built with its
	 * ancestors up to the root, each added as child of the next; an already built parent is
	 * climbed through cached ancestors.
	 */
	private Node getFolderHeirarchy(Node sharedNode,Map<Long, INode> history,Map<Long, Folder> availFolders) {

		Node parentFolder = (Node) history.get(sharedNode.getLongParentId());
		Folder grandParent = null;
		boolean isParentAvailable = true;
		if (parentFolder != null) {
			while(isParentAvailable) {
				grandParent = availFolders.get(parentFolder.getLongId());
				if(grandParent == null) {
					grandParent = folderRepository.getOne(parentFolder.getLongId());
					availFolders.put(parentFolder.getLongId(), grandParent);
				}
				// A parent folder without a parent is a root; the shared node is attached and the
				// root returned.
				if(grandParent.getParent() == null) {
					isParentAvailable = false;
					parentFolder.addChildren(sharedNode);
					return parentFolder;
				} else {
					parentFolder.addChildren(sharedNode);
					Node grandParentFolder = (Node) history.get(grandParent.getParent().getId());
					sharedNode = parentFolder;
					parentFolder = grandParentFolder;
					if(grandParentFolder == null) {
						isParentAvailable = false;
					} else {
						grandParent = folderRepository.getOne(grandParentFolder.getLongId());
						if(grandParent.getParent() == null) {
							return parentFolder;
						}
					}
				}
			}
		}
		Node grandParentFolder = null;
		grandParent = null;
		boolean flag = true;
		if (parentFolder == null) {
			Long parentId = sharedNode.getLongParentId();
			Folder parent = folderRepository.getOne(parentId);
			parentFolder = new Node(parentId,parent.getProperties(), parent.getObjType(),parent.getLastModifiedDate(), parent.getObjectKey());
			parentFolder.setCreatedBy(parent.getCreatedBy());
			parentFolder.setShared(true);
			parentFolder.setAllowDrop(false);
			history.put(parentId, parentFolder);
			if (sharedNode != null) {
				parentFolder.addChildren(sharedNode);
			}
			// A parent folder without a parent is itself the top node.
			if (parent.getParent() == null) {
				return parentFolder;
			} else {
				// Climbs one level per pass, creating or reusing each ancestor node, until a
				// folder without a parent is reached.
				while (flag) {
					grandParent = availFolders.get(parent.getParent().getId());
					if(grandParent == null) {
						grandParent = folderRepository.getOne(parent.getParent().getId());
						availFolders.put(parent.getParent().getId(), grandParent);
					}
					grandParentFolder = (Node) history.get(parent.getParent().getId());
					if (grandParentFolder == null) {
						grandParentFolder = new Node(parent.getParent().getId(),grandParent.getProperties(), grandParent.getObjType(),grandParent.getLastModifiedDate(), grandParent.getObjectKey());
						grandParentFolder.setCreatedBy(parent.getCreatedBy());
						grandParentFolder.setShared(true);
						grandParentFolder.setAllowDrop(false);
						history.put(parent.getParent().getId(), grandParentFolder);
					}
					grandParentFolder.addChildren(parentFolder);
					parent = grandParent;
					parentFolder = grandParentFolder;
					if (grandParent.getParent() == null) {
						flag = false;
					}
				}
			}
		} else {
			if (sharedNode != null) {
				parentFolder.addChildren(sharedNode);
			}
		}
		return parentFolder;

	}


	@Transactional
	public void mapUsersAndRolesToMO(MetaObjectSecurityListDTO metaobjectDTO, Boolean applyToSubfolders, boolean fromSecondAndThirdTab) throws Exception {
		// Saves sharing for a report or folder; folders go through shareReportFolder. For other
		// objects each DTO entry updates the stored row for the same role id, or user id when it
		// has no role, or creates one, and sets its access. From the second and third tab each row
		// is saved alone and rows not in the DTO stay; otherwise the object's whole security set
		// is replaced by the DTO's rows. A missing id throws.
		MetaObject metaObject ;
		if(metaobjectDTO.getMetaObjectId() != null) {
			metaObject = metaObjectRepository.getOne(metaobjectDTO.getMetaObjectId());
			if(metaObject != null) {
				if(metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
					shareReportFolder(metaObject,metaobjectDTO,applyToSubfolders,fromSecondAndThirdTab);
				} else {
			        Set<MetaObjectSecurity> secs = new HashSet<>();
			        Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
			        
			        // Role ids and user ids share one key space; two rows with the same key make
			        // Collectors.toMap throw IllegalStateException.
			        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
			        
			        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
			        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
			        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

			        	// If the security record for this combination of role and user is new (is null), create a new security record
			        	if (security == null) {
							security = new MetaObjectSecurity();
							security.setMetaObject(metaObject);
							security.setRole(metaObjectSecurityDTO.getRole());
							security.setUser(metaObjectSecurityDTO.getUser());
			        	} 
			        	// regardless of whether there was a previous security object defined for the current role/user combination,
			        	// set the access to the value provided in this save
						security.setAccess(metaObjectSecurityDTO.getAccessPermission());
						
						if(fromSecondAndThirdTab) {
							metaObjectSecurityRepository.save(security);
						}else {
							secs.add(security);
						}
			        	

					}
			        if(!fromSecondAndThirdTab) {
						metaObject.setMetaObjectSecurity(secs);
						metaObjectRepository.save(metaObject);
			        }
				}
				
			}else {
				logger.error("Meta object does not exists in db {}",metaobjectDTO);
			}
			
		}else {
			throw new Exception("Please select any report or folder and try again...");
		}
		
	}

	@Transactional
	public void saveMetaObjectSecurity(MetaObjectSecurityListDTO metaobjectDTO) throws Exception {
		// Replaces the object's whole security set with the DTO's rows, reusing stored rows found
		// by role id or user id; throws when no id is given or the object is not found.
		MetaObject metaObject = null;
		if(metaobjectDTO.getMetaObjectId() != null) {
			metaObject = metaObjectRepository.getOne(metaobjectDTO.getMetaObjectId());
			if(metaObject != null) {
		        Set<MetaObjectSecurity> secs = new HashSet<>();
		        Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
		        
		        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
		        
		        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
		        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
		        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

		        	// If the security record for this combination of role and user is new (is null), create a new security record
		        	if (security == null) {
						security = new MetaObjectSecurity();
						security.setMetaObject(metaObject);
						security.setRole(metaObjectSecurityDTO.getRole());
						security.setUser(metaObjectSecurityDTO.getUser());
		        	} 
					security.setAccess(metaObjectSecurityDTO.getAccessPermission());
					secs.add(security);
				}
				metaObject.setMetaObjectSecurity(secs);
				metaObjectRepository.save(metaObject);
			}else {
				logger.error("Meta object does not exists in db {}",metaobjectDTO);
				throw new Exception("Meta object does not exists in db...");
			}
			
		}else {
			throw new Exception("Please select any report or folder and try again...");
		}
	}

	
	/**
	 * Maps user and roles security to dataset.
	 * @param metaobjectDTO
	 * @throws Exception
	 */
	@Transactional
	public void mapUsersAndRolesToDataSet(MetaObjectSecurityListDTO metaobjectDTO) throws Exception {
		MetaObject metaObject;
		if(metaobjectDTO.getMetaObjectId() != null) {
			metaObject = null;
			metaObject = metaObjectRepository.getOne(metaobjectDTO.getMetaObjectId());
			if(metaObject != null) {
				Category datasetBusinessObject = null;
				Domain domain = (Domain) metaObject;
				// For a published dataset, the first business object of the dataset logical model
				// loses its role rows and every user row except the domain creator's, so it can be
				// rebuilt from the new list.
				String datasetLogicalModelKey = (String) domain.getProperty("DATASET_LOGICAL_MODEL_KEY");
				if(StringUtils.isNotBlank(datasetLogicalModelKey)) {
					LogicalModel datasetLogicalModel = domain.findLogicalModel(datasetLogicalModelKey);
					if(CollectionUtils.isNotEmpty(datasetLogicalModel.getCategories())) {
						datasetBusinessObject = datasetLogicalModel.getCategories().get(0);
					}
					if(datasetBusinessObject != null) {
						logger.debug("Found dataset business object.");
						List<MetaObjectSecurity> msecs = new ArrayList<>();
						Set<MetaObjectSecurity> metaObjectSecurity = datasetBusinessObject.getMetaObjectSecurity();
						for (MetaObjectSecurity mos : metaObjectSecurity) {
							if(mos.getUser() != null && !mos.getUser().getId().equals(metaObject.getCreatedBy())) {
								msecs.add(mos);
							}
							if(mos.getRole() != null) {
								msecs.add(mos);
							}
						}
						datasetBusinessObject.getMetaObjectSecurity().removeAll(msecs);
					}
				}
		        Set<MetaObjectSecurity> secs = new HashSet<>();
		        Set<MetaObjectSecurity> boSecs = new HashSet<>();
		        Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
		        
		        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
		        
		        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
		        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
		        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

		        	// If the security record for this combination of role and user is new (is null), create a new security record
		        	if (security == null) {
						security = new MetaObjectSecurity();
						security.setMetaObject(metaObject);
						security.setRole(metaObjectSecurityDTO.getRole());
						security.setUser(metaObjectSecurityDTO.getUser());
		        	} 
					security.setAccess(metaObjectSecurityDTO.getAccessPermission());
					// Only rows that have no id yet and whose first flag from Util.getAcls equals
					// 1 add a matching row on the dataset business object; that row gets no access
					// value.
					Integer [] acls = Util.getAcls(metaObjectSecurityDTO.getAccessPermission());
					if(acls[0] == 1 && datasetBusinessObject != null && security.getId() == null) {
						MetaObjectSecurity boSecurity = new MetaObjectSecurity();
						boSecurity.setMetaObject(datasetBusinessObject);
						boSecurity.setRole(metaObjectSecurityDTO.getRole());
						boSecurity.setUser(metaObjectSecurityDTO.getUser());
						boSecs.add(boSecurity);
						logger.debug("Added security to dataset business object.");
					}
					secs.add(security);
				}
		        // Business-object rows are saved before the domain's own set is replaced.
		        if(datasetBusinessObject != null && CollectionUtils.isNotEmpty(boSecs)) {
		        	datasetBusinessObject.getMetaObjectSecurity().addAll(boSecs);
		        	metaObjectRepository.save(datasetBusinessObject);
		        	logger.debug("dataset business object security saved successfully.");
		        }
				metaObject.setMetaObjectSecurity(secs);
				metaObjectRepository.save(metaObject);
				logger.debug("dataset security saved successfully.");
			}else {
				logger.error("Meta object does not exists in db {}",metaobjectDTO);
			}
			
		}else {
			throw new Exception("Please select any report or folder and try again...");
		}
		
	}

	
	/**
	 * Shares a folder and pushes the change to its reports. Rows are reused or created per role or
	 * user as in mapUsersAndRolesToMO; each child report drops rows naming a removed role or user
	 * and takes the same entries; subfolders get the same treatment through applyToSubfolders when
	 * applyToSubfolders is true.
	 */
	private void shareReportFolder(MetaObject metaObject,MetaObjectSecurityListDTO metaobjectDTO, Boolean applyToSubfolders, boolean fromSecondAndThirdTab) {
		Set<MetaObjectSecurity> secs = new HashSet<>();
        Set<Long> ids = new HashSet<>();
        boolean rolesTab = false;
        boolean usersTab = false;
        // From the second and third tab, the first DTO entry with a role or user tells whether the
        // role tab or the user tab is being saved.
        if(fromSecondAndThirdTab) {
			for(MetaObjectSecurityDTO securityDTO : metaobjectDTO.getSecurity()) {
				if(securityDTO.getRole() != null) {
					rolesTab = true;
					break;
				}else if(securityDTO.getUser() != null) {
					usersTab = true;
					break;
				}
			}
        }
        
        // Only entries that already have ids count as rows to keep.
        for(MetaObjectSecurityDTO securityDTO : metaobjectDTO.getSecurity()) {
        	if(securityDTO.getId() != null) {
        		ids.add(securityDTO.getId());
        	}
        }
        
		Set<MetaObjectSecurity> allSecs = metaObject.getMetaObjectSecurity();
		Set<MetaObjectSecurity> delSecs = new HashSet<>();
		// Stored rows of the tab's kind whose ids are not kept are collected for removal; with no
		// ids in the DTO every stored row is collected.
		if(!ids.isEmpty()) {
			for (MetaObjectSecurity security : allSecs) {
				if(!ids.contains(security.getId()) && fromSecondAndThirdTab) {
					if((rolesTab && security.getRole() != null) || (usersTab && security.getUser() != null)){
						delSecs.add(security);
					}
				}
			}
		}else {
			for (MetaObjectSecurity security : allSecs) {
				delSecs.add(security);
			}
		}
		
        Map<Long, MetaObjectSecurity> allSecsMap = allSecs.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
        
        for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

        	// If the security record for this combination of role and user is new (is null), create a new security record
        	if (security == null) {
				security = new MetaObjectSecurity();
				security.setMetaObject(metaObject);
				security.setRole(metaObjectSecurityDTO.getRole());
				security.setUser(metaObjectSecurityDTO.getUser());
        	} 
        	// regardless of whether there was a previous security object defined for the current role/user combination,
        	// set the access to the value provided in this save
			security.setAccess(metaObjectSecurityDTO.getAccessPermission());
			if(fromSecondAndThirdTab) {
				metaObjectSecurityRepository.save(security);
			}else {
				secs.add(security);
			}
			

		}
        if(!fromSecondAndThirdTab) {
        	metaObject.setMetaObjectSecurity(secs);
            metaObjectRepository.save(metaObject);
        }
        
		if(metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
			List<IMetaObject> children = metaObject.getChildren();
			for (IMetaObject imetaObj : children) {
				MetaObject metaObj = (MetaObject)imetaObj;
				if(metaObj.getObjType() == MetaObjectType.REPORT.getCode()) {
					Set<MetaObjectSecurity> secs1 = metaObj.getMetaObjectSecurity();
					Set<MetaObjectSecurity> secstoremove =new HashSet<>();
					for (MetaObjectSecurity metaObjectSecurity : secs1) {
						for (MetaObjectSecurity delMetaObjectSecurity : delSecs) {
							// A child report row is removed when it names the same role or the
							// same user as a removed folder row.
							if((metaObjectSecurity.getRole() != null && metaObjectSecurity.getRole().equals(delMetaObjectSecurity.getRole())) || 
									(metaObjectSecurity.getUser() != null && metaObjectSecurity.getUser().equals(delMetaObjectSecurity.getUser()))) {
								secstoremove.add(metaObjectSecurity);
							}
						}
					}
					secs1.removeAll(secstoremove);
					allSecsMap = secs1.stream().collect(Collectors.toMap(x -> (x.getRole() != null ? x.getRole().getId() : x.getUser().getId()), x -> x));
					
					
					for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO.getSecurity()) {
			        	// Determine if the role or user was previously included in the security list (and find its security object if they are)
			        	MetaObjectSecurity security = allSecsMap.get((metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO.getRole().getId() : metaObjectSecurityDTO.getUser().getId()));

			        	// If the security record for this combination of role and user is new (is null), create a new security record
			        	if (security == null) {
							security = new MetaObjectSecurity();
							security.setMetaObject(metaObj);
							security.setRole(metaObjectSecurityDTO.getRole());
							security.setUser(metaObjectSecurityDTO.getUser());
			        	} 
			        	// regardless of whether there was a previous security object defined for the current role/user combination,
			        	// set the access to the value provided in this save
						security.setAccess(metaObjectSecurityDTO.getAccessPermission());
						if(fromSecondAndThirdTab) {
							metaObjectSecurityRepository.save(security);
						}else {
							secs1.add(security);
						}
						

					}
					if(!fromSecondAndThirdTab) {
						metaObj.setMetaObjectSecurity(secs1);
					}
					// Each child report is saved, even when its rows were saved one by one.
					metaObjectRepository.save(metaObj);
				} else if(applyToSubfolders && metaObj.getObjType() == MetaObjectType.FOLDER.getCode() && metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
					applyToSubfolders(metaObj,metaobjectDTO,fromSecondAndThirdTab,delSecs);
				}
			}
		}
	}


    /**
     * Applies the folder's change to a subfolder and everything under it: rows naming removed
     * roles or users are dropped, DTO entries are reused or created, and each child of a folder is
     * processed the same way.
     */
    private void applyToSubfolders(MetaObject metaObject,
                                                  MetaObjectSecurityListDTO metaobjectDTO, boolean fromSecondAndThirdTab, Set<MetaObjectSecurity> delSecs) {
        if (metaObject != null) {
            Set<MetaObjectSecurity> secs = metaObject.getMetaObjectSecurity();
            Set<MetaObjectSecurity> secstoremove = new HashSet<MetaObjectSecurity>();
            for (MetaObjectSecurity metaObjectSecurity : secs) {
                for (MetaObjectSecurity delMetaObjectSecurity : delSecs) {
                    if ((metaObjectSecurity.getRole() != null && metaObjectSecurity.getRole().equals(delMetaObjectSecurity.getRole()))
                            || (metaObjectSecurity.getUser() != null && metaObjectSecurity.getUser().equals(delMetaObjectSecurity.getUser()))) {
                        secstoremove.add(metaObjectSecurity);
                    }
                }
            }
            secs.removeAll(secstoremove);

            Map<Long, MetaObjectSecurity> allSecsMap = secs.stream().collect(Collectors.toMap(x -> x.getRole() != null ? x
                    .getRole().getId() : x.getUser().getId(), x -> x));

            for (MetaObjectSecurityDTO metaObjectSecurityDTO : metaobjectDTO
                    .getSecurity()) {
                MetaObjectSecurity security = allSecsMap.get(metaObjectSecurityDTO.getRole() != null ? metaObjectSecurityDTO
                        .getRole().getId() : metaObjectSecurityDTO.getUser().getId());
                if (security == null) {
                    security = new MetaObjectSecurity();
                    security.setMetaObject(metaObject);
                    security.setRole(metaObjectSecurityDTO.getRole());
                    security.setUser(metaObjectSecurityDTO.getUser());
                }
                security.setAccess(metaObjectSecurityDTO.getAccessPermission());
                if (fromSecondAndThirdTab)
                    metaObjectSecurityRepository.save(security);
                else
                    secs.add(security);
            }

            if (!fromSecondAndThirdTab) {
                metaObject.setMetaObjectSecurity(secs);
                metaObjectRepository.save(metaObject);
            }
            if (metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
                List<IMetaObject> children = metaObject.getChildren();
                for (IMetaObject imetaObj : children) {
                    MetaObject metaObj = (MetaObject) imetaObj;
                    applyToSubfolders(metaObj, metaobjectDTO, fromSecondAndThirdTab, delSecs);
                }
            }
        }
    }


    @Transactional
    public void removeReport(Long metaObjectId) {
        // Deletes a report or other object after removing its favourites, recent items, search
        // entries and angles.
        MetaObject metaObj = metaObjectRepository.getOne(metaObjectId);
        // References go first so no favourite, recent item or angle is left pointing at a deleted
        // report.
        removeReportObjectReferences(metaObj);
        if (metaObj.getObjType() == MetaObjectType.REPORT.getCode()) {
            List<DashboardPart> dPart = dashboardPartRepository.findAllByReport((Report) metaObj);
            logger.debug("Deleting report {}", metaObj);
            // A report used by dashboard parts is not deleted here; only the parts that reference
            // it are.
            if (!dPart.isEmpty()) {
                dashboardPartRepository.deleteAll(dPart);
            } else {
                metaObjectRepository.delete(metaObj);
            }
        } else {
            metaObjectRepository.delete(metaObj);
        }

    }


    @Transactional
    public void removeReportObjectReferences(MetaObject metaObj) {
        // Deletes everything that refers to the object: favourites and recent items one by one,
        // report-view search rows in bulk, and every angle recursively, each angle's own
        // references first.
        logger.debug("Deleting report references for [{}]", metaObj.getId());
        List<Favourite> favourites = favouriteRepository.findByMetaObject(metaObj);
        for (Favourite fav : favourites) {
            favouriteRepository.deleteById(fav.getId());
        }
        logger.debug("Deleted favourites");
        List<RecentItem> recentItems = recentItemRepository.findByMetaObject(metaObj);
        for (RecentItem ritem : recentItems) {
            recentItemRepository.deleteById(ritem.getId());
        }
        logger.debug("Deleted recent items");
        List<ReportView> reportsearchItems = reportViewRepository.findByReportId(metaObj.getId());
        reportViewRepository.deleteAll(reportsearchItems);
        logger.debug("Deleted report search items");
        // Angles are found by their base report's id.
        List<MetaObject> reportAngles = metaObjectRepository.findReportAngles(metaObj.getId());
        for (MetaObject reportAngle : reportAngles) {
            removeReportObjectReferences(reportAngle);
            metaObjectRepository.delete(reportAngle);
        }
        logger.debug("Deleted report angles");

        // delete finance report template
        try {
            Report report = (Report) metaObjectRepository.getOne(metaObj.getId());
            // A FINANCE report also loses its template directory under the configured repository
            // location; IO failures are logged.
            if ("FINANCE".equals(report.getReportType())) {
                logger.debug("deleting finance report template");
                String templateFileDirecoryPath = reportingProperties.getCPMRepositoryLocation() + File.separator + "financeTemplates" + File.separator
                        + report.getId();
                File templateDirectory = new File(templateFileDirecoryPath);
                if (templateDirectory.exists()) {
                    FileUtils.deleteDirectory(templateDirectory);
                }
            }
        } catch (IOException e) {
            logger.error("Error while deleting finance template directory  ", e);
        }
    }


    @Transactional
    public void removefolder(Long folderId) {
        // Deletes a folder subtree: child reports have their references removed, child folders
        // recurse, then the folder is deleted and audited.
        MetaObject metaObj = metaObjectRepository.getOne(folderId);
        List<IMetaObject> children = metaObj.getChildren();
        if (children != null) {
            for (IMetaObject child : children) {
                Long metaObjectId = child.getId();
                if (MetaObjectType.REPORT.getCode() == child.getObjType()) {
                    removeReportObjectReferences((MetaObject) child);
                } else if (MetaObjectType.FOLDER.getCode() == child.getObjType()) {
                    removefolder(metaObjectId);
                }
            }
        }
        // The audit context is built before the delete, while the folder's data is still loaded.
        EventContext context = new ReportFolderAuditTranslator(AuditActionType.REPORT_FOLDER, "report folder deleted",
                AuditChangeType.DELETE, (Folder) metaObj, null).getContext();
        metaObjectRepository.delete(metaObj);
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);
    }


    @Transactional
    public void moveReports(Map<Long, Long> movedobjectsMap) throws NameAlreadyExistException {
        // Moves each object to the parent given in the map, keyed by object id; a zero or negative
        // parent id means no parent. A same-named sibling under the target aborts with
        // NameAlreadyExistException, leaving later entries unmoved.
        if (movedobjectsMap == null)
            return;

        MetaObject parent = null;
        Long parentId = null;
        for (Long objId : movedobjectsMap.keySet()) {
            MetaObject report = metaObjectRepository.getOne(objId);
            logger.debug("report metaobjetc is {}", report);
            if (report != null) {
                parentId = movedobjectsMap.get(objId);
                int objType = report.getObjType();
                if (parentId > 0) {
                    parent = metaObjectRepository.getOne(parentId);
                } else {
                    parent = null;
                }
                boolean isNameExists = isNameExists(objId, report.getDefaultLocaleName(), objType,
                        parentId);
                if (isNameExists) {
                    throw new NameAlreadyExistException("Report exists with '" + report.getDefaultLocaleName() + "' name.");
                }
                // Reports move only to a real parent, folders may become roots, and other types
                // are saved unchanged.
                if (objType == MetaObjectType.REPORT.getCode() && parent != null) {
                    report.setParent(parent);
                } else if (objType == MetaObjectType.FOLDER.getCode()) {
                    report.setParent(parent);
                }
                metaObjectRepository.save(report);
            }
        }
    }


    /**
     * Adds the object to the logged-in user's favourites once; when it is already a favourite
     * nothing happens, so only the first addition is audited.
     */
    public void saveAsFavorite(Long metaObjectId) {
        MetaObject metaObj = metaObjectRepository.getOne(metaObjectId);
        if (metaObj != null) {
            logger.debug("In makeFavorite method, meta object is {}", metaObj);
            User user = SecurityUtils.loggedInUser();
            FavouriteOrRecentDTO favouritedto = favouriteRepository.findOneByUserAndMetaObject(user.getId(), metaObj.getId());
            if (favouritedto == null) {
                Favourite favourite = new Favourite();
                favourite.setUser(user);
                favourite.setMetaObject(metaObj);
                favourite = favouriteRepository.save(favourite);
                EventContext context = new FavoriteReportAuditTranslator(AuditActionType.FAVORITE_REPORT, "report added to favorites",
                        AuditChangeType.INSERT, null, favourite).getContext();
                AuditEventBuilder builder = new AuditEventBuilder(context);
                auditEventRegister.register(builder);

            }
        }
    }


    public void saveAsFavoriteList(List<Long> metaObjectIds) {
        for (Long metaObjectId : metaObjectIds) {
            saveAsFavorite(metaObjectId);
        }
    }


    @Transactional
    public void moveReportsAndAddFavorites(Map<Long, Long> movedobjectsMap, List<Long> favorites) throws NameAlreadyExistException {
        // A name clash in moveReports throws before the favourites are touched.
        moveReports(movedobjectsMap);
        manageFavorites(favorites);
    }


    /**
     * Makes the user's favourites equal the given list: stored favourites not in it are deleted
     * (all of them when the list is empty or null), then each listed id goes through
     * saveAsFavorite, which skips ones already present.
     */
    private void manageFavorites(List<Long> favorites) {
        User user = SecurityUtils.loggedInUser();
        List<FavouriteOrRecentDTO> favouritesFromDB = favouriteRepository.getFavorites(user.getId());
        boolean delteAllFavs = false;
        if (CollectionUtils.isEmpty(favorites)) {
            delteAllFavs = true;
        }
        if (CollectionUtils.isNotEmpty(favouritesFromDB)) {
            for (FavouriteOrRecentDTO fav : favouritesFromDB) {
                if (delteAllFavs) {
                    favouriteRepository.deleteById(fav.getId());
                    continue;
                }
                if (!favorites.contains(fav.getMetaobjectId())) {
                    favouriteRepository.deleteById(fav.getId());
                }
            }
        }

        if (CollectionUtils.isNotEmpty(favorites)) {
            for (Long favMetaObjId : favorites) {
                saveAsFavorite(favMetaObjId);
            }
        }
    }


    /**
     * Checks for a sibling with the same name visible to the logged-in user. Negative parent ids
     * count as root. Reports and dashboards look among the parent's report children; other types
     * among the user's root objects of that type or the parent's children of that type. The object
     * itself is not a clash, and a null objId counts as -1. Example: renaming report 10 to 'Sales'
     * under folder 5 fails only if another child of 5 is named 'Sales'.
     */
    public boolean isNameExists(Long objId, String name, int objectType, Long parentId) {
        boolean isNotValid = false;
        long metaObjId;
        if (parentId != null && parentId < 0L) {
            parentId = null;
        }
        User user = SecurityUtils.loggedInUser();
        List<MetaObjectDTO> metaObjChildren = null;
        if (objectType == MetaObjectType.REPORT.getCode() || objectType == MetaObjectType.DASHBOARD.getCode()) {
            metaObjChildren = metaObjectRepository.getReportChildren(parentId, user.getId());
        } else {
            if (parentId == null) {
                metaObjChildren = metaObjectRepository.getUserRootMetaObjects(objectType, user.getId());
            } else {
                metaObjChildren = metaObjectRepository.getMetaObjectChildrenByObjectType(parentId, objectType, user.getId());
            }
        }

        if (CollectionUtils.isNotEmpty(metaObjChildren)) {
            for (MetaObjectDTO metaDto : metaObjChildren) {
                metaObjId = metaDto.getId();
                long _objId = objId != null ? objId : -1L;
                // Name comparison is exact, case included.
                isNotValid = metaDto.getName().equals(name) && _objId != metaObjId;
                if (isNotValid) {
                    logger.debug("Existing object with the name {} ,id {} ", name, metaObjId);
                    break;
                }
            }
        }
        return isNotValid;
    }


    /**
     * Same sibling check as isNameExists, except that dashboards are not grouped with reports and
     * non-report types always use the parent-children query, even when the parent is root (null).
     */
    public boolean isReportExists(Long objId, String name, int objectType, Long parentId, String saveAsFlag) {
        boolean isNotValid = false;
        long metaObjId;
        if (parentId != null && parentId < 0L) {
            parentId = null;
        }
        User user = SecurityUtils.loggedInUser();
        List<MetaObjectDTO> metaObjChildren = null;
        if (objectType == MetaObjectType.REPORT.getCode()) {
            metaObjChildren = metaObjectRepository.getReportChildren(parentId, user.getId());
        } else {
            metaObjChildren = metaObjectRepository.getMetaObjectChildrenByObjectType(parentId, objectType, user.getId());
        }

        if (CollectionUtils.isNotEmpty(metaObjChildren)) {
            for (MetaObjectDTO metaDto : metaObjChildren) {
                metaObjId = metaDto.getId();
                long _objId = objId != null ? objId : -1L;
                if ("Y".equals(saveAsFlag)) { // On "save as", any sibling with the same name is a conflict, the object itself included.
                    isNotValid = metaDto.getName().equals(name);
                } else {
                    isNotValid = metaDto.getName().equals(name) && _objId != metaObjId;
                }

                if (isNotValid) {
                    logger.debug("Existing object with the name {} ,id {} ", name, metaObjId);
                    break;
                }
            }
        }
        return isNotValid;
    }


    /**
     * Moves the report to the top of the user's recent items: any existing entry is deleted and
     * flushed so the delete is written before the new row is inserted. Dashboard-part reports are
     * refused with an error log and a null result; otherwise 'success' is returned.
     */
    @Transactional
    public String addToRecentItems(Long metaObjectId) {
        String result = null;
        Report metaObj = (Report) metaObjectRepository.getOne(metaObjectId);
        Boolean isDashBoardPart = metaObj.getDashboardPart();
        // A null dashboard-part flag counts as false.
        isDashBoardPart = Boolean.TRUE.equals(isDashBoardPart);

        if (metaObj != null && !isDashBoardPart) {
            User user = SecurityUtils.loggedInUser();
            FavouriteOrRecentDTO recentItemdto = recentItemRepository.findOneByUserAndMetaObject(user.getId(), metaObj.getId());
            if (recentItemdto != null) {
                recentItemRepository.deleteById(recentItemdto.getId());
                recentItemRepository.flush();
            }
            RecentItem recentItem = new RecentItem();
            recentItem.setMetaObject(metaObj);
            recentItem.setUser(user);
            recentItemRepository.save(recentItem);
            result = "success";
        } else if (isDashBoardPart) {
            logger.error("Dashbaord part report should not be added to recent items Dashboard part ==> {}", metaObj);
        }
        return result;
    }


    /**
     * Removes the reports that inherit from the business object, then deletes the object.
     */
    @Transactional
    public void deleteBusinessObject(Category businessObject) {
        deleteBusinessObjDependents(businessObject);

        metaObjectRepository.delete(businessObject);
    }


    /**
     * Reports are found through the inherited-meta-object link and removed with removeReport,
     * which also clears their favourites, recent items and angles.
     */
    private void deleteBusinessObjDependents(Category businessObject) {
        if (businessObject != null) {
            List<IMetaObject> reports = metaObjectRepository.findByInheritedMetaObject(businessObject);
            if (CollectionUtils.isNotEmpty(reports)) {
                for (IMetaObject report : reports) {
                    MetaObject rpt = (MetaObject) report;
                    removeReport(rpt.getId());
                }
            }
        }
    }


    /**
     * Removes the reports of every business object of the model, then deletes the model.
     */
    @Transactional
    public void deleteLogicalModel(LogicalModel logicalModel) {
        if (logicalModel != null) {
            deleteLogicalModelDependents(logicalModel);
            metaObjectRepository.delete(logicalModel);
        }
    }


    private void deleteLogicalModelDependents(LogicalModel logicalModel) {
        if (logicalModel != null) {
            List<Category> categories = logicalModel.getCategories();
            for (Category bo : categories) {
                deleteBusinessObjDependents(bo);
            }
        }

    }


    /**
     * Deletes every logical model built on the physical model after their reports, then the
     * physical model.
     */
    @Transactional
    public void deletePhysicalModel(SqlPhysicalModel sqlphysicalModel) {
        if (sqlphysicalModel != null) {
            List<LogicalModel> logicalModels = deletePhysicalModelDependents(sqlphysicalModel);
            if (logicalModels != null && !logicalModels.isEmpty()) {
                metaObjectRepository.deleteAll(logicalModels);
            }
            metaObjectRepository.delete(sqlphysicalModel);
        }
    }


    /**
     * Returns the logical models built on the physical model after clearing their reports, or null
     * when there are none; callers do the deleting.
     */
    private List<LogicalModel> deletePhysicalModelDependents(SqlPhysicalModel sqlphysicalModel) {
        List<LogicalModel> deletelogicalModels = null;
        List<IMetaObject> logicalModels;
        if (sqlphysicalModel != null) {
            logicalModels = metaObjectRepository.findByPhysicalMetaObject(sqlphysicalModel);
            if (CollectionUtils.isNotEmpty(logicalModels)) {
                deletelogicalModels = new ArrayList<>();
                for (IMetaObject lm : logicalModels) {
                    LogicalModel lmodel = (LogicalModel) lm;
                    deleteLogicalModelDependents(lmodel);
                    deletelogicalModels.add(lmodel);
                }
            }
        }

        return deletelogicalModels;

    }


    /**
     * With forceDelete, reports under every physical model's logical models are removed first; the
     * domain is deleted either way.
     */
    @Transactional
    public void deleteDomain(Long id, boolean forceDelete) throws Exception {
        Domain domain = (Domain) metaObjectRepository.getOne(id);
        if (domain != null) {
            if (forceDelete) {
                List<IPhysicalModel> physicalmodels = domain.getPhysicalModels();
                for (IPhysicalModel pm : physicalmodels) {
                    SqlPhysicalModel physicalModel = (SqlPhysicalModel) pm;
                    deletePhysicalModelDependents(physicalModel);
                }
            }
            deleteDomainEasily(domain);
        }
    }


    /**
     * Deletes the logical tables built on the physical table first, then the physical table.
     */
    @Transactional
    public void deletePhysicalTable(Long id) {
        SqlPhysicalTable sqlPhysicalTable = (SqlPhysicalTable) metaObjectRepository.getOne(id);
        if (sqlPhysicalTable != null) {
            deletePhysicalTableDependents(sqlPhysicalTable);
            metaObjectRepository.delete(sqlPhysicalTable);
        }

    }


    private void deletePhysicalTableDependents(SqlPhysicalTable sqlPhysicalTable) {
        List<IMetaObject> logicalTables;
        if (sqlPhysicalTable != null) {
            logicalTables = metaObjectRepository.findByPhysicalMetaObject(sqlPhysicalTable);
            for (IMetaObject logicalTable : logicalTables) {
                deleteLogicalTable(logicalTable.getId());
            }
        }
    }


    /**
     * Clears the dependents of every column, removes the dataset table and its physical table when
     * a DATA_NODE is present, then deletes the logical table.
     */
    @Transactional
    public void deleteLogicalTable(Long id) {
        LogicalTable logicalTable = (LogicalTable) metaObjectRepository.getOne(id);
        if (logicalTable != null) {
            List<LogicalColumn> logicalColumns = logicalTable.getLogicalColumns();
            for (LogicalColumn lc : logicalColumns) {
                deleteLogicalColumnDependents(lc);
            }
            //Delete the table from Database if the logical table has data node in it.
            if (logicalTable.getProperty("DATA_NODE") != null) {
                deletePhysicalTable(logicalTable, (DataNode) logicalTable.getProperty("DATA_NODE"));
            }
            metaObjectRepository.delete(logicalTable);
        }
    }


    /**
     * Drops the staging table (errors ignored), deletes uploaded data files for file nodes, and
     * deletes the physical table entity.
     */
    private void deletePhysicalTable(LogicalTable logicalTable, DataNode dataNode) {
        try {
            stagingDataService.dropTable(dataNode);
        } catch (Exception e) {
            //ignore
        }

        SqlPhysicalTable physicalTable = (SqlPhysicalTable) logicalTable.getPhysicalTable();
        if (dataNode instanceof FileNode) {
            List<DataFile> files = dataFileRepository.findByPhysicalTable(physicalTable);
            dataFileRepository.deleteAll(files);
        }


        metaObjectRepository.delete(physicalTable);

    }


	/**
	 * Clears what depends on a logical column without deleting it: report columns and conditions
	 * built on it, its place in every category under the model's business objects, and
	 * relationships using it. Returns true when relationships were removed, so the caller knows to
	 * save the model; a null column returns false.
	 */
	@Transactional
	public boolean deleteLogicalColumnDependents(LogicalColumn column) {
		boolean isSaveLogicalModel = false;
		if (column == null) {
			return isSaveLogicalModel;
		}
		// The logical model is two parents above the column.
		LogicalModel model = (LogicalModel) column.getParent().getParent();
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
			// A simple relationship with both columns set goes when either end column is this
			// column; any other relationship goes when either end table is the column's table.
			if (!logicalRelationship.isComplex() && logicalRelationship.getFromColumn() != null && logicalRelationship
					.getToColumn() != null) {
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
			relations.removeAll(relationsList);
			isSaveLogicalModel = true;
			logger.debug("Removed {} relationships buiuld on the column {}", relationsList.size(),
					column.getDefaultLocaleName());
		}
		return isSaveLogicalModel;
	}


	/**
	 * For each report column inheriting from the logical column, its conditions are deleted; the
	 * report column itself is deleted only when it had no conditions.
	 */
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


	/**
	 * Creates or updates a report template whose code is stored upper-case and must be unique per
	 * report: updates check the report's other templates, inserts check all of them. Example: code
	 * 'inv' is stored as 'INV' and clashes with an existing 'INV'.
	 */
	@Transactional
	public Template saveTemplate(TemplateDTO templatedto) throws TemplateCodeAlreadyExistException {
		Template template = null;
		Long templateId = templatedto.getId();
		List<Template> templateExist = null;
		if (templatedto.getId() != null && templatedto.getId() > 0) {
			// update case
			templateExist = templateRepository.findAllByReportIdAndCodeAndIdNot(templatedto.getReportId(),
					templatedto.getCode().toUpperCase(), templatedto.getId());
		} else {
			// Insert case
			templateExist = templateRepository.findAllByReportIdAndCode(templatedto.getReportId(),
					templatedto.getCode().toUpperCase());
		}

		if (templateExist != null && !templateExist.isEmpty()) {
			throw new TemplateCodeAlreadyExistException(
					"Short name already exists '" + templateExist.get(0).getCode() + "', Please enter different name.");
		}

		if (templateId != null && templateId > 0) {
			// update case
			template = templateRepository.getOne(templateId);
			// On update the file is replaced only when a non-empty upload is sent; an insert
			// always reads the upload.
			if (templatedto.getFileContents() != null && !templatedto.getFileContents().isEmpty()) {
				template.setFileContents(templatedto.getFileContents().getBytes());
				template.setFileName(templatedto.getFileContents().getOriginalFilename());
			}
			template.setName(templatedto.getName());
			template.setCode(templatedto.getCode().toUpperCase());
			template.setOutputType(templatedto.getOutputType());
			template.setDescription(templatedto.getDescription());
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
			template.setFileName(templatedto.getFileContents().getOriginalFilename());
			template.setFileContents(templatedto.getFileContents().getBytes());
			template.setReport((Report) metaObjectRepository.getOne(templatedto.getReportId()));
			template.setOutputType(templatedto.getOutputType());
			template = templateRepository.save(template);
		}
		return template;

	}


	/**
	 * Deletes each logical column built on the physical column after clearing its dependents, then
	 * the physical column.
	 */
	@Transactional
	public void deletePhysicalColumn(SqlPhysicalColumn sqlPhysicalColumn) {
		if (sqlPhysicalColumn != null) {
			List<IMetaObject> logicalColumns = metaObjectRepository.findByInheritedMetaObject(sqlPhysicalColumn);
			for (IMetaObject logicalColumn : logicalColumns) {
				LogicalColumn lc = (LogicalColumn) logicalColumn;
				deleteLogicalColumnDependents(lc);
				logger.debug("deleting logical column =>{}", lc);
				metaObjectRepository.delete(lc);
			}
			logger.debug("deleting physical column =>{}", sqlPhysicalColumn);
			metaObjectRepository.delete(sqlPhysicalColumn);
		}
	}


    /**
     * Transfers objects created by fromUserId to toUserId: all of them when items is empty,
     * otherwise only the listed ids. Folders also pass ownership to their whole subtree and become
     * root folders. The old user's report statistics are deleted at the end.
     */
    @Transactional
    public void changeOwnership(final Long fromUserId, final Long toUserId, final List<Long> items) {
        List<MetaObject> createdMetaObjects = null;

        if (CollectionUtils.isEmpty(items)) {
            createdMetaObjects = metaObjectRepository.findByCreatedBy(fromUserId);
        } else {
            createdMetaObjects = metaObjectRepository.findByCreatedByAndIdIn(fromUserId, items);
        }

        List<Long> sharedMetaObjects = metaObjectRepository.getSharedMetaObjectsByUser(fromUserId);
        // The users are loaded only when the old user has shared objects, because only then are
        // security rows rewritten.
        boolean hasSharedObjects = CollectionUtils.isNotEmpty(sharedMetaObjects);

        User fromUser = null, toUser = null;
        if (hasSharedObjects) {
			fromUser = userRepository.getOne(fromUserId);
			toUser = userRepository.getOne(toUserId);
			logger.debug("From user ==> {} , To User is ==> {}", fromUser, toUser);
		}

        for (MetaObject metaObject : createdMetaObjects) {
            if (hasSharedObjects) {
                Set<MetaObjectSecurity> users = metaObject.getMetaObjectSecurity();
                for (MetaObjectSecurity metaObjectSecurity : users) {
                    // User rows that name the old user are moved to the new user on each
                    // transferred object.
                    if (metaObjectSecurity.getUser() != null
                            && null != metaObjectSecurity.getUser().getId()
                            && metaObjectSecurity.getUser().getId().equals(fromUser.getId())) {
                        metaObjectSecurity.setUser(toUser);
                    }
                }
            }

			if (metaObject.getObjType() == MetaObjectType.FOLDER.getCode()) {
				changeFolderOwnership(toUserId, metaObject);
				metaObject.setParent(null);
			}

            metaObject.setCreatedBy(toUserId);
        }
        metaObjectRepository.saveAll(createdMetaObjects);
        cleanReportStats(fromUserId);
    }


    private void cleanReportStats(Long fromUserId) {
		logger.debug("deleting users report stats...");
		reportStatisticsRepository.deleteByUserId(fromUserId);
	}


    /**
     * Recursively sets the creator of every report and folder under the folder; children are saved
     * level by level.
     */
    private void changeFolderOwnership(Long toUserId, MetaObject metaObject) {
        if (metaObject != null) {
            List<Class> classes = new ArrayList<>();
            classes.add(Report.class);
            classes.add(Folder.class);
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


	/**
	 * Returns one parent-folder node per folder of the reports shared with the user, directly or
	 * via roles, each marked shared, leaf and not a drop target; excludeWidgetType skips one
	 * widget type.
	 */
	public List<INode> getFolderSharedReports(String excludeWidgetType) {
		User user = SecurityUtils.loggedInUser();
		List<INode> securedObjs = new ArrayList<>();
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
			if (excludeWidgetType != null && excludeWidgetType.equals(sharedNode.getWidgetType())) {
				continue;
			}
			sharedNode.setShared(true);
			Node topNode = getOnlyFolderHeirarchy(sharedNode, history);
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
	 * Returns the cached node for the shared report's parent folder or builds it; the report node
	 * itself is never attached.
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


	/**
	 * Concatenates reports shared directly and through roles; since a list is used, a report
	 * shared both ways appears twice.
	 */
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
				// Each entry is "categoryId~columnId", for example "42~15". Entries from nested
				// categories are added too, at any depth.
				logicalColIds.add(category.getId() + "~" + logicalColumn.getId());
			}
			if (category.getCategories() != null) {
				// Nested results are split and rejoined from their first two parts, so each keeps
				// its own category id.
				for (String logicalColumn : getLogicalColumnIdsFromCategory(category.getCategories())) {
					String[] SArr = logicalColumn.split("~");
					logicalColIds.add(SArr[0] + "~" + SArr[1]);
				}
			}

		}
		return logicalColIds;
	}


	/**
	 * Expands removed columns and categories into 'categoryId~columnId' pairs and finds the report
	 * columns built on each. A removed category (key equal to value) contributes its columns and
	 * those of all nested categories; a removed column contributes one pair, e.g. {15→42} gives
	 * '42~15'. Pairs with no report columns are left out of the result.
	 */
	private HashMap<String, List<Long>> findReportColOnCategoryCol(HashMap<Long, Long> modLogicalCols) {
		List<String> logicalColIds = new ArrayList<String>();
		Category categoryMain = null;
		HashMap<String, List<Long>> result = new HashMap<>();
		List<MetaObjectDTO> metaList = null;
		List<Long> logColList = null;
		for (Map.Entry<Long, Long> e : modLogicalCols.entrySet()) {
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
			if (!CollectionUtils.isEmpty(logColList)) {
				result.put(SArr[0] + "~" + SArr[1], logColList);
			}
		}
		logger.debug("Fetching -> No of report columns size:{}", result.size());
		return result;
	}


	/**
	 * Deletes the conditions of each listed report column, or the report column itself when it has
	 * none. An error stops the loop and its message is returned instead of 'success'.
	 */
	@Transactional
	private String deleteReportColBasedonLogicalCol(HashMap<String, List<Long>> modLogicalCols) {
		String result = "success";
		logger.debug("Deleting -> No of logical columns:{}", modLogicalCols.size());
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
	 * Models one physical table into a new logical model with one logical table (a column per
	 * physical column), a business object with a security row for the logged-in user, and one
	 * category holding all the logical columns. A duplicate model name rejects the call; objects
	 * are saved parent first and saved again after children are added.
	 */
	public void createBusinessObjectFromSQLTable(Long physicalTableId)
			throws NameAlreadyExistException, MetaObjectNotFoundException {
		SqlPhysicalTable sqlTable = (SqlPhysicalTable) metaObjectRepository.getOne(physicalTableId);

		if (sqlTable != null) {
			logger.debug("Creating LogicalModel for " + sqlTable.getName());
			SqlPhysicalModel sqlModel = (SqlPhysicalModel) sqlTable.getPhysicalModel();
			Domain domain = sqlModel.getDomain();

			LogicalModel logicalModel = new LogicalModel();
			logicalModel.setDomain(domain);
			logicalModel.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			logicalModel.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());
			logicalModel.setPhysicalModel(sqlModel);

			if (isNameExists(-1L, logicalModel.getDefaultLocaleName(), MetaObjectType.LOGICAL_MODEL.getCode(),
					logicalModel.getParent().getId())) {
				logger.debug("LogicalModel already exists with name : " + sqlTable.getName());
				throw new NameAlreadyExistException("Logical model already exists with name ");
			}

			logicalModel = metaObjectRepository.save(logicalModel);
			logger.debug("logicalModel saved.");

			domain.addLogicalModel(logicalModel);
			domain = metaObjectRepository.save(domain);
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
			logicalTable = metaObjectRepository.save(logicalTable);
			logger.debug("logicalTable saved.");
			logicalModel.addLogicalTable(logicalTable);

			logger.debug("Creating business Object for " + sqlTable.getName());
			Category businessObject = new Category(logicalModel);
			businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
			businessObject.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			businessObject.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());
			businessObject = metaObjectRepository.save(businessObject);

			User loggedInUser = SecurityUtils.loggedInUser();
			Set<MetaObjectSecurity> securedUsers = new HashSet<>();
			// The only security row names the logged-in user and gets no access value.
			MetaObjectSecurity security = new MetaObjectSecurity();
			security.setUser(loggedInUser);
			security.setMetaObject(businessObject);
			securedUsers.add(security);
			logger.debug("Adding BO security for :" + loggedInUser.getLogin());
			businessObject.setMetaObjectSecurity(securedUsers);

			businessObject = metaObjectRepository.save(businessObject);
			logger.debug("businessObject saved.");

			logger.debug("Creating Category for " + sqlTable.getName());
			Category category = new Category(businessObject);
			category.setCategoryType(CategoryType.CATEGORY);
			category.setDefaultLocaleName(sqlTable.getDefaultLocaleName());
			category.setDefaultLocaleDescription(sqlTable.getDefaultLocaleDescription());
			// The category takes the logical table's column list.
			category.setLogicalColumns(logicalTable.getLogicalColumns());
			category = metaObjectRepository.save(category);
			logger.debug("category saved.");

			businessObject.addCategory(category);
			businessObject = metaObjectRepository.save(businessObject);
			logicalModel.addCategory(businessObject);
			logicalModel = metaObjectRepository.save(logicalModel);
			logger.debug("Creating Business Object Completed");
		} else {
			logger.debug("Physical Table cannot be found with id : " + physicalTableId);
			throw new MetaObjectNotFoundException("Physical Table cannot be found");
		}
	}


    /**
     * hasSecurity for the object; a null object or any failure gives false.
     */
    public boolean getBusinessObjectSecurity(MetaObject businessObject) {
        boolean boSecurity = false;
        try {
            if (businessObject != null) {
                boSecurity = hasSecurity(businessObject.getId());
            }
        } catch (Exception e) {
            logger.debug("Error when getting business object security");
        }
        return boSecurity;
    }


    /**
     * Builds a FINANCE report from the DTO without saving it. An existing id loads the report and
     * a new upload replaces the template file name; otherwise a new report in the folder takes the
     * uploaded file's name. Job class and schedule xtype are fixed values.
     */
    public Report convertFinanceObjectToReport(FinanceReportDTO financeReportDTO) {
        Report report = null;
        if (financeReportDTO.getId() != null) {
            report = (Report) metaObjectRepository.getOne(financeReportDTO.getId());
            if (financeReportDTO.getTemplateFileContents() != null && !financeReportDTO.getTemplateFileContents().isEmpty()) {
                report.setProperty("templateFileName", financeReportDTO.getTemplateFileContents().getOriginalFilename());
            }
        }
        if (report == null) {
            MetaObject folder = metaObjectRepository.getOne(financeReportDTO.getFolderId());
            report = new Report(folder);
            report.setProperty("templateFileName", financeReportDTO.getTemplateFileContents().getOriginalFilename());
        }
        report.setProperty("cubes", financeReportDTO.getCubes());
        report.setDefaultLocaleName(financeReportDTO.getName());
        report.setDefaultLocaleDescription(financeReportDTO.getDescription());
        report.setProperty("password", financeReportDTO.getPassword());
        report.setProperty("JOB_PARAMS", financeReportDTO.getParameters());
        report.setProperty("JOB_CLASS", "com.mivirel.reporting.cpm.job.FinanceReportRunJob");
        report.setProperty("SCHEDULE_XTYPE", "cpm-job-financereportjob");
        report.setReportType("FINANCE");
        return report;
    }


    /**
     * Writes the uploaded template to '<repository location><reportId>.xlsx' with no separator
     * added, e.g. location '/data/cpm/' and id 7 give '/data/cpm/7.xlsx'. Empty uploads are
     * skipped and write errors only logged.
     */
    private void saveFinanceTemplateToFileSystem(Long reportId, FinanceReportDTO financeReportDto) {
        String financeTemplatePath = reportingProperties.getCPMRepositoryLocation() + reportId + ".xlsx";
        logger.debug("finance template path : {}", financeTemplatePath);
        if (financeReportDto.getTemplateFileContents() == null || financeReportDto.getTemplateFileContents().isEmpty()) {
            return;
        }
        File templateFile = new File(financeTemplatePath);
        try {
            financeReportDto.getTemplateFileContents().transferTo(templateFile);
        } catch (IllegalStateException | IOException e) {
            logger.error("Error while saving finance report template to file system :", e);
        }
    }


    /**
     * Builds a CUSTOM report from the DTO without saving it.
     */
    public Report convertCustomObjectToReport(CustomJobOrReportDTO customJobOrReportDTO, Long oldReportId) {
        Report report = null;
        if (customJobOrReportDTO.getId() != null) {
            report = (Report) metaObjectRepository.getOne(customJobOrReportDTO.getId());
        }
        if (report == null) {
            MetaObject folder = metaObjectRepository.getOne(customJobOrReportDTO.getFolderId());
            report = new Report(folder);
        }
        // When copying from oldReportId, the authorization key and application short name carry
        // over; with an authorization key, the program short name is the old PROGRAM_SHORT_NAME
        // or, failing that, the old report's object key.
        if (oldReportId != null) {
            Report copyReport = (Report) metaObjectRepository.getOne(oldReportId);
            report.setProperty("AUTH_KEY", copyReport.getProperty("AUTH_KEY"));
            report.setProperty("APPL_SHORT_NAME", copyReport.getProperty("APPL_SHORT_NAME"));
            if (copyReport.getProperty("AUTH_KEY") != null) {

                String programShortName = copyReport.getObjectKey();
                if (copyReport.getProperty("PROGRAM_SHORT_NAME") != null) {
                    programShortName = (String)copyReport.getProperty("PROGRAM_SHORT_NAME");
                }
                report.setProperty("PROGRAM_SHORT_NAME", programShortName);
            }
        }
        report.setDefaultLocaleName(customJobOrReportDTO.getName());
        report.setDefaultLocaleDescription(customJobOrReportDTO.getDescription());
        report.setProperty("JOB_CLASS", customJobOrReportDTO.getJobClass());
        report.setProperty("JOB_PARAMS", customJobOrReportDTO.getParameters());
        report.setProperty("JOB_CONFIG", customJobOrReportDTO.getConfig());
        report.setProperty("JOB_OUTPUT_TYPE", customJobOrReportDTO.getOutputType());
        report.setProperty("SCHEDULE_XTYPE", "custom-job");
        // The concurrent-program flag is only set here when the DTO asks for it, never cleared.
        if (customJobOrReportDTO.getOracleConcProgram() != null && customJobOrReportDTO.getOracleConcProgram().equals(Boolean.TRUE)) {
            report.setProperty("ORACLE_CONC_PROGRAM", Boolean.TRUE);
        }
        report.setReportType("CUSTOM");
        return report;
    }


    /**
     * Reverse of convertFinanceObjectToReport for the edit form.
     */
    public FinanceReportDTO convertReportToFinanceObject(Report report) {
        FinanceReportDTO financeReportDTO = new FinanceReportDTO();
        financeReportDTO.setId(report.getId());
        financeReportDTO.setName(report.getDefaultLocaleName());
        financeReportDTO.setFolderId(report.getFolder().getId());
        financeReportDTO.setDescription(report.getDefaultLocaleDescription());
        financeReportDTO.setPassword((String) report.getProperty("password"));
        financeReportDTO.setParameters((List) report.getProperty("JOB_PARAMS"));
        financeReportDTO.setXtype((String) report.getProperty("SCHEDULE_XTYPE"));
        financeReportDTO.setTemplateFileName((String) report.getProperty("templateFileName"));
        financeReportDTO.setCubes((List) report.getProperty("cubes"));
        financeReportDTO.setJobClass((String) report.getProperty("JOB_CLASS"));
        return financeReportDTO;
    }


    /**
     * Reverse of convertCustomObjectToReport; any stored value of the concurrent-program property
     * reads as true.
     */
    public CustomJobOrReportDTO convertReportToCustomObject(Report report) {
        CustomJobOrReportDTO customJobOrReportDTO = new CustomJobOrReportDTO();
        customJobOrReportDTO.setId(report.getId());
        customJobOrReportDTO.setName(report.getDefaultLocaleName());
        customJobOrReportDTO.setFolderId(report.getFolder().getId());
        customJobOrReportDTO.setDescription(report.getDefaultLocaleDescription());
        customJobOrReportDTO.setConfig((String) report.getProperty("JOB_CONFIG"));
        customJobOrReportDTO.setJobClass((String) report.getProperty("JOB_CLASS"));
        customJobOrReportDTO.setParameters((List) report.getProperty("JOB_PARAMS"));
        customJobOrReportDTO.setOutputType((String) report.getProperty("JOB_OUTPUT_TYPE"));
        customJobOrReportDTO.setXtype((String) report.getProperty("SCHEDULE_XTYPE"));
        if (report.getProperty("ORACLE_CONC_PROGRAM") != null )  {
            customJobOrReportDTO.setOracleConcProgram(Boolean.TRUE);
        }
        return customJobOrReportDTO;
    }


    /**
     * Builds or updates a ConcurrentJob without saving it. 'PLUGIN' jobs keep the client xtype and
     * plugin config; every other job type becomes CUSTOM with the fixed 'custom-job' xtype.
     */
    public ConcurrentJob convertCustomObjectToJob(CustomJobOrReportDTO customJobOrReportDTO) {
        ConcurrentJob job = null;
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            job = (ConcurrentJob) this.metaObjectRepository.getOne(customJobOrReportDTO.getId());
        }
        if (job == null) {
            job = new ConcurrentJob();
        }
        job.setDefaultLocaleName(customJobOrReportDTO.getName());
        job.setDefaultLocaleDescription(customJobOrReportDTO.getDescription());

        job.setJobClass(customJobOrReportDTO.getJobClass());

        if ("PLUGIN".equals(customJobOrReportDTO.getJobType())) {
            job.setJobType(JobType.PLUGIN);
            job.setJobXtype(customJobOrReportDTO.getXtype());
            job.setProperty("PLUGIN_CONFIG", customJobOrReportDTO.getPluginConfig());

        } else {
            job.setJobType(JobType.CUSTOM);
            job.setJobXtype("custom-job");
        }

        job.setProperty("JOB_PARAMS", customJobOrReportDTO.getParameters());
        job.setProperty("JOB_CONFIG", customJobOrReportDTO.getConfig());

        return job;
    }


    public CustomJobOrReportDTO convertJobToCustomObject(ConcurrentJob job) {
        CustomJobOrReportDTO customJobOrReportDTO = new CustomJobOrReportDTO();
        customJobOrReportDTO.setId(job.getId());
        customJobOrReportDTO.setName(job.getDefaultLocaleName());
        customJobOrReportDTO.setDescription(job.getDefaultLocaleDescription());
        customJobOrReportDTO.setJobClass(job.getJobClass());
        customJobOrReportDTO.setConfig((String) job.getProperty("JOB_CONFIG"));
        customJobOrReportDTO.setParameters((List) job.getProperty("JOB_PARAMS"));
        customJobOrReportDTO.setOutputType((String) job.getProperty("JOB_OUTPUT_TYPE"));

        customJobOrReportDTO.setXtype(job.getJobXtype());
        customJobOrReportDTO.setJobConfigurationXtype(job.getJobConfigurationXtype());

        customJobOrReportDTO.setJobType(job.getJobType().getType());

        // Plugin jobs get an empty PLUGIN_CONFIG when it is missing; a 'plugin_id' entry, parsed
        // as a long, names the plugin object whose name is returned.
        if (job.getJobType() == JobType.PLUGIN) {
            if (!job.isPropertyExist("PLUGIN_CONFIG")) {
                job.setProperty("PLUGIN_CONFIG", new HashMap<String, String>());
            }

            Map<String, String> plugin_config = (Map<String, String>) job.getProperty("PLUGIN_CONFIG");
            customJobOrReportDTO.setPluginConfig(plugin_config);

            if (plugin_config.containsKey("plugin_id")) {
                long l_plugin_id = Long.parseLong(plugin_config.get("plugin_id"));

                MetaObject meta_plugin = this.metaObjectRepository.getOne(Long.valueOf(l_plugin_id));
                customJobOrReportDTO.setPluginName(meta_plugin.getDefaultLocaleName());
            }
        }
        if (job.getProperty("ORACLE_CONC_PROGRAM") != null)  {
            customJobOrReportDTO.setOracleConcProgram(Boolean.TRUE);
        }
        return customJobOrReportDTO;
    }


    /**
     * Saves a custom report and audits it as an update when the DTO has a positive id, as a
     * creation otherwise; the old name and description are read first for the update entry.
     */
    public Report saveCustomReport(CustomJobOrReportDTO customJobOrReportDTO, Long oldReportId) {
        Report oldReport = new Report();
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            Report report = (Report) metaObjectRepository.getOne(customJobOrReportDTO.getId());
            oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
            oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
        }
        Report report = convertCustomObjectToReport(customJobOrReportDTO, oldReportId);
        report = metaObjectRepository.save(report);
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "custom report updated",
                    AuditChangeType.UPDATE, oldReport, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        } else {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "custom report created",
                    AuditChangeType.INSERT, null, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        }
        return report;
    }


    /**
     * Same flow as saveCustomReport; the report is saved before the template is written because
     * the file name uses the saved id.
     */
    public Report saveFinanceReport(FinanceReportDTO financeReportDTO) {
        Report oldReport = new Report();
        if (financeReportDTO.getId() != null && financeReportDTO.getId() > 0) {
            Report report = (Report) metaObjectRepository.getOne(financeReportDTO.getId());
            oldReport.setDefaultLocaleName(report.getName().getDefaultLocaleString());
            oldReport.setDefaultLocaleDescription(report.getDescription().getDefaultLocaleString());
        }
        Report report = convertFinanceObjectToReport(financeReportDTO);
        report = metaObjectRepository.save(report);
        saveFinanceTemplateToFileSystem(report.getId(), financeReportDTO);
        if (financeReportDTO.getId() != null && financeReportDTO.getId() > 0) {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "finance report updated",
                    AuditChangeType.UPDATE, oldReport, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        } else {
            EventContext context = new ReportAuditTranslator(AuditActionType.REPORT, "finance report created",
                    AuditChangeType.INSERT, null, report).getContext();
            AuditEventBuilder builder = new AuditEventBuilder(context);
            auditEventRegister.register(builder);
        }
        return report;
    }


    /**
     * Deep-copies the stored job before convertCustomObjectToJob changes the same entity, so the
     * audit entry can compare old and new; if copying fails the save is audited as a creation. The
     * job is registered with concurrentJobService before the save and the audit entry after it.
     */
    @Transactional
    public ConcurrentJob saveCustomJob(CustomJobOrReportDTO customJobOrReportDTO) throws ClassNotFoundException {
        ConcurrentJob oldJob = null;
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() > 0) {
            try {
                oldJob = (ConcurrentJob) SerializableUtils.deepCopy(metaObjectRepository.getOne(customJobOrReportDTO.getId()));
            } catch (Exception e) {
                logger.debug("Copying Job failed.", e);
            }
        }
        EventContext context = null;
        ConcurrentJob job = convertCustomObjectToJob(customJobOrReportDTO);
        if (job.getId() != null && job.getId() > 0 && oldJob != null) {
            context = new JobAuditTranslator(AuditActionType.JOB, oldJob.getJobClass() + " type job updated",
                    AuditChangeType.UPDATE, oldJob, job).getContext();
        } else {
            context = new JobAuditTranslator(AuditActionType.JOB, job.getJobClass() + " type job created",
                    AuditChangeType.INSERT, null, job).getContext();
        }
        AuditEventBuilder builder = new AuditEventBuilder(context);
        concurrentJobService.addConcurrentJob(job);
        job = metaObjectRepository.save(job);
        auditEventRegister.register(builder);
        return job;
    }


    /**
     * Creates or updates a domain or dataset; a negative DTO id means new. For existing domains
     * the dataset flag comes from the stored domain type. A new dataset also gets a staging
     * physical model, a logical model, a random 'DS_' table name, a live business object and a
     * DATA_NODE. The audit entry is registered before the first save.
     */
    @Transactional
    public Domain saveDomain(MetaObjectDTO metaObjectDTO, boolean isDataSet) throws UnAuthorizedOrbitActionException {

        Domain domain = null;
        Domain oldAuditDomain = null;

        boolean newDomain = false;
        if (metaObjectDTO.getId() < 0) {
            domain = createNewDomain();
            newDomain = true;
        } else {
            domain = (Domain) metaObjectRepository.getOne(metaObjectDTO.getId());
            isDataSet = domain.getDomainType().getCode().equals(DomainType.DATASET.getCode());
            oldAuditDomain = new Domain();
            oldAuditDomain.getName().setDefaultLocaleString(domain.getName().getDefaultLocaleString());
            oldAuditDomain.getDescription().setDefaultLocaleString(domain.getDescription().getDefaultLocaleString());

            if (isDataSet) {

                // live domain
                LogicalModel mainLogicalModel = domain.findLogicalModel((String) domain.getProperty("MAIN_LOGICAL_MODEL_KEY"));
                // The live business object is named '<name>(Live)' and the published one '<name>',
                // both from the new DTO name.
                if (mainLogicalModel != null) {
                    Category bo = mainLogicalModel.getCategories().get(0);
                    if (bo != null) {
                        bo.setName(new LocalizedString("en", metaObjectDTO.getName() + "(Live)"));
                    }
                }

                // published domain
                if (domain.getProperty("DATASET_LOGICAL_MODEL_KEY") != null) {
                    LogicalModel datasetLogicalModel = domain.findLogicalModel((String) domain.getProperty("DATASET_LOGICAL_MODEL_KEY"));

                    if (datasetLogicalModel != null) {
                        Category bo = datasetLogicalModel.getCategories().get(0);
                        if (bo != null) {
                            bo.setName(new LocalizedString("en", metaObjectDTO.getName()));
                        }
                    }
                }

            }
        }
        domain.getName().setDefaultLocaleString(metaObjectDTO.getName());
        domain.getDescription().setDefaultLocaleString(metaObjectDTO.getDescription());

        if (isDataSet) {
            domain.setDomainType(DomainType.DATASET);
        }

        String auditNote = "";
        if (newDomain) {
            if (isDataSet) {
                auditNote = "New DataSet Added";

            } else {
                auditNote = "New Domain Added";
            }
        } else {
            if (isDataSet) {
                auditNote = "Existing DataSet updated";
            } else {
                auditNote = "Existing Domain updated";
            }
        }
        EventContext auditContext = new DomainAuditTranslator(isDataSet ? AuditActionType.DATASET : AuditActionType.DOMAIN, auditNote, newDomain ? AuditChangeType.INSERT : AuditChangeType.UPDATE, oldAuditDomain, domain).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(auditContext);
        auditEventRegister.register(builder);

        domain = metaObjectRepository.save(domain);

        if (isDataSet && newDomain) {
            // The tenant's staging datasource is found by key, then by the per-tenant key, and is
            // otherwise copied from the default tenant; the tenant's key is then pointed at the
            // one found.
            String stagingDataSourceKey = SecurityUtils.getUserTenant().getStagingDatasourceKey();
            SqlDataSource stagingDataSource = null;
            if (stagingDataSourceKey != null) { // If admin configured datasource
                stagingDataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDataSourceKey);
                if (stagingDataSource == null) {
                    // A per-tenant copy uses '<key>_<tenantId>', e.g. 'STG_3' for key 'STG' and
                    // tenant 3, the key copyStagingDataSourceToCurrentTenant gives its copy.
                    stagingDataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDataSourceKey + "_" + SecurityUtils.getUserTenant().getId());
                    if (stagingDataSource == null) {
                        stagingDataSource = copyStagingDataSourceToCurrentTenant(stagingDataSourceKey);
                    }
                }
                if (stagingDataSource != null) {
                    SecurityUtils.getUserTenant().setStagingDatasourceKey(stagingDataSource.getObjectKey());
                }

            }
            // Without a configured key the new dataset domain is deleted again and the call fails
            // with a RuntimeException naming the tenant.
            if (!StringUtils.isNotBlank(stagingDataSourceKey)) {
                if (newDomain) {
                    metaObjectRepository.delete(domain);
                }
                throw new RuntimeException("Staging datasource is not configured for current tenant=>" + SecurityUtils.getUserTenant().getName());
            }
            // The user's LOCALE setting, defaulting to 'en', is the locale of all names created
            // below.
            String locale = (String) SecurityUtils.loggedInUser().getSettings().get("LOCALE");
            if (locale == null) {
                locale = "en";
            }
            SqlPhysicalModel physicalModel = new SqlPhysicalModel();
            String physicalModelName = null;
            if (stagingDataSource != null) {
                physicalModelName = Util.beautifyName(stagingDataSource.getDefaultLocaleName());
            }
            physicalModel.setName(new LocalizedString(locale, Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName));
            physicalModel.setDatasource(stagingDataSource);
            physicalModel.setDomain(domain);
            physicalModel = metaObjectRepository.save(physicalModel);

            domain.addPhysicalModel(physicalModel);


            LogicalModel logicalModel = new LogicalModel();
            logicalModel.setName(new LocalizedString(locale, Util.getLogicalModelIdPrefix().toUpperCase() + " " + Util.beautifyName(metaObjectDTO.getName())));
            logicalModel.setDomain(domain);
            logicalModel.setPhysicalModel(physicalModel);
            logicalModel = metaObjectRepository.save(logicalModel);

            domain.addLogicalModel(logicalModel);
            domain.setProperty("MAIN_LOGICAL_MODEL_KEY",logicalModel.getObjectKey());

            // The table name is 'DS_' plus 17 random letters and digits, upper-cased, 20
            // characters in all.
            String datasetTableName = String.format("%s%s", "DS_", RandomStringUtils.randomAlphanumeric(17).toUpperCase());
            domain.setProperty("DATASET_TABLE_NAME",datasetTableName);

            logger.debug("datasetTableName=>{}",datasetTableName);
            logger.debug("Saved and added logical model={},key={}", logicalModel.getDefaultLocaleName(), logicalModel.getObjectKey());

            Category businessObject = new Category(logicalModel);
            businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
            businessObject.setName(new LocalizedString(locale, metaObjectDTO.getName() + "(Live)"));
            businessObject.setDescription(new LocalizedString(locale, metaObjectDTO.getDescription()));
            businessObject = metaObjectRepository.save(businessObject);
            logger.debug("Added business object with the name=>{} with user security", metaObjectDTO.getName());
            DataNode dataNode = new DataNode(metaObjectDTO.getName(), metaObjectDTO.getDescription());
            dataNode.setConnectorType("sql");
            dataNode.setModified(false);
            dataNode.setTableName(datasetTableName);
            DataNode node = (DataNode) domain.getProperty("DATA_NODE");
            // The new node's merge-SQL settings are checked against any node already on the
            // domain.
            if (getDatasetDeveloperSecurity(node, dataNode) == false) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            domain.setProperty("DATA_NODE", dataNode);
            domain = metaObjectRepository.save(domain);
        }
        return domain;
    }


	/**
	 * Copies the data source from different organization to current organization. Used by staging area.
	 * @param stagingDBKey
	 * @return
	 */
	@Transactional
	public SqlDataSource copyStagingDataSourceToCurrentTenant(String stagingDBKey) {

		Tenant currentTenant = SecurityUtils.getUserTenant();

		// The source datasource is read through the default tenant's entity manager, while the
		// copy is saved with metaObjectRepository.
		EntityManager em = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, SecurityUtils.DEFAULT_TENANT_ID);
		try {
			Query sqlDataSourceQuery = em.createQuery("Select s from SqlDataSource s where s.objectKey = :objKey");
			sqlDataSourceQuery.setParameter("objKey", stagingDBKey);
			SqlDataSource sqlDataSource = null;
			// The query runs twice: once for the emptiness test, once to read the first row.
			if ( ! sqlDataSourceQuery.getResultList().isEmpty()) {
				sqlDataSource = (SqlDataSource) sqlDataSourceQuery.getResultList().get(0);
			}

			if (sqlDataSource != null) {

				SqlDataSource newSqlDataSource = new SqlDataSource();
				newSqlDataSource.setAttrs(sqlDataSource.getAttrs());
				newSqlDataSource.setChildProperties(sqlDataSource.getChildProperties());
				newSqlDataSource.setCreatedBy(SecurityUtils.loggedInUser().getId());
				newSqlDataSource.setProperty("STAGING", "Y");
				newSqlDataSource.setDefaultLocaleName(sqlDataSource.getDefaultLocaleName() + "(Staging datasource)");
				newSqlDataSource.setDefaultLocaleDescription("Staging datasource copied from ORBIT organization unit.");
				// The copy's key is the source key plus '_' and the tenant id, the key saveDomain
				// looks up second.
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
				newSqlDataSource = metaObjectRepository.save(newSqlDataSource);

				logger.debug("Copied staging datasource from orbit tenant.");

				return newSqlDataSource;
			}

			return null;

		} catch (Exception e) {
			logger.error("Error when copying datasource from another tenant. {}", e);
			return null;
		} finally {
			try {em.close();} catch (Exception ignore) {}
		}
	}


	/**
	 * Creates the data set model from the domain
	 *
	 * @param domain
	 * @param logicalModelKey
	 */
	public void createDataSetModel(Domain domain, String logicalModelKey) {

		if (StringUtils.isNotBlank(logicalModelKey)) {
			LogicalModel logicalModel = domain.findLogicalModel(logicalModelKey);
			try {
				if (logicalModel != null) {
					// Both steps need at least one logical table; errors are logged and swallowed,
					// so a failed refresh leaves the domain as it is.
					if (!logicalModel.getLogicalTables().isEmpty()) {
						// create dataset model
						refreshDatasetService.generateDatasetModel(logicalModel);
						logger.debug("Dataset model created successfully");
						// create dataset
						refreshDatasetService.refreshDataSet(logicalModel, null);
						logger.debug("Dataset is generated successfully.");
					}
				}
			} catch (Exception e) {
				logger.error("Failed to create dataset business object. Error=>", e);
			}
		}

	}


	/**
	 * Creates view and returns name of the view
	 *
	 * @param sqlDataSource
	 * @param query
	 * @return
	 */
	private String createViewWithQuery(SqlDataSource sqlDataSource, String query) {
		// The view name is 'STAGE_' plus 14 random letters and digits, upper-cased. Returns null
		// when creation fails; statement and connection are closed quietly in every case.
		String viewName = String.format("%s%s", "STAGE_", RandomStringUtils.randomAlphanumeric(14)).toUpperCase();
		Statement stmt = null;
		Connection conn = null;
		try {
			conn = userDataSourceManager.getPooledConnection(sqlDataSource);
			stmt = conn.createStatement();
			stmt.execute("CREATE VIEW " + viewName + " AS " + query);
			logger.debug("View created successfully. View Name=>{}", viewName);
		} catch (Exception e) {
			logger.error("Error when creating view=>{}, ERROR=>{}", viewName, e.toString());
			return null;
		} finally {
			DbUtils.closeQuietly(stmt);
			DbUtils.closeQuietly(conn);
		}

		return viewName;
	}


	public List<MetaObjectDTO> findAllDatasets(Long userId) {
		return null;
	}


	/**
	 * Save cubify model for the logical model.
	 *
	 * @param logicalModel
	 * @param datasetCubifyModelDTO
	 * @return
	 */
	@Transactional
	public LogicalModel saveCubifyModel(LogicalModel logicalModel, DatasetCubifyModelDTO datasetCubifyModelDTO) {
		// Stores the DTO as the CUBIFY_MODEL property and returns the saved model.
		logicalModel.setProperty("CUBIFY_MODEL", datasetCubifyModelDTO);
		logicalModel = metaObjectRepository.save(logicalModel);
		return logicalModel;
	}


	/**
	 * Deletes the domain.
	 *
	 * @param domain
	 * @throws Exception
	 */
	private void deleteDomainEasily(Domain domain) throws Exception {
		metaObjectRepository.delete(domain);
	}


	@Transactional
	public void deleteMetaObject(Long id) throws Exception {
		// Deletes by id with no cleanup of dependents.
		metaObjectRepository.deleteById(id);
	}


	/**
	 * Returns the objects under parentId shared with the user directly or through own or group
	 * roles, each once by Node equality and marked shared; the order is not defined.
	 */
	public List<INode> getSharedChildren(Long parentId)
    {
        logger.debug("Started shared reports root node");

        User user = SecurityUtils.loggedInUser();

        List<INode> securedObjs = new ArrayList<>();

        Long userId = user.getId();

        List<Long> roleIds = new ArrayList<>();

        Set<Role> userRoles = user.getRoles();

        for (Role role : userRoles)
        {
            roleIds.add(role.getId());
        }

        Set<Group> userGroups = user.getGroups();
        for (Group group : userGroups)
        {
            Set<Role> groupRoles = group.getRoles();
            for(Role role : groupRoles)
            {
                roleIds.add(role.getId());
            }

        }

        List<INode> sharedNodesByUser = metaObjectRepository.findSharedMetaObjectsByUser(userId, parentId);

        Set<INode> sharedNodes = new HashSet<>();

        if(CollectionUtils.isNotEmpty(sharedNodesByUser))
        {
            sharedNodes.addAll(sharedNodesByUser);
        }

        List<INode> sharedNodesByRoles = null;

        if(CollectionUtils.isNotEmpty(roleIds))
        {
            sharedNodesByRoles = metaObjectRepository.findSharedMetaObjectsByRoles(userId, roleIds, parentId);


            for(INode iNode : sharedNodesByRoles)
            {
                Node node = (Node)iNode;

                if(!sharedNodes.contains(node))
                {
                    sharedNodes.add(node);
                }
            }
        }

        for (INode node : sharedNodes)
        {
            Node sharedNode = (Node) node;
            sharedNode.setShared(true);
            securedObjs.add(sharedNode);
        }



        return securedObjs;
    }




    /**
     * Builds top-level shared folder nodes for reports shared with the user: each report's folder
     * chain comes from getFoldersHeirarchy, the top node gets its creator's login as owner, and
     * equal top nodes replace each other so each appears once.
     */
    public List<INode> getSharedFolders()
    {
        logger.debug("Started shared reports root node");

        User user = SecurityUtils.loggedInUser();

        List<INode> securedObjs = new ArrayList<>();

        Long userId = user.getId();

        List<Long> roleIds = new ArrayList<>();

        Set<Role> userRoles = user.getRoles();

        for (Role role : userRoles)
        {
            roleIds.add(role.getId());
        }

        Set<Group> userGroups = user.getGroups();
        for (Group group : userGroups)
        {
            Set<Role> groupRoles = group.getRoles();
            for(Role role : groupRoles)
            {
                roleIds.add(role.getId());
            }

        }

        List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsByUser(userId);

        Set<INode> sharedNodes = new HashSet<>();

        if(CollectionUtils.isNotEmpty(sharedNodesByUser))
        {
            sharedNodes.addAll(sharedNodesByUser);
        }

        List<INode> sharedNodesByRoles = null;

        if(CollectionUtils.isNotEmpty(roleIds))
        {
            sharedNodesByRoles = metaObjectRepository.findSharedReportsByRoles(userId, roleIds);


            for(INode iNode : sharedNodesByRoles)
            {
                Node node = (Node)iNode;

                if(!sharedNodes.contains(node))
                {
                    sharedNodes.add(node);
                }
            }
        }

        logger.debug("Got all the shared reports");
        Map<Long, INode> history = new HashMap<>();
        Map<Long, Folder> availFolders = new HashMap<>();
        for (INode node : sharedNodes)
        {
            Node sharedNode = (Node) node;
            sharedNode.setShared(true);
            sharedNode.setAllowDrag(false);
            sharedNode.setAllowDrop(false);
            Node topNode = getFoldersHeirarchy(sharedNode, history, availFolders);
            // The owner shown is the login of the user who created the top folder.
            User createdByUser = userRepository.getOne(topNode.getCreatedBy());
            topNode.setOwner(createdByUser.getLogin());

            int index = securedObjs.indexOf(topNode);
            if(index >= 0)
            {
                securedObjs.set(index, topNode);
            }
            else
            {
                securedObjs.add(topNode);
            }
        }

        logger.debug("After shared folder hierarchy is build.");


        return securedObjs;
    }


    /**
     * Like getFolderHeirarchy but builds folder nodes only; the shared node is never attached.
     * Returns the topmost folder node reachable through history, or builds and caches missing
     * ancestors up to the root.
     */
    private Node getFoldersHeirarchy(Node sharedNode, Map<Long, INode> history, Map<Long, Folder> availFolders)
    {

        Node parentFolder = (Node)history.get(sharedNode.getLongParentId());

        boolean isParentAvailable = true;

        if(parentFolder != null)
        {
            while (isParentAvailable)
            {
                Folder grandParent = availFolders.get(parentFolder.getLongId());
                if(grandParent == null) {
                    grandParent = folderRepository.getOne(parentFolder.getLongId());
                    availFolders.put(parentFolder.getLongId(), grandParent);
                }
                if(grandParent.getParent() == null)
                {
                    isParentAvailable = false;
                    return parentFolder;
                }
                else
                {
                    Node grandParentFolder = (Node)history.get(grandParent.getParent().getId());

                    sharedNode = parentFolder;
                    parentFolder = grandParentFolder;

                    if(grandParentFolder == null)
                    {
                        isParentAvailable = false;
                    }
                    else
                    {
                        grandParent = folderRepository.getOne(grandParentFolder.getLongId());

                        if(grandParent.getParent() == null)
                        {
                            return parentFolder;
                        }
                    }
                }
            }
        }

        Node grandParentFolder = null;
        Folder grandParent = null;

        boolean flag = true;
        if(parentFolder == null)
        {
            Long parentId = sharedNode.getLongParentId();
            Folder parent = folderRepository.getOne(parentId);
            parentFolder = new Node(parentId, parent.getProperties(), parent.getObjType(), parent.getLastModifiedDate(), parent.getObjectKey());
            parentFolder.setCreatedBy(parent.getCreatedBy());
            parentFolder.setShared(true);
            parentFolder.setAllowDrop(false);
            history.put(parentId, parentFolder);
            if(parent.getParent() != null)
            {
                // Climbs one level per pass, creating or reusing each ancestor node and attaching
                // the node below it, until a folder without a parent is reached.
                while(flag)
                {


                    grandParent = availFolders.get(parent.getParent().getId());
                    if(grandParent == null) {
                        grandParent = folderRepository.getOne(parent.getParent().getId());
                        availFolders.put(parent.getParent().getId(), grandParent);
                    }
                    grandParentFolder = (Node)history.get(parent.getParent().getId());
                    if(grandParentFolder == null)
                    {
                        grandParentFolder = new Node(parent.getParent().getId(), grandParent.getProperties(), grandParent.getObjType(),grandParent.getLastModifiedDate(), grandParent.getObjectKey());
                        grandParentFolder.setCreatedBy(parent.getCreatedBy());
                        grandParentFolder.setShared(true);
                        grandParentFolder.setAllowDrop(false);
                        history.put(parent.getParent().getId(), grandParentFolder);
                    }

                    grandParentFolder.addChildren(parentFolder);
                    parent = grandParent;
                    parentFolder = grandParentFolder;
                    if(grandParent.getParent() == null)
                    {
                        flag = false;
                    }
                }
            }
            else
            {
                return parentFolder;
            }

        }
        else
        {
            return parentFolder;
        }


        return parentFolder;
    }


    /**
     * Searches the reports owned by and shared with the logged-in user
     * @param searchReportDTO
     * @return
     */
    public List<INode> searchReports(SearchReportDTO searchReportDTO)
    {
        logger.debug("Started search....");

        User user = SecurityUtils.loggedInUser();

        Long userId = user.getId();

        String name = null;

        // A blank name turns the name filter off.
        if(StringUtils.isNoneBlank(searchReportDTO.getName()))
        {
            name = searchReportDTO.getName();
        }

        // Util turns the owner field into an id or null; a value of -1000 selects the inverted
        // filter below.
        Long owner = Util.getOwnerIdfromUISearchFormat(searchReportDTO.getOwner());

        Date[] dates = null;
        try {
            dates = Util.getDatesfromUISearchFormat(searchReportDTO.getLastUpdateDate());
        } catch (ParseException e) {
           logger.error("Error when parsing last modified date in reports search", e);
        }

        Set<Node> reports = new HashSet<>();

        // 'ownedbyme' skips shared reports and 'notownedbyme' skips the user's own; any other
        // value collects both, and the set merges nodes equal to each other.
        if(!"ownedbyme".equals(searchReportDTO.getOwner())) {
            List<Long> roleIds = new ArrayList<>();

            Set<Role> userRoles = user.getRoles();

            for (Role role : userRoles)
            {
                roleIds.add(role.getId());
            }

            Set<Group> userGroups = user.getGroups();
            for (Group group : userGroups)
            {
                Set<Role> groupRoles = group.getRoles();
                for(Role role : groupRoles)
                {
                    roleIds.add(role.getId());
                }

            }

            List<INode> sharedNodesByUser = metaObjectRepository.findSharedReportsByUser(userId);

            if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
                for (INode iNode : sharedNodesByUser) {
                    Node node = (Node) iNode;
                    node.setShared(true);
                    node.setAllowDrag(false);
                    reports.add(node);
                }
            }

            List<INode> sharedNodesByRoles = null;

            if (CollectionUtils.isNotEmpty(roleIds)) {
                sharedNodesByRoles = metaObjectRepository.findSharedReportsByRoles(userId, roleIds);


                for (INode iNode : sharedNodesByRoles) {
                    Node node = (Node) iNode;
                    node.setShared(true);
                    node.setAllowDrag(false);

                    reports.add(node);
                }
            }
        }

        //get all the user reports
        if(!"notownedbyme".equals(searchReportDTO.getOwner())) {

            // Own reports stay draggable while shared ones do not.
            List<Node> userReports = metaObjectRepository.getUserReports(userId);

            for (Node node : userReports) {
                node.setAllowDrag(true);
            }

            reports.addAll(userReports);
        }

        logger.debug("Search parameters");
        logger.debug("-----------------");

        Stream<Node> resultStream = null;

        // Filters are chained onto one parallel stream in the order owner, name, date, type; each
        // starts the stream when none exists yet, and with no filter the whole set is returned.
        if(owner != null)
        {
            logger.debug("Owner=>{}, value=>{}", searchReportDTO.getOwner(), owner);
            Long fOwner = owner;
            if(owner.longValue() == -1000)
            {
                //get the reports not owned by me
                resultStream = reports.parallelStream().filter(item -> !item.getCreatedBy().equals(fOwner));
            }
            else
            {
                resultStream = reports.parallelStream().filter(item -> item.getCreatedBy().equals(fOwner));
            }
        }

        if(StringUtils.isNoneBlank(name)){
            logger.debug("Name=>{}, value=>{}", searchReportDTO.getName(), name);
            String fName = name;
            if(resultStream == null)
            {
                resultStream = reports.parallelStream().filter(item -> StringUtils.containsIgnoreCase(item.getText(), fName));
            }
            else
            {
                resultStream = resultStream.filter(item -> StringUtils.containsIgnoreCase(item.getText(), fName));
            }
        }

        if(dates != null){

            logger.debug("Lastupdate Dates=>{}, value=>{}", searchReportDTO.getLastUpdateDate(), dates[0]+"-"+dates[1]);
            Date[] fDates = dates;
            if(resultStream == null)
            {
                // The date range is exclusive: a report modified exactly at either bound is left
                // out.
                resultStream = reports.parallelStream().filter(item -> (item.getLastModifiedDate().after(fDates[0]) && item.getLastModifiedDate().before(fDates[1])));
            }
            else
            {
                resultStream = resultStream.filter(item -> (item.getLastModifiedDate().after(fDates[0]) && item.getLastModifiedDate().before(fDates[1])));
            }
        }

        if(searchReportDTO.getReportType()!=null){

            String[] reportTypes = searchReportDTO.getReportType();

            List<String> types = new ArrayList<>();

            // 'analysis' expands to several widget types, '-' among them.
            for(String reportType: reportTypes){
                if("analysis".equals(reportType)){
                    types.add("-");
                    types.add("map");
                    types.add("card");
                    types.add("sankey");
                    types.add("grid");
                }
                else{
                    types.add(reportType);
                }
            }
            logger.debug("Report Types>{}, value={}", searchReportDTO.getReportType(), types);

            String[] fReportTypes = types.toArray(new String[types.size()]);

            if(resultStream == null)
            {
                // containsAny matches substrings, so a requested 'grid' also matches 'pivot-grid';
                // numeric widget types (custom widgets) match only when '-' is requested.
                resultStream = reports.parallelStream().filter(item -> {
                    if(StringUtils.containsAny(item.getWidgetType(),fReportTypes)){
                        return true;
                    }
                    else if (NumberUtils.isCreatable(item.getWidgetType())) {
                        return StringUtils.containsAny("-",fReportTypes);
                    }
                    else{
                        return false;
                    }
                });
            }
            else
            {
                resultStream = resultStream.filter(item -> {
                        if(StringUtils.containsAny(item.getWidgetType(),fReportTypes)){
                            return true;
                        }
                        else if (NumberUtils.isCreatable(item.getWidgetType())) {
                            return StringUtils.containsAny("-",fReportTypes);
                        }
                        else{
                            return false;
                        }
                    });
            }
        }

        logger.debug("Search done. returning result");

        if(resultStream != null)
        {
            return resultStream.collect(Collectors.toList());
        }
        else
        {
            return new ArrayList<>(reports);
        }

    }

    
    /**
     * The owner sees all own angles of the report. Other users see their own angles plus the
     * owner's angles marked shareInsight, each tagged with the owner's login.
     */
    public List<INode> getReportAngles(Report report){
        List<INode> ownerInsights = metaObjectRepository.getAngles(report.getId(), report.getCreatedBy());
        User user = userRepository.getOne(report.getCreatedBy());
        if(report.getCreatedBy().longValue() == SecurityUtils.loggedInUser().getId().longValue()){
            return ownerInsights;
        }
        
    	List<INode> result = metaObjectRepository.getAngles(report.getId(), SecurityUtils.loggedInUser().getId());
    	
    	for(INode iNode : ownerInsights) {
    		Node node =  (Node)iNode;
    		if(node.getProperties() != null && node.getProperties().get("shareInsight") != null && (Boolean)node.getProperties().get("shareInsight")) {
    			node.setOwner(user.getLogin());
    			result.add(node);
    		}
    	}
    	
    	return result;
    }


    /**
     * True when any angle of the base report created by the named owner has shareInsight true; a
     * null or unknown login gives false.
     */
    public Boolean isReportOwnerShareAngles(Long baseReportId, String baseReportOwner){
    	User baseReportuser = null;
    	if(baseReportOwner != null){
    		baseReportuser = userRepository.findOneByLoginIgnoreCase(baseReportOwner);
    	}
    	
    	if(baseReportuser != null) {
    		List<INode> result = metaObjectRepository.getAngles(baseReportId, baseReportuser.getId());
        	   	
        	for(INode iNode : result) {
        		Node node =  (Node)iNode;
        		Report report = (Report) metaObjectRepository.getOne(Long.parseLong(node.getId()));
        		Map<String, Object> properties = report.getProperties();
        		if(properties != null && properties.get("shareInsight") != null && (Boolean)properties.get("shareInsight")) {
        			return true;
        		}
        	}
    	}
    	
    	return false;
    }


	/**
	 * Applies an edited dataset node to its logical table: checks permission on the domain,
	 * repoints the physical table at a staging table or inline SQL (moving it to the matching
	 * physical model when the target kind changes), rebuilds physical and logical columns from the
	 * node, removes columns no longer present with their dependents, stores the node, syncs the
	 * 'CAT_' category and updates the domain.
	 */
	@Transactional
	public DataNode mergeDataNodeWithLogicalTable(DataNode dataNode) throws UnAuthorizedOrbitActionException{
		if(StringUtils.isBlank(dataNode.getLogicalTableKey())){
			throw new RuntimeException("Logical table key not found!");
		}
		LogicalTable logicalTable = (LogicalTable)metaObjectRepository.findByObjectKey(dataNode.getLogicalTableKey());

		if(logicalTable == null) {
			throw new RuntimeException("Invalid logical table key=>" + dataNode.getLogicalTableKey());
		}

		Domain domain = (Domain)logicalTable.getParent().getParent();
		AclSecurityDTO aclSecurityDTO = getAccessPermissions(domain);
		boolean[] accessPermissions = aclSecurityDTO.getAccessPermissions();
		// Dataset domains require permission flag 1 and other domains flag 0.
		if(domain.getDomainType() == DomainType.DATASET) {
			if(!accessPermissions[1]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		}else {
			if(!accessPermissions[0]) {
				throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
			}
		}
		
		SqlPhysicalTable physicalTable = (SqlPhysicalTable) logicalTable.getPhysicalTable();

		try {
			DataNode lNode = (DataNode)logicalTable.getProperty("DATA_NODE");
			// A different column count marks the node modified; a missing stored node is caught
			// and ignored.
			if(lNode.getColumns().size() != dataNode.getColumns().size()) {
				dataNode.setModified(true);
			}
		}catch(Exception op) {}
		
		boolean staging = true;
		// Create physical model if necessary
		if(dataNode instanceof SqlNode){
			SqlNode node = (SqlNode)dataNode;
			staging = node.isStaging();
			
			// Switching from inline SQL to staging moves the table to the staging datasource's
			// physical model.
			if(staging) {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.INLINE_SQL.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = stagingDataService.getStagingDatasource();
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}
				physicalTable.setProperty("stt", node.getTableName());
				physicalTable.setProperty("sttt", TargetTableType.TABLE);
			}else {
				// Switching from a staging table to inline SQL moves the table to the physical
				// model of the node's datasource; otherwise the current physical model is updated
				// in place.
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.TABLE.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = (SqlDataSource)metaObjectRepository.findByObjectKey(node.getDataSourceKey());
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}else {
					SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel)physicalTable.getPhysicalModel(); 
					LogicalModel logicalModel = (LogicalModel)logicalTable.getParent();
					// One connector type marks the physical model as a web service and sets the
					// model's query engine name; 'sql' clears both and points the physical model
					// at the node's datasource.
					if("fusion".equals(dataNode.getConnectorType())) {
						sqlPhysicalModel.setProperty("WEBSERVICE", Boolean.TRUE);
						logicalModel.setProperty("qen", "fusion_query");
					}else if("sql".equals(dataNode.getConnectorType())){
						sqlPhysicalModel.removeChildProperty("WEBSERVICE");
						logicalModel.removeChildProperty("qen");
		
						SqlDataSource dataSource = (SqlDataSource)metaObjectRepository.findByObjectKey(node.getDataSourceKey());
						sqlPhysicalModel.setDatasource(dataSource);
					}
					sqlPhysicalModel = metaObjectRepository.save(sqlPhysicalModel);
					logicalModel = metaObjectRepository.save(logicalModel);
				}			
				physicalTable.setProperty("stt", node.getSql());
				physicalTable.setProperty("sttt", TargetTableType.INLINE_SQL);
			}
		}else if(dataNode instanceof WebServiceNode){ 
			WebServiceNode node = (WebServiceNode)dataNode;
			staging = node.isStaging();
			
			if(staging) {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.INLINE_SQL.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = stagingDataService.getStagingDatasource();
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}
				physicalTable.setProperty("stt", node.getTableName());
				physicalTable.setProperty("sttt", TargetTableType.TABLE);
				physicalTable.removeChildProperty("SOAP_PROCEDURE");
			}else {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.TABLE.getCode())) {
					dataNode.setModified(true);					
					// A web-service node has no datasource, so it goes to a physical model marked
					// WEBSERVICE.
					createOrUpdatePhysicalModel(logicalTable, physicalTable, null);
				}				
				physicalTable.setProperty("stt", node.getQuery());
				physicalTable.setProperty("sttt", TargetTableType.INLINE_SQL);
				physicalTable.setProperty("SOAP_PROCEDURE", node.getSoapProcedure());
			}			
		} 
		
		if(dataNode instanceof ReportNode){
			ReportNode node = (ReportNode)dataNode;
			staging = node.isStaging();
			if(staging) {
				if(((TargetTableType)physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.INLINE_SQL.getCode())) {
					dataNode.setModified(true);
					SqlDataSource dataSource = stagingDataService.getStagingDatasource();
					createOrUpdatePhysicalModel(logicalTable, physicalTable, dataSource);
				}
				physicalTable.setProperty("stt", node.getTableName());
				physicalTable.setProperty("sttt", TargetTableType.TABLE);
			}else {
				// A non-staging report node runs the report's own query: the SQL is generated
				// without the row limit and stored as inline SQL, on a physical model of the
				// report's datasource.
				ClientQueryModel clientQueryModel = node.getClientQueryModel();
				Category reportBo = (Category)metaObjectRepository.getOne(clientQueryModel.getBusinessObjectId());
				LogicalModel reportLogicalModel = (LogicalModel)reportBo.getParent();
				SqlPhysicalModel reportPhysicalModel = (SqlPhysicalModel)reportLogicalModel.getPhysicalModel();
				SqlDataSource sqlDataSource = reportPhysicalModel.getDatasource();
				
				if(sqlDataSource == null){
					throw new RuntimeException("Staging should be enabled for reports built on fusion datasource");
				}
				logger.debug("Report datasource key=>{}",sqlDataSource.getObjectKey());
				if(((TargetTableType) physicalTable.getProperty("sttt")).getCode().equals(TargetTableType.TABLE.getCode())) {
					dataNode.setModified(true);
					createOrUpdatePhysicalModel(logicalTable, physicalTable, sqlDataSource);
				}else {
					SqlPhysicalModel sqlPhysicalModel = (SqlPhysicalModel)physicalTable.getPhysicalModel(); 
					LogicalModel logicalModel = (LogicalModel)logicalTable.getParent();
	
					sqlPhysicalModel.setDatasource(sqlDataSource);
					sqlPhysicalModel = metaObjectRepository.save(sqlPhysicalModel);
					logicalModel = metaObjectRepository.save(logicalModel);
				}
	
				clientQueryModel.setApplyRowLimit(false);
				String query = null;
				try{
					query = queryResultService.getExactQuery(clientQueryModel,false);
					logger.debug("Generated report query=>{}",query);
				}catch(Exception e){
					logger.error("Error when generating report query with params",e);
					throw new RuntimeException("Error when generating report sql to update report node defintion in dataset. Error=>" + e.toString());
				}				
				physicalTable.setProperty("stt",query);
				physicalTable.setProperty("sttt",TargetTableType.INLINE_SQL);
			}
		}

		// cachedMetaObjects lets getParentMetaObject reuse lookups across the columns of this
		// node.
		Map<String,MetaObject> cachedMetaObjects = new HashMap<String,MetaObject>();
		List<NodeColumn> columns = dataNode.getColumns();
		
		int ind = 0;
		List<IPhysicalColumn> physicalColumns = new ArrayList<IPhysicalColumn>();
		List<LogicalColumn> logicalColumns = new ArrayList<LogicalColumn>();
		
		SqlPhysicalModel physicalModel = (SqlPhysicalModel)physicalTable.getPhysicalModel();
		// Columns keep their node order. Existing ones are found by logical column key and formula
		// columns are skipped; new ones are created on both sides and mark the node modified.
		for(NodeColumn nodeColumn: columns){
			LogicalColumn logicalColumn = null;
			IPhysicalColumn physicalColumn = null;
			
			if(StringUtils.isNotBlank(nodeColumn.getLogicalColumnKey())){
				logicalColumn = (LogicalColumn)metaObjectRepository.findByObjectKey(nodeColumn.getLogicalColumnKey());
				// Skip if formula columns
				if(TargetColumnType.FORMULA == (TargetColumnType)logicalColumn.getProperty("tct")) {
					continue;
				}
				physicalColumn = logicalColumn.getPhysicalColumn();
			}else{
				logicalColumn = new LogicalColumn();
				logicalColumn.setLogicalTable(logicalTable);
				
				physicalColumn = new SqlPhysicalColumn(physicalTable);
				dataNode.setModified(true);
			}
	
			physicalColumn.setProperty("datatype",DataType.valueOf(nodeColumn.getDatatype()));
			// Staging tables use positional names: the n-th kept column is 'COL' plus n from 0,
			// e.g. COL0, COL1; inline SQL keeps the node's column names.
			if(staging) {
				physicalColumn.setProperty("tc","COL"+ind);				
			}else {
				physicalColumn.setProperty("tc",nodeColumn.getColumnName());
			}
	
			IMetaObject parentMetaObject = sqlMetadataService.getParentMetaObject(DataType.valueOf(nodeColumn.getDatatype()),physicalModel,cachedMetaObjects);
			if(parentMetaObject != null) {
				physicalColumn.setParentMetaObject(parentMetaObject);
			}
			// Every rebuilt physical column is reset to aggregation NONE and field type ATTRIBUTE.
			physicalColumn.setAggregationType(AggregationType.NONE);
			physicalColumn.setFieldType(FieldType.ATTRIBUTE);
			physicalColumn.setDefaultLocaleName(nodeColumn.getName());
			physicalColumn.setDefaultLocaleDescription(nodeColumn.getDescription());
			
			physicalColumn = (IPhysicalColumn)metaObjectRepository.save((MetaObject)physicalColumn);
			physicalColumns.add(physicalColumn);
			
			logicalColumn.setPhysicalColumn(physicalColumn);
			logicalColumn.setDefaultLocaleName(nodeColumn.getName());
			logicalColumn.setDefaultLocaleDescription(nodeColumn.getDescription());
			
			logicalColumn = metaObjectRepository.save(logicalColumn);
			logicalColumns.add(logicalColumn);
			physicalTable.addPhysicalColumn(physicalColumn);				
			
			// The node records each saved column's key so the next merge finds the same column.
			nodeColumn.setLogicalColumnKey(logicalColumn.getObjectKey());
			ind++;
		}
		
		// Columns no longer in the node are cleaned up only when the model has business objects:
		// their report columns or conditions, category memberships and relationships are removed.
		if(CollectionUtils.isNotEmpty(logicalTable.getLogicalModel().getCategories())) {
			List<LogicalColumn> deleteColumns = new ArrayList<LogicalColumn>();
			deleteColumns.addAll(logicalTable.getLogicalColumns());
			// Keep only the columns that are no longer part of the node
			deleteColumns.removeAll(logicalColumns);
			
			for(LogicalColumn column:deleteColumns) {
				List<IMetaObject> reportColumns = metaObjectRepository.findByInheritedMetaObject(column);
				for(IMetaObject reportCol:reportColumns) {
					ReportColumn reportColumn = (ReportColumn)reportCol;
					List<MetaObjectDTO> conditions = metaObjectRepository.findReportConditionsByReportColumn(reportColumn.getId());
					for(MetaObjectDTO condition:conditions) {
						metaObjectRepository.deleteById(condition.getId());
					}
					
					if(CollectionUtils.isEmpty(conditions)) {
						metaObjectRepository.delete(reportColumn);
					}
				}
				List<Category> categories = logicalTable.getLogicalModel().getCategories();
				for(Category category:categories) {
					logger.debug("Checking column exist or not in business object=>{}",category.getDefaultLocaleName());
					removeColumnFromCategrory(category, column);
				}				
				
				// Remove relationships built on the broken columns
				logger.debug("Checking column exist in any relationship of logical model=>{}",logicalTable.getLogicalModel().getDefaultLocaleName());
				List<LogicalRelationship> relations =  logicalTable.getLogicalModel().getLogicalRelationships();
				List<LogicalRelationship> relationsList = new ArrayList<LogicalRelationship>();
				for(LogicalRelationship logicalRelationship:relations) {
					// A simple relationship goes when either end column is the removed column, a
					// complex one when either end table is the column's table.
					if(!logicalRelationship.isComplex()) {
						if((logicalRelationship.getFromColumn().getId().longValue() == column.getId().longValue() ) || (logicalRelationship.getToColumn().getId().longValue() == column.getId().longValue())) {
							// Remove
							relationsList.add(logicalRelationship);
						}
					}else {
						if((logicalRelationship.getFromTable().getId().longValue() == column.getParent().getId().longValue() ) || (logicalRelationship.getToTable().getId().longValue() == column.getParent().getId().longValue())) {
							relationsList.add(logicalRelationship);
						}
					}
					
				}				

				if(!relationsList.isEmpty()) {
					relations.removeAll(relationsList);
					logger.debug("Removed {} relationships buiuld on the column {}",relationsList.size(),column.getDefaultLocaleName());
				}			
			}			
		}
		

		// Set logical table properties
		DataNode node = (DataNode)logicalTable.getProperty("DATA_NODE");
		// The node's merge-SQL settings are compared with the stored node before it replaces it.
		if(!getDatasetDeveloperSecurity(node, dataNode)) {
			throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
		}

		logicalTable.setProperty("DATA_NODE",dataNode);
		logicalTable.setDefaultLocaleName(dataNode.getName());
		logicalTable.setDefaultLocaleDescription(dataNode.getDescription());

		logicalTable.setLogicalColumns(logicalColumns);
		logicalTable = metaObjectRepository.save(logicalTable);

		physicalTable.setPhysicalColumns(physicalColumns);
		physicalTable = metaObjectRepository.save(physicalTable);
		
		// Update business object
		Category cat = (Category)metaObjectRepository.findByObjectKey("CAT_" + logicalTable.getObjectKey());
		if(cat != null) {
			cat.setDefaultLocaleName(logicalTable.getDefaultLocaleName());
			cat.setDefaultLocaleDescription(logicalTable.getDefaultLocaleDescription());
			cat.setLogicalColumns(logicalColumns);
			cat = metaObjectRepository.save(cat);
		}

		// Dataset domain flag
		boolean saveFlag = false;
		// Query domains mirror the node and take its name; other domains only flag their stored
		// node as modified when something changed.
		if(domain.getDomainType() == DomainType.QUERY){
			domain.setProperty("DATA_NODE", dataNode);
			domain.setDefaultLocaleName(dataNode.getName());
			saveFlag = true;
		}else {
			if(dataNode.isModified()) {
				DataNode dNode = (DataNode)domain.getProperty("DATA_NODE");
				if(dNode != null) {
					dNode.setModified(true);
					saveFlag = true;
				}
			}
		}
		if(saveFlag) {
			domain = metaObjectRepository.save(domain);
		}		
		return dataNode;
	}


	/**
	 * Moves the physical table under a physical model of its domain. Models are scanned in order
	 * and the first one either using a datasource with the same key (its WEBSERVICE marker then
	 * removed) or marked WEBSERVICE is reused; otherwise a new model is created with the
	 * datasource, or marked WEBSERVICE when there is none.
	 */
	private void createOrUpdatePhysicalModel(LogicalTable logicalTable, IPhysicalTable physicalTable, SqlDataSource dataSource){
		Domain domain = (Domain)logicalTable.getParent().getParent();

        boolean newPhysicalModel = true;
        SqlPhysicalModel physicalModel = null;
        
        for(IPhysicalModel iPhysicalModel : domain.getPhysicalModels()){
        	physicalModel = (SqlPhysicalModel)iPhysicalModel;
        	if(dataSource != null && physicalModel.getDatasource() != null && physicalModel.getDatasource().getObjectKey().equals(dataSource.getObjectKey())){
        		physicalModel.removeChildProperty("WEBSERVICE");
                newPhysicalModel = false;
                break;
            }else if(physicalModel.getProperty("WEBSERVICE") != null) {
        		newPhysicalModel = false;
                break;
        	}
        }

        if(newPhysicalModel) {
        	physicalModel = new SqlPhysicalModel();

        	String physicalModelName = null;
        	if(dataSource != null) {
	                physicalModel.setDatasource(dataSource);
	                physicalModelName = Util.beautifyName(dataSource.getDefaultLocaleName());
            }else {
	            physicalModel.setProperty("WEBSERVICE", Boolean.TRUE);
	            physicalModelName = "Web Services Physical Model";
            }
        	// The name is Util's physical model prefix upper-cased, a space, then the beautified
        	// datasource name or the web-service name.
        	physicalModel.setName(new LocalizedString("en",Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName ) );

            physicalModel.setDomain(domain);
            physicalModel = metaObjectRepository.save(physicalModel);
          
            logger.debug("Saved and added physical model={},domainKey={}",physicalModelName,domain.getObjectKey());
            domain.addPhysicalModel(physicalModel);
            domain = metaObjectRepository.save(domain);
        }else {
        	// A reused model is saved so a removed WEBSERVICE marker is written.
        	physicalModel = metaObjectRepository.save(physicalModel);
        }
        physicalTable.setParent(physicalModel);
        physicalTable = (IPhysicalTable)metaObjectRepository.save((SqlPhysicalTable)physicalTable);
	}


	/**
	 * Adds a report as a node of a dataset, creating the dataset first when datasetId is null.
	 * Staging nodes are created by the staging service under the dataset id; non-staging nodes
	 * produce a generated domain, which is returned in place of the dataset. Any failure becomes a
	 * RuntimeException.
	 */
	@Transactional
	public Domain addReportNode(Long datasetId,ReportNode reportNode, String domainName,String domainDescription){
		Domain domain = null;
		if(datasetId == null){
			domain = createNewDomain();
			domain.setDefaultLocaleName(domainName);
			domain.setDefaultLocaleDescription(domainDescription);
			domain.setDomainType(DomainType.DATASET);
			// Set Dataset properties
			DataNode dataNode = new DataNode(reportNode.getName(),reportNode.getDescription());
			// Same 'DS_' plus 17 random characters scheme as saveDomain.
			String datasetTableName = String.format("%s%s","DS_", RandomStringUtils.randomAlphanumeric(17).toUpperCase());
			dataNode.setTableName(datasetTableName);			
			domain.setProperty("DATA_NODE", dataNode);
			domain.setProperty("DATASET_TABLE_NAME",datasetTableName);
			domain = metaObjectRepository.save(domain);
			datasetId = domain.getId();
			logger.debug("Dataset created successfully. Id=>{},name=>{}",datasetId,domainName);
		}else {
			domain = (Domain)metaObjectRepository.getOne(datasetId);
		}

		// Save report node here
		try{
			if(reportNode.isStaging()){
				stagingDataService.createDataNode(reportNode,datasetId);
			}else{
				domain = addNonStagingReportNode(reportNode, domain);
			}
		}catch(Exception e){
			logger.error("Error when creating report node. name=>{}",reportNode.getName(),e);
			throw new RuntimeException("Failed to create report node. Error=>" + e.toString());
		}

		return domain;
	}


	/**
	 * Generates a domain whose single SQL object is the report's query, run against the
	 * datasource of the report's business object.
	 */
	private Domain addNonStagingReportNode(ReportNode reportNode, Domain dataSet) {
		try {
			ClientQueryModel clientQueryModel = reportNode.getClientQueryModel();
			
			Category bo 				= (Category)metaObjectRepository.getOne(clientQueryModel.getBusinessObjectId());
			LogicalModel logicalModel 	= (LogicalModel)bo.getParent();
			SqlPhysicalModel sqlPhysicalModel 	= (SqlPhysicalModel)logicalModel.getPhysicalModel(); 
			Domain domain				= logicalModel.getDomain();
			
			SqlDataSource sqlDataSource = sqlPhysicalModel.getDatasource();
			if (sqlDataSource == null) {
				throw new RuntimeException("Staging should be enabled for reports built on fusion datasource");
			}
			
			// The dataset's name, description and key become the generated model's when a dataset
			// is given.
			autoModeler.setDataSource(sqlDataSource);
			autoModeler.setLocale("en"); //hardcode the locale
			if (dataSet != null) {
				autoModeler.setModelName(dataSet.getDefaultLocaleName());
				autoModeler.setModelDesc(dataSet.getDefaultLocaleDescription());
				autoModeler.setModelKey(dataSet.getObjectKey());
				autoModeler.setBusinessObjectName(dataSet.getDefaultLocaleName());
			}
			
			clientQueryModel.setApplyRowLimit(false);
			String query = queryResultService.getExactQuery(clientQueryModel, false);
			logger.debug("SqlQuery from query model=>{}", query);
			SqlObject sqlObject = new SqlObject();
			sqlObject.setObjectName(clientQueryModel.getReportName());
			
			reportNode.setConnectorType("report");
			reportNode.setModified(false);
			sqlObject.setDataNode(reportNode);
			
			// A schema name is passed only when all logical tables of the report's model use one
			// datasource and none is a web service; it is then the database name or the
			// upper-cased user name for the two dialects checked, and null for other dialects.
			String schemaName = null;
			HashMap<Long, Object> dsMap = new HashMap();
			List<LogicalTable> logicalTables = logicalModel.getLogicalTables();
			boolean webService = false;
			for (LogicalTable logicalTable : logicalTables) { 
				sqlPhysicalModel = (SqlPhysicalModel)logicalTable.getPhysicalTable().getPhysicalModel();
				if (sqlPhysicalModel.getProperty("WEBSERVICE") != null) {
					webService = true;
					continue;
				}
				
				//prep for checking multiple datasources
				dsMap.put(sqlPhysicalModel.getDatasource().getId(), sqlPhysicalModel.getDatasource());
			}
			
			if (dsMap.size() > 1 || webService) {
				//don't use schemaName, if more than 1 Datasource or a web service is involved
				schemaName = null;
			} else {
				if ("MYSQL".equals(sqlDataSource.getDialectType())) {
					schemaName = sqlDataSource.getDatabaseName();
				} else if ("ORACLE".equals(sqlDataSource.getDialectType())) {
					schemaName = sqlDataSource.getUsername().toUpperCase();
				}
			}
			logger.debug("schemaName=>{}", schemaName);
			sqlObject.setSchemaName(schemaName);
			sqlObject.setSqlQuery(query);
			
			// Column labels follow the selection order of the report.
			List<String> columnLabels = new ArrayList<String>();
			for (ClientSelection selection : clientQueryModel.getSelections()) {
				columnLabels.add(selection.getName());
			}
			
			sqlObject.setColumnNames(columnLabels);
			sqlObject.setClientQueryModel(clientQueryModel);
			sqlObject.setNodeType("report");
			sqlObject.setUploadFileName(clientQueryModel.getReportName());
			
			List<SqlObject> sqlObjs = new ArrayList<SqlObject>();
			sqlObjs.add(sqlObject);
			autoModeler.setSqlObjects(sqlObjs);
			
			domain = autoModeler.generateDomain();
			return domain;
		} catch(Exception e) {
			logger.error("Exception message {}", e.getMessage());
			throw new RuntimeException("Error when adding report to dataset=>" + e.getMessage());
		}
	}


	/**
	 * Unscoped form of the two-argument check.
	 */
	public boolean hasSecurity(Long metaObjectId) {
		return hasSecurity(metaObjectId, null);
	}


	/**
	 * Checks whether the logged-in user, through own roles, group roles or directly, has access
	 * to the meta object. A positive categoryId narrows the check to that category.
	 */
	public boolean hasSecurity(Long metaObjectId, Long categoryId) {
		
		// Role ids from the user and all the user's groups are gathered in a set, so a role held
		// both ways is passed once.
		Set<Long> userRoles = new HashSet<Long>();
		for (Role role : SecurityUtils.loggedInUser().getRoles()) {
			userRoles.add(role.getId());
		}
		
		Set<Group> userGroups = SecurityUtils.loggedInUser().getGroups();
		for (Group group : userGroups) {
			for (Role role : group.getRoles()) {
				userRoles.add(role.getId());
			}
		}
		
		int count = 0;
		
		// A null or non-positive category id uses the unscoped count query.
		if (categoryId != null && categoryId > 0){
			count = metaObjectSecurityRepository.hasSecurity(metaObjectId, new ArrayList(userRoles), SecurityUtils.loggedInUser().getId(), categoryId);
		}
		else {
			count = metaObjectSecurityRepository.hasSecurity(metaObjectId, new ArrayList(userRoles), SecurityUtils.loggedInUser().getId());
		}
		return count > 0;
	}


	public Set<Role> getMetaObjectSecurityRoles(Long metaObjectId) {
		return getMetaObjectSecurityRoles(metaObjectId, null);
	}


	/**
	 * A positive categoryId selects the category-scoped query; otherwise the roles on all rows of
	 * the object are returned.
	 */
	public Set<Role> getMetaObjectSecurityRoles(Long metaObjectId, Long categoryId) {
	
		if (categoryId != null && categoryId > 0){
			return metaObjectSecurityRepository.getMetaObjectSecurityRoles(metaObjectId, categoryId);
		}
		else {
			return metaObjectSecurityRepository.getMetaObjectSecurityRoles(metaObjectId);		
		}
	}


	public Set<User> getMetaObjectSecurityUsers(Long metaObjectId) {
		return getMetaObjectSecurityUsers(metaObjectId, null);
	}


	/**
	 * A positive categoryId selects the category-scoped query; otherwise the users on all rows of
	 * the object are returned.
	 */
	public Set<User> getMetaObjectSecurityUsers(Long metaObjectId, Long categoryId) {
		
		if (categoryId != null && categoryId > 0){
			return metaObjectSecurityRepository.getMetaObjectSecurityUsers(metaObjectId, categoryId);
		}
		else {
			return metaObjectSecurityRepository.getMetaObjectSecurityUsers(metaObjectId);
		}
	}

}
