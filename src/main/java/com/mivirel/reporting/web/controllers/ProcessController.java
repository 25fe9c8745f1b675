/*
 * Exposes the scheduler's processes to the web client. Ext Direct store-read methods page through
 * process lists, and single-process methods run, evaluate, interrupt or delete jobs. Plain Spring
 * MVC endpoints stream output files, logs and a template, and save uploaded job files. Listing
 * methods build a ProcessSearchDTO, turn the client's 1-based page into a zero-based Pageable, and
 * return that page together with a separately counted total. Methods acting on one process load it
 * through ProcessService and call checkAuthorization before touching it. The token-based bursting
 * download first installs a security context for a resolved user and then reuses the monitoring
 * download path, whose file name comes from getProcessOutputfile.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectFormPostResult;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;
import ch.ralscha.extdirectspring.filter.StringFilter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ReportExecutionAuditTranslator;
import com.mivirel.reporting.metadata.FileNameModel;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.AuthorityDetailsRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.ProcessObjectCreationService;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.ProcessServiceException;
import com.mivirel.reporting.schedule.service.SchedulerSearchService;
import com.mivirel.reporting.schedule.util.SchedulerUtils;
import com.mivirel.reporting.schedule.vo.CronExpressionDefinition;
import com.mivirel.reporting.schedule.vo.Notification;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OrbitProcessDetail;
import com.mivirel.reporting.schedule.vo.ProcessSearchDTO;
import com.mivirel.reporting.schedule.vo.ScheduleDTO;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityContextProvider;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.token.auth.JotAuthTokenProvider;
import com.mivirel.reporting.services.OracleErpAdapter;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.exception.UnauthorisedFileDownloadException;
import com.mivirel.reporting.web.session.UserSessionProvider;
import com.mivirel.reporting.web.util.FileNameUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;
import com.mivirel.reporting.web.util.ResourceLoader;

import io.jsonwebtoken.ExpiredJwtException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller("ProcessController")
@Primary
public class ProcessController extends AbstractController {
    /**
     * FILE_NAME labels the bare saved upload name in form-post results; REPORT_ID and
     * META_OBJECT_ID are the request parameter names read by getMetaObjectProcessOfUser.
     */
    private static final String FILE_NAME = "fileName";
    private static final String META_OBJECT_ID = "metaObjectId";
    private static final String REPORT_ID = "reportId";
    /**
     * RECORDS holds the current page and TOTAL_COUNT the overall match count in the map returned
     * by each store-read listing method.
     */
    private static final String RECORDS = "records";
    private static final String TOTAL_COUNT = "totalCount";
    private static final Logger logger = LoggerFactory.getLogger(ProcessController.class);
    @Autowired
    private ReportingProperties reportingProperties;
    @Autowired
    private AccessTokenRepository accessTokenRepository;
    @Autowired
    private OracleErpAdapter oracleErpAdapter;
    @Autowired
    private AuthorityDetailsRepository authorityDetailsRepository;
    @Autowired
    private com.mivirel.reporting.schedule.service.ProcessService processService;
    /**
     * Reads the username out of a JWT bearer token for validateToken.
     */
    @Autowired
    private JotAuthTokenProvider authTokenProvider;
    /**
     * Asked for a session keyed by login and tenant id when a download carries an auth token.
     */
    @Autowired
    private UserSessionProvider userSessionProvider;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private ConcurrentJobService concurrentJobService;
    @Autowired
    private SchedulerSearchService schedulerSearchService;
    /**
     * Installs a user's security context for the public bursting download, which arrives without a
     * logged-in session.
     */
    @Autowired
    private SecurityContextProvider securityContextProvider;
    @Autowired
    private MetaObjectRepository metaObjectRepository;
    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private ProcessObjectCreationService processObjectCreationService;

    /**
     * api for getting all currently logged in user's proceses
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public Map<String, Object> getUserProcesses(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
        logger.info("Getting current loggedin user processes");
        Map<String, Object> userProcessesMap = new HashMap<String, Object>();
        ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
        // Setting the owner to the caller's id turns the generic search into a list of the
        // caller's own processes; the owner filter takes the id as a string.
        processSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
        int limit = storeReadRequest.getLimit();
        // Client pages are 1-based while PageRequest is zero-based. Page 3 with limit 25 becomes
        // index 2, which is rows 50 to 74. Spring rejects a negative index or a size below 1, so
        // page 0 or limit 0 fail here.
        Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
        List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(processSearchDTO, pageable);
        // The count runs as its own query with the same criteria, so the total covers every match,
        // not just this page.
        Long totalCount = schedulerSearchService.getCount(processSearchDTO);
        userProcessesMap.put(TOTAL_COUNT, totalCount);
        userProcessesMap.put(RECORDS, processList);
        return  userProcessesMap;
    }
    /**
     * api for getting all processes for admin
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES) AND hasAuthority(T(OrbitMenuPermissionConstants).ALLPROCESSESACCESS_PROCESSES)")
    public Map<String, Object> getAllProcesses(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
        // Both the page and the count use an empty ProcessSearchDTO, so no owner or other filter
        // applies; the two authorities in PreAuthorize decide who may see this unrestricted list.
        logger.info("Getting All users processes");

        Map<String, Object> userProcessesMap = new HashMap<String, Object>();

        int limit = storeReadRequest.getLimit();
        Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
        List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(new ProcessSearchDTO(), pageable);
        Long totalCount = schedulerSearchService.getCount(new ProcessSearchDTO());
        userProcessesMap.put(TOTAL_COUNT, totalCount);
        userProcessesMap.put(RECORDS, processList);
        return  userProcessesMap;
    }

    /**
     * api for process search
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
    public Map<String, Object> getSearchedProcesses(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
        logger.info("Process search started...");
        Map<String, Object> userProcessesMap = new HashMap<String, Object>();
        ProcessSearchDTO processSearchDTO = null;
        // Without a processSearchDTO parameter the method returns an empty map, with neither
        // records nor totalCount.
        if (storeReadRequest.getParams().get("processSearchDTO") != null) {
            // Jackson converts the raw parameter value into a ProcessSearchDTO, carrying over
            // whatever criteria the client sent.
            processSearchDTO = objectMapper.convertValue(storeReadRequest.getParams().get("processSearchDTO"), ProcessSearchDTO.class);
            int limit = storeReadRequest.getLimit();
            Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
            // The owner is overridden unless the permission map holds exactly Boolean TRUE for
            // all-process access. A missing entry or any other value counts as no access, so any
            // owner sent by such a user is replaced by their own id.
            if(!Boolean.valueOf(true).equals(SecurityUtils.getUserPermissions().get("ALLPROCESSESACCESS_PROCESSES"))) {
                logger.debug("User dosenot have all process permission defaulting owner to logged in user");
                processSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());
            }
            List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(processSearchDTO, pageable);
            Long totalCount = schedulerSearchService.getCount(processSearchDTO);
            userProcessesMap.put(TOTAL_COUNT, totalCount);
            userProcessesMap.put(RECORDS, processList);
        }

        return  userProcessesMap;
    }

    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public Map<String, Object> getExportProcesses(ExtDirectStoreReadRequest storeReadRequest) {
        Long userId = SecurityUtils.loggedInUser().getId();
        // Only the first filter on the field named filter is used; a missing or empty value leaves
        // querySearch null, and null is what the service receives.
        StringFilter filter = (StringFilter) storeReadRequest.getFirstFilterForField("filter");
        String querySearch = null;
        if (filter != null && !StringUtils.isEmpty(filter.getValue())) {
            // Wrapped in percent signs on both sides: a filter value of sales becomes %sales%.
            querySearch = "%" + filter.getValue() + "%";
        }
        logger.info("Getting Export process for current user, searchQuery : {}", querySearch);
        Map<String, Object> reportDownloadMap = new HashMap<String, Object>();

        int limit = storeReadRequest.getLimit();
        Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
        // Page and count receive the same user id and search text, so the total matches the
        // filtered rows.
        List<OrbitProcessDetail> stats = processService.getExportProcesses(userId, querySearch, pageable);
        Long totalCount = processService.findCountReportDownloadRecordsById(userId, querySearch);
        reportDownloadMap.put(TOTAL_COUNT, totalCount);
        reportDownloadMap.put(RECORDS, stats);
        return reportDownloadMap;
    }

    @ExtDirectMethod(ExtDirectMethodType.POLL)
    public String processCompletePolling(@RequestParam(value="processId", required=true)Long processId) {
        logger.debug("Report export polling started for process id : {}", processId);
        // Called repeatedly by the client's polling provider; returns whatever phase string the
        // service reports for the process id.
        return processService.getCompleteProcessPhase(processId);
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<ScheduleOutput> getAllProcesseOutputs(Long processId) throws UnAuthorizedOrbitActionException {
        // Loading the process and running checkAuthorization first means an unauthorised caller
        // gets an exception before any outputs are read.
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        logger.info("Getting all process Outputs of process {}", processId);
        // The raw ExtDirectStoreResult constructor wraps the returned collection as the store's
        // records.
        return new ExtDirectStoreResult(processService.getAllProcesseOutputs(processId));
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<Notification> getProcessNotifications(Long processId) throws UnAuthorizedOrbitActionException {
        // Same load-then-authorise order as for outputs, so notifications of other users'
        // processes are refused for callers the check rejects.
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        logger.info("Getting all other child jobs of process {}", processId);
        return new ExtDirectStoreResult(processService.getProcessNotifications(processId));
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public List<Map<String, String>> getAllProcessOutputDeliveries(Long processId) throws UnAuthorizedOrbitActionException {
        // Deliveries come back as plain string maps rather than a store result, after the same
        // authorisation check.
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        logger.info("Getting all process Output deliveries of process {}", processId);

        return processService.getAllProcessOutputDeliveries(processId);
    }

    /**
     * For Execute schedule and workBook job
     */
    @ExtDirectMethod
    public List<Long> executeJob(OrbitProcess orbitProcess, HttpServletRequest request) throws UnAuthorizedOrbitActionException, ProcessServiceException {
        logger.info("Executing process");
        // The audit event is registered before execution, so the run is recorded even when
        // executeProcessJob then throws.
        EventContext context = new ReportExecutionAuditTranslator(orbitProcess.getReportId(), AuditActionType.REPORT, "Schedule/Excel-Edge Run",AuditChangeType.EXECUTE).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);
        if (orbitProcess.getOffset() == null) {
            // use client timezone only when offset is left empty
            orbitProcess.setOffset(SchedulerUtils.getTimeZoneFromTimezoneId(this.getTimezone(request)).getID());
        }
        // Returns the id list from executeProcessJob unchanged.
        return processService.executeProcessJob(orbitProcess);
    }


    /**
     * For evaluating scheduling pattern
     */
    @ExtDirectMethod
    public List<CronExpressionDefinition> evaluateSchedule(OrbitProcess orbitProcess, HttpServletRequest request) throws UnAuthorizedOrbitActionException {
        logger.info("evaluating process.");
        // Same offset defaulting as executeJob, so a preview and a real run use the same time zone
        // when the client sends none; no audit event is written for an evaluation.
        if (orbitProcess.getOffset() == null) {
            // use client time zone when offset is left empty
            orbitProcess.setOffset(SchedulerUtils.getTimeZoneFromTimezoneId(this.getTimezone(request)).getID());
        }
        return processService.evaluateSchedule(orbitProcess);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
    public String interruptJob(Long processId) throws SchedulerException, UnAuthorizedOrbitActionException {
        logger.info("Interrupting process {}", processId);
        // The process is checked against the caller before interruptProcess runs; the returned
        // string comes straight from the service.
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        return processService.interruptProcess(process);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
    public void deleteJob(Long processId) throws UnAuthorizedOrbitActionException {
        logger.info("Deleting process {}", processId);
        // Deletion goes through the same authorisation check, so a caller the check rejects cannot
        // remove another user's process.
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        processService.deleteProcess(process);
    }

    /**
     * Downloading a report output file as a result of a process from schedular.
     */
    @GetMapping("/web/public/burstingFileDownload")
    public void burstingFileDownload (HttpServletRequest request, HttpServletResponse response)
        throws IOException, UnauthorisedFileDownloadException {
        Report report = null;
        User user = null;
        Long userId = null;
        // The token query parameter identifies the download on this public path; a missing
        // parameter fails before any lookup.
        String token = request.getParameter("token");
        if (token == null) {
            throw new IllegalStateException("Invalid token or process. File can not be downloaded");
        }

        logger.debug("security token received for bursting file download");
        // Tokens are matched by exact value in the access-token repository; an unknown token
        // aborts the download.
        AccessToken accessToken = accessTokenRepository.findByToken(token);
        if (accessToken == null) {
            throw new IllegalStateException("Invalid token. File can not be downloaded");
        }

        if (accessToken.getReportId() != null) {
            // getOne yields a JPA reference for the stored report id, and the cast expects that
            // meta object to be a Report.
            report = (Report) metaObjectRepository.getOne(accessToken.getReportId());
        }

        if(report != null) {
            userId = report.getCreatedBy();
        }

        // User resolution order: the report's creator, else the token's creator when the report's
        // creator is null or negative. Report creator -1 and token creator 7 give user 7. An id of
        // 0 is kept, fails the positive check below, and leaves user null.
        if (userId== null || userId < 0) {
            userId = accessToken.getCreatedBy();
        }

        if (userId != null && userId > 0) {
            user = userRepository.getOne(userId);
        }

        if (user != null) {
            // Installing this user's security context is what lets checkAuthorization inside
            // monitoringReportFileDownload compare the process creator with this user; with no
            // user, no context is set here.
            securityContextProvider.initializeSecurity(user);
            logger.info("Security context initlialized for bursting file download : [{}]", user.getLogin());
        }

        Long processId = accessToken.getProcessId();

        // A token without a process id cannot name a file to stream.
        if (processId == null) {
            throw new IllegalStateException("Invalid token. File can not be downloaded");
        }
        logger.debug("processId=>{}", processId);
        // Passing a null authToken makes validateToken skip its work, so access here rests on the
        // token lookup and the installed security context.
        monitoringReportFileDownload(processId, null, response, request);
    }


    @PostMapping("web/**/monitoringReportFileDownload")
    public void monitoringReportFileDownload(@RequestParam(value = "processId", required = true) Long processId, @RequestParam(value = "authToken", required = false) String token, HttpServletResponse response
        , HttpServletRequest request) throws IOException, UnauthorisedFileDownloadException {
        logger.info("Monitoring file download start");
        // The process is loaded and the download name computed before the try block, so an
        // UnauthorisedFileDownloadException from getProcessOutputfile propagates instead of
        // becoming a 204.
        Process process = processService.findProcess(processId);
        String fileNameWithOutSpace = getProcessOutputfile(token, process);

        try {
            // Outputs whose stored path starts with ORACLE_REQUEST are not local files; they are
            // fetched through the ERP adapter using the request id and auth key kept in the
            // process's additional info.
            if (process.getOutputFilePath().startsWith("ORACLE_REQUEST")) {
                Map<String, Object> additionalInfo = process.getAdditionalInfo();
                // Without additional info nothing is written, leaving the response with no body or
                // headers.
                if (additionalInfo != null) {
                    Long requestId = (Long) additionalInfo.get("REQUEST_ID");
                    String authKey = (String) additionalInfo.get("AUTH_KEY");
                    logger.debug("Getting output from oracle requestId=>{}", requestId);
                    // The auth key selects the authority detail whose data source object key is
                    // passed to the adapter; if none is found, the resulting exception reaches the
                    // generic handler and yields 204.
                    AuthorityDetail authorityDetail = authorityDetailsRepository.findByAuthKey(authKey);
                    try (InputStream inputStream = oracleErpAdapter.getRequestFile(requestId, 4, authorityDetail.getDataSource().getObjectKey())) {
                        logger.debug("Got the file stream for request {}", requestId);
                        // A null stream likewise writes nothing.
                        if (inputStream != null) {
                            response.setContentType("application/octet-stream");
                            // The header joins attachment; with the filename key that
                            // getResponseHeaderAttachmentFileNameKey picks for this request and
                            // the URL-encoded name; URLEncoder turns spaces into plus signs, so Q1
                            // Sales.xlsx becomes Q1+Sales.xlsx.
                            response.setHeader("Content-Disposition", "attachment;" + getResponseHeaderAttachmentFileNameKey(request)
                                + URLEncoder.encode(fileNameWithOutSpace, "UTF-8"));
                            IOUtils.copy(inputStream, response.getOutputStream());
                        }
                    }
                }
            } else {
                // Any other stored path is opened on the local file system as is.
                File file = new File(process.getOutputFilePath());
                try (FileInputStream fileInputStream = new FileInputStream(file)) {
                    response.setContentType("application/octet-stream");
                    response.setHeader("Content-Disposition", "attachment;" + getResponseHeaderAttachmentFileNameKey(request)
                        + URLEncoder.encode(fileNameWithOutSpace, "UTF-8"));

                    IOUtils.copy(fileInputStream, response.getOutputStream());
                }
            }

        } catch (FileNotFoundException e) {
            // A missing local file answers with a text/plain attachment named fileNotFound rather
            // than an error status.
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment;filename=" + "fileNotFound");
            logger.error("FileNotFoundException in MonitoringFileDownload", e);
        } catch (DataSourceConnectionFailedException e) {
            // Data source connection failures, and any other exception such as a null output path,
            // answer 204 No Content with the error only logged.
            response.setStatus(204);
            logger.error("DataSourceConnectionFailedException in MonitoringFileDownload", e);
        } catch (Exception e) {
            response.setStatus(204);
            logger.error("exception in MonitoringFileDownload", e);
        }
        logger.info("Monitoring file download completed");
    }


    private String getProcessOutputfile(String token, Process process)
        throws UnauthorisedFileDownloadException {
        // validateToken only logs token failures; the access decision is the checkAuthorization
        // below, whose exception is converted to UnauthorisedFileDownloadException.
        validateToken(token);

        try {
            checkAuthorization(process);
        } catch (UnAuthorizedOrbitActionException e1) {
            throw new UnauthorisedFileDownloadException("UnauthorisedFileDownloadException");
        }
        // A null output path becomes an empty string, so the name parsing below never works on
        // null.
        String outputFilePath = StringUtils.defaultString(process.getOutputFilePath());
        // Keeps the text after the last platform separator and then splits off the extension:
        // /out/run/Q1.xlsx gives base Q1 and extension xlsx. With no separator, lastIndexOf
        // returns -1 and the whole path is kept.
        String fileName = outputFilePath.substring(outputFilePath.lastIndexOf(File.separator) + 1);
        String fileExtension = FilenameUtils.getExtension(fileName);
        fileName = FilenameUtils.removeExtension(fileName);
        // The REPORT_OUTPUT_FILE_NAME preference supplies the naming format that FileNameUtils
        // applies.
        String reportNamePreference = OrbitPreferences.getPreference("REPORT_OUTPUT_FILE_NAME");
        try {
            Long reportId = process.getReportId();
            // For a child process the parent's non-blank description replaces the base name, and
            // the parent's report id replaces the process's own only when it is positive.
            // Otherwise the process's own non-blank description replaces the base name.
            if (process.getParent() != null) {
                if (StringUtils.isNotBlank(process.getParent().getDescription())) {
                    fileName = process.getParent().getDescription();
                }
                if (process.getParent().getReportId() > 0) {
                    reportId = process.getParent().getReportId();
                }
            } else {
                if (StringUtils.isNotBlank(process.getDescription())) {
                    fileName = process.getDescription();
                }
            }

            // The model bundles name, report id, process id, format and both timestamps; the run
            // time falls back to now when the process has no start time.
            FileNameModel fileNameModel = new FileNameModel();
            fileNameModel.setReportName(fileName);
            fileNameModel.setReportId(reportId);
            fileNameModel.setProcessId(process.getId());
            fileNameModel.setFormatValue(reportNamePreference);
            fileNameModel.setDownloadTimeDate(new Date());
            fileNameModel.setRunTimeDate(process.getStartTime() != null ? process.getStartTime() : new Date());
            fileName = FileNameUtils.getReportFormattedName(fileNameModel);


        } catch (Exception e) {
            // If formatting throws for any reason, the name falls back to the description, a dash
            // and the current base name, or to just the base name, passed through
            // EscapeChars.forFileName. With neither a description nor an output path, the base
            // name stays as it was.
            if (StringUtils.isNotBlank(process.getDescription())) {
                fileName = EscapeChars.forFileName((process.getDescription() + "-" + fileName), false, 31);
            } else if (StringUtils.isNotBlank(process.getOutputFilePath())) {
                fileName = EscapeChars.forFileName(fileName, false, 31);
            }
        }

        // The original extension is re-appended: a formatted name Q1_Report with extension xlsx
        // yields Q1_Report.xlsx.
        String fileNameWithOutSpace = fileName + "." + fileExtension;
        return fileNameWithOutSpace;
    }

    private void validateToken(String token) {
        // Null or blank tokens skip the block entirely, which is what happens on the bursting
        // path.
        if (StringUtils.isNotBlank(token)) {
            String username = null;
            try {
                // Reads the username from the JWT, loads that user and asks UserSessionProvider
                // for a session by login and tenant id. Malformed and expired tokens are only
                // logged, and the method then returns normally.
                username = authTokenProvider.getUsernameFromToken(token);
                User user = userRepository.findOneByLoginIgnoreCase(username);
                userSessionProvider.getSession(user.getLogin(), user.getTenant().getId());
            } catch (IllegalArgumentException e) {
                logger.error("Unable to get the JWT token from Bearer token", e);
            } catch (ExpiredJwtException e) {
                logger.error("JWT Token has expired of Bearer token", e);
            }
        }
    }

    @PostMapping("/web/secure/monitoringViewLogDownload")
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
    public void monitoringViewLogDownload(@RequestParam(value = "processId", required = true) Long processId, HttpServletResponse response) throws IOException, UnauthorisedFileDownloadException {
        logger.info("View Log download start");
        // Authorisation mirrors the output download, with the check's exception converted to
        // UnauthorisedFileDownloadException.
        Process process = processService.findProcess(processId);
        try {
            checkAuthorization(process);
        } catch (UnAuthorizedOrbitActionException e1) {
            throw new UnauthorisedFileDownloadException("UnauthorisedFileDownloadException");
        }

        // A process with no log path throws FileNotFoundException to the caller, while a path to a
        // missing file yields the fileNotFound text attachment.
        if (process.getLogFilePath() != null) {
            File file = new File(process.getLogFilePath());
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                response.setContentType("application/octet-stream");
                // The download is named after the process id, so process 123 downloads as 123.log.
                response.setHeader("Content-Disposition", "attachment;" + "filename=" + processId + ".log");
                IOUtils.copy(fileInputStream, response.getOutputStream());
            } catch (FileNotFoundException e) {
                response.setContentType("text/plain");
                response.setHeader("Content-Disposition", "attachment;filename=" + "fileNotFound");
                logger.error("FileNotFoundException in MonitoringFileDownload", e);
            } catch (Exception e) {
                response.setStatus(204);
                logger.error("exception in MonitoringViewLogDownload", e);
            }
            logger.info("View Log download completed");
        } else {
            throw new FileNotFoundException("no log file.");
        }
    }

    /**
     * Saves the uploaded job file into the pub location.
     */
    @PostMapping("/web/secure/importJob")
    @ResponseBody
    public ExtDirectFormPostResult importJob(@RequestPart(value = "importJobUpload", required = true) MultipartFile file) throws IOException {
        logger.info("importJOb..Start");
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
        // The name is checked before the try block, so an invalid name propagates as IOException
        // instead of producing an unsuccessful result.
        String uploadName = uploadFileName(file);
        // The target is the pub location concatenated directly with the name, so the configured
        // location must end with a separator; an existing file with the same name is overwritten.
        try (FileOutputStream fop = new FileOutputStream(reportingProperties.getPubLocation() + uploadName)) {
            fop.write(file.getBytes());
            // The full saved path and the bare name go back to the client as result properties.
            resp.addResultProperty("importJobFilePath", reportingProperties.getPubLocation() + uploadName);
            resp.addResultProperty(FILE_NAME, uploadName);
            logger.debug("retrieving importJob file contents..End");
            logger.debug("Imported File Path : {}", reportingProperties.getPubLocation() + uploadName );
        } catch (IOException e) {
            // A write failure replaces the result with an unsuccessful one that carries none of
            // the properties.
            resp = new ExtDirectFormPostResult(false);
            logger.error("There is an erro while retrieving importJob file contents ..", e);
        }
        return resp;
    }

    @PostMapping("/web/secure/discoJob")
    @ResponseBody
    public ExtDirectFormPostResult discoJob(@RequestPart(value = "discoJobUpload", required = true) MultipartFile file) throws IOException {
        logger.info("discoJob..Start");
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);

        // Same save flow as importJob, differing only in the multipart part name and the
        // discoJobFilePath result key.
        String uploadName = uploadFileName(file);
        try (FileOutputStream fop = new FileOutputStream(reportingProperties.getPubLocation() + uploadName)) {
            fop.write(file.getBytes());
            resp.addResultProperty("discoJobFilePath", reportingProperties.getPubLocation() + uploadName);
            resp.addResultProperty(FILE_NAME, uploadName);
            logger.debug("retrieving discoJob file contents..End");
            logger.debug("Saved Disco Job File Path : {}", reportingProperties.getPubLocation() + uploadName);
        } catch (IOException e) {
            resp = new ExtDirectFormPostResult(false);
            logger.error("There is an erro while retrieving discoJob file contents ..", e);
        }
        return resp;
    }

    /**
     * Saves the uploaded user import file into the pub location.
     */
    @PostMapping("/web/secure/importUserJob")
    @ResponseBody
    public ExtDirectFormPostResult importUserJob(@RequestPart(value = "userJobUpload", required = true) MultipartFile file, HttpServletRequest request) throws IOException {
        logger.info("importUserJob..Start");

        String baseURL = reportingProperties.getBaseURL();
        ExtDirectFormPostResult resp = new ExtDirectFormPostResult(true);
        String uploadName = uploadFileName(file);
        try (FileOutputStream fop = new FileOutputStream(reportingProperties.getPubLocation() + uploadName)) {
            fop.write(file.getBytes());
            resp.addResultProperty("userJobFilePath", reportingProperties.getPubLocation() + uploadName);
            resp.addResultProperty(FILE_NAME, uploadName);
            // Besides the saved path and name, the configured base URL is returned as serverPath.
            resp.addResultProperty("serverPath", baseURL);
            logger.debug("retrieving discoJob file contents..End");
            logger.debug("Saved user import Job File Path : {}", reportingProperties.getPubLocation() + uploadName );
        } catch (IOException e) {
            resp = new ExtDirectFormPostResult(false);
            logger.error("There is an error while retrieving import Job file contents ..", e);
        }
        return resp;
    }

    private String uploadFileName(MultipartFile file) throws IOException {
        String name = FilenameUtils.getName(file.getOriginalFilename());
        if (StringUtils.isBlank(name) || ".".equals(name) || "..".equals(name)) {
            throw new IOException("Invalid upload file name");
        }
        return name;
    }

    /**
     * Downloading the Orbit Template.
     */
    @GetMapping("/web/secure/sampleExcelTemplateDownload")
    public void sampleExcelTemplateDownload (HttpServletResponse response) throws IOException{
        logger.info("Sample excel download start");
        // Headers are set before the template is opened, so a failed load leaves an empty
        // attachment named ImportUsers.xlsx with the error only logged.
        response.setContentType("application/octet-stream");
        response.setHeader("Content-Disposition", "attachment;" + "filename=ImportUsers.xlsx");
        // The workbook is loaded through ResourceLoader from the templates/ImportUsers.xlsx
        // resource.
        ResourceLoader loader = new ResourceLoader("templates/ImportUsers.xlsx");
        try (InputStream  inputStream = loader.getResource()){
            IOUtils.copy(inputStream, response.getOutputStream());
        } catch (Exception e) {
            logger.error("exception in SampleExcelTemplateDownload", e);
        }
        logger.info("Sample excel download completed");
    }


    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).PROCESSES)")
    public OrbitProcess getJobDetails(Long processId) throws UnAuthorizedOrbitActionException {
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        // Returns the OrbitProcess details stored on the process once the caller passes the check.
        return process.getDetails();
    }

    @ExtDirectMethod
    public ScheduleDTO getScheduleDTO(Long processId) throws UnAuthorizedOrbitActionException {
        logger.info("Getting ScheduleDTO for {}", processId);
        Process process = processService.findProcess(processId);
        this.checkAuthorization(process);
        // The DTO pairs the process details with the job's xtype and type.
        ScheduleDTO scheduleDTO = new ScheduleDTO();
        OrbitProcess orbitProcess = process.getDetails();
        scheduleDTO.setProcess(orbitProcess);
        // The job linked to the process supplies both types. Without one, the job class from the
        // details is looked up, and if that finds nothing too, both stay unset.
        if (process.getJob() != null) {
            scheduleDTO.setJobXType(process.getJob().getJobXtype());
            scheduleDTO.setJobtype(process.getJob().getJobType());
        } else {
            ConcurrentJob job = concurrentJobService.getJobFromJobClass(orbitProcess.getJobClass());
            if(job != null) {
                scheduleDTO.setJobXType(job.getJobXtype());
                scheduleDTO.setJobtype(job.getJobType());
            }
        }
        return scheduleDTO;
    }

    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public Map<String, Object> getMetaObjectProcessOfUser(ExtDirectStoreReadRequest storeReadRequest) throws ParseException {
        Map<String, Object> userProcessesMap = new HashMap<String, Object>();
        int limit = storeReadRequest.getLimit();
        Pageable pageable = PageRequest.of(storeReadRequest.getPage() - 1, limit);
        ProcessSearchDTO processSearchDTO = new ProcessSearchDTO();
        processSearchDTO.setOwner(SecurityUtils.loggedInUser().getId().toString());

        if (storeReadRequest.getParams().containsKey(REPORT_ID) && storeReadRequest.getParams().get(REPORT_ID) != null) {
            // The report id must arrive as a string and is parsed: "42" becomes 42L, while a
            // non-numeric string throws NumberFormatException.
            Long reportId = Long.parseLong((String)storeReadRequest.getParams().get(REPORT_ID));
            logger.info("Getting Report based process of current user {}", reportId);
            processSearchDTO.setReportId(reportId);
        }
        if (storeReadRequest.getParams().containsKey(META_OBJECT_ID) && storeReadRequest.getParams().get(META_OBJECT_ID) != null) {
            // The meta object id must arrive as an Integer, as Jackson decodes small JSON numbers,
            // and is widened to long.
            Long metaObjectId = ((Integer) storeReadRequest.getParams().get(META_OBJECT_ID)).longValue();
            logger.info("Getting Object based process of current user {}", metaObjectId);
            processSearchDTO.setMetaObjectId(metaObjectId);
        }
        // Report and meta object filters can apply together, and both are added on top of the
        // owner restriction set above.
        List<OrbitProcessDetail> processList = schedulerSearchService.processSearch(processSearchDTO, pageable);
        Long totalCount = schedulerSearchService.getCount(processSearchDTO);
        userProcessesMap.put(TOTAL_COUNT, totalCount);
        userProcessesMap.put(RECORDS, processList);

        return userProcessesMap;
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<Long> exportReportWithTemplate(Long reportId, String reportName, ClientQueryModel clientQueryModel, String outputType, Long templateId, HttpServletRequest request)
        throws UnAuthorizedOrbitActionException, ProcessServiceException {
        // The creation service builds the OrbitProcess, which then goes through executeJob,
        // including its audit event and time zone default.
        OrbitProcess orbitProcess = processObjectCreationService.createOrbitProcess(reportId, reportName, clientQueryModel, outputType, templateId);
        return executeJob(orbitProcess, request);
    }

    @ExtDirectMethod
    @PreAuthorize("hasAuthority(T(OrbitMenuPermissionConstants).REPORTS_EXPLORER)")
    public List<Long> exportReport(Long reportId, String reportName, ClientQueryModel clientQueryModel, String outputType, HttpServletRequest request)
        throws UnAuthorizedOrbitActionException, ProcessServiceException {
        // Identical to exportReportWithTemplate except for the fixed template id of -1 passed to
        // the creation service.
        OrbitProcess orbitProcess = processObjectCreationService.createOrbitProcess(reportId, reportName, clientQueryModel, outputType, -1L);
        return executeJob(orbitProcess, request);
    }

    public void checkAuthorization(Process process) throws UnAuthorizedOrbitActionException {
        // Throws only when the permission map holds Boolean FALSE for all-process access and the
        // process creator differs from the logged-in user. Creator and user ids are compared as
        // primitive longs, so creator 7 and user 7 match whether or not they are the same Long
        // object.
        if((Boolean.FALSE.equals(SecurityUtils.getUserPermissions().get("ALLPROCESSESACCESS_PROCESSES")) && process.getCreatedBy().longValue() != SecurityUtils.loggedInUser().getId().longValue()))
            throw new UnAuthorizedOrbitActionException("UNAUTHORIZED:ALLPROCESSESACCESS_PROCESSES");
    }

}
