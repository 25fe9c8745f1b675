/*
 * Converts report-side metadata to and from the Trans* transfer objects used for export and
 * import. This covers folders, reports, columns, conditions, parameters, dashboard groups and
 * parts, drilldowns, conditional formats, publisher bands, script beans, templates and custom
 * widgets. Export walks a Folder or Report downward and replaces numeric database ids with object
 * keys through repository lookups. Import does the reverse: it turns object keys back into ids and
 * reuses or creates entities. During an import, two per-thread caches map object keys to ids and
 * to loaded or saved meta objects, so later steps find entities handled earlier in the same run.
 * The entry points saveFolder and saveReportAndClearCahce reset these caches before and after the
 * work, and the other import methods read them.
 */
package com.mivirel.reporting.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.DashboardGroup;
import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransCategory;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransCustomWidget;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDashBoardGroup;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDashBoardPart;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransDomain;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransFolder;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransLogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReport;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReportColumn;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReportCondition;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransReportParameter;
import com.mivirel.reporting.domain.metaobjects.business.thin.TransTemplate;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientConstraint;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientOrder;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientParameter;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientQueryModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientSelection;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransConditionalFormat;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransDrilldown;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherBand;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransPublisherQuery;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransScriptBean;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransScriptQuery;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransValueObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;
import com.mivirel.reporting.domain.metaobjects.business.types.DomainType;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.report.CustomWidget;
import com.mivirel.reporting.domain.metaobjects.report.Folder;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.metaobjects.report.ReportCondition;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherQuery;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptBean;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptQuery;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientOrder;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ConditionalFormat;
import com.mivirel.reporting.dto.query.Drilldown;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.metadata.query.impl.DomainIdNullException;
import com.mivirel.reporting.metadata.query.model.CombinationType;
import com.mivirel.reporting.repositories.CustomWidgetRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.BusinessObjectNotExistException;
import com.mivirel.reporting.services.exceptions.DoNotOverrideException;
import com.mivirel.reporting.services.exceptions.LogicalColumnNotExistException;
import com.mivirel.reporting.services.exceptions.LogicalModelNotExistException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring-managed service. Per-import state lives only in the two ThreadLocal fields, not in plain
 * instance fields.
 */
@Service
public class ExportImportReportService {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Together with text, image and audio-player, these widget type values are the only ones for
     * which saveReport accepts a report that has no business object.
     */
    public static final String DASHBOARD_WIDGET = "dashboard";
    public static final String CUSTOM = "CUSTOM";

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private CustomWidgetRepository customWidgetRepository;

    @Autowired
    private ObjectMapper mapper;

    /**
     * Converts query-type datasets (Domain) in both directions. convertToTransDomain is used on
     * export, and convertToDomain is used when an imported TransReport carries a dataset.
     */
    @Autowired
    private ExportImportDomainService exportImportDomainService;

    // Per thread, so that imports run at the same time each keep their own caches.
    private final ThreadLocal<Map<String, Long>> objKeyIdCache = new ThreadLocal<>();
    /**
     * Maps an object key to the entity loaded or saved during the current import. The private
     * setMetaObjectProperties resolves inherited, parent and physical keys only through this map,
     * so a key that is not cached here resolves to null.
     */
    private final ThreadLocal<Map<String, IMetaObject>> metaObjectMap = new ThreadLocal<>();

    /**
     * Installs fresh synchronized maps for the calling thread and drops anything an earlier import
     * on this thread cached. Import methods call metaObjectMap.get() and objKeyIdCache.get()
     * without a null check, so this must run on the thread first, or those calls throw
     * NullPointerException.
     */
    private void resetObjectKeyCache() {
        logger.info("Clearing object cache");
        objKeyIdCache.set(Collections.synchronizedMap(new HashMap<String, Long>()));
        metaObjectMap.set(Collections.synchronizedMap(new HashMap<String, IMetaObject>()));
    }

    /**
     * Builds the export form of a report. It copies identity and the property map through
     * setMetaObjectProperties, then converts templates, dashboard groups (whose parts call back
     * into this method), columns, parameters, conditions, the publisher band and the script bean.
     * When setParent is true, only a shallow TransFolder holding the folder's key and properties
     * is attached, without its children. A null report returns null.
     */
    public TransReport convertToTransReport(Report report, boolean setParent) {
        if (report == null) {
            return null;
        }
        TransReport tReport = new TransReport();
        if (setParent) {
            TransFolder tFolder = new TransFolder();
            this.setMetaObjectProperties(tFolder, report.getFolder());
            tReport.setFolder(tFolder);
        }
        tReport.setObjType(report.getObjType());
        tReport.setObjectKey(report.getObjectKey());
        tReport.setWidgetType(report.getWidgetType());
        tReport.setDashboardPart(report.getDashboardPart());
        // The property map holds conditional format rules and drilldowns as entity-side lists.
        // They are converted into the typed Trans fields here and removed from the map further
        // down, so each goes out only once.
        List<ConditionalFormat> cfrules = (List<ConditionalFormat>) report.getProperty("cfrules");
        List<TransConditionalFormat> tcfrules = getTransConditionFormatRules(cfrules);
        tReport.setCfrules(tcfrules);
        List<Drilldown> drilldowns = (List<Drilldown>) report.getProperty("drilldowns");
        List<TransDrilldown> tdrilldowns = getTransDrilldowns(drilldowns);
        CustomWidget customWidget = null;
        
        // For a custom-widget report, the widget type holds the CustomWidget row id as a string,
        // for example "42". Export swaps it for the widget's object key and embeds the whole
        // widget definition, so saveReport can recreate the widget and map it back to a local id.
        if(report.getProperty("report_result_type") != null && report.getProperty("report_result_type").equals("customwidget")) 
        {
        	// Long.parseLong throws NumberFormatException when the widget type is not a number.
        	customWidget = this.customWidgetRepository.getOne(Long.parseLong(report.getWidgetType()));
        	tReport.setWidgetType(customWidget.getObjectKey());
        	tReport.settCustomWidget(getTransCustomWidget(customWidget));
        	// The key is also written into the source report's report_type property, which then
        	// travels in the property map copied a few steps later.
        	report.getProperties().put("report_type", customWidget.getObjectKey());
        }
        // The band and the bean are captured before the child properties below are removed.
        PublisherBand publisherBand = report.getPublisherBand();
        ScriptBean scriptBean = report.getScriptBean();
        tReport.setDrilldowns(tdrilldowns);
        // These four entries are removed from the passed-in Report before its property map is
        // copied at the next step, because their content is exported in the typed cfrules,
        // drilldowns, publisherBand and scriptbean fields instead. This changes the caller's
        // Report object.
        report.removeChildProperty("cfrules");
        report.removeChildProperty("drilldowns");
        report.removeChildProperty("bands");
        report.removeChildProperty("sbeans");
        this.setMetaObjectProperties(tReport, report);
        tReport.setTemplates(getTransTemplate(report.getTemplates()));
        List<DashboardGroup> dashboardGroups = report.getDashboardGroups();
        // Items are added into the list that the new TransReport already holds, so its getters
        // must return mutable, non-null lists; the same holds for columns, parameters and
        // conditions below.
        List<TransDashBoardGroup> tdashboardGroups = tReport.getDashboardGroups();
        for (DashboardGroup dashboardGroup : dashboardGroups) {
            tdashboardGroups.add(getTransDashBoardGroup(dashboardGroup));
        }
        List<ReportColumn> columns = report.getColumns();
        List<TransReportColumn> transcolumns = tReport.getColumns();

        for (ReportColumn reportCol : columns) {
            transcolumns.add(getTransReportColumn(reportCol));
        }
        List<ReportParameter> parameters = report.getParameters();
        List<TransReportParameter> tparameters = tReport.getParameters();
        for (ReportParameter reportParameter : parameters) {
            tparameters.add(getTransReportParameter(reportParameter));
        }
        List<ReportCondition> conditions = report.getConditions();
        List<TransReportCondition> tconditions = tReport.getConditions();
        for (ReportCondition reportCondition : conditions) {
            tconditions.add(getTransReportCondition(reportCondition));
        }

        tReport.setPublisherBand(this.getTransPublisherBand(publisherBand));
        tReport.setScriptbean(getTransScriptBean(scriptBean));

        // Only a query-type domain is embedded as a dataset. Any failure is logged and swallowed,
        // so the report still exports, just without tDataset.
        try {
            if (report.getBusinessObject() != null) {
                Domain domain = ((Domain) report.getBusinessObject().getDomainFromMetaObject());
                // getDomainFromMetaObject is cast to Domain. A report whose business object
                // belongs to another domain type exports with no dataset.
                if (domain != null && domain.getDomainType() == DomainType.QUERY) {
                    TransDomain tDomain = exportImportDomainService.convertToTransDomain(domain);
                    tReport.settDataset(tDomain);
                }
            }
        } catch (Exception e) {
            logger.error("Error when exporting dataset for query based report", e);
        }

        return tReport;
    }

    /**
     * Field-by-field copy of the widget definition, including source code, CSS and icon data.
     * setMetaObjectProperties adds the key and the property map that saveReport uses to find or
     * recreate the widget.
     */
    private TransCustomWidget getTransCustomWidget(CustomWidget customWidget) {

        TransCustomWidget tCustomWidget = new TransCustomWidget();
        tCustomWidget.setAxis(customWidget.getAxis());
        tCustomWidget.setCdnPath(customWidget.getCdnPath());
        tCustomWidget.setChartLibrary(customWidget.getChartLibrary());
        tCustomWidget.setChartSourceCode(customWidget.getChartSourceCode());
        tCustomWidget.setCssCode(customWidget.getCssCode());
        tCustomWidget.setGroup(customWidget.getGroup());
        tCustomWidget.setIconCls(customWidget.getIconCls());
        tCustomWidget.setBase64Icon(customWidget.getBase64Icon());
        tCustomWidget.setIconFileName(customWidget.getIconFileName());
        tCustomWidget.setMarketPlaceWidgetkey(customWidget.getMarketPlaceWidgetkey());
        this.setMetaObjectProperties(tCustomWidget, customWidget);
        return tCustomWidget;
    }

    /**
     * Copies template fields one to one. A null input gives an empty list rather than null, so an
     * exported report always carries a templates list.
     */
    private List<TransTemplate> getTransTemplate(List<Template> templates) {
        if (templates == null) {
            return new ArrayList<TransTemplate>();
        }
        List<TransTemplate> transtemplates = new ArrayList<TransTemplate>();
        for (Template template : templates) {
            TransTemplate transTemplate = new TransTemplate();
            transTemplate.setDefaultFlag(template.getDefaultFlag());
            transTemplate.setDescription(template.getDescription());
            transTemplate.setFileContents(template.getFileContents());
            transTemplate.setFileName(template.getFileName());
            transTemplate.setName(template.getName());
            transTemplate.setType(template.getType());
            transTemplate.setCode(template.getCode());
            transTemplate.setOutputType(template.getOutputType());
            transtemplates.add(transTemplate);
        }
        return transtemplates;
    }

    /**
     * Exports a folder and, recursively, its whole subtree. When requested, the parent is a
     * shallow TransFolder holding only its key and properties. Folder-type children recurse with
     * setParent false, and every other child is cast to Report and exported without its folder. A
     * null folder returns null.
     */
    public TransFolder convertToTransFolder(Folder folder, boolean setParent) {
        if (folder == null) {
            return null;
        }
        TransFolder tFolder = new TransFolder();
        tFolder.setObjType(folder.getObjType());
        if (setParent) {
            Folder parentFolder = folder.getParentFolder();
            if (parentFolder != null) {
                TransFolder parentTransfolder = new TransFolder();
                this.setMetaObjectProperties(parentTransfolder, parentFolder);
                tFolder.setParent(parentTransfolder);
            }
        }
        tFolder.setObjectKey(folder.getObjectKey());
        this.setMetaObjectProperties(tFolder, folder);

        List<TransMetaObject> tchildren = new ArrayList<>();
        List<IMetaObject> children = folder.getChildren();
        // Children keep the order that getChildren returns; on import, saveFolder reorders reports
        // so that those with drilldowns come last.
        for (IMetaObject child : children) {
            TransMetaObject tchild = null;
            if (child.getObjType() == MetaObjectType.FOLDER.getCode()) {
                tchild = this.convertToTransFolder((Folder) child, false);
            } else {
                tchild = this.convertToTransReport((Report) child, false);
            }
            tchildren.add(tchild);
        }
        tFolder.setChildren(tchildren);

        return tFolder;
    }

    /**
     * Category and logical column are exported by object key only, and getReportColumn resolves
     * them against the importing side's metadata. The dimension type must be non-null, because
     * toString is called on it directly.
     */
    public TransReportColumn getTransReportColumn(ReportColumn reportColumn) {
        if (reportColumn == null) {
            return null;
        }
        TransReportColumn tReportColumn = new TransReportColumn();
        this.setMetaObjectProperties(tReportColumn, reportColumn);
        tReportColumn.setExpression(reportColumn.getExpression());
        tReportColumn.setDimensionType(reportColumn.getDimensionType().toString());
        tReportColumn.setColumnOrder(reportColumn.getColumnOrder());
        tReportColumn.setCategory(this.getTransCategory(reportColumn.getCategory()));
        tReportColumn.setLogicalColumn(this.getTransLogicalColumn(reportColumn.getLogicalColumn()));
        return tReportColumn;
    }

    private TransLogicalColumn getTransLogicalColumn(LogicalColumn logicalColumn) {
        if (logicalColumn == null) {
            return null;
        }
        TransLogicalColumn tLogicalCOlumn = new TransLogicalColumn();
        tLogicalCOlumn.setObjectKey(logicalColumn.getObjectKey());
        return tLogicalCOlumn;
    }

    private TransCategory getTransCategory(Category category) {
        if (category == null) {
            return null;
        }
        TransCategory tCategory = new TransCategory();
        tCategory.setObjectKey(category.getObjectKey());
        return tCategory;

    }

    /**
     * Rewrites database-bound values in the condition's own property map into portable form before
     * that map is copied. Value objects become TransValueObjects with business object ids turned
     * into keys, and a numeric DASHBOARD_GROUP_ID becomes the group's object key. These rewrites
     * change the passed-in ReportCondition. getReportCondition reverses each of them on import.
     */
    public TransReportCondition getTransReportCondition(ReportCondition reportCondition) {
        if (reportCondition == null) {
            return null;
        }
        // A key that is present but mapped to null is left as it is. Only non-null arrays are
        // converted element by element, for example an array of two ValueObjects becomes an array
        // of two TransValueObjects.
        if (reportCondition.getProperties().containsKey("VALUEOBJECTS_PROPERTY")) {
            if (reportCondition.getProperty("VALUEOBJECTS_PROPERTY") != null) {
                ValueObject[] valueObjects = (ValueObject[]) reportCondition.getProperty("VALUEOBJECTS_PROPERTY");
                TransValueObject[] tValueObjects = new TransValueObject[valueObjects.length];
                for (int i = 0; i < valueObjects.length; i++) {
                    tValueObjects[i] = getTransValueObject(valueObjects[i]);
                }
                reportCondition.setProperty("VALUEOBJECTS_PROPERTY", tValueObjects);
            }
        }

        // Same rewrite for a single value object stored under its own key.
        if (reportCondition.getProperties().containsKey("VALUEOBJECT_PROPERTY")) {
            if (reportCondition.getProperty("VALUEOBJECT_PROPERTY") != null) {
                ValueObject valueObject = (ValueObject) reportCondition.getProperty("VALUEOBJECT_PROPERTY");
                reportCondition.setProperty("VALUEOBJECT_PROPERTY", getTransValueObject(valueObject));
            }
        }
        // Only a Long id is converted. A value that is already a string key, such as one rewritten
        // by an earlier call on the same object, is left unchanged.
        if (reportCondition.getProperties().containsKey("DASHBOARD_GROUP_ID")) {
            if (reportCondition.getProperties().get("DASHBOARD_GROUP_ID") != null) {
                if (reportCondition.getProperties().get("DASHBOARD_GROUP_ID") instanceof Long) {
                    String objKey = getObjKeyFromId((Long) reportCondition.getProperties().get("DASHBOARD_GROUP_ID"));
                    reportCondition.setProperty("DASHBOARD_GROUP_ID", objKey);
                }
            }
        }

        TransReportCondition tReportCondition = new TransReportCondition();
        this.setMetaObjectProperties(tReportCondition, reportCondition);
        // The combination type must be non-null. Its toString form is upper-cased and passed to
        // CombinationType.valueOf on import.
        tReportCondition.setCombinationType(reportCondition.getCombinationType().toString());
        tReportCondition.setConditionOrder(reportCondition.getConditionOrder());
        tReportCondition.setFormula(reportCondition.getFormula());
        tReportCondition.setOperator(reportCondition.getOperator());
        // The condition's own column is exported in full through getTransReportColumn, not only by
        // reference.
        tReportCondition.setReportColumn(getTransReportColumn(reportCondition.getReportColumn()));
        tReportCondition.setValueType(reportCondition.getValueType());
        return tReportCondition;
    }

    /**
     * Exports a parameter. The LOV query model, the single default value and the default value
     * list are converted into typed Trans fields with ids turned into keys. Their raw entries are
     * then removed from the source parameter's property map before the map is copied, so they are
     * not exported twice. Like conditions, a numeric DASHBOARD_GROUP_ID is replaced by the group's
     * key.
     */
    public TransReportParameter getTransReportParameter(ReportParameter reportParameter) {
        if (reportParameter == null) {
            return null;
        }
        TransReportParameter tReportParameter = new TransReportParameter();
        tReportParameter.setLovQueryModel(getTransClientQueryModel(reportParameter.getQueryModel()));
        // A null default value leaves the Trans field unset. getReportParameter checks for the
        // same null and then leaves the entity's default unset.
        if (reportParameter.getDefaultValue() != null) {
            tReportParameter.setDefaultValue(getTransValueObject(reportParameter.getDefaultValue()));
        }

        // A null list stays null on export. An empty list gives an empty Trans list.
        if (reportParameter.getDefaultValuesList() != null) {
            List<TransValueObject> tValueObject = new ArrayList<>();
            for (ValueObject valueObject : reportParameter.getDefaultValuesList()) {
                tValueObject.add(getTransValueObject(valueObject));
            }
            tReportParameter.setDefaultValues(tValueObject);
        }
        if (reportParameter.getProperties().containsKey("DASHBOARD_GROUP_ID")) {
            if (reportParameter.getProperties().get("DASHBOARD_GROUP_ID") != null) {
                if (reportParameter.getProperties().get("DASHBOARD_GROUP_ID") instanceof Long) {
                    String objKey = getObjKeyFromId((Long) reportParameter.getProperties().get("DASHBOARD_GROUP_ID"));
                    reportParameter.setProperty("DASHBOARD_GROUP_ID", objKey);
                }
            }
        }
        // These removals change the passed-in ReportParameter, and they run only after the typed
        // fields above have been read.
        reportParameter.removeChildProperty("LOV_QUERY_MODEL");
        reportParameter.removeChildProperty("DEFAULT_VALUE");
        reportParameter.removeChildProperty("DEFAULT_VALUE_LIST");
        this.setMetaObjectProperties(tReportParameter, reportParameter);
        tReportParameter.setParameterOrder(reportParameter.getParameterOrder());
        // The type is exported by name. getReportParameter upper-cases it for DataType.valueOf, so
        // the name must match an enum constant apart from case.
        tReportParameter.setParamType(reportParameter.getParamType().getName());
        tReportParameter.setParamName(reportParameter.getParamName());
        tReportParameter.setComponentType(reportParameter.getComponentType());
        tReportParameter.setRequired(reportParameter.getRequired());
        return tReportParameter;
    }

    /**
     * Exports a group and all its parts. Each part embeds its full report, so a dashboard export
     * carries every widget report inside it.
     */
    public TransDashBoardGroup getTransDashBoardGroup(DashboardGroup dashBoardGroup) {
        if (dashBoardGroup == null) {
            return null;
        }
        TransDashBoardGroup tDashBoardGroup = new TransDashBoardGroup();
        this.setMetaObjectProperties(tDashBoardGroup, dashBoardGroup);
        tDashBoardGroup.setGroupOrder(dashBoardGroup.getGroupOrder());
        // The parts are added into the list the new TransDashBoardGroup already holds.
        List<DashboardPart> parts = dashBoardGroup.getParts();
        List<TransDashBoardPart> tparts = tDashBoardGroup.getParts();
        for (DashboardPart dashboardPart : parts) {
            tparts.add(getTransDashBoardPart(dashboardPart));
        }
        return tDashBoardGroup;

    }

    /**
     * Layout values (row, column, width, height and order) are copied as they are. The embedded
     * report is exported with setParent false, so it carries no folder, and on import it keeps
     * only the save made before its columns are rebuilt.
     */
    public TransDashBoardPart getTransDashBoardPart(DashboardPart dashBoardPart) {
        if (dashBoardPart == null) {
            return null;
        }
        TransDashBoardPart tDashboardPart = new TransDashBoardPart();
        this.setMetaObjectProperties(tDashboardPart, dashBoardPart);
        tDashboardPart.setColumnIndex(dashBoardPart.getColumnIndex());
        tDashboardPart.setColumnWidth(dashBoardPart.getColumnWidth());
        tDashboardPart.setDashboardPartOrder(dashBoardPart.getDashboardPartOrder());
        tDashboardPart.setHeight(dashBoardPart.getHeight());
        tDashboardPart.setRowIndex(dashBoardPart.getRowIndex());
        tDashboardPart.setReport(this.convertToTransReport(dashBoardPart.getReport(), false));
        return tDashboardPart;
    }

    /**
     * Import entry point for a folder tree. It resets the per-thread caches, then reuses the
     * stored folder with the same key only when the logged-in user created it. Otherwise it builds
     * a new folder with a cleared key. It links the folder to an existing parent owned by the same
     * user, saves it and caches it. Each child folder then goes through convertToFolder and each
     * report through saveReport, and each child is saved under this folder. The caches are reset
     * again at the end. A null input returns null after the first reset.
     */
    @Transactional
    public Folder saveFolder(TransFolder transFolder, Boolean replace) throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException, LogicalColumnNotExistException, DoNotOverrideException {
        resetObjectKeyCache();
        if (transFolder == null) {
            return null;
        }
        resetObjectKeyCache();

        // Read before any ownership check clears the transfer object's key; the list is iterated
        // after the sort below.
        List<TransMetaObject> children = transFolder.getChildren();
        Folder folder = (Folder) findByObjectKey(transFolder.getObjectKey());
        // Ownership check. A folder with this key created by another user is left untouched.
        // Clearing the key means the next step builds the new Folder with a null object key.
        if (folder != null && !folder.getCreatedBy().equals(SecurityUtils.loggedInUser().getId())) {
            transFolder.setObjectKey(null);
            folder = null;
        }
        if (folder == null) {
            folder = new Folder();
        }
        this.setMetaObjectProperties(folder, transFolder);

        // The cache was just emptied, so setMetaObjectProperties leaves parentMetaObject null in
        // every case, and this block runs on each call.
        if (folder.getParentMetaObject() == null) {
            if (transFolder.getParent() != null) {
                if (transFolder.getParent().getObjectKey() != null) {
                    String pfolder = transFolder.getParent().getObjectKey();
                    Folder parentFolder = (Folder) findByObjectKey(pfolder);
                    if (parentFolder != null) {
                        // An existing parent created by another user is not linked, so the folder
                        // is saved without a parent.
                        if (!parentFolder.getCreatedBy().equals(SecurityUtils.loggedInUser().getId())) {
                            logger.debug("Folder already exists and owned by other person");
                            transFolder.setObjectKey(null);
                        } else {
                            logger.debug("Setting " + folder.getDefaultLocaleName() + " Parent to " + parentFolder.getDefaultLocaleName());
                            // All three parent references point at the same folder.
                            folder.setParent(parentFolder);
                            folder.setParentFolder(parentFolder);
                            folder.setParentMetaObject(parentFolder);
                        }
                    }
                }
            }
        }
        folder = this.metaObjectRepository.save(folder);
        // Caching the saved folder under its key lets child reports and folders that name it find
        // this instance instead of reloading it from the database.
        metaObjectMap.get().put(folder.getObjectKey(), folder);
        // Any exception from the sort is logged, and the import carries on with the list as it
        // then stands.
        try {
            if (children != null) {
                // Reports with drilldowns are moved to the end so their target reports are imported first
                Collections.sort(children, new Comparator<TransMetaObject>() {
                    @Override
                    public int compare(TransMetaObject one, TransMetaObject two) {
                        // Only pairs of reports are ordered; a pair that involves a folder
                        // compares equal. On export, getTransDrilldowns gives null for a missing
                        // or empty list, so a non-null list here means the report has at least one
                        // drilldown, and such a report sorts after one without.
                        if (one instanceof TransReport && two instanceof TransReport) {
                            TransReport firstReport = (TransReport) one;
                            TransReport secondReport = (TransReport) two;
                            if (firstReport.getDrilldowns() != null) return 1;
                            if (secondReport.getDrilldowns() != null) return -1;
                        } else {
                            return 0;
                        }
                        return 0;
                    }
                });
            }

        } catch (Exception e) {
            logger.error("Error when sorting for drilldown child reports to import first", e);
        }
        // Each converted child is re-parented to this folder and saved again, so its stored parent
        // is the folder saved above, whatever the transfer data named.
        for (TransMetaObject tmetaObj : children) {
            MetaObject child = null;
            if (tmetaObj instanceof TransFolder) {
                logger.debug("In saveFolder method, processing folder child");
                child = convertToFolder((TransFolder) tmetaObj, replace);
                logger.debug("In saveFolder method, saved folder is {} ", child);
            } else {
                logger.debug("In saveFolder method, processing report child");
                // Reports under a folder import with isNew false. An existing report with the same
                // key is updated when replace is true and rejected with DoNotOverrideException
                // when it is false.
                child = saveReport((TransReport) tmetaObj, replace, false);
                logger.debug("In saveFolder method, saved report is {} ", child);
            }
            child.setParent(folder);
            child = this.metaObjectRepository.save(child);
            logger.debug("In saveFolder method, after setting parent child is {} ", child);
        }
        logger.debug("Import folder flow completed.");

        resetObjectKeyCache();
        return folder;
    }

    /**
     * Imports one nested folder and its subtree while saveFolder's caches are live. The folder is
     * reused when it exists and belongs to the logged-in user; otherwise a new one is built. If
     * the cache already holds an instance under this key, that instance is used. Otherwise
     * saveParentHierarchy saves the folder and, where needed, its ancestors. Each child is then
     * imported, attached, saved and cached.
     */
    @Transactional
    public Folder convertToFolder(TransFolder transFolder, Boolean replace) throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException, LogicalColumnNotExistException, DoNotOverrideException {
        if (transFolder == null) {
            return null;
        }
        Folder folder = null;
        // Same ownership rule as saveFolder: a folder owned by someone else is replaced by a new
        // one whose transfer key is cleared.
        folder = (Folder) this.findByObjectKey(transFolder.getObjectKey());
        if (folder != null && !folder.getCreatedBy().equals(SecurityUtils.loggedInUser().getId())) {
            transFolder.setObjectKey(null);
            folder = null;
        }
        if (folder == null) {
            logger.debug("creating new folder");
            folder = new Folder();
        }
        this.setMetaObjectProperties(folder, transFolder);
        logger.debug("after setting properties folder {} ", folder);

        MetaObject child = null;
        List<TransMetaObject> children = transFolder.getChildren();
        // On a cache hit, the saved instance from earlier in this import is used, and the
        // properties just copied into the local folder are not used.
        Folder parentFromCache = (Folder) metaObjectMap.get().get(folder.getObjectKey());
        if (parentFromCache == null) {
            folder = saveParentHierarchy(folder);
        } else {
            folder = parentFromCache;
        }

        // A null or empty child list skips the loop, and the folder is returned as saved.
        if (CollectionUtils.isNotEmpty(children)) {
            for (TransMetaObject tmetaObj : children) {

                // childKey is read before the child is converted, so it keeps the exported key
                // even when the ownership check later clears the transfer object's key.
                String childKey = tmetaObj.getObjectKey();
                if (tmetaObj instanceof TransFolder) {
                    logger.debug("In convertToFolder method, processing folder child  {} ", childKey);
                    child = convertToFolder((TransFolder) tmetaObj, replace);
                    logger.debug("In convertToFolder method, saved folder is {} ", child.getObjectKey());
                } else {
                    logger.debug("In convertToFolder method, processing report child  {} ", childKey);
                    TransReport treport = (TransReport) tmetaObj;
                    child = saveReport(treport, replace, false);
                    logger.debug("In convertToFolder method, saved report is {} ", child.getObjectKey());
                }
                // Each child is re-parented to the resolved folder and saved before it is cached.
                child.setParent(folder);
                child = this.metaObjectRepository.save(child);
                logger.debug("In convertToFolder method, after updating parent, Meta object is {} ", child.getObjectKey());
                metaObjectMap.get().put(childKey, child);
            }
        }
        return folder;
    }

    /**
     * Persists a folder and, when it is new, its ancestor chain first. An existing stored folder
     * with the same key takes over the incoming property map. A new folder recurses on its parent
     * folder, so the ancestor is saved before the child points at it.
     */
    private Folder saveParentHierarchy(Folder parent) {
        String parentKey = parent.getObjectKey();
        Folder parentfolderFromDB = (Folder) findByObjectKey(parentKey);

        logger.debug("In saveParentHierarchy method, parent folder from db {} ", parentfolderFromDB);

        // The stored entity is kept and only its property map is replaced with the incoming one.
        if (parentfolderFromDB != null) {
            parentfolderFromDB.setChildProperties(parent.getChildProperties());
        } else {
            parentfolderFromDB = parent;
            // The ancestor chain is followed only for folders not yet in the database. An existing
            // folder keeps its stored parent.
            if (parentfolderFromDB.getParent() != null) {
                Folder gparentFolder = saveParentHierarchy(parentfolderFromDB.getParentFolder());
                parentfolderFromDB.setParent(gparentFolder);
            }
        }
        // A folder already in the cache is not saved again and is returned as found. Otherwise it
        // is saved and cached under the saved object's key, so later calls for the same key skip
        // the save.
        if (metaObjectMap.get().get(parentKey) == null) {
            parentfolderFromDB = this.metaObjectRepository.save(parentfolderFromDB);
            metaObjectMap.get().put(parentfolderFromDB.getObjectKey(), parentfolderFromDB);
        }
        return parentfolderFromDB;
    }

    /**
     * Imports a single report outside a folder import. It wraps saveReport with a cache reset
     * before and after, so the report starts with an empty cache and leaves none behind on the
     * thread. If saveReport throws, the second reset does not run, and the next entry point's
     * initial reset clears the stale maps.
     */
    @Transactional
    public Report saveReportAndClearCahce(TransReport treport, Boolean replace, Boolean isNew) throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException, LogicalColumnNotExistException, DoNotOverrideException {
        logger.info("Started report saving...");
        resetObjectKeyCache();
        Report saveReport = saveReport(treport, replace, isNew);
        resetObjectKeyCache();
        logger.info("Report saving completed...");

        return saveReport;
    }

    /**
     * Imports one report, in this order. It imports an embedded dataset and gives the logged-in
     * user a security entry on it. It resolves and caches the business object named by
     * inheritedMetaObjectKey, recreates any custom widget, and resolves or creates the parent
     * folder. It finds or creates the report under the replace and ownership rules. Then it
     * rebuilds dashboard groups, columns, conditions, parameters, conditional formats, drilldowns,
     * bands, script beans and templates, caching existing children by key so they can be reused.
     */
    @Transactional
    public Report saveReport(TransReport treport, Boolean replace, Boolean isNew) throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException, LogicalColumnNotExistException, DoNotOverrideException {
        if (treport == null) {
            logger.debug("TransReport is null");
            return null;
        }

        // A query-based report carries its own dataset. The first category of the domain's first
        // logical model becomes the dataset's business object, so both lists must be non-empty, or
        // get(0) throws IndexOutOfBoundsException.
        if (treport.gettDataset() != null) {
            Domain metaObject = exportImportDomainService.convertToDomain(treport.gettDataset());
            Category businessObject = metaObject.getLogicalModels().get(0).getCategories().get(0);
            Set<MetaObjectSecurity> secs = businessObject.getMetaObjectSecurity();
            Long userId = SecurityUtils.loggedInUser().getId();
            MetaObjectSecurity sec = null;
            // Finds the current user's entry by comparing longValue, so two distinct Long objects
            // with the same value match. An entry with a null user is skipped.
            for (MetaObjectSecurity metaObjectSecurity : secs) {
                if ((metaObjectSecurity.getUser() != null) && (metaObjectSecurity.getUser().getId().longValue() == userId.longValue())) {
                    sec = metaObjectSecurity;
                    break;
                }
            }
            if (sec == null) {
                sec = new MetaObjectSecurity();
                // When the user has no entry, one is added and the category is saved, so the
                // dataset's business object ends up with a security entry for the importing user.
                sec.setMetaObject(businessObject);
                sec.setUser(SecurityUtils.loggedInUser());
                secs.add(sec);
                businessObject.setMetaObjectSecurity(secs);
                this.metaObjectRepository.save(businessObject);
            }
        }

        // inheritedMetaObjectKey names the business object category the report reads from. The
        // cache is checked first. On a database hit, the category, its child categories and their
        // logical columns are all cached, so later column lookups and key-to-id resolution find
        // them without more queries.
        Category businessObject = null;
        String businessObjectKey = treport.getInheritedMetaObjectKey();
        if (businessObjectKey != null) {
            businessObject = (Category) metaObjectMap.get().get(businessObjectKey);
            if (businessObject == null) {
                businessObject = (Category) findByObjectKey(businessObjectKey);

                if (businessObject != null) {
                    metaObjectMap.get().put(businessObjectKey, businessObject);
                    for (Category childCategory : businessObject.getCategories()) {
                        metaObjectMap.get().put(childCategory.getObjectKey(), childCategory);
                        for (LogicalColumn logicalColumn : childCategory.getLogicalColumns()) {
                            metaObjectMap.get().put(logicalColumn.getObjectKey(), logicalColumn);
                        }
                    }
                }
            }
        }
        String widgetType = treport.getWidgetType();
        // Only the listed widget types may lack a business object. For example, a "text" widget
        // imports without one, while any other widget type with an unresolved key throws
        // BusinessObjectNotExistException.
        if (!Arrays.asList(DASHBOARD_WIDGET, CUSTOM, "text", "image", "audio-player").contains(widgetType)) {
            if (businessObject == null) {
                // A data-bound report cannot be saved without its business object
                throw new BusinessObjectNotExistException("BusinessObject not exist : " + businessObjectKey);
            }

        }

        // Reverse of the export step. The embedded widget is matched by object key, created when
        // absent, overwritten field by field and saved. Its database id then replaces the widget
        // type and report_type; for example, a widget saved with id 57 gives widget type "57". The
        // key lookup goes through the meta object repository, and its result is cast to
        // CustomWidget.
        if ((treport.getProperties().containsKey("report_result_type")) && ("customwidget".equals(treport.getProperties().get("report_result_type"))) && (treport.gettCustomWidget() != null)) {
            TransCustomWidget tcustomWidget = treport.gettCustomWidget();
            CustomWidget cw = (CustomWidget) this.findByObjectKey(tcustomWidget.getObjectKey());
            if (cw == null) {
                cw = new CustomWidget();
            }
            cw.setAxis(tcustomWidget.getAxis());
            cw.setCdnPath(tcustomWidget.getCdnPath());
            cw.setChartLibrary(tcustomWidget.getChartLibrary());
            cw.setChartSourceCode(tcustomWidget.getChartSourceCode());
            cw.setCssCode(tcustomWidget.getCssCode());
            cw.setGroup(tcustomWidget.getGroup());
            cw.setIconCls(tcustomWidget.getIconCls());
            cw.setBase64Icon(tcustomWidget.getBase64Icon());
            cw.setIconFileName(tcustomWidget.getIconFileName());
            cw.setChildProperties(tcustomWidget.getProperties());
            cw.setMarketPlaceWidgetkey(tcustomWidget.getMarketPlaceWidgetkey());

            cw = this.customWidgetRepository.save(cw);
            treport.setWidgetType(Long.toString(cw.getId()));
            treport.getProperties().put("report_type", Long.toString(cw.getId()));
        }
        TransFolder transFolder = treport.getFolder();

        // The folder comes from the cache, otherwise from the database. A database result is
        // cached before the ownership check and removed again if another user created it. Any
        // miss, including that ownership case, builds and saves a new folder from the transfer
        // data. With a cleared key, that folder gets a null object key.
        Folder parentFolder = null;
        if (transFolder != null) {
            parentFolder = (Folder) metaObjectMap.get().get(transFolder.getObjectKey());
            if (parentFolder == null) {
                parentFolder = (Folder) findByObjectKey(transFolder.getObjectKey());
                metaObjectMap.get().put(transFolder.getObjectKey(), parentFolder);
                if (parentFolder != null) {
                    if (!parentFolder.getCreatedBy().equals(SecurityUtils.loggedInUser().getId())) {
                        metaObjectMap.get().remove(transFolder.getObjectKey());
                        transFolder.setObjectKey(null);
                        parentFolder = null;
                    }
                }
            }

            if (parentFolder == null) {
                logger.debug("Creating new parent folder {} ", parentFolder);
                parentFolder = new Folder();
                this.setMetaObjectProperties(parentFolder, transFolder);
                this.metaObjectRepository.save(parentFolder);
                logger.debug("Saved parent folder  is {} ", parentFolder);
            }
        }

        // A cache hit is used directly and skips all the checks below. On a miss: no stored report
        // with isNew true creates one; a stored report with replace false throws; a stored report
        // created by another user throws; and no stored report with isNew false also creates one
        // and switches isNew to true.
        String reportkey = treport.getObjectKey();
        Report report = (Report) metaObjectMap.get().get(reportkey);
        if (report == null) {
            report = (Report) findByObjectKey(treport.getObjectKey());
            if (report == null && Boolean.TRUE.equals(isNew)) {
                report = new Report(parentFolder);
            } else if (!replace && report != null) {
                logger.error("Report exists and replace flag is false ");
                throw new DoNotOverrideException("Report(s) already exist.Please check replace to overwrite the report(s).");
            } else if (report != null && report.getCreatedBy() != null && !report.getCreatedBy().equals(SecurityUtils.loggedInUser().getId())) {
                logger.error("Report exists and is owned by another user");
                throw new DoNotOverrideException("Report(s) already exist and belong to another user.");
            } else if (report == null) {
                // With isNew switched to true, getReportColumn, getReportCondition,
                // getReportParameter and the dashboard builders create fresh objects for every
                // child instead of looking them up.
                isNew = true;
                logger.debug("creating new report... ");
                report = new Report(parentFolder);
            }
        }

        // This runs on every path, so a reused report moves under the folder resolved above, or to
        // no folder when the transfer data names none.
        report.setFolder(parentFolder);
        // Ownership is recorded only when none is set; an existing creator id is kept.
        if (SecurityUtils.loggedInUser() != null && report.getCreatedBy() == null) {
            report.setCreatedBy(SecurityUtils.loggedInUser().getId());
        } else {
            logger.debug("Importing Report already owned by user_id : {}", report.getCreatedBy());
        }
        this.setMetaObjectProperties(report, treport);
        report.setWidgetType(treport.getWidgetType());
        report.setDashboardPart(treport.getDashboardPart());
        // The report's current groups and parts are cached by key before the rebuild, so
        // getDashBoardGroup and getDashBoardPart can reuse them when isNew is false. The new list
        // replaces the groups only when the transfer data has at least one group; an empty list
        // keeps the stored groups.
        for (DashboardGroup dashboardGroup : report.getDashboardGroups()) {
            for (DashboardPart dashboardPart : dashboardGroup.getParts()) {
                metaObjectMap.get().put(dashboardPart.getObjectKey(), dashboardPart);
            }
            metaObjectMap.get().put(dashboardGroup.getObjectKey(), dashboardGroup);
        }
        List<DashboardGroup> dbGroups = new ArrayList<DashboardGroup>();
        List<TransDashBoardGroup> tDbGroup = treport.getDashboardGroups();
        if (CollectionUtils.isNotEmpty(tDbGroup)) {
            for (TransDashBoardGroup transDashBoardGroup : tDbGroup) {
                DashboardGroup dbGroup = this.getDashBoardGroup(transDashBoardGroup, replace, isNew);
                dbGroup.setParent(report);
                dbGroups.add(dbGroup);
            }
            report.setDashboardGroups(dbGroups);
        }

        // The report is saved here, before its columns, conditions and parameters are rebuilt. It
        // is saved again at the end only when it has a folder.
        this.metaObjectRepository.save(report);
        // Existing columns are cached by key for reuse. Unlike conditions and parameters, the
        // column list is replaced even when the transfer data has none, so an import without
        // columns clears them.
        for (ReportColumn reportColumn : report.getColumns()) {
            metaObjectMap.get().put(reportColumn.getObjectKey(), reportColumn);
        }
        List<ReportColumn> reportColumns = new ArrayList<ReportColumn>();
        List<TransReportColumn> columns = treport.getColumns();
        for (TransReportColumn transReportColumn : columns) {
            ReportColumn rcol = this.getReportColumn(transReportColumn, isNew);
            rcol.setParent(report);
            reportColumns.add(rcol);
        }
        report.setColumns(reportColumns);
        // Conditions and parameters are replaced only when the transfer data has at least one;
        // otherwise the stored ones stay.
        for (ReportCondition reportCondition : report.getConditions()) {
            metaObjectMap.get().put(reportCondition.getObjectKey(), reportCondition);
        }
        List<ReportCondition> reportConditions = new ArrayList<ReportCondition>();
        List<TransReportCondition> trconditions = treport.getConditions();
        if (CollectionUtils.isNotEmpty(trconditions)) {
            for (TransReportCondition trcondition : trconditions) {
                ReportCondition condition = getReportCondition(trcondition, isNew);
                condition.setParent(report);
                reportConditions.add(condition);
            }
            report.setConditions(reportConditions);
        }
        for (ReportParameter reportParameter : report.getParameters()) {
            metaObjectMap.get().put(reportParameter.getObjectKey(), reportParameter);
        }
        List<ReportParameter> reportParams = new ArrayList<ReportParameter>();
        List<TransReportParameter> parameters = treport.getParameters();
        if (CollectionUtils.isNotEmpty(parameters)) {
            for (TransReportParameter trparam : parameters) {
                ReportParameter parameter = getReportParameter(trparam, isNew);
                parameter.setParent(report);
                reportParams.add(parameter);
            }
            report.setParameters(reportParams);
        }

        // Conditional formats and drilldowns go back into the property map, reversing their
        // removal on export. Both keys are always set, as empty lists when the transfer data has
        // none.
        List<ConditionalFormat> cfrules = new ArrayList<>();
        List<Drilldown> drilldowns = new ArrayList<>();

        List<TransConditionalFormat> tcfrules = treport.getCfrules();
        if (CollectionUtils.isNotEmpty(tcfrules)) {
            for (TransConditionalFormat transConditionalFormat : tcfrules) {
                cfrules.add(getconditionFormat(transConditionalFormat));
            }
        }
        List<TransDrilldown> tdrilldowns = treport.getDrilldowns();
        if (CollectionUtils.isNotEmpty(tdrilldowns)) {
            for (TransDrilldown transDrilldown : tdrilldowns) {
                // Drilldown target reports resolve through the import caches, which is why
                // saveFolder imports reports with drilldowns after the others.
                drilldowns.add(getDrilldown(transDrilldown));
            }
        }
        report.setProperty("cfrules", cfrules);
        report.setProperty("drilldowns", drilldowns);
        // The band and bean trees are converted back from their Trans forms into the property
        // entries that export removes.
        report.setProperty("bands", this.getPublisherBand(treport.getPublisherBand()));
        report.setProperty("sbeans", getScriptBean(treport.getScriptbean()));

        // Templates are replaced only when the transfer data has a list, and each one is linked
        // back to the report. A null entry in the list stays null in the result.
        List<Template> templates = new ArrayList<Template>();
        if (treport.getTemplates() != null) {
            for (TransTemplate transtemplates : treport.getTemplates()) {
                Template template = getTemplates(transtemplates);
                if (template != null) {
                    template.setReport(report);
                }
                templates.add(template);
            }
            report.setTemplates(templates);
        }
        logger.info("Before saving report {} ", report.getObjectKey());

        // A report without a folder, such as one embedded in a dashboard part, keeps only the
        // earlier save made before its columns were rebuilt.
        if (parentFolder != null)
            report = this.metaObjectRepository.save(report);
        return report;
    }

    /**
     * One-to-one copy back into a Template entity; the caller sets the link to the report.
     */
    private Template getTemplates(TransTemplate transTemplate) {
        if (transTemplate == null) {
            return null;
        }
        Template template = new Template();
        template.setDefaultFlag(transTemplate.getDefaultFlag());
        template.setDescription(transTemplate.getDescription());
        template.setFileContents(transTemplate.getFileContents());
        template.setFileName(transTemplate.getFileName());
        template.setName(transTemplate.getName());
        template.setType(transTemplate.getType());
        template.setOutputType(transTemplate.getOutputType());
        template.setCode(transTemplate.getCode());
        return template;

    }

    /**
     * Rebuilds a conditional format rule. The property map is taken as it is, and the format
     * column and condition go through getClientSelection and getClientConstraint, which turn their
     * object keys back into ids.
     */
    private ConditionalFormat getconditionFormat(TransConditionalFormat transConditionalFormat) {
        if (transConditionalFormat == null) {
            return null;
        }

        ConditionalFormat cformat = new ConditionalFormat();
        cformat.setProperties(transConditionalFormat.getProperties());
        cformat.setFormatColumn(this.getClientSelection(transConditionalFormat.getTformatColumn()));
        cformat.setCondition(this.getClientConstraint(transConditionalFormat.getTcondition()));
        return cformat;
    }

    /**
     * Reverses getTransDrilldown. The target report key becomes an id again; when the target is
     * not found, the id stays unset and only the report name remains. The navigation string must
     * equal a Drilldown.Navigation constant name, or valueOf throws IllegalArgumentException.
     */
    private Drilldown getDrilldown(TransDrilldown transDrilldown) {
        if (transDrilldown == null) {
            return null;
        }
        Drilldown drilldown = new Drilldown();
        drilldown.setDefaultNavigation(Drilldown.Navigation.valueOf(transDrilldown.getNavigation()));

        Long m = null;
        m = transDrilldown.getReportKey() != null ? this.getIdFromObjKey(transDrilldown.getReportKey()) : null;
        drilldown.setReportName(transDrilldown.getReportName());
        if (m != null) {
            drilldown.setReportId(m);
        }
        drilldown.setUrl(transDrilldown.getUrl());
        // Each parameter value is a map that describes a column. Its logicalColumnObjKey entry is
        // replaced in place by logicalColumnId; for example, a key cached with id 12 gives
        // logicalColumnId 12. A present but null key entry is left in the map, and the changed
        // maps are then shared with the Drilldown.
        for (Map.Entry<String, Object> params : transDrilldown.getParameters().entrySet()) {
            Map<String, Object> cols = (Map<String, Object>) params.getValue();
            if (cols.containsKey("logicalColumnObjKey")) {
                if (cols.get("logicalColumnObjKey") != null) {

                    Long meta = this.getIdFromObjKey((String) cols.get("logicalColumnObjKey"));
                    cols.put("logicalColumnId", meta);
                    cols.remove("logicalColumnObjKey");
                }
            }
        }
        drilldown.setParameters(transDrilldown.getParameters());
        drilldown.setDrilldownColumn(this.getClientSelection(transDrilldown.getTdrilldownColumn()));
        List<ClientParameter> reportParameters = new ArrayList<>();
        List<TransClientParameter> treportParameters = transDrilldown.getTclientParameters();
        // The transfer list must be non-null. Each parameter converts through getClientParameter,
        // which resolves its nested keys.
        for (TransClientParameter transClientParameter : treportParameters) {
            reportParameters.add(this.getClientParameter(transClientParameter));
        }
        drilldown.setReportParameters(reportParameters);
        return drilldown;

    }

    /**
     * Converts a drilldown or query parameter back into client form. The data type string is
     * upper-cased before DataType.valueOf, so the exported name matches regardless of case; a null
     * or empty string leaves the type unset. The nested LOV query model and the default values
     * have their keys turned back into ids.
     */
    public ClientParameter getClientParameter(TransClientParameter transClientParameter) {
        if (transClientParameter == null) {
            return null;
        }
        ClientParameter cparam = new ClientParameter();
        cparam.setLabel(transClientParameter.getLabel());
        cparam.setName(transClientParameter.getName());
        cparam.setNoFilter(transClientParameter.getNoFilter());
        cparam.setRequired(transClientParameter.getRequired());
        cparam.setComponentType(transClientParameter.getComponentType());
        if (transClientParameter.getDatatype() != null && !transClientParameter.getDatatype().isEmpty())
            cparam.setType(DataType.valueOf(transClientParameter.getDatatype().toUpperCase()));
        cparam.setQueryModel(this.getClientQueryModel(transClientParameter.getTqueryModel()));
        if (transClientParameter.getDefaultValue() != null) {
            cparam.setDefaultValue(getValueObject(transClientParameter.getDefaultValue()));

        }
        if (transClientParameter.getDefaultValues() != null) {
            List<ValueObject> valueObjects = new ArrayList<ValueObject>();
            for (TransValueObject transValueObject : transClientParameter.getDefaultValues()) {
                valueObjects.add(getValueObject(transValueObject));
            }
            cparam.setDefaultValues(valueObjects);
        }

        return cparam;
    }

    /**
     * The business object key becomes an id only when it is not blank; a key that is not found
     * leaves the id null. The nested query model is converted with its own keys resolved.
     */
    public ValueObject getValueObject(TransValueObject tValueObject) {
        if (tValueObject == null) {
            return null;
        }
        ValueObject valueObject = new ValueObject();
        if (StringUtils.isNotBlank(tValueObject.getBusinessObjectKey()))
            valueObject.setBusinessObjectId(getIdFromObjKey(tValueObject.getBusinessObjectKey()));
        valueObject.setClientQueryModel(getClientQueryModel(tValueObject.getQueryModel()));
        valueObject.setDataType(tValueObject.getDataType());
        valueObject.setFormula(tValueObject.getFormula());
        valueObject.setStaticValues(tValueObject.getStaticValues());
        valueObject.setUiFormula(tValueObject.getUiFormula());
        valueObject.setValue(tValueObject.getValue());
        valueObject.setValueType(tValueObject.getValueType());
        return valueObject;
    }

    /**
     * Starts from an ObjectMapper conversion of the whole transfer object, which copies fields
     * whose names match. It then sets the domain, logical model and business object ids from their
     * keys. Parameters, selections, constraints and orders are rebuilt from the t-prefixed lists
     * and replace whatever the conversion put there. A key that does not resolve leaves that id as
     * the conversion set it. The four t-prefixed lists must be non-null.
     */
    public ClientQueryModel getClientQueryModel(TransClientQueryModel tqueryModel) {
        if (tqueryModel == null) {
            return null;
        }
        ClientQueryModel queryModel = new ClientQueryModel();
        queryModel = mapper.convertValue(tqueryModel, ClientQueryModel.class);
        Long m = null;

        m = tqueryModel.getDomainKey() != null ? this.getIdFromObjKey(tqueryModel.getDomainKey()) : null;
        if (m != null) {
            queryModel.setDomainId(m);
        }

        m = tqueryModel.getLogicalModelKey() != null ? this.getIdFromObjKey(tqueryModel.getLogicalModelKey()) : null;
        if (m != null) {
            queryModel.setLogicalModelId(m);
        }

        m = tqueryModel.getBusinessObjectKey() != null ? this.getIdFromObjKey(tqueryModel.getBusinessObjectKey()) : null;
        if (m != null) {
            queryModel.setBusinessObjectId(m);
        }
        List<ClientParameter> parameters = new ArrayList<ClientParameter>();
        List<ClientSelection> selections = new ArrayList<ClientSelection>();
        List<ClientConstraint> constraints = new ArrayList<ClientConstraint>();
        List<ClientOrder> orders = new ArrayList<ClientOrder>();
        List<TransClientParameter> tparameters = tqueryModel.getTparameters();
        for (TransClientParameter transClientParameter : tparameters) {
            parameters.add(this.getClientParameter(transClientParameter));
        }

        List<TransClientSelection> tselections = tqueryModel.getTselections();
        for (TransClientSelection transClientSelection : tselections) {
            selections.add(this.getClientSelection(transClientSelection));
        }

        List<TransClientConstraint> tconstraints = tqueryModel.getTconstraints();
        for (TransClientConstraint transClientConstraint : tconstraints) {
            constraints.add(this.getClientConstraint(transClientConstraint));
        }

        List<TransClientOrder> torders = tqueryModel.getTorders();
        for (TransClientOrder transClientOrder : torders) {
            orders.add(this.getClientOrder(transClientOrder));
        }

        queryModel.setParameters(parameters);
        queryModel.setSelections(selections);
        queryModel.setConstraints(constraints);
        queryModel.setOrders(orders);
        if (tqueryModel.getPublisherBand() != null) {
            queryModel.setPublisherBand(this.getPublisherBand(tqueryModel.getPublisherBand()));
        }
        queryModel.setMode(tqueryModel.getMode());
        return queryModel;
    }

    /**
     * Resolves a key to a database id in three steps: the key-to-id cache, then the id of an
     * entity in metaObjectMap, then a repository query. Only database hits are added to the
     * key-to-id cache; a null result is not cached, so a missing key is queried again on every
     * call. A null key returns null.
     */
    private Long getIdFromObjKey(String objKey) {
        Long id = null;
        if (objKey != null) {
            if (this.objKeyIdCache.get().containsKey(objKey)) {
                logger.trace("Found in cache {}", objKey);
                id = this.objKeyIdCache.get().get(objKey);
            } else if (this.metaObjectMap.get().get(objKey) != null) {
                logger.trace("Found in cache {}", objKey);
                id = this.metaObjectMap.get().get(objKey).getId();
            } else {
                id = this.getIdFromDB(objKey);
                if (id != null) {
                    this.objKeyIdCache.get().put(objKey, id);
                    logger.trace("Putting in cache {}, total size {}", objKey, this.objKeyIdCache.get().size());
                }
            }
        }
        return id;
    }

    /**
     * Export lookups go straight to the repository, with no caching.
     */
    private String getObjKeyFromId(Long id) {
        logger.debug("fetching from database by id {}", id);
        return this.metaObjectRepository.findObjectKeyByID(id);
    }

    private Long getIdFromDB(String objKey) {
        logger.debug("fetching id from database by objkey {}", objKey);
        return this.metaObjectRepository.findIdByObjectKey(objKey);
    }

    /**
     * Loads the full entity. Callers cast the result to the subtype they expect, so a key that
     * belongs to another type throws ClassCastException.
     */
    private MetaObject findByObjectKey(String objKey) {
        logger.debug("fetching from database by objkey {}", objKey);
        return this.metaObjectRepository.findByObjectKey(objKey);
    }

    /**
     * Rebuilds a band tree depth-first. Nested bands recurse, and each query's client query model
     * has its keys turned back into ids. getBands and getQueries must be non-null.
     */
    public PublisherBand getPublisherBand(TransPublisherBand tpubBand) {
        if (tpubBand == null) {
            return null;
        }
        PublisherBand publisherBand = new PublisherBand();
        publisherBand.setName(tpubBand.getName());
        publisherBand.setOrientation(tpubBand.getOrientation());
        List<PublisherBand> pubBands = new ArrayList<>();
        for (TransPublisherBand tpublisherBand : tpubBand.getBands()) {
            pubBands.add(this.getPublisherBand(tpublisherBand));
        }
        publisherBand.setBands(pubBands);
        List<PublisherQuery> pubQueries = new ArrayList<>();
        for (TransPublisherQuery tpublisherQuery : tpubBand.getQueries()) {
            pubQueries.add(this.getPublisherQuery(tpublisherQuery));
        }
        publisherBand.setQueries(pubQueries);
        return publisherBand;
    }

    /**
     * Same recursive shape as getPublisherBand. Nested beans come from getBeans and are stored
     * through setBands, mirroring getTransScriptBean, which reads getBands into setBeans.
     */
    private ScriptBean getScriptBean(TransScriptBean tscriptbean) {
        if (tscriptbean == null) {
            return null;
        }
        ScriptBean scriptBean = new ScriptBean();
        scriptBean.setName(tscriptbean.getName());
        scriptBean.setScriptLogic(tscriptbean.getScriptLogic());
        scriptBean.setScriptType(tscriptbean.getScriptType());

        List<ScriptBean> scriptBeans = new ArrayList<>();
        for (TransScriptBean transScriptBean : tscriptbean.getBeans()) {
            scriptBeans.add(this.getScriptBean(transScriptBean));
        }
        scriptBean.setBands(scriptBeans);
        List<ScriptQuery> scriptQuerys = new ArrayList<>();
        for (TransScriptQuery tscriptQuery : tscriptbean.getQueries()) {
            scriptQuerys.add(this.getScriptQuery(tscriptQuery));
        }
        scriptBean.setQueries(scriptQuerys);
        return scriptBean;
    }

    /**
     * Unlike getPublisherQuery, this also copies the query id.
     */
    private ScriptQuery getScriptQuery(TransScriptQuery tscriptQuery) {
        if (tscriptQuery == null) {
            return null;
        }
        ScriptQuery scriptQuery = new ScriptQuery();
        scriptQuery.setName(tscriptQuery.getName());
        scriptQuery.setSql(tscriptQuery.getSql());
        scriptQuery.setId(tscriptQuery.getId());
        scriptQuery.setType(tscriptQuery.getType());
        scriptQuery.setClientQueryModel(this.getClientQueryModel(tscriptQuery.getClientQueryModel()));
        return scriptQuery;

    }

    /**
     * Copies name, SQL and type, and resolves the nested client query model's keys to ids.
     */
    public PublisherQuery getPublisherQuery(TransPublisherQuery tpubQuery) {
        if (tpubQuery == null) {
            return null;
        }
        PublisherQuery publisherQuery = new PublisherQuery();
        publisherQuery.setName(tpubQuery.getName());
        publisherQuery.setSql(tpubQuery.getSql());
        publisherQuery.setType(tpubQuery.getType());
        publisherQuery.setClientQueryModel(this.getClientQueryModel(tpubQuery.getClientQueryModel()));
        return publisherQuery;
    }

    /**
     * The order's selection resolves its key fields back to ids through getClientSelection.
     */
    public ClientOrder getClientOrder(TransClientOrder transClientOrder) {
        if (transClientOrder == null) {
            return null;
        }
        ClientOrder corder = new ClientOrder();
        corder.setType(transClientOrder.getType());
        corder.setClientSelection(this.getClientSelection(transClientOrder.getTclientSelection()));
        return corder;
    }

    /**
     * Copies scalar fields directly, and converts the selection and value objects so their keys
     * become ids. valueObjects stays unset when the transfer list is null.
     */
    public ClientConstraint getClientConstraint(TransClientConstraint tcondition) {
        if (tcondition == null) {
            return null;
        }
        ClientConstraint ccondition = new ClientConstraint();
        ccondition.setCombinationType(tcondition.getCombinationType());
        ccondition.setIgnoreCase(tcondition.getIgnoreCase());
        ccondition.setOperator(tcondition.getOperator());
        ccondition.setExpression(tcondition.getExpression());
        ccondition.setValue(tcondition.getValue());
        ccondition.setValueType(tcondition.getValueType());
        ccondition.setValues(tcondition.getValues());
        ccondition.setClientSelection(getClientSelection(tcondition.getTclientSelection()));
        ccondition.setParameterName(tcondition.getParameterName());
        ccondition.setConstraintKey(tcondition.getConstraintKey());
        ccondition.setValueObject(getValueObject(tcondition.getValueObject()));
        if (tcondition.getValueObjects() != null) {
            List<ValueObject> valueObject = new ArrayList<>();
            for (TransValueObject tvalueObject : tcondition.getValueObjects()) {
                valueObject.add(getValueObject(tvalueObject));
            }
            ccondition.setValueObjects(valueObject);
        }
        return ccondition;
    }

    /**
     * As in getClientQueryModel, the ObjectMapper copy supplies the base fields, and the three ids
     * are then set from keys. Each id is set only when its key resolves. For example, a
     * reportColumnKey cached as column id 88 gives reportColumnId 88, while an unknown categoryKey
     * leaves categoryId as converted.
     */
    public ClientSelection getClientSelection(TransClientSelection tformatColumn) {
        if (tformatColumn == null) {
            return null;
        }
        ClientSelection selection = new ClientSelection();
        selection = mapper.convertValue(tformatColumn, ClientSelection.class);
        Long m = null;
        if (tformatColumn.getReportColumnKey() != null) {
            m = this.getIdFromObjKey(tformatColumn.getReportColumnKey());
            if (m != null) {
                selection.setReportColumnId(m);
                m = null;
            }
        }
        if (tformatColumn.getCategoryKey() != null) {
            m = this.getIdFromObjKey(tformatColumn.getCategoryKey());
            if (m != null) {
                selection.setCategoryId(m);
                m = null;
            }
        }
        if (tformatColumn.getLogicalColumnKey() != null) {
            m = this.getIdFromObjKey(tformatColumn.getLogicalColumnKey());
            if (m != null) {
                selection.setLogicalColumnId(m);
                m = null;
            }
        }

        return selection;
    }

    /**
     * Null and empty input both give null, never an empty list. A non-null drilldown list on
     * export therefore means at least one drilldown, which the sort in saveFolder relies on.
     */
    private List<TransDrilldown> getTransDrilldowns(List<Drilldown> drilldowns) {
        if (drilldowns == null) {
            return null;
        }
        List<TransDrilldown> tdrilldowns = null;
        if (CollectionUtils.isNotEmpty(drilldowns)) {
            tdrilldowns = new ArrayList<TransDrilldown>();
            for (Drilldown drilldown : drilldowns) {
                tdrilldowns.add(getTransDrilldown(drilldown));
            }
        }
        return tdrilldowns;
    }

    /**
     * Exports a drilldown. The target report id becomes its object key, and in each column map of
     * the parameters, logicalColumnId is replaced by logicalColumnObjKey. The id may be stored as
     * Integer, String or Long; for example, Integer 7, String "7" and Long 7 all look up id 7.
     */
    private TransDrilldown getTransDrilldown(Drilldown drilldown) {
        if (drilldown == null) {
            return null;
        }
        TransDrilldown tdrilldown = new TransDrilldown();

        tdrilldown.setUrl(drilldown.getUrl());
        tdrilldown.setReportName(drilldown.getReportName());
        Long reportId = drilldown.getReportId();
        String m = null;
        if (reportId != null) {
            m = this.getObjKeyFromId(reportId);
            if (m != null) {
                tdrilldown.setReportKey(m);
                m = null;
            }

        }
        for (Map.Entry<String, Object> params : drilldown.getParameters().entrySet()) {
            Map<String, Object> cols = (Map<String, Object>) params.getValue();
            if (cols.containsKey("logicalColumnId") && cols.get("logicalColumnId") != null) {
                String meta = null;
                if (cols.get("logicalColumnId") instanceof Integer) {
                    meta = this.getObjKeyFromId(Long.parseLong(Integer.toString((Integer) cols.get("logicalColumnId"))));
                } else if (cols.get("logicalColumnId") instanceof String) {
                    meta = this.getObjKeyFromId(Long.parseLong((String) cols.get("logicalColumnId")));
                } else if (cols.get("logicalColumnId") instanceof Long) {
                    meta = this.getObjKeyFromId((Long) cols.get("logicalColumnId"));
                }
                if (meta != null) {
                    cols.put("logicalColumnObjKey", meta);
                }
                // The id entry is removed even when no key was found, so an unresolved column
                // reference leaves the export without either entry. A value of any other type is
                // removed without a lookup.
                cols.remove("logicalColumnId");
            }
        }
        tdrilldown.setParameters(drilldown.getParameters());
        tdrilldown.setTdrilldownColumn(this.getTransClientSelection(drilldown.getDrilldownColumn()));
        // The default navigation must be non-null; getDrilldown feeds its toString form back into
        // valueOf.
        tdrilldown.setNavigation(drilldown.getDefaultNavigation().toString());
        List<ClientParameter> clientParameters = drilldown.getReportParameters();
        List<TransClientParameter> treportParameters = new ArrayList<>();
        for (ClientParameter clientParameter : clientParameters) {
            treportParameters.add(this.getTransClientParameter(clientParameter));
        }
        tdrilldown.setTclientParameters(treportParameters);
        return tdrilldown;
    }

    /**
     * Export form of a client parameter. Default values and the LOV query model are converted with
     * ids turned into keys, and the type is written by name for getClientParameter to read back.
     */
    public TransClientParameter getTransClientParameter(ClientParameter clientParameter) {
        if (clientParameter == null) {
            return null;
        }
        TransClientParameter tclientParameter = new TransClientParameter();
        tclientParameter.setComponentType(clientParameter.getComponentType());
        if (clientParameter.getDefaultValue() != null) {
            tclientParameter.setDefaultValue(getTransValueObject(clientParameter.getDefaultValue()));
        }
        if (clientParameter.getDefaultValues() != null) {
            List<TransValueObject> tValueObjects = new ArrayList<>();
            for (ValueObject valueObject : clientParameter.getDefaultValues()) {
                tValueObjects.add(getTransValueObject(valueObject));
            }
            tclientParameter.setDefaultValues(tValueObjects);
        }
        tclientParameter.setLabel(clientParameter.getLabel());
        tclientParameter.setName(clientParameter.getName());
        tclientParameter.setNoFilter(clientParameter.getNoFilter());
        tclientParameter.setRequired(clientParameter.getRequired());
        tclientParameter.setIncludeTime(clientParameter.getIncludeTime());
        if (clientParameter.getType() != null) {
            tclientParameter.setDatatype(clientParameter.getType().getName());
        }
        tclientParameter.setTqueryModel(this.getTransClientQueryModel(clientParameter.getQueryModel()));
        return tclientParameter;
    }

    /**
     * The business object id becomes its key. When no key is found the field stays null, and
     * getValueObject then leaves the id unset on import.
     */
    public TransValueObject getTransValueObject(ValueObject defaultValue) {
        if (defaultValue == null) {
            return null;
        }
        TransValueObject tValueObject = new TransValueObject();
        tValueObject.setDataType(defaultValue.getDataType());
        tValueObject.setValueType(defaultValue.getValueType());
        tValueObject.setValue(defaultValue.getValue());
        tValueObject.setFormula(defaultValue.getFormula());
        tValueObject.setUiFormula(defaultValue.getUiFormula());
        if (defaultValue.getClientQueryModel() != null)
            tValueObject.setQueryModel(this.getTransClientQueryModel(defaultValue.getClientQueryModel()));
        tValueObject.setStaticValues(defaultValue.getStaticValues());
        if (defaultValue.getBusinessObjectId() != null) {
            String meta = this.getObjKeyFromId(defaultValue.getBusinessObjectId());
            if (meta != null) {
                tValueObject.setBusinessObjectKey(meta);
            }
        }
        return tValueObject;
    }

    /**
     * Turns the domain, logical model and business object ids into keys, with one repository
     * lookup each. m is reset after each use, so if the domain key is found and the logical model
     * id is null, the domain key is not written as the logical model key. Settings and parameter
     * values are copied as they are. The four lists are rebuilt through their own converters and
     * must be non-null.
     */
    public TransClientQueryModel getTransClientQueryModel(ClientQueryModel queryModel) {
        if (queryModel == null) {
            return null;
        }
        TransClientQueryModel tqueryModel = new TransClientQueryModel();
        Long boid = queryModel.getBusinessObjectId();
        Long lmodelId = queryModel.getLogicalModelId();
        Long domainId = queryModel.getDomainId();
        String m = null;

        if (domainId != null) {
            m = this.getObjKeyFromId(domainId);
        }
        if (m != null) {
            tqueryModel.setDomainKey(m);
            m = null;
        }
        if (lmodelId != null) {
            m = this.getObjKeyFromId(lmodelId);
        }
        if (m != null) {
            tqueryModel.setLogicalModelKey(m);
            m = null;
        }
        if (boid != null) {
            m = getObjKeyFromId(boid);
        }
        if (m != null) {
            tqueryModel.setBusinessObjectKey(m);
            m = null;
        }
        tqueryModel.setExtraParams(queryModel.getExtraParams());
        tqueryModel.setStartRow(queryModel.getStartRow());
        tqueryModel.setParameterValues(queryModel.getParameterValues());
        tqueryModel.setQuerySettings(queryModel.getQuerySettings());
        tqueryModel.setScheduleQuerySettings(queryModel.getScheduleQuerySettings());
        List<TransClientParameter> tparameters = new ArrayList<>();
        List<TransClientSelection> tselections = new ArrayList<>();
        List<TransClientConstraint> tconstraints = new ArrayList<>();
        List<TransClientOrder> torders = new ArrayList<>();
        List<ClientParameter> parameters = queryModel.getParameters();
        for (ClientParameter clientParameter : parameters) {
            tparameters.add(this.getTransClientParameter(clientParameter));
        }
        tqueryModel.setTparameters(tparameters);
        List<ClientSelection> selections = queryModel.getSelections();
        for (ClientSelection clientSelection : selections) {
            tselections.add(this.getTransClientSelection(clientSelection));
        }
        tqueryModel.setTselections(tselections);
        List<ClientConstraint> constraints = queryModel.getConstraints();
        for (ClientConstraint clientConstraint : constraints) {
            tconstraints.add(this.getTransClientConstraint(clientConstraint));
        }
        tqueryModel.setTconstraints(tconstraints);
        List<ClientOrder> orders = queryModel.getOrders();
        for (ClientOrder clientOrder : orders) {
            torders.add(this.getTransClientOrder(clientOrder));
        }
        tqueryModel.setTorders(torders);
        if (queryModel.getPublisherBand() != null) {
            tqueryModel.setPublisherBand(this.getTransPublisherBand(queryModel.getPublisherBand()));
        }
        tqueryModel.setMode(queryModel.getMode());
        return tqueryModel;
    }

    /**
     * Depth-first export mirror of getPublisherBand; each query's model has its ids turned into
     * keys.
     */
    public TransPublisherBand getTransPublisherBand(PublisherBand pBand) {
        if (pBand == null) {
            return null;
        }
        TransPublisherBand tPublisherBand = new TransPublisherBand();
        tPublisherBand.setName(pBand.getName());
        tPublisherBand.setOrientation(pBand.getOrientation());
        List<TransPublisherBand> transPublisherBands = new ArrayList<>();
        for (PublisherBand iPbulisherBand : pBand.getBands()) {
            transPublisherBands.add(this.getTransPublisherBand(iPbulisherBand));
        }
        tPublisherBand.setBands(transPublisherBands);
        List<TransPublisherQuery> tPublisherqueries = new ArrayList<>();
        for (PublisherQuery publisherQuery : pBand.getQueries()) {
            tPublisherqueries.add(this.getTransPublisherQuery(publisherQuery));
        }
        tPublisherBand.setQueries(tPublisherqueries);
        return tPublisherBand;

    }

    /**
     * Copies name, SQL and type, and exports the nested client query model with keys in place of
     * ids.
     */
    public TransPublisherQuery getTransPublisherQuery(PublisherQuery publisherQuery) {
        if (publisherQuery == null) {
            return null;
        }
        TransPublisherQuery tPublisherQuery = new TransPublisherQuery();
        tPublisherQuery.setName(publisherQuery.getName());
        tPublisherQuery.setSql(publisherQuery.getSql());
        tPublisherQuery.setClientQueryModel(this.getTransClientQueryModel(publisherQuery.getClientQueryModel()));
        tPublisherQuery.setType(publisherQuery.getType());
        return tPublisherQuery;
    }

    /**
     * Nested beans from getBands are written with setBeans, the field that getScriptBean reads
     * them back from.
     */
    private TransScriptBean getTransScriptBean(ScriptBean scriptBean) {
        if (scriptBean == null) {
            return null;
        }
        TransScriptBean transScriptBean = new TransScriptBean();
        transScriptBean.setScriptLogic(scriptBean.getScriptLogic());
        transScriptBean.setName(scriptBean.getName());
        transScriptBean.setScriptType(scriptBean.getScriptType());
        List<TransScriptBean> transScriptBeans = new ArrayList<>();
        for (ScriptBean iscriptBean : scriptBean.getBands()) {
            transScriptBeans.add(this.getTransScriptBean(iscriptBean));
        }
        transScriptBean.setBeans(transScriptBeans);
        List<TransScriptQuery> transScriptQuery = new ArrayList<>();
        for (ScriptQuery scriptQuery : scriptBean.getQueries()) {
            transScriptQuery.add(this.getTransScriptQuery(scriptQuery));
        }
        transScriptBean.setQueries(transScriptQuery);
        return transScriptBean;
    }

    /**
     * Exports the query id along with the name, SQL, type and client query model.
     */
    public TransScriptQuery getTransScriptQuery(ScriptQuery scriptQuery) {
        if (scriptQuery == null) {
            return null;
        }
        TransScriptQuery tScriptQuery = new TransScriptQuery();
        tScriptQuery.setName(scriptQuery.getName());
        tScriptQuery.setSql(scriptQuery.getSql());
        tScriptQuery.setId(scriptQuery.getId());
        tScriptQuery.setClientQueryModel(this.getTransClientQueryModel(scriptQuery.getClientQueryModel()));
        tScriptQuery.setType(scriptQuery.getType());
        return tScriptQuery;

    }

    /**
     * The order's selection is exported with its ids turned into keys.
     */
    public TransClientOrder getTransClientOrder(ClientOrder clientOrder) {
        if (clientOrder == null) {
            return null;
        }
        TransClientOrder tclientOrder = new TransClientOrder();
        tclientOrder.setType(clientOrder.getType());
        tclientOrder.setTclientSelection(this.getTransClientSelection(clientOrder.getClientSelection()));
        return tclientOrder;
    }

    /**
     * Like getTransDrilldowns, a null or empty rule list exports as null. Each rule keeps its
     * property map, and its condition and format column are converted with ids turned into keys.
     */
    private List<TransConditionalFormat> getTransConditionFormatRules(List<ConditionalFormat> cfrules) {
        List<TransConditionalFormat> tcfrules = null;
        if (CollectionUtils.isNotEmpty(cfrules)) {
            tcfrules = new ArrayList<TransConditionalFormat>();
            for (ConditionalFormat conditionalFormat : cfrules) {

                TransConditionalFormat tConditionalFormat = new TransConditionalFormat();
                tConditionalFormat.setProperties(conditionalFormat.getProperties());
                tConditionalFormat.setTcondition(getTransClientConstraint(conditionalFormat.getCondition()));
                tConditionalFormat.setTformatColumn(getTransClientSelection(conditionalFormat.getFormatColumn()));
                tcfrules.add(tConditionalFormat);
            }
        }
        return tcfrules;
    }

    /**
     * Copies the display and aggregation fields and turns the report column, category and logical
     * column ids into keys, with one repository lookup each. A miss leaves that key unset, and m
     * is cleared between lookups.
     */
    public TransClientSelection getTransClientSelection(ClientSelection clientSelection) {
        if (clientSelection == null) {
            return null;
        }
        TransClientSelection tcselction = new TransClientSelection();
        tcselction.setProperties(clientSelection.getProperties());
        tcselction.setAggregation(clientSelection.getAggregation());
        tcselction.setFormula(clientSelection.getFormula());
        tcselction.setDimension(clientSelection.getDimension());
        tcselction.setDescription(clientSelection.getDescription());
        tcselction.setName(clientSelection.getName());
        Long reportId = clientSelection.getReportColumnId();
        Long categoryId = clientSelection.getCategoryId();
        Long logicalColumnId = clientSelection.getLogicalColumnId();
        String m = null;
        m = reportId != null ? this.getObjKeyFromId(reportId) : null;
        if (m != null) {
            tcselction.setReportColumnKey(m);
            m = null;
        }
        m = categoryId != null ? this.getObjKeyFromId(categoryId) : null;
        if (m != null) {
            tcselction.setCategoryKey(m);
            m = null;
        }

        m = logicalColumnId != null ? this.getObjKeyFromId(logicalColumnId) : null;
        if (m != null) {
            tcselction.setLogicalColumnKey(m);
            m = null;
        }
        return tcselction;
    }

    /**
     * Export mirror of getClientConstraint; it also carries includeTime, and converts the
     * selection and value objects with ids turned into keys.
     */
    public TransClientConstraint getTransClientConstraint(ClientConstraint condition) {
        if (condition == null) {
            return null;
        }
        TransClientConstraint tccondition = new TransClientConstraint();
        tccondition.setCombinationType(condition.getCombinationType());
        tccondition.setIgnoreCase(condition.getIgnoreCase());
        tccondition.setIncludeTime(condition.getIncludeTime());
        tccondition.setOperator(condition.getOperator());
        tccondition.setExpression(condition.getExpression());
        tccondition.setValue(condition.getValue());
        tccondition.setValueType(condition.getValueType());
        tccondition.setValues(condition.getValues());
        tccondition.setTclientSelection(this.getTransClientSelection(condition.getClientSelection()));
        tccondition.setParameterName(condition.getParameterName());
        tccondition.setConstraintKey(condition.getConstraintKey());
        tccondition.setValueObject(getTransValueObject(condition.getValueObject()));
        if (condition.getValueObjects() != null) {
            List<TransValueObject> tValueObject = new ArrayList<>();
            for (ValueObject valueObject : condition.getValueObjects()) {
                tValueObject.add(getTransValueObject(valueObject));
            }
            tccondition.setValueObjects(tValueObject);
        }
        return tccondition;
    }

    /**
     * Rebuilds a column from its transfer form. Category and logical column are looked up in the
     * import cache first, then in the database; a category from the database is cached together
     * with its child categories and their logical columns. A logical column that cannot be found
     * is only logged, and the column's reference is set to null. With isNew true a fresh column is
     * always built. Otherwise the cached or stored column with the same key is reused, or a new
     * one is built when neither exists.
     */
    public ReportColumn getReportColumn(TransReportColumn treportColumn, Boolean isNew) throws LogicalColumnNotExistException {
        if (treportColumn == null) {
            return null;
        }
        logger.trace("In getReportColumn method, importing reporting column is {}", treportColumn.getObjectKey());
        TransCategory transCategory = treportColumn.getCategory();
        Category category = null;
        if (transCategory != null) {
            category = (Category) metaObjectMap.get().get(transCategory.getObjectKey());
            if (category == null) {
                category = (Category) findByObjectKey(transCategory.getObjectKey());
                // A database miss is still cached, as a null value under the key.
                metaObjectMap.get().put(transCategory.getObjectKey(), category);
                for (Category childCategory : category.getCategories()) {
                    metaObjectMap.get().put(childCategory.getObjectKey(), childCategory);
                    for (LogicalColumn logicalColumn : childCategory.getLogicalColumns()) {
                        metaObjectMap.get().put(logicalColumn.getObjectKey(), logicalColumn);
                    }
                }
            }
        }
        TransLogicalColumn transLogicalColumn = treportColumn.getLogicalColumn();
        LogicalColumn logicalColumn = null;
        if (transLogicalColumn != null) {
            logicalColumn = (LogicalColumn) metaObjectMap.get().get(transLogicalColumn.getObjectKey());
            if (logicalColumn == null) {
                logicalColumn = (LogicalColumn) findByObjectKey(transLogicalColumn.getObjectKey());
                metaObjectMap.get().put(transLogicalColumn.getObjectKey(), logicalColumn);
            }
        }

        if (logicalColumn == null) {
            logger.debug("In getReportColumn method, logical column is null {}", treportColumn.getObjectKey());
        }
        ReportColumn reportColumn = null;
        if (isNew) {
            reportColumn = new ReportColumn();
        } else {
            reportColumn = (ReportColumn) metaObjectMap.get().get(treportColumn.getObjectKey());
            if (reportColumn == null) {
                reportColumn = (ReportColumn) findByObjectKey(treportColumn.getObjectKey());

            }
            if (reportColumn == null) {
                reportColumn = new ReportColumn();
            }
        }
        this.setMetaObjectProperties(reportColumn, treportColumn);
        reportColumn.setLogicalColumn(logicalColumn);
        reportColumn.setExpression(treportColumn.getExpression());
        // The dimension type is upper-cased for DimensionType.valueOf; an empty value leaves the
        // existing or default type in place.
        if (StringUtils.isNotEmpty(treportColumn.getDimensionType()))
            reportColumn.setDimensionType(DimensionType.valueOf(treportColumn.getDimensionType().toUpperCase()));
        reportColumn.setColumnOrder(treportColumn.getColumnOrder());
        reportColumn.setCategory(category);
        reportColumn.setLogicalColumn(logicalColumn);
        reportColumn.setChildProperties(treportColumn.getProperties());
        logger.trace("In getReportColumn method, importing reporting column is completed. {}", reportColumn.getObjectKey());
        return reportColumn;
    }

    /**
     * Reverse of getTransReportCondition. In the transfer object's own property map,
     * TransValueObject arrays and single values become ValueObjects, and a string
     * DASHBOARD_GROUP_ID becomes its id. That map is then copied into the condition. Values of any
     * other type are copied unchanged. The condition itself follows the same find-or-create rule
     * as columns.
     */
    public ReportCondition getReportCondition(TransReportCondition treportCondition, Boolean isNew) throws LogicalColumnNotExistException {
        if (treportCondition == null) {
            return null;
        }
        ReportCondition reportCondition = null;
        if (isNew) {
            reportCondition = new ReportCondition();
        } else {
            reportCondition = (ReportCondition) metaObjectMap.get().get(treportCondition.getObjectKey());
            if (reportCondition == null) {
                reportCondition = (ReportCondition) findByObjectKey(treportCondition.getObjectKey());
            }
            if (reportCondition == null) {
                reportCondition = new ReportCondition();
            }
        }
        if (treportCondition.getProperties().containsKey("VALUEOBJECTS_PROPERTY")) {
            if (treportCondition.getProperties().get("VALUEOBJECTS_PROPERTY") != null) {
                if (treportCondition.getProperties().get("VALUEOBJECTS_PROPERTY") instanceof TransValueObject[]) {
                    TransValueObject[] tValueObjects = (TransValueObject[]) treportCondition.getProperties().get("VALUEOBJECTS_PROPERTY");
                    ValueObject[] valueObjects = new ValueObject[tValueObjects.length];
                    for (int i = 0; i < tValueObjects.length; i++) {
                        valueObjects[i] = getValueObject(tValueObjects[i]);
                    }
                    treportCondition.getProperties().put("VALUEOBJECTS_PROPERTY", valueObjects);
                }
            }
        }

        if (treportCondition.getProperties().containsKey("VALUEOBJECT_PROPERTY")) {
            if (treportCondition.getProperties().get("VALUEOBJECT_PROPERTY") != null) {
                if (treportCondition.getProperties().get("VALUEOBJECT_PROPERTY") instanceof TransValueObject) {
                    TransValueObject valueObject = (TransValueObject) treportCondition.getProperties().get("VALUEOBJECT_PROPERTY");
                    treportCondition.getProperties().put("VALUEOBJECT_PROPERTY", this.getValueObject(valueObject));
                }
            }
        }

        if (treportCondition.getProperties().containsKey("DASHBOARD_GROUP_ID")) {
            if (treportCondition.getProperties().get("DASHBOARD_GROUP_ID") != null) {
                if (treportCondition.getProperties().get("DASHBOARD_GROUP_ID") instanceof String) {
                    // A group key that does not resolve stores a null id.
                    Long id = getIdFromObjKey((String) treportCondition.getProperties().get("DASHBOARD_GROUP_ID"));
                    treportCondition.getProperties().put("DASHBOARD_GROUP_ID", id);
                }
            }
        }

        this.setMetaObjectProperties(reportCondition, treportCondition);

        // The combination type is upper-cased for CombinationType.valueOf; an empty value leaves
        // the current one.
        if (StringUtils.isNotEmpty(treportCondition.getCombinationType()))
            reportCondition.setCombinationType(CombinationType.valueOf(treportCondition.getCombinationType().toUpperCase()));
        reportCondition.setValueType(treportCondition.getValueType());
        reportCondition.setConditionOrder(treportCondition.getConditionOrder());
        reportCondition.setFormula(treportCondition.getFormula());
        reportCondition.setOperator(treportCondition.getOperator());
        // The condition's column is rebuilt with the same isNew flag and parented to the
        // condition, not to the report. A null transfer column makes getReportColumn return null,
        // so the condition must carry a column.
        ReportColumn reportColumn = getReportColumn(treportCondition.getReportColumn(), isNew);
        reportColumn.setParent(reportCondition);
        reportCondition.setReportColumn(reportColumn);

        return reportCondition;
    }

    /**
     * Uses the same find-or-create rule as getReportCondition. DASHBOARD_GROUP_ID is turned back
     * into an id, the LOV query model and default values are rebuilt with keys resolved to ids,
     * and the parameter type name is upper-cased for DataType.valueOf.
     */
    public ReportParameter getReportParameter(TransReportParameter treportParameter, Boolean isNew) {
        if (treportParameter == null) {
            return null;
        }
        ReportParameter reportParameter = null;
        if (isNew) {
            reportParameter = new ReportParameter();
        } else {
            reportParameter = (ReportParameter) metaObjectMap.get().get(treportParameter.getObjectKey());
            if (reportParameter == null) {
                reportParameter = (ReportParameter) findByObjectKey(treportParameter.getObjectKey());
            }
            if (reportParameter == null) {
                reportParameter = new ReportParameter();
            }
        }
        if (treportParameter.getProperties().containsKey("DASHBOARD_GROUP_ID")) {
            if (treportParameter.getProperties().get("DASHBOARD_GROUP_ID") != null) {
                if (treportParameter.getProperties().get("DASHBOARD_GROUP_ID") instanceof String) {
                    Long id = getIdFromObjKey((String) treportParameter.getProperties().get("DASHBOARD_GROUP_ID"));
                    treportParameter.getProperties().put("DASHBOARD_GROUP_ID", id);
                }
            }
        }

        this.setMetaObjectProperties(reportParameter, treportParameter);
        reportParameter.setQueryModel(getClientQueryModel(treportParameter.getLovQueryModel()));
        reportParameter.setParamName(treportParameter.getParamName());
        if (StringUtils.isNotEmpty(treportParameter.getParamType()))
            reportParameter.setParamType(DataType.valueOf(treportParameter.getParamType().toUpperCase()));
        reportParameter.setParameterOrder(treportParameter.getParameterOrder());
        reportParameter.setRequired(treportParameter.getRequired());
        reportParameter.setComponentType(treportParameter.getComponentType());
        if (treportParameter.getDefaultValue() != null) {
            reportParameter.setDefaultValue(getValueObject(treportParameter.getDefaultValue()));

        }
        if (treportParameter.getDefaultValues() != null) {
            List<ValueObject> valueObjects = new ArrayList<ValueObject>();
            for (TransValueObject tValueObject : treportParameter.getDefaultValues()) {
                valueObjects.add(getValueObject(tValueObject));
            }


            reportParameter.setDefaultValuesList(valueObjects);
        }

        return reportParameter;
    }

    /**
     * Rebuilds a group under the find-or-create rule that isNew drives, and rebuilds every part of
     * it. Each part carries an embedded report that goes through saveReport, so importing a
     * dashboard also imports its widgets' reports with the same replace and isNew flags.
     */
    @Transactional
    public DashboardGroup getDashBoardGroup(TransDashBoardGroup tDashBoardGroup, Boolean replace, Boolean isNew) throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException, LogicalColumnNotExistException, DoNotOverrideException {
        if (tDashBoardGroup == null) {
            return null;
        }
        DashboardGroup dashBoardGroup = null;

        if (isNew) {
            dashBoardGroup = new DashboardGroup();
        } else {
            dashBoardGroup = (DashboardGroup) metaObjectMap.get().get(tDashBoardGroup.getObjectKey());
            if (dashBoardGroup == null) {
                dashBoardGroup = (DashboardGroup) findByObjectKey(tDashBoardGroup.getObjectKey());
            }
            if (dashBoardGroup == null) {
                dashBoardGroup = new DashboardGroup();
            }
        }
        this.setMetaObjectProperties(dashBoardGroup, tDashBoardGroup);
        dashBoardGroup.setGroupOrder(tDashBoardGroup.getGroupOrder());
        List<DashboardPart> dbParts = new ArrayList<DashboardPart>();
        List<TransDashBoardPart> tDbParts = tDashBoardGroup.getParts();
        for (TransDashBoardPart transDashBoardPart : tDbParts) {
            DashboardPart dbpart = getDashBoardPart(transDashBoardPart, replace, isNew);
            dbpart.setParent(dashBoardGroup);
            dbParts.add(dbpart);
        }
        dashBoardGroup.setParts(dbParts);

        return dashBoardGroup;
    }

    /**
     * The embedded report is imported through saveReport with the same flags. With replace false
     * and isNew false, the import fails with DoNotOverrideException if an embedded report already
     * exists and is not yet in the import cache.
     */
    @Transactional
    public DashboardPart getDashBoardPart(TransDashBoardPart tdashBoardPart, Boolean replace, Boolean isNew) throws DomainIdNullException, LogicalModelNotExistException, BusinessObjectNotExistException, LogicalColumnNotExistException, DoNotOverrideException {
        if (tdashBoardPart == null) {
            return null;
        }
        DashboardPart dashboardPart = null;
        if (isNew) {
            dashboardPart = new DashboardPart();
        } else {
            dashboardPart = (DashboardPart) metaObjectMap.get().get(tdashBoardPart.getObjectKey());
            if (dashboardPart == null) {
                dashboardPart = (DashboardPart) findByObjectKey(tdashBoardPart.getObjectKey());
            }
            if (dashboardPart == null) {
                dashboardPart = new DashboardPart();
            }
        }
        this.setMetaObjectProperties(dashboardPart, tdashBoardPart);
        dashboardPart.setRowIndex(tdashBoardPart.getRowIndex());
        dashboardPart.setColumnIndex(tdashBoardPart.getColumnIndex());
        dashboardPart.setColumnWidth(tdashBoardPart.getColumnWidth());
        dashboardPart.setHeight(tdashBoardPart.getHeight());
        dashboardPart.setDashboardPartOrder(tdashBoardPart.getDashboardPartOrder());
        dashboardPart.setReport(this.saveReport(tdashBoardPart.getReport(), replace, isNew));
        return dashboardPart;
    }


    /**
     * Export direction. Copies the object key and the property map, and replaces the inherited,
     * parent and physical references with their object keys, or null when absent. A null target
     * returns at once; the source must be non-null.
     */
    public void setMetaObjectProperties(TransMetaObject tMetaObject, MetaObject metaObject) {
        if (tMetaObject == null) {
            return;
        }
        tMetaObject.setObjectKey(metaObject.getObjectKey());
        tMetaObject.setProperties(metaObject.getChildProperties());
        tMetaObject.setInheritedMetaObjectKey(metaObject.getInheritedMetaObject() != null ? metaObject.getInheritedMetaObject().getObjectKey() : null);
        tMetaObject.setParentMetaObjectKey(metaObject.getParentMetaObject() != null ? metaObject.getParentMetaObject().getObjectKey() : null);
        tMetaObject.setPhysicalMetaObjectKey(metaObject.getPhysicalMetaObject() != null ? metaObject.getPhysicalMetaObject().getObjectKey() : null);

    }

    /**
     * Import direction. Sets the key and the property map, then resolves the three reference keys
     * only through metaObjectMap. A referenced object that was not loaded or saved earlier in this
     * import becomes null; for example, a parent key for a folder not yet cached leaves
     * parentMetaObject null. When the thread has no cache installed, the references are left
     * unchanged.
     */
    private void setMetaObjectProperties(MetaObject metaObject, TransMetaObject tMetaObject) {
        if (metaObject == null) {
            return;
        }
        metaObject.setObjectKey(tMetaObject.getObjectKey());
        metaObject.setChildProperties(tMetaObject.getProperties());
        if (this.metaObjectMap.get() != null) {
            metaObject.setInheritedMetaObject(tMetaObject.getInheritedMetaObjectKey() != null ? metaObjectMap.get().get(tMetaObject.getInheritedMetaObjectKey()) : null);
            metaObject.setParentMetaObject(tMetaObject.getParentMetaObjectKey() != null ? metaObjectMap.get().get(tMetaObject.getParentMetaObjectKey()) : null);
            metaObject.setPhysicalMetaObject(tMetaObject.getPhysicalMetaObjectKey() != null ? metaObjectMap.get().get(tMetaObject.getPhysicalMetaObjectKey()) : null);
        }

    }
}
