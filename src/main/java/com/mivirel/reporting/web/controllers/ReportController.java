/*
 * Serves the report explorer to an Ext Direct client and to plain Spring MVC endpoints. It covers
 * folder and report trees, loading and saving reports, dashboards, finance and custom reports and
 * jobs, templates, favourites, saved views, widget images, file exports and shareable links. Most
 * operations take the current user from SecurityUtils and check either a named permission from
 * getUserPermissions or a flag in the boolean array from metaObjectService.getAccessPermissions,
 * then delegate to the repositories and MetaObjectService. Tree loaders treat negative string ids
 * as virtual folders and parse any other id as a folder id. Links are made in two steps:
 * generateLink issues a temporary token and publishLinkAndSave makes it permanent.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectResponse;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.cpm.service.impl.FinanceReportService;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Favourite;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.ReportParameter;
import com.mivirel.reporting.domain.metaobjects.report.ReportView;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.CustomJobOrReportDTO;
import com.mivirel.reporting.dto.FavouriteOrRecentDTO;
import com.mivirel.reporting.dto.FinanceReportDTO;
import com.mivirel.reporting.dto.GenerateLinkDTO;
import com.mivirel.reporting.dto.GenerateLinkDownloadDTO;
import com.mivirel.reporting.dto.GenerateLinkEmbedDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectAndAccessDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.ReportDetails;
import com.mivirel.reporting.dto.SearchReportDTO;
import com.mivirel.reporting.dto.TemplateDTO;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.FavoriteReportAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.GenerateLinksAuditTranslator;
import com.mivirel.reporting.event.audit.build.translator.ReportAuditTranslator;
import com.mivirel.reporting.export.grapecity.CreateYargTemplate;
import com.mivirel.reporting.export.grapecity.ExcelGrouping;
import com.mivirel.reporting.export.grapecity.TemplateVariableType;
import com.mivirel.reporting.export.grapecity.UtilsExcel;
import com.mivirel.reporting.metadata.exceptions.OrbitMetadataSecurityException;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.publisher.exception.OrbitPublisherException;
import com.mivirel.reporting.publisher.service.PublisherService;
import com.mivirel.reporting.publisher.service.YargPublisherService;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.FavouriteRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.RecentItemRepository;
import com.mivirel.reporting.repositories.ReportViewRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.service.ProcessObjectCreationService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.CalculationColumnMigration;
import com.mivirel.reporting.services.DashboardAndAnalysisMigrationTo92;
import com.mivirel.reporting.services.DashboardService;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.cuba.CubaReportService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.exceptions.TemplateCodeAlreadyExistException;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.NoHTMLScriptAllowedException;
import com.mivirel.reporting.web.request.publiclink.ExportReportRequestDTO;
import com.mivirel.reporting.web.session.UserSessionProvider;
import com.mivirel.reporting.web.util.ExternalReportUtil;
import com.mivirel.reporting.web.util.ImageUtil;
import com.mivirel.reporting.web.util.ResourceLoader;

import freemarker.template.TemplateException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.transaction.Transactional;
import javax.validation.Valid;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.util.Base64Utils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Controller("ReportController")
public class ReportController extends AbstractController {

    private static final Logger logger = LoggerFactory.getLogger(ReportController.class);

    /**
     * Widget-type codes compared against Node.getWidgetType, Report.getWidgetType and the report
     * type the client sends. The tree filters, getDetails and the save permission checks all
     * branch on these exact strings, so changing a value changes which reports each branch
     * matches.
     */
    public static final String TABLE_WIDGET = "grid";

    public static final String OPERATIONAL_REPORT = "oper";

    public static final String PIVOT_WIDGET = "pivot-grid";

    public static final String DASHBOARD_WIDGET = "dashboard";

    public static final String PUBLISHER_REPORT_WIDGET = "pub";

    public static final String SCRIPT_REPORT = "script";

    public static final String CUSTOM_REPORT = "CUSTOM";

    public static final String FINANCE_REPORT = "FINANCE";

    /**
     * Flag values the client sends as strings, such as saveAsFlag, groupView, fromWidgetScreen and
     * isDashboard. The comparisons are case-sensitive, so only an exact upper-case Y counts as
     * set.
     */
    private static final String Y = "Y";
    private static final String N = "N";

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private RecentItemRepository recentItemRepository;

    @Autowired
    private FavouriteRepository favouriteRepository;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private TemplateRepository templateRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Autowired
    private ReportViewRepository reportViewRepository;

    @Autowired
    private CubaReportService cubaExportService;

    @Autowired
    private QueryResultService queryResultService;

    @Autowired
    private ResourceLoader resourceLoader;

    @Autowired
    private YargPublisherService yargPublisherService;

    @Autowired
    private DashboardService dashboardService;

    /**
     * Detects and writes grouped Excel layouts in exportReport; the field name differs from its
     * type, so search by type when tracing usages.
     */
    @Autowired
    private ExcelGrouping exportExcelForDataReport;

    @Autowired
    private PublisherService publisherService;

    @Autowired
    private UtilsExcel utilsExcel;

    @Autowired
    private FreeMarkerConfigurer freemarkerConfig;

    @Autowired
    private AccessTokenRepository accessTokenRepository;

    /**
     * Builds the macro-enabled pivot workbook that generateDefualtYargTemplate stores as a default
     * template.
     */
    @Autowired
    private CreateYargTemplate yargTemplate;

    /**
     * Opens a session for a given login and tenant id; the public export endpoints call it for the
     * report owner or token holder before exporting.
     */
    @Autowired
    private UserSessionProvider userSessionProvider;

    @Autowired
    private FinanceReportService financeReportService;

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private DashboardAndAnalysisMigrationTo92 dashboardAndAnalysisMigrationTo92;

    @Autowired
    private CalculationColumnMigration calculationColumnMigration;

    @Autowired
    private ProcessObjectCreationService processObjectCreationService;

    /**
     * Extension appended to the exported file names in exportReport and in the Content-Disposition
     * header of exportReportCuba.
     */
    public static final String XLSX = ".xlsx";

    /**
     * This api is using for reports and dashboard
     */
    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).GENERATE_PUBLIC_REPORT_LINK)")
    public String publishLink(Long reportId, String isDashboard, Boolean isPrivateLink, Date expiry, String desc, HttpServletRequest request)
            throws UnAuthorizedOrbitActionException {

        // Builds the link against the configured base URL. All checks and token creation happen in
        // prepareURL, which downloadD3Image also calls with a different base URL.
        logger.debug("ReportId=>{}", reportId);
        String baseURL = reportingProperties.getBaseURL();
        return prepareURL(reportId, isDashboard, isPrivateLink, expiry, desc, baseURL);
    }

    /**
     * Issues a token-backed report link. The caller needs the flag at index 6 of the object's
     * access array and a non-blank description, and the report's runType must not be SCHEDULEONLY
     * (compared ignoring case). A token is created for the logged-in user with the given privacy,
     * expiry and description, then embedded in a public or private report path. For a private
     * dashboard the result is baseURL + /web/private/report?token=T&db=Y; isDashboard pub appends
     * &db=pub instead, and any other value adds nothing.
     */
    public String prepareURL(Long reportId, String isDashboard, Boolean isPrivateLink, Date expiry, String desc, final String baseURL)
            throws UnAuthorizedOrbitActionException {
        boolean[] accessPermissions = metaObjectService.getAccessPermissions(reportId).getAccessPermissions();
        if (!accessPermissions[6])
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        if (StringUtils.isBlank(desc))
            throw new RuntimeException("Description is required.");
        Report report = (Report)metaObjectRepository.getOne(reportId);
        if (report != null && report.getProperty("runType") != null && "SCHEDULEONLY".equalsIgnoreCase(report.getProperty("runType").toString())) {
            throw new RuntimeException("Link cannot be generated for schedule only reports.");
        }
        AccessToken reportToken = userService.createAccessToken(SecurityUtils.loggedInUser(), reportId, isPrivateLink, expiry, desc);
        String url = baseURL + "/web/public/report?token=" + reportToken.getToken();
        // isPrivateLink is unboxed here, so a null argument throws NullPointerException after the
        // token has already been created.
        if (isPrivateLink)
            url = baseURL + "/web/private/report?token=" + reportToken.getToken();
        if (Y.equals(isDashboard))
            url += "&db=Y";
        else if (PUBLISHER_REPORT_WIDGET.equals(isDashboard))
            url += "&db=pub";
        logger.debug("Report URL generated successfully.URL=>{}", url);
        return url;
    }

    /**
     * Tree-load entry for the explorer and the widget pickers. shareFolder arrives as a string and
     * becomes true only for Y. Any exception from getTreeNodesByCriteria is logged and the client
     * receives null rather than an error. That includes the unauthorized error raised at the root
     * without REPORTS_EXPLORER, and the NullPointerException from switching on an absent id.
     */
    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    public List<INode> getTreeNodes(
            @RequestParam(value = "id", required = false) String id,
            @RequestParam(value = "filter", required = false) String filterType,
            @RequestParam(value = "groupview", required = false) String groupView,
            @RequestParam(value = "fromWidgetScreen", required = false) String fromWidgetScreen,
            @RequestParam(value = "shareFolder", required = false) String shareFolder,
            @RequestParam(value = "currentReportType", required = false) String currentReportType,
            HttpServletRequest request) {

        List<INode> result = null;
        try {
            result = getTreeNodesByCriteria(id, filterType, groupView, fromWidgetScreen, Y.equals(shareFolder), currentReportType, request);
        } catch (Exception e) {
            logger.error("Exception occured In getTreeNodes method", e);
        }
        return result;
    }

    /**
     * Maps a node id to its children. For root it returns one of three things: the grouped-by-type
     * virtual folders (-3 to -10), the user's folders when filterType is FOLDER, or My Folders
     * (-1, preloaded with root folders) plus Shared Folders (-2). The other negative ids expand
     * those virtual folders. Any other id is parsed as a numeric folder id and throws
     * NumberFormatException if it is not one.
     */
    private List<INode> getTreeNodesByCriteria(String id, String filterType, String groupView, String fromWidgetScreen, Boolean shareFolder,
            String currentReportType, HttpServletRequest request) throws UnAuthorizedOrbitActionException {
        Long userId = SecurityUtils.loggedInUser().getId();
        Node myFolders;
        Node sharedFolders;
        Node pivotFolder;
        Node dashBoard;
        Node chartFolder;
        Node tableFolder;
        Node dataReportsFolder;
        Node publisherReportsFolder;
        Node scriptReportsFolder;
        Node customReportsFolder;
        int folderType = MetaObjectType.FOLDER.getCode();
        List<String> widgetTypes = new ArrayList<String>();
        List<INode> result = null;
        logger.debug("userId={}", userId);
        switch (id) {
        case "root":
            // In group view, Charts, Tables and Pivot Tables are always listed. For example,
            // fromWidgetScreen Y with currentReportType grid yields Charts, Tables, Pivot Tables
            // and Dashboards. currentReportType oper adds Data Reports before Dashboards. With
            // fromWidgetScreen absent, all eight folders appear.
            if (Y.equals(groupView)) {
                pivotFolder = new Node(-3L, "Pivot Tables", "This folder contains pivot reports", -3, null, null);
                dashBoard = new Node(-4L, "Dashboards", "This folder contains Dashboards", -4, null, null);
                chartFolder = new Node(-5L, "Charts", "This folder contains chart type reports", -5, null, null);
                tableFolder = new Node(-6L, "Tables", "This folder contains tabular reports", -6, null, null);

                dataReportsFolder = new Node(-7L, "Data Reports", "This folder contains data reports", -7, null, null);
                publisherReportsFolder = new Node(-8L, "Publisher Reports", "This folder contains publisher reports", -8, null, null);
                scriptReportsFolder = new Node(-9L, "Script Reports", "This folder contains script reports", -9, null, null);
                customReportsFolder = new Node(-10L, "Custom Reports", "This folder contains custom reports", -10, null, null);
                result = new ArrayList<>();
                result.add(chartFolder);
                result.add(tableFolder);
                result.add(pivotFolder);
                // Data Reports appear when fromWidgetScreen is absent, or for an oper target
                // compared ignoring case. A non-null fromWidgetScreen other than Y with another
                // type omits them, but the non-widget branch below still adds the remaining four
                // folders.
                if (fromWidgetScreen == null || OPERATIONAL_REPORT.equalsIgnoreCase(currentReportType)) {
                    result.add(dataReportsFolder);
                }
                if (!Y.equals(fromWidgetScreen)) {
                    result.add(publisherReportsFolder);
                    result.add(scriptReportsFolder);
                    result.add(dashBoard);
                    result.add(customReportsFolder);
                } else {
                    // Inside the widget screen, a dashboard target or a missing target is offered
                    // publisher and script reports as widgets; any other target is offered
                    // dashboards instead.
                    if (currentReportType == null || DASHBOARD_WIDGET.equals(currentReportType)) {
                        result.add(publisherReportsFolder);
                        result.add(scriptReportsFolder);
                    } else {
                        result.add(dashBoard);
                    }
                }
            } else if ("FOLDER".equals(filterType)) {
                result = metaObjectService.getAllUserFolders(SecurityUtils.loggedInUser().getId());
            } else {
                myFolders = new Node(-1L, "My Folders", "My Folders", folderType, null, null);
                myFolders.setAllowDrag(false);
                myFolders.setExpanded(true);
                myFolders.setAllowDrop(false);

                sharedFolders = new Node(-2L, "Shared Folders", "Shared Folders", folderType, null, null);
                sharedFolders.setAllowDrag(false);
                sharedFolders.setAllowDrop(false);
                sharedFolders.setShared(true);

                result = new ArrayList<>();
                myFolders.setChildren(metaObjectRepository.getUserRootFolders(userId));
                result.add(myFolders);

                result.add(sharedFolders);
            }
            // The explorer permission is checked after the root list is built but before it is
            // returned, so every root request without REPORTS_EXPLORER fails, whichever of the
            // three root views was chosen.
            if (!SecurityUtils.getUserPermissions().get("REPORTS_EXPLORER")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            break;
        case "-1":
            result = metaObjectRepository.getUserRootFolders(userId);
            break;
        case "-2":
            // -2 lists reports shared with the user. NONDASHBOARD passes the dashboard code as the
            // first argument of getSharedReports and any other filter passes null; the
            // widget-screen context is forwarded in both cases.
            if ("NONDASHBOARD".equals(filterType))
                result = metaObjectService.getSharedReports(DASHBOARD_WIDGET, fromWidgetScreen, currentReportType);
            else
                result = metaObjectService.getSharedReports(null, fromWidgetScreen, currentReportType);
            break;
        case "-3":

            widgetTypes.add(PIVOT_WIDGET);
            result = getAllReportsByWidgetType(widgetTypes);
            break;
        case "-4":
            widgetTypes.add(DASHBOARD_WIDGET);
            result = getAllReportsByWidgetType(widgetTypes);
            break;
        // Charts have no single widget code, so -5 excludes every other known type code and
        // returns whatever remains.
        case "-5":
            List<String> excludeWidgets = new ArrayList<String>();
            excludeWidgets.add(PIVOT_WIDGET);
            excludeWidgets.add(TABLE_WIDGET);
            excludeWidgets.add(DASHBOARD_WIDGET);
            excludeWidgets.add(OPERATIONAL_REPORT);
            excludeWidgets.add(PUBLISHER_REPORT_WIDGET);
            excludeWidgets.add(SCRIPT_REPORT);
            excludeWidgets.add(CUSTOM_REPORT);
            excludeWidgets.add(FINANCE_REPORT);
            result = getAllCharts(excludeWidgets);
            break;
        case "-6":
            widgetTypes.add(TABLE_WIDGET);
            result = getAllReportsByWidgetType(widgetTypes);
            break;
        case "-7":
            widgetTypes.add(OPERATIONAL_REPORT);
            result = getAllReportsByWidgetType(widgetTypes);
            break;
        case "-8":
            widgetTypes.add(PUBLISHER_REPORT_WIDGET);
            result = getAllReportsByWidgetType(widgetTypes);
            break;
        case "-9":
            widgetTypes.add(SCRIPT_REPORT);
            result = getAllReportsByWidgetType(widgetTypes);
            break;
        case "-10":
            widgetTypes.add(CUSTOM_REPORT);
            result = getAllReportsByWidgetType(widgetTypes);
            break;

        default:
            // FOLDER mode returns only sub-folders. Otherwise the folder's children are loaded for
            // the current user and, from the widget screen, filtered by what the target report
            // type may embed.
            if ("FOLDER".equals(filterType)) {
                result = metaObjectRepository.getUserChildFoders(Long.parseLong(id));
            } else {
                result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), userId);
                boolean widgetsOnly = Y.equals(fromWidgetScreen);
                List<INode> nonDashboardnodes = new LinkedList<>();
                // The filter depends on the target. An oper target drops finance and custom
                // reports. A dashboard target drops oper, dashboard, pub, script and CUSTOM nodes,
                // so charts and finance reports pass. pub and script targets keep everything. Any
                // other target drops oper, finance and custom. For example, a folder holding a
                // grid, an oper and a dashboard, opened from a dashboard target, returns only the
                // grid.
                if (widgetsOnly) {
                    String reportType;
                    if (OPERATIONAL_REPORT.equals(currentReportType)) {
                        for (INode inode : result) {
                            Node node = (Node)inode;
                            reportType = node.getWidgetType();
                            if (!FINANCE_REPORT.equals(reportType) && !CUSTOM_REPORT.equals(reportType)) {
                                nonDashboardnodes.add(inode);
                            }
                        }
                        result = nonDashboardnodes;
                    } else if (DASHBOARD_WIDGET.equals(currentReportType)) {
                        for (INode inode : result) {
                            Node node = (Node)inode;
                            reportType = node.getWidgetType();
                            if (!OPERATIONAL_REPORT.equals(reportType) && !DASHBOARD_WIDGET.equals(reportType)
                                    && !PUBLISHER_REPORT_WIDGET.equals(reportType) && !SCRIPT_REPORT.equals(reportType)
                                    && !CUSTOM_REPORT.equals(reportType)) {
                                nonDashboardnodes.add(inode);
                            }
                        }
                        result = nonDashboardnodes;
                    } else if (PUBLISHER_REPORT_WIDGET.equals(currentReportType) || SCRIPT_REPORT.equals(currentReportType)) {
                        // nothing to filter
                    } else {
                        for (INode inode : result) {
                            Node node = (Node)inode;
                            reportType = node.getWidgetType();
                            if (!OPERATIONAL_REPORT.equals(reportType) && !FINANCE_REPORT.equals(reportType)
                                    && !CUSTOM_REPORT.equals(reportType)) {
                                nonDashboardnodes.add(inode);
                            }
                        }
                        result = nonDashboardnodes;
                    }
                } else if (CollectionUtils.isNotEmpty(result) && "NONDASHBOARD".equals(filterType)) {
                    for (INode inode : result) {
                        Node node = (Node)inode;
                        if (node.getNodeType() != MetaObjectType.DASHBOARD.getCode()) {
                            nonDashboardnodes.add(inode);
                        }
                    }
                    result = nonDashboardnodes;
                }
            }
            break;
        }
        return result;
    }

    /**
     * Builds the role-id list from the user's own roles plus every role of each of their groups,
     * so the same id may appear more than once. It then unions the user's reports of the given
     * types with those shared directly and those shared through any of the roles. Shared results
     * go through a HashSet, so equal nodes returned by both share queries are added once; they are
     * flagged shared and appended after the user's own.
     */
    private List<INode> getAllReportsByWidgetType(List<String> widgetTypes) {
        User user = SecurityUtils.loggedInUser();
        Long userId = user.getId();
        List<INode> result;
        Set<INode> sharedNodes = new HashSet<>();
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
        result = metaObjectRepository.getReportsByWidgetTypes(widgetTypes, userId);
        List<INode> sharedNodesByUser = metaObjectRepository.getSharedReportsByUserAndWidgetTypes(widgetTypes, userId);
        if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
            sharedNodes.addAll(sharedNodesByUser);
        }
        // The role-based query is skipped when the user has no roles at all, directly or through
        // groups.
        if (CollectionUtils.isNotEmpty(roleIds)) {
            List<INode> sharedNodesByRoles = metaObjectRepository.getSharedReportsByRolesAndWidgetTypes(widgetTypes, userId, roleIds);
            if (CollectionUtils.isNotEmpty(sharedNodesByRoles)) {
                sharedNodes.addAll(sharedNodesByRoles);
            }
        }
        if (CollectionUtils.isNotEmpty(sharedNodes)) {
            for (INode iNode : sharedNodes) {
                Node node = (Node)iNode;
                node.setShared(true);
            }
        }
        result.addAll(sharedNodes);
        return result;
    }

    /**
     * Same union as getAllReportsByWidgetType, but driven by an exclusion list: it returns own and
     * shared reports whose types are not in excludeWidgets.
     */
    private List<INode> getAllCharts(List<String> excludeWidgets) {
        User user = SecurityUtils.loggedInUser();
        Long userId = user.getId();
        List<INode> result;

        Set<INode> sharedNodes = new HashSet<>();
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

        result = metaObjectRepository.getAllChartReports(excludeWidgets, userId);
        List<INode> sharedNodesByUser = metaObjectRepository.getSharedChartsByUser(excludeWidgets, userId);
        if (CollectionUtils.isNotEmpty(sharedNodesByUser)) {
            sharedNodes.addAll(sharedNodesByUser);
        }
        if (CollectionUtils.isNotEmpty(roleIds)) {
            List<INode> sharedNodesByRoles = metaObjectRepository.getSharedChartsByRoles(excludeWidgets, userId, roleIds);
            if (CollectionUtils.isNotEmpty(sharedNodesByRoles)) {
                sharedNodes.addAll(sharedNodesByRoles);
            }
        }
        if (CollectionUtils.isNotEmpty(sharedNodes)) {
            for (INode iNode : sharedNodes) {
                Node node = (Node)iNode;
                node.setShared(true);
            }
        }
        result.addAll(sharedNodes);
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ClientReport getReportDefinition(Long reportId, HttpServletRequest request) throws OrbitMetadataException, OrbitMetadataSecurityException {
        // A plain open passes false for drill-down, so the report is recorded in recent items
        // unless it has a parent meta object.
        return getReportDefinitionFromDrilldown(reportId, false, request);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ClientReport getReportDefinitionFromDrilldown(Long reportId, Boolean isDrillDown, HttpServletRequest request) throws OrbitMetadataException,
            OrbitMetadataSecurityException {
        Report report = (Report)metaObjectRepository.getOne(reportId);
        Map<String, Object> properties = report.getProperties();
        // Access is granted to the creator, or to anyone when the report's shareInsight property
        // is true. Only otherwise does metaObjectService.hasSecurity decide.
        boolean reportSecurity = report.getCreatedBy() == SecurityUtils.loggedInUser().getId().longValue()
                || (properties.get("shareInsight") != null && (Boolean)properties.get("shareInsight"));

        if (!reportSecurity) {
            reportSecurity = metaObjectService.hasSecurity(reportId);
            logger.debug("Report security=>{}", reportSecurity);
        }
        if (reportSecurity) {
            ClientReport clientReport;
            // Drill-downs and reports that have a parent meta object are opened without calling
            // addToRecentItems.
            if (!isDrillDown && report.getParentMetaObject() == null) {
                metaObjectService.addToRecentItems(reportId);
            }
            clientReport = metaObjectService.convertToClientReportForEdit(report);
            queryResultService.populateEvalulatedValues(clientReport.getClientQueryModel(), null);
            // When the HTTP session holds a responsibility id attribute,
            // addResponsibilityAttributes adds the matching role to the query model's extra
            // parameters.
            if (request.getSession().getAttribute("ORACLE_RESP_ID") != null) {
                clientReport = addResponsibilityAttributes(clientReport, request.getSession().getAttribute("ORACLE_RESP_ID").toString());
            }
            // External parameters kept in the session are copied onto the report when the map is
            // non-empty. An empty or missing map is sent as null, so the client sees one absent
            // state.
            Map<String, Object> externalReportParamsMap = (HashMap<String, Object>)request.getSession().getAttribute("externalReportParams");
            if (externalReportParamsMap != null && externalReportParamsMap.size() > 0) {
                clientReport.setExternalParametersMap(externalReportParamsMap);
            } else {
                clientReport.setExternalParametersMap(null);
            }
            logger.debug("Loaded report definition successfully. Report:({}-{})", report.getId(), report.getDefaultLocaleName());
            return clientReport;
        } else {
            throw new OrbitMetadataException("You do not have access to run this report.");
        }
    }

    /**
     * Returns the authority details that roles are matched against. When the authority reuses its
     * authentication, that is a one-element list holding the authentication detail; otherwise it
     * is the authority's own authorization list. It returns null when the user has no authority,
     * which the caller treats as a non-authority user.
     */
    private List<AuthorityDetail> getAuthorizations(Authority authority) {
        List<AuthorityDetail> authDetails = null;
        if (authority != null) {
            if (authority.getSameAsAuthentication()) {
                authDetails = new ArrayList<AuthorityDetail>();
                authDetails.add(authority.getAuthentication());
            } else {
                authDetails = authority.getAuthorizations();
            }
        }
        return authDetails;
    }

    /**
     * Finds roles whose authority is among the user's authorization details and whose auth role
     * key starts with the responsibility id followed by three tildes; for example, respId 50
     * matches keys beginning 50~~~. Only the first match is used: its id and name go into the
     * query model's extra parameters. No match leaves the report unchanged.
     */
    private ClientReport addResponsibilityAttributes(ClientReport clientReport, String respId) {
        if (getAuthorizations(SecurityUtils.loggedInUser().getAuthority()) != null) {
            List<Role> role = roleRepository.findByAuthorityInAndAuthRoleKeyStartingWith(
                    getAuthorizations(SecurityUtils.loggedInUser().getAuthority()), respId + "~~~");
            if (role == null || role.isEmpty()) {
                logger.debug("No role found for responsibility");
                return clientReport;
            }
            clientReport.getClientQueryModel().getExtraParams().put("ORACLE_RESP_ROLE_ID", role.get(0).getId());
            clientReport.getClientQueryModel().getExtraParams().put("ORACLE_RESP_ROLE_NAME", role.get(0).getName());
        } else {
            logger.debug("Not an authority user");
        }

        return clientReport;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<ClientParameter> getReportParameters(Long reportId) {
        // Converts each stored parameter, in the report's order, into a ClientParameter with name,
        // type, default, component type, required flag, default-value list, label and query model.
        // Unlike findReportByObjectKey, it omits static values and the NO_FILTER and INCLUDE_TIME
        // properties.
        Report report = (Report)metaObjectRepository.getOne(reportId);
        logger.debug("Loaded report definition successfully. Report:({}-{})", report.getId(), report.getDefaultLocaleName());
        List<ClientParameter> clientParameters = new ArrayList<>();
        List<ReportParameter> parameters = report.getParameters();
        for (ReportParameter reportParameter : parameters) {
            ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(), reportParameter.getParamType(),
                    reportParameter.getDefaultValue());
            clientParam.setComponentType(reportParameter.getComponentType());
            clientParam.setRequired(reportParameter.getRequired());
            clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
            clientParam.setLabel(reportParameter.getDefaultLocaleName());
            clientParam.setQueryModel(reportParameter.getQueryModel());
            clientParameters.add(clientParam);
        }
        return clientParameters;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ClientReport saveReport(ClientReport clientReport, String saveAsFlag, Long oldReportId) throws NameAlreadyExistException,
            UnAuthorizedOrbitActionException {
        // Authorization depends on the mode. Save-as needs oldReportId and flag 7 on that source
        // report. Updating an id above zero needs flag 1. Anything else is a new report, which
        // must pass the create checks for its type; when it names a base report, it also needs
        // flag 8 on the base and the ALLOW_INSIGHTS permission.
        boolean newReport = false;
        boolean allowInsights = false;
        if (clientReport == null) {
            throw new RuntimeException("Illegal arguments");
        }
        if (Y.equals(saveAsFlag)) {
            if (oldReportId == null) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(oldReportId).getAccessPermissions();
            if (!accessPermissions[7])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else if (clientReport.getReportId() != null && clientReport.getReportId() > 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(clientReport.getReportId()).getAccessPermissions();
            if (!accessPermissions[1])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else {
            newReport = true;
            allowInsights = true;
            if (clientReport.getBaseReportId() != null) {
                boolean[] accessPermissions = metaObjectService.getAccessPermissions(clientReport.getBaseReportId()).getAccessPermissions();
                if (!accessPermissions[8]) {
                    allowInsights = false;
                    throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
                }
                if (!SecurityUtils.getUserPermissions().get("ALLOW_INSIGHTS")) {
                    allowInsights = false;
                    throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
                }
            }
            if (OPERATIONAL_REPORT.equals(clientReport.getReportType())
                    && !SecurityUtils.getUserPermissions().get("CREATEDATAREPORT_REPORTS") && !allowInsights) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            if (PUBLISHER_REPORT_WIDGET.equals(clientReport.getReportType())
                    && !SecurityUtils.getUserPermissions().get("CREATE_PUBLISHER_REPORT")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            if (SCRIPT_REPORT.equals(clientReport.getReportType()) && !SecurityUtils.getUserPermissions().get("CREATE_SCRIPT_REPORT")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            if ("custom".equals(clientReport.getReportType())
                    && !SecurityUtils.getUserPermissions().get("CREATE_CUSTOM_REPORT")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            if ("finance".equals(clientReport.getReportType())
                    && !SecurityUtils.getUserPermissions().get("CREATE_FINANCE_REPORT")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            if (!SecurityUtils.getUserPermissions().get("CREATEANALYSIS_REPORTS") && !allowInsights) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }
        // Without PRE_EXECUTE_BLOCK_REPORTS, the user may not introduce or alter the
        // PRE_EXECUTE_BLOCK property. A new report must leave it blank, and any other save must
        // send exactly the stored value, compared null-safely so that null matches null.
        if (!SecurityUtils.getUserPermissions().get("PRE_EXECUTE_BLOCK_REPORTS")) {
            String preExecuteBlock = (String)clientReport.getProperties().get("PRE_EXECUTE_BLOCK");
            if (newReport) {
                if (StringUtils.isNotBlank(preExecuteBlock)) {
                    throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
                }
            } else {
                Report report = (Report)metaObjectRepository.getOne(clientReport.getReportId());
                if (!StringUtils.equals(preExecuteBlock, (String)report.getProperty("PRE_EXECUTE_BLOCK"))) {
                    throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
                }
            }
        }
        // Name uniqueness is checked only for a positive folder id; without one, the save proceeds
        // with no name check.
        boolean isNameExists = false;
        if (clientReport.getFolderId() != null && clientReport.getFolderId() > 0) {
            isNameExists = metaObjectService.isNameExists(clientReport.getReportId(), clientReport.getName(), MetaObjectType.REPORT.getCode(),
                    clientReport.getFolderId());
        }
        if (isNameExists) {
            throw new NameAlreadyExistException("Report exists with '" + clientReport.getName() + "' name,Please enter different name.");
        } else {
            Report report = metaObjectService.saveReport(clientReport, Y.equals(saveAsFlag), oldReportId);
            logger.debug("Report saved successfully. Report:({}-{})", report.getId(), report.getDefaultLocaleName());
            // Only brand-new reports without a base report are added to recent items; updates and
            // save-as copies are not.
            if (newReport && clientReport.getBaseReportId() == null)
                metaObjectService.addToRecentItems(report.getId());

            // Returns the edit form of the saved entity, not the object the client sent.
            return metaObjectService.convertToClientReportForEdit(report);
        }
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ClientDashboard getDashboardDefinition(Long reportId) throws OrbitMetadataException {
        // Access requires being the creator or passing hasSecurity. On success the dashboard is
        // always added to recent items, whereas report opens skip drill-downs and derived reports.
        Report dashboard = (Report)metaObjectRepository.getOne(reportId);
        Set<Role> userRoles = SecurityUtils.loggedInUser().getRoles();
        Set<Group> userGroups = SecurityUtils.loggedInUser().getGroups();
        for (Group group : userGroups) {
            userRoles.addAll(group.getRoles());
        }
        boolean dashboardSecurity = dashboard.getCreatedBy().longValue() == SecurityUtils.loggedInUser().getId().longValue();

        if (!dashboardSecurity) {
            dashboardSecurity = metaObjectService.hasSecurity(reportId);
        }
        logger.debug("Dashboard security=>{}", dashboardSecurity);
        if (dashboardSecurity) {
            logger.debug("Loaded report definition successfully. Report:({}-{})", dashboard.getId(), dashboard.getDefaultLocaleName());
            metaObjectService.addToRecentItems(reportId);
            ClientDashboard clientDashboard = metaObjectService.convertToClientDashboard(dashboard);
            queryResultService.populateEvalulatedValues(clientDashboard.getClientQueryModel(), null);
            return clientDashboard;
        } else {
            throw new OrbitMetadataException("You do not have access to run this report.");
        }
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ClientDashboard saveDashboard(ClientDashboard clientDashboard, String saveAsFlag, Long oldReportId) throws NameAlreadyExistException,
            UnAuthorizedOrbitActionException {
        // Uses the same save-as (flag 7), update (flag 1) and create (CREATEDASHBOARD_REPORTS)
        // rules as saveReport. The name check always runs through isReportExists with the save-as
        // flag, and its message reports a clash with either a report or a dashboard.
        boolean newReport = false;
        if (clientDashboard == null) {
            throw new RuntimeException("Invalid arguments");
        }
        if (Y.equals(saveAsFlag)) {
            if (oldReportId == null) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(oldReportId).getAccessPermissions();
            if (!accessPermissions[7])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else if (clientDashboard.getReportId() != null && clientDashboard.getReportId() > 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(clientDashboard.getReportId()).getAccessPermissions();
            if (!accessPermissions[1])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else {
            newReport = true;
            if (!SecurityUtils.getUserPermissions().get("CREATEDASHBOARD_REPORTS")) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
        }
        boolean isReportExists = metaObjectService.isReportExists(clientDashboard.getReportId(), clientDashboard.getName(),
                MetaObjectType.REPORT.getCode(), clientDashboard.getFolderId(), saveAsFlag);
        if (isReportExists) {
            throw new NameAlreadyExistException("Report or dashboard exists with '" + clientDashboard.getName() + "' name,Please enter different name.");
        } else {
            Report dashboard = metaObjectService.saveDashboard(clientDashboard, Y.equals(saveAsFlag));
            logger.debug("Dashboard saved successfully. Report:({}-{})", dashboard.getId(), dashboard.getDefaultLocaleName());
            // Only newly created dashboards are added to recent items.
            if (newReport)
                metaObjectService.addToRecentItems(dashboard.getId());
            return metaObjectService.convertToClientDashboard(dashboard);
        }
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String makeFavorite(Long metaObjectId) {
        // Always returns success when saveAsFavorite completes; any failure propagates as an
        // exception rather than a result string.
        String result = null;

        metaObjectService.saveAsFavorite(metaObjectId);
        result = "success";
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String makeFavoriteList(List<Long> metaObjectIds) {
        String result = null;

        metaObjectService.saveAsFavoriteList(metaObjectIds);
        result = "success";
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<FavouriteOrRecentDTO> getFavorites() {
        User user = SecurityUtils.loggedInUser();
        List<FavouriteOrRecentDTO> favouritesDTOs = favouriteRepository.getFavorites(user.getId());

        return favouritesDTOs;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<FavouriteOrRecentDTO> getRecentItems() {
        User user = SecurityUtils.loggedInUser();
        // Page 0 of size 20, so at most the first 20 rows of the repository query come back, in
        // the order that query defines.
        Pageable pageable = PageRequest.of(0, 20);
        List<FavouriteOrRecentDTO> recentItemsDTOs = recentItemRepository.getRecentItems(user.getId(), pageable);
        return recentItemsDTOs;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String deleteReport(Long reportId) throws UnAuthorizedOrbitActionException {
        // Deletion needs flag 2. The audit context is built from the loaded report and registered
        // before removeReport runs, so the event captures the report while it still exists.
        boolean[] accessPermissions = metaObjectService.getAccessPermissions(reportId).getAccessPermissions();
        if (!accessPermissions[2])
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        EventContext context;
        AuditEventBuilder builder;
        String result = null;
        context = new ReportAuditTranslator(AuditActionType.REPORT, "report deleted", AuditChangeType.DELETE,
                (Report)metaObjectRepository.getOne(reportId), null).getContext();
        builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);
        metaObjectService.removeReport(reportId);
        result = "success";
        return result;
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String deleteFavourite(List<FavouriteOrRecentDTO> favouriteDTO) {
        // Returns null when the list is null and success otherwise. Each favourite's audit context
        // is built before the row is deleted, and the event is registered after the delete.
        String result = null;
        EventContext context;
        AuditEventBuilder builder;
        if (favouriteDTO != null) {
            for (FavouriteOrRecentDTO favouriteOrRecentDTO : favouriteDTO) {
                Favourite favourite = favouriteRepository.getOne(favouriteOrRecentDTO.getId());
                if (favourite != null) {
                    context = new FavoriteReportAuditTranslator(AuditActionType.FAVORITE_REPORT, "report deleted from favorites",
                            AuditChangeType.DELETE, favourite, null).getContext();
                    favouriteRepository.delete(favourite);
                    builder = new AuditEventBuilder(context);
                    auditEventRegister.register(builder);
                }
            }
            result = "success";
        }
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String deleteFolder(Long folderId) {
        // Delegates to removefolder and returns success unless that call throws.
        String result = null;
        metaObjectService.removefolder(folderId);
        result = "success";
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String moveReports(Map<Long, Long> movedobjectsMap) {
        // movedobjectsMap is passed unchanged to the service. Any exception is logged at debug
        // level and reported to the client as the string failed rather than as an error.
        String result = null;
        try {
            metaObjectService.moveReports(movedobjectsMap);
            result = "success";
        } catch (Exception e) {
            result = "failed";
            logger.debug("exception in moveReports method", e);
        }
        return result;
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<INode> getOrganizeTreeNodes(@RequestParam(value = "id", required = true) String id) {
        // Tree for the organise dialog. The root returns only My Folders (-1), expanded and itself
        // fixed, with the user's root folders marked draggable. Any other id returns that folder's
        // children, all draggable. Errors, including a non-numeric id, are logged and produce
        // null.
        List<INode> result = null;
        try {
            Long userId = SecurityUtils.loggedInUser().getId();
            Node myFolders;
            int folderType = MetaObjectType.FOLDER.getCode();
            logger.debug("userId={}", userId);
            switch (id) {
            case "root":
                myFolders = new Node(-1L, "My Folders", "My Folders", folderType, null, null);
                myFolders.setAllowDrag(false);
                myFolders.setExpanded(true);

                result = new ArrayList<>();
                List<INode> myfolderChildren = metaObjectRepository.getUserRootFolders(userId);
                for (INode node : myfolderChildren) {
                    Node temp = (Node)node;
                    temp.setAllowDrag(true);
                }
                myFolders.setChildren(myfolderChildren);
                result.add(myFolders);
                break;
            default:
                result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), userId);
                for (INode node : result) {
                    Node temp = (Node)node;
                    temp.setAllowDrag(true);
                }
                break;
            }
        } catch (Exception e) {
            logger.error("Exception occured In getOrganizeTreeNodes method", e);
        }
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public String moveReportsAndAddFavorites(Map<Long, Long> movedobjectsMap, List<Long> favorites) {
        // Returns one of three strings: success, AlreadyExists when the service reports a name
        // clash, or failed for any other exception.
        String result = null;
        try {
            metaObjectService.moveReportsAndAddFavorites(movedobjectsMap, favorites);
            result = "success";
        } catch (NameAlreadyExistException e) {
            result = "AlreadyExists";
            logger.debug("NameAlreadyExistException in moveReportsAndAddFavorites method", e);
        } catch (Exception e) {
            result = "failed";
            logger.debug("exception in moveReportsAndAddFavorites method", e);
        }
        return result;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ReportDetails getDetails(final Long metaObjectId) {
        // Fills folder defaults first (type Folder and the folder icon) and overrides them only
        // for a Report with a non-blank widget type. The creator and last-modifier ids are
        // resolved to login names through the user repository.
        MetaObject metaObject = metaObjectRepository.getOne(metaObjectId);
        ReportDetails details = new ReportDetails();
        details.setName(metaObject.getDefaultLocaleName());
        details.setDescription(metaObject.getDefaultLocaleDescription());
        details.setLastModifiedDate(metaObject.getLastModifiedDate());
        details.setReportKey(metaObject.getObjectKey());
        details.setCreationDate(metaObject.getCreatedDate());
        details.setParentId(metaObject.getParent() != null ? metaObject.getParent().getId() : null);
        details.setParentName(metaObject.getParent() != null ? metaObject.getParent().getDefaultLocaleName() : null);
        details.setMetaObjectId(metaObjectId);
        details.setReportType("Folder");
        User user = userRepository.getOne(metaObject.getCreatedBy());
        details.setCreatedBy(user.getLogin());
        User lastModifiedBy = userRepository.getOne(metaObject.getLastModifiedBy());
        details.setLastModifiedBy(lastModifiedBy.getLogin());
        details.setIconCls("ORBIT-Icons orb-icon-grid x-fa fa-folder");
        if (metaObject instanceof Report) {
            Report report = (Report)metaObject;
            details.setBaseReportId(report.getParentMetaObject() != null ? report.getParentMetaObject().getId() : null);
            String widgetType = report.getWidgetType();
            details.setWidgetType(widgetType);
            // Branch order matters. Numeric widget types are custom widgets. Any type containing
            // oper is a data report whose icon class substitutes grid for oper, so oper becomes
            // orb-icon-grid. The exact codes pub, script, CUSTOM, FINANCE and dashboard follow.
            // Anything else is an analysis whose icon is orb-icon- plus the type; for example,
            // pivot-grid gives orb-icon-pivot-grid.
            if (StringUtils.isNotBlank(widgetType)) {
                if (StringUtils.isNumeric(widgetType)) {
                    details.setIconCls("orb-custom-widget-" + widgetType);
                    details.setReportType("Analysis");
                } else if (widgetType.indexOf(OPERATIONAL_REPORT) >= 0) {
                    details.setIconCls("ORBIT-Icons orb-icon-" + widgetType.replace(OPERATIONAL_REPORT, "grid") + " oper-icon-style ");
                    details.setReportType("Data Report");
                } else if (widgetType.equals(PUBLISHER_REPORT_WIDGET)) {
                    details.setIconCls("ORBIT-Icons orb-publish-report-2 pub-icon-style ");
                    details.setReportType("Publisher Report");
                } else if (widgetType.equals(SCRIPT_REPORT)) {
                    details.setIconCls("ORBIT-Icons orb-script script-icon-style ");
                    details.setReportType("Script Report");
                } else if (widgetType.equals(CUSTOM_REPORT)) {
                    details.setIconCls("ORBIT-Icons custom-icon-style orb-custom-report ");
                    details.setReportType("Custom Report");
                } else if (widgetType.equals(FINANCE_REPORT)) {
                    details.setIconCls("ORBIT-Icons custom-icon-style orb-finance-report-2 ");
                    details.setReportType("Finance Report");
                } else if (DASHBOARD_WIDGET.equals(widgetType)) {
                    details.setIconCls("ORBIT-Icons orb-dashboard2 dashboard-icon-style ");
                    details.setReportType("Dashboard");
                } else {
                    details.setIconCls("ORBIT-Icons orb-icon-" + widgetType + " analysis-icon-style ");
                    details.setReportType("Analysis");
                }
            }

            // For a report with a business object, the hierarchy is walked upward: the object's
            // parent is cast to LogicalModel, and that model's domain supplies the domain fields.
            Category bo = report.getBusinessObject();
            if (bo != null) {
                details.setBusinessObjectId(bo.getId());
                details.setBusinessObjectName(bo.getDefaultLocaleName());
                details.setBusinessObjectKey(bo.getObjectKey());
                LogicalModel lm = (LogicalModel)bo.getParent();
                details.setLogicalModelId(lm.getId());
                details.setLogicalModelKey(lm.getObjectKey());
                details.setLogicalModelName(lm.getDefaultLocaleName());
                Domain domain = lm.getDomain();
                details.setDomanId(domain.getId());
                details.setDomainName(domain.getDefaultLocaleName());
            }
        }
        return details;
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<Template> getAllTemplates(@RequestParam(value = "reportId", required = true) Long reportId) {
        // Returns every template of the report regardless of type, whereas getORBITTemplates
        // filters by type.
        return new ExtDirectStoreResult<>(templateRepository.findAllByReportId(reportId));
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ExtDirectResponse deleteTemplate(@Valid TemplateDTO templateDto) {
        // Errors come back in the response with type exception and the exception's message rather
        // than being thrown. On success, a fresh response with message success replaces the
        // initial one.
        ExtDirectResponse resp = new ExtDirectResponse();
        try {
            templateRepository.deleteById(templateDto.getId());
            resp = new ExtDirectResponse();
            resp.setMessage("success");
        } catch (Exception e) {

            resp.setType("exception");
            resp.setMessage(e.getMessage());
        }
        return resp;

    }

    @PostMapping("/web/secure/saveTemplate")
    @ResponseBody
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ExtDirectFormPostResult saveTemplate(@ModelAttribute @Valid TemplateDTO templateDto, BindingResult result, HttpServletRequest httpRequest,
            HttpServletResponse httpResponse) {
        // Binding errors from @Valid are returned as form errors without saving. A duplicate
        // template code is reported as an error on the code field. Otherwise the saved template's
        // id is returned as templateId.
        ExtDirectFormPostResult response = new ExtDirectFormPostResult();
        Template template = new Template();
        if (!result.hasErrors()) {
            try {
                template = metaObjectService.saveTemplate(templateDto);
            } catch (TemplateCodeAlreadyExistException e) {
                response.addError("code", e.getMessage());
                logger.error("A Short name already exists with '{}' code", template.getCode());
                return response;
            }
            response.addResultProperty("templateId", template != null ? template.getId() : null);
            return response;
        } else {
            response = new ExtDirectFormPostResult(result);
            return response;
        }
    }

    @GetMapping("/web/secure/templateFileDownload")
    public void templateGetFileDownload(@RequestParam(value = "templateId", required = true) Long templateId, HttpServletResponse response)
            throws MalformedURLException, IOException {
        // Writes the stored bytes as an octet stream, with the stored file name in an inline
        // Content-Disposition header. Write failures are only logged, so the client may receive a
        // partial body.
        Template template = templateRepository.getOne(templateId);
        try {
            response.setHeader("Content-Disposition", "inline;filename=\"" + template.getFileName() + "\"");
            response.setContentType("application/octet-stream");
            response.getOutputStream().write(template.getFileContents());
        } catch (IOException e) {
            logger.error(this + "exception in MonitoringReportFileDownload", e);
        }
    }

    @PostMapping("/web/secure/templateFileDownload")
    public void templatePostFileDownload(@RequestParam(value = "templateId", required = true) Long templateId, HttpServletResponse response)
            throws MalformedURLException, IOException {
        // Same behaviour as the GET handler, for clients that download through a form post.
        Template template = templateRepository.getOne(templateId);
        try {
            response.setHeader("Content-Disposition", "inline;filename=\"" + template.getFileName() + "\"");
            response.setContentType("application/octet-stream");
            response.getOutputStream().write(template.getFileContents());
        } catch (IOException e) {
            logger.error(this + "exception in MonitoringReportFileDownload", e);
        }
    }

    @GetMapping("/web/secure/financeTemplateFileDownload")
    public void financeTemplateFileDownload(@RequestParam(value = "reportId", required = true) Long reportId, HttpServletResponse response) {
        // The template comes from the report's template property when present. Otherwise it is
        // read from the configured repository location followed by the report id and .xlsx; for
        // example, id 42 gives that location plus 42.xlsx.
        Report report = (Report)metaObjectRepository.getOne(reportId);
        try {
            response.setHeader("Content-Disposition", "inline;filename=\"" + (String)report.getProperty("templateFileName") + "\"");
            response.setContentType("application/octet-stream");
            ServletOutputStream outputStream = response.getOutputStream();
            if (report.getProperty("template") != null) {
                outputStream.write((byte[])report.getProperty("template"));
            } else {
                String templateFile = reportingProperties.getCPMRepositoryLocation() + reportId + ".xlsx";
                logger.debug("template file path to be downloaded : {}", templateFile);
                try (FileInputStream fis = new FileInputStream(templateFile)) {
                    byte[] fileContents = new byte[1000];
                    int length;
                    // The file is copied in 1000-byte chunks. read returns -1 at end of file,
                    // which ends the loop.
                    while ((length = fis.read(fileContents)) > 0) {
                        outputStream.write(fileContents, 0, length);
                    }
                }
            }

        } catch (IOException e) {
            logger.error("exception in MonitoringReportFileDownload", e);
        }
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    public List<INode> getAllReports(@RequestParam(value = "filterValue", required = false) String filterValue) {
        // A null, blank or literal "null" filter returns an empty list without querying. Otherwise
        // the user's reports are matched by case-insensitive substring on their text; for example,
        // filter Sales matches Monthly sales. Nodes with blank text never match.
        List<INode> allReports = new ArrayList<>();
        if (filterValue != null && !filterValue.trim().equals("") && !filterValue.trim().equalsIgnoreCase("null")) {
            User user = SecurityUtils.loggedInUser();
            allReports = metaObjectRepository.findUserReports(user.getId());
            if (allReports.size() == 0) {
                return allReports;
            }
            filterValue = filterValue.toLowerCase();
            List<INode> filterReports = new ArrayList<>();
            Iterator<INode> itr = allReports.iterator();
            while (itr.hasNext()) {
                INode iNode = itr.next();
                String str = iNode.getText();
                if (str != null && !str.trim().equals("") && !str.trim().equalsIgnoreCase("null")) {
                    str = str.toLowerCase();
                    if (str.indexOf(filterValue) >= 0) {
                        filterReports.add(iNode);
                    }

                }
            }
            return filterReports;
        }
        return allReports;
    }

    @PostMapping("/web/secure/get-analysis-image")
    public void downloadD3Image(@RequestParam(value = "reportId", required = true) Long reportId,
            @RequestParam(value = "reportName", required = true) String reportName, HttpServletRequest request, HttpServletResponse response)
            throws MalformedURLException, JobExecutionException, IOException, UnAuthorizedOrbitActionException {
        logger.error("D3 chart image download start");
        FileInputStream fileInputStream = null;
        // prepareURL applies its permission and schedule-only checks and creates a new public
        // access token on the web node URL for each download. &ss=Y is appended to the page
        // address that publisherService renders.
        String url = prepareURL(reportId, "N", false, null, "Download D3 image", reportingProperties.getWebNodeUrl());
        String httpUrl = url + "&ss=Y";
        // The unique id gives each download its own image file in the publishing directory.
        String imageName = "img-" + PublisherUtil.generateUniqueId() + ".jpg";
        String imageFilePath = reportingProperties.getPubLocation() + imageName;
        // The renderer file is passed as an absolute path. A false return or a publisher exception
        // becomes a JobExecutionException, so nothing is written to the response in that case.
        File file = reportingProperties.getPhantomjsFileLocation(null);
        String rendrerFile = file.getAbsolutePath();
        try {
            boolean image = publisherService.generateImage(httpUrl, rendrerFile, imageFilePath, null);
            if (!image)
                throw new JobExecutionException("Failed to generate image for the process=>");
        } catch (OrbitPublisherException e1) {
            logger.debug("Image creation issue : " + e1.getMessage());
            throw new JobExecutionException("Failed to generate image", e1);
        }
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;filename=" + imageName);
        try {
            File imageFile = new File(imageFilePath);
            fileInputStream = new FileInputStream(imageFile);
            IOUtils.copy(fileInputStream, response.getOutputStream());
        } catch (Exception e) {
            logger.error(this + "exception in D3ImageDownload", e);
        } finally {
            IOUtils.closeQuietly(fileInputStream);
        }

        logger.debug("Image download completed");

    }

    @PostMapping("/web/secure/exportReportWithTemplateFromPublicLink")
    public void exportReportWithTemplateFromPublicLink(@RequestBody ExportReportRequestDTO requestDTO, HttpServletResponse response)
            throws Exception {

        // Parses the JSON query model and, when it carries no report name, uses the request's
        // name. Only IllegalArgumentException is turned into "Invalid report definition"; Jackson
        // parse errors propagate as declared.
        Long reportId = requestDTO.getReportId();
        String reportName = requestDTO.getReportName();
        String queryModel = requestDTO.getQueryModel();
        String outputType = requestDTO.getOutputType();
        Long templateId = requestDTO.getTemplateId();
        ClientQueryModel model = null;
        try {
            model = objectMapper.readValue(queryModel, ClientQueryModel.class);
            if (StringUtils.isEmpty(model.getReportName())) {
                model.setReportName(reportName);
            }
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid report definition.");
        }
        response.setContentType("application/octet-stream");
        // The download name is the report name, a dot and the output type, escaped by
        // EscapeChars.forFileName; for example, Sales with pdf gives Sales.pdf before escaping.
        // The publisher service then writes straight into the response stream using the given
        // template id.
        response.setHeader("Content-Disposition", "attachment;filename=" + EscapeChars.forFileName(reportName + "." + outputType));
        logger.debug("Started EXCEL generation.");
        try {
            yargPublisherService.generatePublisherReportforLink(model, templateId, outputType, null, response.getOutputStream());
        } catch (Exception ee) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing.", ee);
        }
    }

    @PostMapping("/web/**/exportReportFromPublicLink")
    public void exportReportFromPublicLink(@RequestBody ExportReportRequestDTO requestDto, HttpServletResponse response, HttpServletRequest request,
            HttpSession session) throws Exception {

        String uri = request.getRequestURI();
        Long reportId = requestDto.getReportId();
        String reportName = requestDto.getReportName();
        String queryModel = requestDto.getQueryModel();

        // on public links, open a session for the report owner
        if (uri.contains("/web/public/exportReportFromPublicLink")) {
            Report report = (Report)metaObjectRepository.getOne(reportId);
            Long userId = report.getCreatedBy();
            User user = userRepository.getOne(userId);
            Long tenantId = user.getTenant().getId();
            userSessionProvider.getSession(user.getLogin(), tenantId);
        }
        exportReport(reportId, reportName, queryModel, response, session);
    }

    private void exportReport(Long reportId, String reportName, String queryModel, HttpServletResponse response, HttpSession session) throws IOException,
            JsonParseException, JsonMappingException {
        // Reads the client query model, writes the export to a file under the publishing location,
        // and then streams that file back to the response.
        String baseURL = reportingProperties.getBaseURL();
        ClientQueryModel model = null;
        try {
            model = objectMapper.readValue(queryModel, ClientQueryModel.class);
        } catch (IllegalArgumentException e) {
            throw new RuntimeException("Invalid report definition.");
        }
        response.setContentType("application/octet-stream");
        OrbitProcess orbitProcess = new OrbitProcess();
        orbitProcess.setServerUrl(baseURL);
        logger.debug("Started EXCEL generation.");
        try {
            // When the model has extra parameters, a random session id is created once per HTTP
            // session under the ORBITSESSIONID attribute. It is reused on later exports and
            // injected into the extra parameters.
            if (model.getExtraParams() != null && model.getExtraParams().size() > 0) {
                Long orbitSessionId = (Long)session.getAttribute("ORBITSESSIONID");
                if (orbitSessionId == null) {
                    orbitSessionId = RandomUtil.generateRandomLongNumber();
                    logger.debug("generated sessionid is {}", orbitSessionId);
                    session.setAttribute("ORBITSESSIONID", orbitSessionId);
                }
                model.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
            }
            // The request's name always overrides any name already in the model.
            model.setReportName(reportName);

            String filePath = null;
            // Only the last path element of the name is used in the file name, so a name such as
            // a/b yields b.
            String reportFileName = new File(reportName).getName();

            // pass the user settings in the excel properties
            try {
                // Attaching the user's settings is best effort: a failure is logged and the export
                // continues without them.
                User loggedInuser = SecurityUtils.loggedInUser();
                if (loggedInuser != null) {
                    model.getProperties().put(TemplateVariableType.USER_INFO_SETTINGS.getValue(), loggedInuser.getSettings());
                }
            } catch (Exception e) {
                logger.error("Unknown error when creating. Stopping further processing.", e);
            }

            // There are three output paths. Grouped Excel via ExcelGrouping is used when
            // checkforComplexExcelExists says so (.xlsx). A pivot workbook (.xlsm) comes from
            // generateTemplateOuput with template id -1 when validateforPivot returns non-null.
            // Otherwise writeResultToExcel produces a plain sheet. For report Sales the file is
            // the publishing location plus Sales_, a unique id and the extension.
            if (exportExcelForDataReport.checkforComplexExcelExists(0L, model)) {
                filePath = reportingProperties.getPubLocation() + reportFileName + "_" + PublisherUtil.generateUniqueId() + XLSX;

                // online export link call here.
                try (FileOutputStream outputStream = new FileOutputStream(new File(filePath))) {
                    // New excel grouped export
                    exportExcelForDataReport.processExcelLink(model, outputStream);
                } catch (Exception ee) {
                    logger.error("Unknown error when creating EXCEL file. Stopping further process.", ee);
                }
            } else {
                String viewMode = null;
                String templateExtension = "xlsx";
                if (yargPublisherService.validateforPivot(model) != null) {
                    viewMode = "pivot";
                    templateExtension = "xlsm";
                }

                filePath = reportingProperties.getPubLocation() + reportFileName + "_" + PublisherUtil.generateUniqueId() + "." + templateExtension;

                try {
                    if (viewMode != null && "pivot".equalsIgnoreCase(viewMode)) {
                        try {
                            yargPublisherService.generateTemplateOuput(reportId, model, -1L, templateExtension, filePath);
                        } catch (Exception e) {
                            logger.error("Unknown error when creating EXCEL file. Stopping further processing.", e);
                        }
                    } else {
                        try (FileOutputStream outputStream = new FileOutputStream(new File(filePath))) {
                            queryResultService.writeResultToExcel(outputStream, model);

                        } catch (Exception ee) {
                            logger.error("Unknown error when creating EXCEL file. Stopping further process...", ee);
                        }
                    }
                } catch (Exception ee) {
                    logger.error("Unknown error when creating EXCEL file. Stopping further process..", ee);
                }
            }

            // filePath is set on every path, so the stream step always runs. If generation failed
            // and was logged, a missing file shows up only as a logged copy error. The attachment
            // name is the generated file name, including the unique id.
            if (filePath != null) {
                String fileName = filePath.substring(filePath.lastIndexOf(File.separator) + 1);
                response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
                File file = new File(filePath);
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    IOUtils.copy(fileInputStream, response.getOutputStream());
                } catch (Exception ex) {
                    logger.error("Error during copy file=>", ex);
                }
            }

        } catch (Exception ee) {
            logger.error("Unknown error when creating EXCEL file. Stopping further processing...", ee);
        }
    }

    @PostMapping("/web/**/exportDashboardFromPublicLink")
    public void exportDashboardFromPublicLink(@RequestBody ExportReportRequestDTO requestDTO, HttpServletResponse response, HttpServletRequest request,
            HttpSession session) throws Exception {

        // Unlike the report export, the acting user is taken from the access token in tokenIds
        // when present, and that user's tenant session is opened before exporting.
        Long reportId = requestDTO.getReportId();
        String reportName = requestDTO.getReportName();
        String queryModel = requestDTO.getQueryModel();
        String outputType = requestDTO.getOutputType();
        String token = requestDTO.getTokenIds();
        ClientQueryModel model = null;
        try {
            model = objectMapper.readValue(queryModel, ClientQueryModel.class);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid report definition.");
        }
        response.setContentType("application/octet-stream");
        logger.debug("Started PDF generation.");
        if (token != null) {
            User user = userService.findUserByAccessToken(token);
            Long tenantId = user.getTenant().getId();
            userSessionProvider.getSession(user.getLogin(), tenantId);
        }

        try {
            // A process object is built from the request with template id -1, and dashboardService
            // renders the file. The download name is the report name plus the generated file's
            // extension; for example, a .pdf output for report Sales gives Sales.pdf. All failures
            // are logged, not rethrown.
            OrbitProcess orbitProcess = processObjectCreationService.createOrbitProcess(reportId, reportName, model, outputType, -1L);
            String filePath = dashboardService.generateDashboardExport(reportId, outputType, orbitProcess);

            if (filePath != null) {
                String fileType = filePath.substring(filePath.lastIndexOf('.'));
                String fileName = reportName + fileType;

                response.setHeader("Content-Disposition", "attachment;filename=\"" + fileName + "\"");
                File file = new File(filePath);
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    IOUtils.copy(fileInputStream, response.getOutputStream());
                }
            }
        } catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException | DataSourceConnectionFailedException
                | IOException e) {
            logger.error("Failed to create file. Stopping further processing.", e);
        } catch (Exception ee) {
            logger.error("Unknown error when creating dashboard file. Stopping further processing.", ee);
        }

    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    public ExtDirectStoreResult<INode> getAllReportsSharedByRole(@RequestParam("id") String id, @RequestParam("roleId") Long roleId) {
        // Marks which of the current user's folders and reports are already shared with the given
        // role. Shared ids are mapped to their access records, and one tree level is loaded (root
        // folders for root, otherwise the folder's children). Each node whose id is in the map is
        // checked and given its access; the others are unchecked.
        List<INode> result = null;
        Long userId = SecurityUtils.loggedInUser().getId();
        Map<Long, MetaObjectAndAccessDTO> ms = new HashMap<Long, MetaObjectAndAccessDTO>();
        List<MetaObjectAndAccessDTO> sharedReportsOrFolders = metaObjectRepository.findSharedFolderOrReportsToRole(userId, roleId);
        if (sharedReportsOrFolders != null && sharedReportsOrFolders.size() > 0) {
            for (MetaObjectAndAccessDTO metaObjectAndAccessDTO : sharedReportsOrFolders) {
                ms.put(metaObjectAndAccessDTO.getMetaObjectId(), metaObjectAndAccessDTO);
            }

        }
        if ("root".equals(id)) {
            result = metaObjectRepository.getUserRootFolders(userId);
        } else {
            result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), userId);
        }
        if (result != null) {
            for (INode inode : result) {
                Node node = (Node)inode;
                MetaObjectAndAccessDTO obj = ms.get(node.getLongId());
                if (obj != null && CollectionUtils.isNotEmpty(sharedReportsOrFolders)) {
                    node.setChecked(true);
                    node.setAccess(obj.getAccess());
                } else {
                    node.setChecked(false);
                }
            }
        }
        return new ExtDirectStoreResult<>(result);
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    public ExtDirectStoreResult<INode> getAllReportsSharedByUser(@RequestParam("id") String id, @RequestParam("userId") Long userId) {
        // Same marking as getAllReportsSharedByRole, but against objects the current user shares
        // with the given user.
        List<INode> result = null;
        Long currentLoginId = SecurityUtils.loggedInUser().getId();
        Map<Long, MetaObjectAndAccessDTO> ms = new HashMap<Long, MetaObjectAndAccessDTO>();
        List<MetaObjectAndAccessDTO> sharedReportsOrFolders = metaObjectRepository.findSharedFolderOrReportsToUser(currentLoginId, userId);
        if (sharedReportsOrFolders != null && sharedReportsOrFolders.size() > 0) {
            for (MetaObjectAndAccessDTO metaObjectAndAccessDTO : sharedReportsOrFolders) {
                ms.put(metaObjectAndAccessDTO.getMetaObjectId(), metaObjectAndAccessDTO);
            }

        }
        if ("root".equals(id)) {
            result = metaObjectRepository.getUserRootFolders(currentLoginId);
        } else {
            result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), currentLoginId);
        }
        if (result != null) {
            for (INode inode : result) {
                Node node = (Node)inode;
                MetaObjectAndAccessDTO obj = ms.get(node.getLongId());
                if (obj != null && CollectionUtils.isNotEmpty(sharedReportsOrFolders)) {
                    node.setChecked(true);
                    node.setAccess(obj.getAccess());
                } else {
                    node.setChecked(false);
                }
            }
        }
        return new ExtDirectStoreResult<>(result);
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ExtDirectStoreResult<INode> getAllMyFolderChildrenReports(@RequestParam("id") String id) {
        // Plain tree of the user's own folders and their children, without share marks.
        List<INode> result = null;
        Long currentLoginId = SecurityUtils.loggedInUser().getId();
        if ("root".equals(id)) {
            result = metaObjectRepository.getUserRootFolders(currentLoginId);
        } else {
            result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), currentLoginId);
        }
        return new ExtDirectStoreResult<>(result);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ExtDirectStoreResult<Template> getORBITTemplates(@RequestParam(value = "reportId", required = true) Long reportId) {
        return new ExtDirectStoreResult<>(templateRepository.findAllByReportIdAndType(reportId, "ORBIT"));
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ExtDirectStoreResult<ReportView> getReportViews(@RequestParam(value = "reportId", required = true) Long reportId) {
        // Saved views are scoped to both the report and the current user.
        ExtDirectStoreResult<ReportView> result = new ExtDirectStoreResult<>(reportViewRepository.findByReportIdAndUserId(reportId, SecurityUtils
                .loggedInUser().getId()));
        return result;
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public ExtDirectStoreResult<ReportView> createOrUpdate(List<ReportView> newOrUpdateSavedSearch) {

        // Ids of zero or below are treated as new: nulling them makes saveAll insert those rows,
        // while positive ids are saved as updates of existing views.
        for (ReportView savedSearch : newOrUpdateSavedSearch) {
            if (savedSearch.getId() <= 0) {
                savedSearch.setId(null);
            }
        }

        List<ReportView> result = reportViewRepository.saveAll(newOrUpdateSavedSearch);

        return new ExtDirectStoreResult<>(result);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_MODIFY)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public void delete(List<ReportView> deletereportView) {

        reportViewRepository.deleteAll(deletereportView);
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<INode> getAllReportFolders() {
        // The user's folders come first, followed by folders from getFolderSharedReports(null).
        // Empty or null parts are skipped.
        List<INode> userResult = null;
        List<INode> SharedResult = null;
        List<INode> result = new ArrayList<>();
        Long userId = SecurityUtils.loggedInUser().getId();
        logger.debug("userId={}", userId);
        userResult = metaObjectService.getAllUserFolders(userId);

        SharedResult = metaObjectService.getFolderSharedReports(null);

        if (CollectionUtils.isNotEmpty(userResult)) {
            result.addAll(userResult);
        }

        if (CollectionUtils.isNotEmpty(SharedResult)) {
            result.addAll(SharedResult);
        }

        return result;
    }

    @ExtDirectMethod
    public List<INode> getReportsByFolderId(String id, Boolean shared) {
        // For an own folder (shared false), returns the folder's reports and dashboards and drops
        // sub-folders. For shared, fetches all shared reports and keeps those whose parent id
        // equals the given id; for example, id 12 keeps shared items in folder 12. shared is
        // unboxed, so it must not be null.
        List<INode> result = null;

        if (shared == false) {
            result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), SecurityUtils.loggedInUser().getId());

        } else {
            result = metaObjectService.getAllSharedReports();
        }

        List<INode> reports = new LinkedList<INode>();

        if (CollectionUtils.isNotEmpty(result)) {
            for (INode inode : result) {
                Node node = (Node)inode;
                if (node.getNodeType() == MetaObjectType.REPORT.getCode() || node.getNodeType() == MetaObjectType.DASHBOARD.getCode()) {
                    if (shared == false) {
                        reports.add(inode);

                    }

                    if (shared && node.getLongParentId() == Long.parseLong(id)) {
                        reports.add(inode);
                    }

                }
            }
            result = reports;
        }

        return result;
    }

    @ExtDirectMethod
    public List<INode> getAllUserReports() {

        // The user's own reports come first, then all shared reports, with no de-duplication
        // between the two lists.
        List<INode> result = new ArrayList<>();
        List<INode> userResult = null;
        List<INode> SharedResult = null;
        userResult = metaObjectRepository.getAllUserReports(SecurityUtils.loggedInUser().getId());

        SharedResult = metaObjectService.getAllSharedReports();

        if (CollectionUtils.isNotEmpty(userResult)) {
            result.addAll(userResult);
        }

        if (CollectionUtils.isNotEmpty(SharedResult)) {
            result.addAll(SharedResult);
        }

        return result;
    }

    /**
     * Exports a report through the Cuba export service.
     */
    @PostMapping("/web/secure/exportReport")
    public void exportReportCuba(@RequestParam("reportName") String reportName, @RequestParam("model") String model,
            @RequestParam("outputType") String outputType, HttpServletResponse response, HttpSession session) throws JsonParseException,
            JsonMappingException, IOException {

        // The session id logic matches exportReport. The response is named by the model's report
        // id plus .xlsx; for example, id 42 gives 42.xlsx. Service failures are logged and
        // rethrown as IOException.
        ClientQueryModel clientQueryModel = objectMapper.readValue(model, ClientQueryModel.class);
        if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams().size() > 0) {
            Long orbitSessionId = (Long)session.getAttribute("ORBITSESSIONID");
            if (orbitSessionId == null) {
                orbitSessionId = RandomUtil.generateRandomLongNumber();
                logger.debug("generated sessionid is {}", orbitSessionId);
                session.setAttribute("ORBITSESSIONID", orbitSessionId);
            }
            clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
        }
        try {
            response.setContentType("application/vnd.ms-excel");
            response.setHeader("Content-Disposition", "inline; filename=" + clientQueryModel.getReportId() + XLSX);
            cubaExportService.generateOutput(reportName, clientQueryModel, outputType, response.getOutputStream());
        } catch (OrbitMetadataException | QueryExecutorCreationException | DataSourceConnectionFailedException | IOException e) {
            logger.error("Error when exporting report.", e);
            throw new IOException("Error when exporting report.", e);
        }
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public Boolean makeDefaultTemplate(Long reportId, Long templateId) {
        // Toggles the chosen template and clears all others, so at most one template per report is
        // default. For example, with templates 1, 2 and 3 and 2 as default, choosing 3 sets 3 true
        // and 2 false; choosing 3 again sets it false, leaving none. A null flag counts as off and
        // becomes true. Any exception yields false.
        try {
            List<Template> templates = templateRepository.findAllByReportId(reportId);
            for (Template template : templates) {
                if (templateId == template.getId().longValue()) {
                    template.setDefaultFlag(template.getDefaultFlag() == null ? Boolean.TRUE : !template.getDefaultFlag());
                } else {
                    template.setDefaultFlag(Boolean.FALSE);
                }
            }
            templateRepository.saveAll(templates);
            logger.debug("Default flag is changed to template id=>{}", templateId);
            return true;
        } catch (Exception e) {
            logger.error("Error when modifying default flag.", e);
            return false;
        }
    }

    @ExtDirectMethod
    public MetaObjectDTO findReportByObjectKey(String objectKey) throws OrbitMetadataException {
        // Builds parameters like getReportParameters, plus static values and the NO_FILTER and
        // INCLUDE_TIME properties, each false when absent. A key with no report throws
        // OrbitMetadataException. The DTO carries id, key, properties, parameters and creator.
        Report r = (Report)metaObjectRepository.findByObjectKey(objectKey);
        if (r != null) {
            List<ReportParameter> parameters = r.getParameters();
            List<ClientParameter> params = new ArrayList<>();
            for (ReportParameter reportParameter : parameters) {
                ClientParameter clientParam = new ClientParameter(reportParameter.getParamName(), reportParameter.getParamType(),
                        reportParameter.getDefaultValue());
                clientParam.setComponentType(reportParameter.getComponentType());
                clientParam.setRequired(reportParameter.getRequired());
                clientParam.setDefaultValues(reportParameter.getDefaultValuesList());
                clientParam.setStaticValues(reportParameter.getStaticValuesList());
                clientParam.setLabel(reportParameter.getDefaultLocaleName());
                clientParam.setQueryModel(reportParameter.getQueryModel());
                clientParam.setNoFilter(reportParameter.getProperties().get("NO_FILTER") != null ? (Boolean)reportParameter.getProperties().get("NO_FILTER")
                        : Boolean.FALSE);
                clientParam.setIncludeTime(reportParameter.getProperties().get("INCLUDE_TIME") != null ? (Boolean)reportParameter.getProperties().get(
                        "INCLUDE_TIME") : Boolean.FALSE);
                params.add(clientParam);
            }
            return new MetaObjectDTO(r.getId(), r.getObjectKey(), r.getProperties(), params, r.getCreatedBy());
        }
        throw new OrbitMetadataException("No report found with this object key=>" + objectKey);

    }

    @ExtDirectMethod
    public Object evaluateValue(ValueObject valueObject, Integer rowCount) {
        // Both evaluators delegate to QueryResultService with a null final argument; the
        // single-value form also passes the row count.
        return queryResultService.evaluateValue(valueObject, rowCount, null);
    }

    @ExtDirectMethod
    public List<Object> evaluateRangeValues(List<ValueObject> valueObjects) {
        return queryResultService.evaluateValue(valueObjects, null);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public void generateDefualtYargTemplate(Long reportId) {
        InputStream templateStream = null;
        ByteArrayOutputStream outputStream = null;
        try {
            Report orbitReport = (Report)metaObjectRepository.getOne(reportId);
            ClientReport report = metaObjectService.convertToClientReport(orbitReport);
            logger.debug("Report Type : " + report.getReportType());
            boolean isPivotReport = false;
            String viewMode = null;
            // Pivot detection looks only inside widgetProperties. An openViewMode of pivot, or a
            // query-model report type equal to pivot-grid ignoring case, marks the report as
            // pivot. Without widgetProperties, a report is never treated as pivot.
            if (report.getClientQueryModel().getProperties() != null
                    && report.getClientQueryModel().getProperties().containsKey("widgetProperties")) {
                Map<String, Object> wProp = (Map<String, Object>)report.getClientQueryModel().getProperties()
                        .get("widgetProperties");
                if (wProp.containsKey("openViewMode")) {
                    viewMode = (String)wProp.get("openViewMode");
                }
                if (viewMode != null && "pivot".equals(viewMode)) {
                    isPivotReport = true;
                }

                if (report.getClientQueryModel().getReportType().equalsIgnoreCase(PIVOT_WIDGET)) {
                    isPivotReport = true;
                }

            }

            String templateType = "xlsx";
            // Non-pivot data and table reports get an xlsx template built from
            // new_excel_template.xlsx. Everything else, pivots included, gets the macro-enabled
            // xlsm pivot template.
            if ((OPERATIONAL_REPORT.equals(report.getReportType()) || TABLE_WIDGET.equals(report.getReportType())) && !isPivotReport) {
                resourceLoader.setFilePath("templates/new_excel_template.xlsx");
                templateStream = resourceLoader.getResource();
                outputStream = utilsExcel.generateDefaultYargTemplate(templateStream, report, 3);
            } else {
                templateType = "xlsm";
                resourceLoader.setFilePath("templates/default_macro_pivot_template.xlsm");
                templateStream = resourceLoader.getResource();
                outputStream = yargTemplate.generateAnalysisTemplate(templateStream, report.getClientQueryModel());
            }
            // One numeric id makes the name, code and file name distinct; for example, id 123
            // gives code AUTO123 and DefaultTemplate-123.xlsx. The template is saved with the type
            // string that getORBITTemplates filters on, so it appears there.
            String UniqueID = PublisherUtil.generateUniqueNumericId();
            String TemplateFileName = "DefaultTemplate-" + UniqueID + "." + templateType;

            Template template = new Template();
            template.setName("Auto generated template-" + UniqueID);
            template.setCode("AUTO" + UniqueID);
            template.setDescription("Auto generated template");
            template.setType("ORBIT");
            template.setFileName(TemplateFileName);
            template.setOutputType(templateType.toUpperCase());
            template.setFileContents(outputStream.toByteArray());
            template.setReport((Report)metaObjectRepository.getOne(reportId));
            templateRepository.save(template);
        } catch (Exception e) {
            logger.error("Error when generating default yarg template", e);
            // Any failure is rethrown as a RuntimeException carrying the cause's text. The finally
            // block closes both streams whether or not saving succeeded.
            throw new RuntimeException("Error when generating default yarg template. Error=>" + e.toString());
        } finally {
            IOUtils.closeQuietly(templateStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    public ExtDirectFormPostResult saveFinanceReport(@Valid FinanceReportDTO financeReportDTO, @RequestParam("parameterArrayString") String parameterArrayString,
            BindingResult bindingResult) throws UnAuthorizedOrbitActionException, NoHTMLScriptAllowedException {
        // Binding errors on the validated DTO are reported as NoHTMLScriptAllowedException rather
        // than as field errors. An id of zero or more counts as existing and needs flag 1; a null
        // or negative id is a new report, checked against CREATE_FINANCE_REPORT.
        if (bindingResult.hasErrors()) {
            throw new NoHTMLScriptAllowedException();
        }
        if (financeReportDTO.getId() != null && financeReportDTO.getId() >= 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(financeReportDTO.getId()).getAccessPermissions();
            if (!accessPermissions[1])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else {
            if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_FINANCE_REPORT")))
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        ExtDirectFormPostResult response = new ExtDirectFormPostResult();
        try {

            // Parameters arrive as a JSON array string and are parsed into a raw List. The
            // template is signed before the report is saved. Any failure in these steps becomes a
            // form error named error, carrying the exception message.
            financeReportDTO.setParameters(objectMapper.readValue(parameterArrayString, List.class));
            financeReportService.signReportTemplate(financeReportDTO);
            Report report = metaObjectService.saveFinanceReport(financeReportDTO);
            response.addResultProperty("finaceReport", metaObjectService.convertReportToFinanceObject(report));
            return response;
        } catch (Exception e) {
            response.addError("error", e.getMessage());
            return response;
        }
    }

    @PostMapping("/web/secure/saveFinanceReport")
    @ResponseBody
    public ExtDirectFormPostResult saveFinanceReport(@ModelAttribute @Valid FinanceReportDTO financeReportDTO, BindingResult bindingResult,
            HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws NameAlreadyExistException, UnAuthorizedOrbitActionException,
            NoHTMLScriptAllowedException {
        // MVC form variant with the same validation and permission rules. Here
        // parameterArrayString comes from the DTO and is parsed only when non-empty, a duplicate
        // name in a positive folder is rejected, and new reports are added to recent items.
        if (bindingResult.hasErrors()) {
            throw new NoHTMLScriptAllowedException();
        }
        boolean newReport = false;
        if (financeReportDTO.getId() != null && financeReportDTO.getId() >= 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(financeReportDTO.getId()).getAccessPermissions();
            if (!accessPermissions[1])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else {
            newReport = true;
            if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_FINANCE_REPORT")))
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        ExtDirectFormPostResult response = new ExtDirectFormPostResult();
        try {

            String parameterArrayString = financeReportDTO.getParameterArrayString();
            if (!parameterArrayString.isEmpty()) {
                financeReportDTO.setParameters(objectMapper.readValue(parameterArrayString, List.class));
            }
            financeReportService.signReportTemplate(financeReportDTO);
            // NameAlreadyExistException is raised inside the try, so the catch below turns it into
            // a form error instead of letting it propagate.
            if (financeReportDTO.getFolderId() != null && financeReportDTO.getFolderId() > 0
                    && metaObjectService.isNameExists(financeReportDTO.getId(), financeReportDTO.getName(), MetaObjectType.REPORT.getCode(),
                            financeReportDTO.getFolderId())) {
                throw new NameAlreadyExistException("Report exists with '" + financeReportDTO.getName() + "' name, Please enter different name.");
            }
            Report report = metaObjectService.saveFinanceReport(financeReportDTO);
            if (newReport)
                metaObjectService.addToRecentItems(report.getId());
            response.addResultProperty("finaceReport", metaObjectService.convertReportToFinanceObject(report));
            return response;
        } catch (Exception e) {
            response.addError("error", e.getMessage());
            return response;
        }
    }

    @ExtDirectMethod
    public FinanceReportDTO getFinanceReport(Long reportId) {
        // Records a recent item when the report loads, then converts it to the finance DTO.
        Report report = (Report)metaObjectRepository.getOne(reportId);
        if (report != null)
            metaObjectService.addToRecentItems(reportId);
        return metaObjectService.convertReportToFinanceObject(report);
    }

    @ExtDirectMethod
    public CustomJobOrReportDTO getCustomReport(Long reportId) {
        Report report = (Report)metaObjectRepository.getOne(reportId);
        return metaObjectService.convertReportToCustomObject(report);
    }

    @ExtDirectMethod
    public CustomJobOrReportDTO saveCustomReport(CustomJobOrReportDTO customJobOrReportDTO, String saveAsFlag, Long oldReportId)
            throws NameAlreadyExistException, UnAuthorizedOrbitActionException {
        // Save-as needs flag 7 on oldReportId; an id of zero or more needs flag 1; otherwise
        // CREATE_CUSTOM_REPORT applies. The name check runs only for a positive folder id, and
        // oldReportId is passed to the service in every mode.
        if (Y.equals(saveAsFlag)) {
            if (oldReportId == null) {
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
            }
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(oldReportId).getAccessPermissions();
            if (!accessPermissions[7])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() >= 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(customJobOrReportDTO.getId()).getAccessPermissions();
            if (!accessPermissions[1])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else {
            if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_CUSTOM_REPORT")))
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        if (customJobOrReportDTO.getFolderId() != null && customJobOrReportDTO.getFolderId() > 0
                && metaObjectService.isNameExists(customJobOrReportDTO.getId(), customJobOrReportDTO.getName(), MetaObjectType.REPORT.getCode(),
                        customJobOrReportDTO.getFolderId())) {
            throw new NameAlreadyExistException("Report exists with '" + customJobOrReportDTO.getName() + "' name, Please enter different name.");
        }
        Report report = metaObjectService.saveCustomReport(customJobOrReportDTO, oldReportId);
        return metaObjectService.convertReportToCustomObject(report);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
    public CustomJobOrReportDTO getCustomJob(Long jobId) {
        ConcurrentJob job = (ConcurrentJob)metaObjectRepository.getOne(jobId);
        return metaObjectService.convertJobToCustomObject(job);
    }

    @ExtDirectMethod
    @Transactional
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).JOBS)")
    public CustomJobOrReportDTO saveCustomJob(CustomJobOrReportDTO customJobOrReportDTO) throws UnAuthorizedOrbitActionException, ClassNotFoundException {
        // Existing jobs need flag 0 and new ones CREATE_JOB. The method is @Transactional, and a
        // ClassNotFoundException from the service is rethrown with the job class name in its
        // message.
        if (customJobOrReportDTO.getId() != null && customJobOrReportDTO.getId() >= 0) {
            boolean[] accessPermissions = metaObjectService.getAccessPermissions(customJobOrReportDTO.getId()).getAccessPermissions();
            if (!accessPermissions[0])
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        } else {
            if (Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("CREATE_JOB")))
                throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        try {
            ConcurrentJob job = metaObjectService.saveCustomJob(customJobOrReportDTO);
            return metaObjectService.convertJobToCustomObject(job);
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException("Class Not Found =>" + customJobOrReportDTO.getJobClass(), e);
        }
    }

    @PostMapping("/web/secure/uploadImageWidgetFileToServer")
    @ResponseBody
    public ExtDirectFormPostResult uploadImageWidgetFileToServer(@ModelAttribute @RequestParam("fileUpload") MultipartFile file, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // Names the file pic, then the login, the current time in milliseconds, a dot and the
        // extension after the last dot. For example, login admin at 1700000000000 uploading
        // chart.png gives picadmin1700000000000.png; a name without a dot ends in a bare dot. A
        // null result from ImageUtil, or any exception, is reported as success false with failure
        // and message properties.
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
        try {
            String fileName = "pic" + SecurityUtils.getCurrentLogin() + System.currentTimeMillis() + "."
                    + StringUtils.substringAfterLast(file.getOriginalFilename(), ".");

            File savedFile = ImageUtil.uploadFileToServer(file, fileName, reportingProperties.getTemporaryFilesDirectory());
            if (savedFile == null) {
                fileName = null;
                logger.debug("In uploadFileToServer method ,File is not saved on server ");
                resp.setSuccess(false);
                resp.addResultProperty("message", "Error while uploading image file!!");
                resp.addResultProperty("failure", true);
            } else {
                resp.addResultProperty("filePath", savedFile.getPath());
                resp.addResultProperty("fileName", fileName);
                resp.setSuccess(true);
            }
        } catch (Exception e) {
            resp.addResultProperty("failure", true);
            resp.setSuccess(false);
            resp.addResultProperty("message", e.getMessage());
        }

        return resp;
    }

    @ExtDirectMethod(ExtDirectMethodType.FORM_POST)
    public ExtDirectFormPostResult uploadImageWidgetFileToServer(@RequestParam("fileUpload") MultipartFile file) throws IOException {
        // Ext Direct form variant with the same naming. Here exceptions propagate, and an unsaved
        // file yields null filePath and fileName while success stays true.
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
        String fileName = "pic" + SecurityUtils.getCurrentLogin() + System.currentTimeMillis() + "."
                + StringUtils.substringAfterLast(file.getOriginalFilename(), ".");

        File savedFile = ImageUtil.uploadFileToServer(file, fileName, reportingProperties.getTemporaryFilesDirectory());
        if (savedFile == null) {
            fileName = null;
            logger.debug("In uploadFileToServer method ,File is not saved on server ");
        }
        resp.addResultProperty("filePath", savedFile != null ? savedFile.getPath() : null);
        resp.addResultProperty("fileName", fileName);
        return resp;
    }

    @ResponseBody
    @GetMapping(value = "/web/secure/getImageWidgetpic", produces = {
        "image/jpeg",
        "image/gif",
        "image/png" })
    public byte[] getUploadedpic(@RequestParam("fileName") String fileName) {
        // only the bare file name is used so the lookup stays inside the temporary directory
        File tempImageFile = new File(reportingProperties.getTemporaryFilesDirectory(), new File(fileName).getName());
        // A read failure is logged and null bytes are returned as the response body.
        byte[] bytes = null;
        try {
            bytes = FileUtils.readFileToByteArray(tempImageFile);

        } catch (IOException e) {
            logger.error("Error when reading uploaded pic", e);
        }
        return bytes;
    }

    @ExtDirectMethod
    public String getImageWidgetPic(String fileName) {
        // Returns the file as a data URI whose prefix always declares image/png, whatever the
        // stored format. A read failure returns null.
        File tempImageFile = new File(reportingProperties.getTemporaryFilesDirectory(), new File(fileName).getName());
        byte[] bytes = null;
        String base64ImageWidgetPic = null;
        try {
            bytes = FileUtils.readFileToByteArray(tempImageFile);
            base64ImageWidgetPic = "data:image/png;base64, " + Base64Utils.encodeToString(bytes);
            return base64ImageWidgetPic;
        } catch (IOException e) {
            logger.error("Error when reading uploaded pic", e);
            return base64ImageWidgetPic;
        }
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public void publishLinkAndSave(GenerateLinkDTO generateLinkDTO, HttpServletRequest request) throws UnAuthorizedOrbitActionException, ParseException {
        // Second step of link creation. With tempToken false, the private generateLink loads the
        // token named in the DTO, clears its temporary flag and saves it. A DTO without a token
        // changes nothing beyond the description, schedule-only and expiry checks.
        generateLink(generateLinkDTO, false);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public GenerateLinkDTO generateLink(GenerateLinkDTO generateLinkDTO, HttpServletRequest request) throws UnAuthorizedOrbitActionException,
            ParseException, UnsupportedEncodingException {
        // First step of link creation. It checks GENERATE_PUBLIC_REPORT_LINK, records an audit
        // event and creates a temporary token. It then builds the link URL and a script whose form
        // depends on the link type.
        if (!SecurityUtils.getUserPermissions().get("GENERATE_PUBLIC_REPORT_LINK")) {
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED");
        }
        String baseURL = reportingProperties.getBaseURL();
        String linkTypeVal = null;
        String linkAcsTypeVal = null;
        // linkType 1 is navigation, 2 embed and 3 download; access type 0 is private and any other
        // value public. For example, a public embed gives the audit text "Public Embed Report link
        // generated".
        int linkType = generateLinkDTO.getLinkType();
        if (generateLinkDTO.getLinkAccessType() == 0) {
            linkAcsTypeVal = "Private";
        } else {
            linkAcsTypeVal = "Public";
        }
        if (linkType == 1) {
            linkTypeVal = " Navigation";
        } else if (linkType == 2) {
            linkTypeVal = " Embed";
        } else if (linkType == 3) {
            linkTypeVal = " Download";
        }
        String auditMsg = linkAcsTypeVal + linkTypeVal + " Report link generated";
        EventContext eventContext = new GenerateLinksAuditTranslator(generateLinkDTO.getReportId(), AuditActionType.GENERATE_LINKS, auditMsg,
                AuditChangeType.CREATE).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(eventContext);
        auditEventRegister.register(builder);
        String orbitHeader = "";
        String filterRegion = "";
        String autoRun = "";
        if (generateLinkDTO.getOrbitHeader()) {
            orbitHeader = "Y";
        } else {
            orbitHeader = "N";
        }
        if (generateLinkDTO.getFilterRegion()) {
            filterRegion = "Y";
        } else {
            filterRegion = "N";
        }
        if (generateLinkDTO.getAutoRun()) {
            autoRun = "Y";
        } else {
            autoRun = "N";
        }
        // The header flags become a suffix such as &OH=Y&FR=N&AR=Y. Embed and navigation links
        // carry it; download links do not.
        String headers = "&OH=" + orbitHeader + "&FR=" + filterRegion + "&AR=" + autoRun;
        // The temporary token is also written back into the DTO, where publishLinkAndSave later
        // finds it to make it permanent.
        AccessToken reportToken = generateLink(generateLinkDTO, true);
        String endPoint = "/web/public/report";

        // Endpoint choice: private report for access 0, public report otherwise. Download links
        // use the secure download path when private and the public download path when the access
        // type is exactly 1; any other access value keeps the public report path.
        if (generateLinkDTO.getLinkAccessType() == 0) {
            endPoint = "/web/private/report";
        }
        if (generateLinkDTO.getLinkType() == 3 && generateLinkDTO.getLinkAccessType() == 0) {
            endPoint = "/web/secure/download"; // download reports and dashboards
        } else if (generateLinkDTO.getLinkType() == 3 && generateLinkDTO.getLinkAccessType() == 1) {
            endPoint = "/web/public/download";
        }
        String url = baseURL + endPoint + "?token=" + reportToken.getToken();
        Report report = (Report)metaObjectRepository.getOne(generateLinkDTO.getReportId());
        ClientReport clientReport = metaObjectService.convertToClientReport(report);
        // Dashboards and publisher reports are marked with db=Y or db=pub, as in prepareURL.
        if (DASHBOARD_WIDGET.equals(report.getReportType()))
            url += "&db=Y";
        else if (PUBLISHER_REPORT_WIDGET.equals(report.getReportType()))
            url += "&db=pub";

        ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
        if (clientQueryModel != null) {
            // Logical-model filters become constraints bound to their parameter by name. They are
            // inserted at index 0 of the constraints and parameters, ahead of the report's own, so
            // their parameters also go through the URL loop below.
            @SuppressWarnings("unchecked")
            List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>)clientReport.getLogicalModelProperties().get("filters");
            if (logicalModelFilters != null) {
                List<ClientConstraint> lmFilters = new ArrayList<>();
                List<ClientParameter> lmParams = new ArrayList<>();
                for (LogicalModelFilter logicalModelFilter : logicalModelFilters) {
                    ClientConstraint lmFilter = logicalModelFilter.getCondition();
                    lmFilter.setParameterName(logicalModelFilter.getParameter().getName());
                    lmFilter.setValueType(3);
                    lmFilters.add(logicalModelFilter.getCondition());
                    lmParams.add(logicalModelFilter.getParameter());
                }
                if (CollectionUtils.isNotEmpty(lmFilters)) {
                    clientQueryModel.getConstraints().addAll(0, lmFilters);
                    clientQueryModel.getParameters().addAll(0, lmParams);
                }
            }
        }

        Map<String, Object> parammeterValues = new HashMap<>();
        List<ClientParameter> clientParameters = clientQueryModel.getParameters();
        String parameterUrl = "";
        boolean includeFlag = false;
        // When current values are included, every parameter with a value is appended URL-encoded,
        // a missing optional one as an empty name=, and a missing required one aborts. Otherwise
        // only required parameters are appended, and each must have a value. Values pass through
        // ExternalReportUtil.convertToCommaSeparatedValue and are then UTF-8 URL-encoded; a
        // converted value a b,c becomes a+b%2Cc.
        for (ClientParameter clientParameter : clientParameters) {
            if (generateLinkDTO.getIncludeCurrParamValues()) {
                includeFlag = true;
                Object obj = generateLinkDTO.getParameterValues().get(clientParameter.getName());
                if (obj != null) {
                    parammeterValues.put(clientParameter.getName(), obj);
                    String pValue = ExternalReportUtil.convertToCommaSeparatedValue(obj, clientParameter);
                    if (StringUtils.isNotBlank(pValue)) {
                        pValue = URLEncoder.encode(pValue, "UTF-8");
                    }
                    if (generateLinkDTO.getIncludeCurrParamValues()) {
                        parameterUrl += "&" + clientParameter.getName() + "=" + pValue;
                    } else {
                        parameterUrl += "&" + clientParameter.getName() + "=";
                    }
                } else {
                    if (clientParameter.getRequired()) {
                        throw new RuntimeException("Please add the default values to the required parameters.");
                    }
                    parameterUrl += "&" + clientParameter.getName() + "=";
                }
            } else {
                if (clientParameter.getRequired() && !includeFlag) {
                    Object obj = generateLinkDTO.getParameterValues().get(clientParameter.getName());
                    if (obj != null) {
                        parammeterValues.put(clientParameter.getName(), obj);
                        String pValue = ExternalReportUtil.convertToCommaSeparatedValue(obj, clientParameter);
                        if (StringUtils.isNotBlank(pValue)) {
                            pValue = URLEncoder.encode(pValue, "UTF-8");
                        }
                        parameterUrl += "&" + clientParameter.getName() + "=" + pValue;
                    } else {
                        throw new RuntimeException("Please add the default values to the required parameters.");
                    }
                }
            }
        }

        // Download links append the parameters, an optional template id (only when positive) and
        // the output type to the URL. The template is looked up so its short name is returned too.
        // The download script receives the collected values, token, output type and endpoint.
        if (generateLinkDTO.getLinkType() == 3) {
            url += parameterUrl;
            GenerateLinkDownloadDTO generateLinkDownloadDTO = new GenerateLinkDownloadDTO();
            generateLinkDownloadDTO.setReportingBaseUrl(baseURL);
            if (StringUtils.isNotBlank(generateLinkDTO.getTemplateId())) {
                Long templateId = Long.valueOf(generateLinkDTO.getTemplateId());
                if (templateId > 0) {
                    Template template = templateRepository.getOne(templateId);
                    logger.debug("Template Id =>{}", template.getId());
                    generateLinkDownloadDTO.setTemplateId(template.getId());
                    generateLinkDTO.setTemplateShortName(template.getCode());
                    url += "&tempalteId=" + template.getId();
                }
            }
            url += "&outputType=" + generateLinkDTO.getOutputType();
            if (generateLinkDTO.getIncludeCurrParamValues()) {
                generateLinkDownloadDTO.setParameters(parammeterValues);
            } else if (!includeFlag) {
                generateLinkDownloadDTO.setParameters(parammeterValues);
            }
            generateLinkDownloadDTO.setToken(generateLinkDTO.getToken());
            generateLinkDownloadDTO.setOutputType(generateLinkDTO.getOutputType());
            generateLinkDownloadDTO.setEndpoint(endPoint);
            String script = getDownloadScript(generateLinkDownloadDTO, baseURL);
            generateLinkDTO.setScript(script);
            generateLinkDTO.setLink(url);
            logger.debug("Data Script generated successfully=>{}", generateLinkDTO.getScript());
        } else if (generateLinkDTO.getLinkType() == 2) {
            url += parameterUrl;
            url += "&portal=Y";
            url += headers;
            GenerateLinkEmbedDTO generateLinkEmbedDTO = new GenerateLinkEmbedDTO();
            if (generateLinkDTO.getLinkAccessType() == 0) {
                generateLinkEmbedDTO.setSecure(true);
            }
            generateLinkEmbedDTO.setReportingBaseUrl(baseURL);
            generateLinkEmbedDTO.setToken(generateLinkDTO.getToken());
            if (generateLinkDTO.getIncludeCurrParamValues()) {
                generateLinkEmbedDTO.setParameters(parammeterValues);
            } else if (!includeFlag) {
                generateLinkEmbedDTO.setParameters(parammeterValues);
            }
            generateLinkEmbedDTO.getHeaders().put("OH", orbitHeader);
            generateLinkEmbedDTO.getHeaders().put("FR", filterRegion);
            generateLinkEmbedDTO.getHeaders().put("AR", autoRun);
            if ("dashboard".equals(report.getReportType()))
                generateLinkEmbedDTO.setDb("Y");
            else if ("pub".equals(report.getReportType()))
                generateLinkEmbedDTO.setDb("pub");
            else
                generateLinkEmbedDTO.setDb("N");

            generateLinkDTO.setLink(url);

            String script = getEmbedDivString(generateLinkEmbedDTO);
            generateLinkDTO.setScript(script);
            logger.debug("Embed div generated successfully=>{}", generateLinkDTO.getScript());
        } else {
            url += headers;
            url += parameterUrl;
            generateLinkDTO.setLink(url);
            GenerateLinkEmbedDTO generateLinkEmbedDTO = new GenerateLinkEmbedDTO();
            generateLinkEmbedDTO.setReportingBaseUrl(baseURL);
            generateLinkEmbedDTO.setToken(generateLinkDTO.getToken());
            if (generateLinkDTO.getIncludeCurrParamValues()) {
                generateLinkEmbedDTO.setParameters(parammeterValues);
            } else if (!includeFlag) {
                generateLinkEmbedDTO.setParameters(parammeterValues);
            }
            generateLinkEmbedDTO.getHeaders().put("OH", orbitHeader);
            generateLinkEmbedDTO.getHeaders().put("FR", filterRegion);
            generateLinkEmbedDTO.getHeaders().put("AR", autoRun);
            if ("dashboard".equals(report.getReportType()))
                generateLinkEmbedDTO.setDb("Y");
            else if ("pub".equals(report.getReportType()))
                generateLinkEmbedDTO.setDb("pub");
            else
                generateLinkEmbedDTO.setDb("N");
            String endPointUrl = baseURL + endPoint;
            String script = getNavigationScript(generateLinkEmbedDTO, baseURL, endPointUrl);
            generateLinkDTO.setScript(script);
            logger.debug("Data Script generated successfully=>{}", generateLinkDTO.getScript());
        }
        return generateLinkDTO;

    }

    /**
     * Renders embedded-report.ftl with the DTO as pretty-printed JSON and the base URL. JSON or
     * template errors are logged and rethrown as RuntimeException, which aborts link generation.
     */
    private String getEmbedDivString(GenerateLinkEmbedDTO generateLinkEmbedDTO) {
        StringBuffer content = new StringBuffer();
        try {
            Map<String, Object> model = new HashMap<>();
            String formattedJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(generateLinkEmbedDTO);
            model.put("embededDto", formattedJson);
            model.put("baseUrl", generateLinkEmbedDTO.getReportingBaseUrl());
            content.append(FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfig.getConfiguration().getTemplate("embedded-report.ftl"), model));
        } catch (IOException | TemplateException e) {
            logger.error("Error when generating Embeded script", e);
            throw new RuntimeException(e.toString());
        }
        return content.toString();
    }

    /**
     * Shared by both link steps. A blank description defaults to the report's name, and
     * schedule-only reports are rejected. Expiry is parsed with pattern yyyy-MM-dd'T'HH:mm:ss in
     * the JVM's default time zone; a malformed value throws ParseException. tempToken true creates
     * a temporary token and stores it in the DTO; false promotes the token named in the DTO; with
     * neither, null is returned.
     */
    private AccessToken generateLink(GenerateLinkDTO generateLinkDTO, boolean tempToken) throws UnAuthorizedOrbitActionException, ParseException {

        logger.debug("ReportId=>{}", generateLinkDTO.getReportId());
        Report report = (Report)metaObjectRepository.getOne(generateLinkDTO.getReportId());
        if (StringUtils.isBlank(generateLinkDTO.getDescription())) {
            generateLinkDTO.setDescription(report.getDefaultLocaleName());
        }
        if (report != null && report.getProperty("runType") != null && "SCHEDULEONLY".equalsIgnoreCase(report.getProperty("runType").toString())) {
            throw new RuntimeException("Link cannot be generated for schedule only reports.");
        }
        Boolean isPrivateLink = generateLinkDTO.getLinkAccessType() == 0;
        AccessToken reportToken = null;
        Date expireDate = null;
        if (generateLinkDTO.getExpiryDate() != null) {
            DateFormat utcDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            expireDate = utcDateFormat.parse(generateLinkDTO.getExpiryDate());
        }
        if (tempToken) {
            reportToken = userService.createTemporaryAccessToken(SecurityUtils.loggedInUser(), generateLinkDTO.getReportId(), isPrivateLink, expireDate,
                    generateLinkDTO.getDescription());
            generateLinkDTO.setToken(reportToken.getToken());
        } else if (StringUtils.isNotBlank(generateLinkDTO.getToken())) {
            reportToken = accessTokenRepository.findByToken(generateLinkDTO.getToken());
            reportToken.setTemporary(false);
            accessTokenRepository.save(reportToken);
        }

        logger.debug("Generated link successfully");
        return reportToken;
    }

    /**
     * Renders download_report.ftl with the DTO as pretty-printed JSON and the script URL; failures
     * surface as RuntimeException.
     */
    private String getDownloadScript(GenerateLinkDownloadDTO dto, String scriptUrl) {
        StringBuffer content = new StringBuffer();
        try {
            Map<String, Object> model = new HashMap<>();
            String formattedJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(dto);
            model.put("downloadDto", formattedJson);
            model.put("scriptUrl", scriptUrl);
            content.append(FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfig.getConfiguration().getTemplate("download_report.ftl"), model));
        } catch (IOException | TemplateException e) {
            logger.error("Error when generating download script", e);
            throw new RuntimeException(e.toString());
        }
        return content.toString();
    }

    /**
     * Renders navigation_report.ftl with the DTO JSON, the base URL and the full endpoint URL;
     * failures surface as RuntimeException.
     */
    private String getNavigationScript(GenerateLinkEmbedDTO dto, String scriptUrl, String serverEndPointUrl) {
        StringBuffer content = new StringBuffer();
        try {
            Map<String, Object> model = new HashMap<>();
            String formattedJson = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(dto);
            model.put("embededDto", formattedJson);
            model.put("scriptUrl", scriptUrl);
            model.put("serverEndPointUrl", serverEndPointUrl);
            content.append(FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfig.getConfiguration().getTemplate("navigation_report.ftl"), model));
        } catch (IOException | TemplateException e) {
            logger.error("Error when generating navigation script", e);
            throw new RuntimeException(e.toString());
        }
        return content.toString();
    }

    @ExtDirectMethod(ExtDirectMethodType.TREE_LOAD)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<INode> getFolders(@RequestParam(value = "id", required = false) String id) {
        // Folder-only tree used for navigation. The root holds Quick Access (-34), expanded and
        // containing the leaf nodes Favorites (-3) and Recent (-4) with parentId -34. After it
        // come My Folders (-1), preloaded with all user folders, and Shared Folders (-2). Here -3
        // and -4 mean favourites and recent, unlike the type groups in getTreeNodesByCriteria;
        // getChildren expands them.
        Node myFolders;
        Node sharedFolders;
        Node favoriteFolder;
        Node recentFolder;
        Node quickAccessFolder;
        int folderType = MetaObjectType.FOLDER.getCode();
        Long userId = SecurityUtils.loggedInUser().getId();
        List<INode> result = null;
        logger.debug("userId={}", userId);
        switch (id) {
        case "root":
            myFolders = new Node(-1L, "My Folders", "My Folders", folderType, null, null);
            myFolders.setAllowDrag(false);
            myFolders.setExpanded(false);
            myFolders.setAllowDrop(true);
            myFolders.setChildren(metaObjectService.getAllUserFolders(userId));
            sharedFolders = new Node(-2L, "Shared Folders", "Shared Folders", folderType, null, null);
            sharedFolders.setAllowDrag(false);
            sharedFolders.setAllowDrop(false);
            sharedFolders.setShared(true);

            favoriteFolder = new Node(-3L, "Favorites", "Favorites", folderType, null, null);
            favoriteFolder.setIcon("resources/images/Star-icon.svg");
            favoriteFolder.setAllowDrag(false);
            favoriteFolder.setAllowDrop(true);
            favoriteFolder.setLeaf(true);
            favoriteFolder.setParentId("-34");

            recentFolder = new Node(-4L, "Recent", "Recent", folderType, null, null);
            recentFolder.setAllowDrag(false);
            recentFolder.setAllowDrop(false);
            recentFolder.setIcon("resources/images/recent-icon.svg");
            recentFolder.setLeaf(true);
            recentFolder.setParentId("-34");

            quickAccessFolder = new Node(-34L, "Quick Access", "Quick Access", folderType, null, null);
            quickAccessFolder.setAllowDrag(false);
            quickAccessFolder.setAllowDrop(true);
            quickAccessFolder.setIcon("resources/images/quick-access.svg");
            quickAccessFolder.setLeaf(false);
            quickAccessFolder.setExpanded(true);
            quickAccessFolder.addChildren(favoriteFolder);
            quickAccessFolder.addChildren(recentFolder);

            result = new ArrayList<>();
            result.add(quickAccessFolder);
            result.add(myFolders);
            result.add(sharedFolders);
            break;
        case "-1":
            result = metaObjectService.getAllUserFolders(userId);
            break;
        case "-2":
            result = metaObjectService.getSharedFolders();
            break;
        default:
            result = metaObjectRepository.getUserChildFoders(Long.parseLong(id));
            break;
        }
        // Every non-root level is sorted by display text ignoring case; a node with null text
        // would throw during the sort.
        if (!"root".equals(id)) {
            Collections.sort(result, new Comparator<INode>() {
                @Override
                public int compare(INode o1, INode o2) {
                    return o1.getText().compareToIgnoreCase(o2.getText());

                }
            });
        }
        return result;
    }

    // -1 for myfolder
    // -2 for sharedFolder
    // -3 for favourites
    // -4 for recent
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<INode> getChildren(String id, SearchReportDTO searchReportDTO) {
        // Favourites and recent items are not draggable and are marked shared when someone else
        // created them. -100 runs a search with the DTO. Any other id loads the object: one
        // created by another user is expanded through getSharedChildren, and the user's own folder
        // through getUserFolderChildren, with each child draggable.
        List<INode> result = null;
        Long userId = SecurityUtils.loggedInUser().getId();

        switch (id) {
        case "-1":
            result = metaObjectRepository.getUserRootFolders(userId);
            for (INode iNode : result) {
                Node node = (Node)iNode;
                node.setAllowDrag(true);

            }
            break;
        case "-2":
            result = metaObjectService.getSharedFolders();
            break;
        case "-3":
            result = favouriteRepository.getFavoriteReports(userId);
            for (INode iNode : result) {
                Node node = (Node)iNode;
                node.setAllowDrag(false);
                if (node.getCreatedBy() != userId.longValue()) {
                    node.setShared(true);

                }
            }
            break;
        case "-4":
            result = recentItemRepository.getRecentReportItems(userId);
            for (INode iNode : result) {
                Node node = (Node)iNode;
                node.setAllowDrag(false);
                if (node.getCreatedBy() != userId.longValue()) {
                    node.setShared(true);

                }
            }
            break;
        case "-100": // searching functionality
            result = metaObjectService.searchReports(searchReportDTO);
            break;
        default:
            MetaObject metaObject = metaObjectRepository.getOne(Long.parseLong(id));
            if (metaObject != null) {
                // The creator is compared against a primitive long, so the check is numeric and
                // does not depend on Long identity.
                if (metaObject.getCreatedBy() != userId.longValue()) {
                    result = metaObjectService.getSharedChildren(Long.parseLong(id));
                } else {
                    result = metaObjectRepository.getUserFolderChildren(Long.parseLong(id), userId);
                    for (INode iNode : result) {
                        Node node = (Node)iNode;
                        node.setAllowDrag(true);

                    }

                }
            }
            break;
        }
        return result;
    }

    @ExtDirectMethod
    public String getChartSettings(HttpServletRequest request) throws FileNotFoundException, IOException {
        // Reads chartVisualProperties.js from the web application's resources directory, resolved
        // through the servlet context's real path, and returns its text. A missing file throws
        // FileNotFoundException to the caller.
        String path = request.getSession().getServletContext().getRealPath("/resources/") + "/chartVisualProperties.js";
        File file = new File(path);
        StringWriter writer = new StringWriter();
        try (FileReader rdr = new FileReader(file)) {
            IOUtils.copy(rdr, writer);
        }
        return writer.toString();

    }

    @GetMapping("/web/secure/migratewidgets92")
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE)")
    public void migrateWidgets(HttpServletResponse response) throws IOException {
        // The maintenance endpoints run their migration synchronously and then write a fixed
        // plain-text message. An exception from the migration means the message is never written.
        dashboardAndAnalysisMigrationTo92.migrateAll();
        response.getOutputStream().write("Reports migrated to new verison successfully.".getBytes());
    }

    @GetMapping("/web/secure/modifyversionto92")
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE)")
    public void modifyVersion(HttpServletResponse response) throws IOException {
        dashboardAndAnalysisMigrationTo92.updateReportsVersion();
        response.getOutputStream().write("Reports versions modified successfully.".getBytes());
    }

    @GetMapping("/web/secure/calculationcolumnsmigration")
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).MAINTENANCE)")
    public void migrateCalculationColumns(HttpServletResponse response) throws IOException {
        calculationColumnMigration.migrateAll();
        response.getOutputStream().write("Calculation column migration is done successfully.".getBytes());
    }
}
