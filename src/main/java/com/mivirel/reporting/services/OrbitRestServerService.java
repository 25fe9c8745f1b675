/*
 * Turns an external run request, identified by an access token, into an immediately scheduled
 * report job, and also reads process rows, replays stored publisher runs and reports node status.
 * getProcessId checks the requested output type with isValidOutputType, builds an OrbitProcess
 * from the report's query-model parameters and request values, refuses paused jobs, and hands the
 * process to orbitSchedulerService. getAllSubProcesses reads orb_process rows directly through
 * jdbcTemplate for a parent process and its children. getRunId persists a RunReportAction whose
 * run parameters generatePublisherReport later loads and passes to publisherReportUtils.
 * getNodeStatusDetails lists the web node and, when they run separately, the scheduler and
 * publisher nodes.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.Process;
import com.mivirel.reporting.domain.RunReportAction;
import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.OrbitNodeStatusDTO;
import com.mivirel.reporting.dto.RunReportRequestVO;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.export.grapecity.TemplateVariableType;
import com.mivirel.reporting.remote.services.NodeNameType;
import com.mivirel.reporting.remote.services.NodeStatusType;
import com.mivirel.reporting.remote.services.PublisherProxy;
import com.mivirel.reporting.remote.services.PublisherReportActionAttributeType;
import com.mivirel.reporting.remote.util.PublisherReportUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.RunReportActionRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.OrbitSchedulerService;
import com.mivirel.reporting.schedule.service.SchedulerProxy;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.controllers.UnAuthorizedOrbitActionException;
import com.mivirel.reporting.web.util.ExternalReportUtil;
import com.mivirel.reporting.web.util.VersionUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrbitRestServerService {

    private static final Logger logger = LoggerFactory.getLogger(OrbitRestServerService.class);

    @Autowired
    private MetaObjectRepository metaObjectRepository;
    @Autowired
    private UserService userService;
    @Autowired
    private MetaObjectService metaObjectService;
    @Autowired
    private TemplateRepository templateRepository;
    @Autowired
    private OrbitSchedulerService orbitSchedulerService;
    @Autowired
    private RunReportActionRepository runReportActionRepository;
    @Autowired
    private VersionUtil versionUtil;
    @Autowired
    private PublisherProxy publisherProxy;
    @Autowired
    private SchedulerProxy schedulerProxy;
    @Autowired
    private ReportingProperties reportingProperties;

    @Autowired
    private PublisherReportUtils publisherReportUtils;

    @Autowired
    private ConcurrentJobService concurrentJobService;

    /**
     * Reported as the web node's log file name by getNodeStatusDetails.
     */
    @Value("${logging.file.name}")
    private String logFileName;

    /**
     * Used for direct reads of the orb_process table in getChildProcesses and
     * getUpdatedPathAndPhase.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Every failure inside, including validation errors and paused jobs, ends in a
     * RuntimeException with no message or cause, so the details are only in the log and in
     * error.txt.
     */
    @Transactional
    public Long getProcessId(RunReportRequestVO requestVO) throws Exception {
        // The file name is appended to the configured location with no separator, so the location
        // must end with one: "/logs/" gives "/logs/error.txt", but "/logs" gives "/logserror.txt".
        File errorFile = new File(reportingProperties.getOrbLogLocation()+"error.txt");
        String baseUrl = reportingProperties.getBaseURL();

        try {

            // The token carries the report id. getOne returns a lazy JPA reference, so a missing
            // report only fails when a getter is first called, and that failure goes to the outer
            // catch.
            AccessToken reportToken = userService.findToken(requestVO.getToken());
            Long reportId = reportToken.getReportId();
            Report report = (Report) metaObjectRepository.getOne(reportId);
            // isValidOutputType returns null when the combination is allowed, otherwise the
            // message to report.
            String valid = isValidOutputType(reportId,requestVO.getOutputType(), requestVO.getTempalteId(), report.getWidgetType());
            if (valid != null) {
                // Opened without append, so this truncates error.txt and leaves only the latest
                // validation message; the outer catch then appends its generic line after it.
                try (FileWriter fw = new FileWriter(errorFile);
                     BufferedWriter bw = new BufferedWriter(fw)) {
                    bw.write("Validation Error : " + valid);
                } catch (Exception e) {
                }

                throw new RuntimeException(valid);
            }
            // The token's user becomes the job owner, while the tenant comes from the current
            // security context, not from the token.
            User tokenUser = userService.findUserByAccessToken(requestVO.getToken());
            OrbitProcess orbitProcess = new OrbitProcess();
            orbitProcess.setJobName(report.getDefaultLocaleName());
            orbitProcess.setReportId(reportId);
            orbitProcess.setTenantId(SecurityUtils.getUserTenant().getId());
            orbitProcess.setUserId(tokenUser.getId());
            // This class name is also the key used below to look up the ConcurrentJob whose paused
            // flag is checked.
            orbitProcess.setJobClass("com.mivirel.reporting.job.ReportRunJob");
            List<HashMap<String, Object>> reportParams = new ArrayList<>();
            ClientReport clientReport = metaObjectService.convertToClientReport(report);
            ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();

            if (clientQueryModel != null) {
                // Each logical-model filter's condition is renamed to its parameter's name and
                // given value type 3. The condition object is mutated in place, so the object
                // added to lmFilters is the same one just changed.
                List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) clientReport.getLogicalModelProperties().get("filters");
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
                        // Inserting at index 0 puts the filters ahead of the model's own entries
                        // in their original order: filters [F1, F2] and existing constraints [C1]
                        // give [F1, F2, C1]. Parameters are prepended the same way, so both lists
                        // keep matching positions.
                        clientQueryModel.getConstraints().addAll(0, lmFilters);
                        clientQueryModel.getParameters().addAll(0, lmParams);
                    }
                }
                // This list now includes the prepended logical-model parameters, so each of them
                // also gets an entry in reportParams.
                List<ClientParameter> clientParameters = clientQueryModel.getParameters();
                for (ClientParameter clientParameter : clientParameters) {
                    HashMap<String, Object> paramsMap = new HashMap<>();
                    if (clientParameter.getRequired()) {
                        // The request value is cast to String, so a required parameter sent as a
                        // list or number throws ClassCastException here, which the outer catch
                        // turns into the generic failure.
                        if (StringUtils.isBlank((String) requestVO.getParameters().get(clientParameter.getName()))) {
                            // Opened without append, like the validation write above, so error.txt
                            // names only the one missing parameter.
                            try (FileWriter fw = new FileWriter(errorFile);
                                 BufferedWriter bw = new BufferedWriter(fw)) {
                                bw.write("Orbit report required parameter is missed. Please check : " + clientParameter.getName() + "\n");
                            } catch (Exception e) {
                            }
                            logger.error("Orbit report required parameter is missed. Please check : {}", clientParameter.getName());
                            throw new RuntimeException();
                        }
                    }

                    // Every query-model parameter yields exactly one entry. A converted list goes
                    // under "values" and anything else under "value". An absent parameter is still
                    // sent with "value" null: a list for "region" gives {name: region, values:
                    // [...]}, and a missing optional "year" gives {name: year, value: null}.
                    Object reqValue = requestVO.getParameters().get(clientParameter.getName());
                    if (reqValue != null) {
                        Object convertedValue = ExternalReportUtil.convertToActualValue(reqValue, clientParameter);
                        if (convertedValue instanceof List) {
                            paramsMap.put("values", convertedValue);
                        } else {
                            paramsMap.put("value", convertedValue);
                        }
                        paramsMap.put("name", clientParameter.getName());
                        reportParams.add(paramsMap);
                    } else {
                        paramsMap.put("value", null);
                        paramsMap.put("name", clientParameter.getName());
                        reportParams.add(paramsMap);
                    }
                }
            }

            orbitProcess.setJobParams(new HashMap<String, Object>());
            orbitProcess.getJobParams().put("reportParams", reportParams);
            // This map replaces the one set two lines above. Both hold only the same reportParams
            // list, so the job ends up with that single key.
            HashMap<String, Object> jobParams = new HashMap<>();
            jobParams.put("reportParams", reportParams);
            orbitProcess.setJobParams(jobParams);

            orbitProcess.setServerUrl(baseUrl);
            ScheduleInfo scheduleInfo = new ScheduleInfo();
            // Runs the job right away instead of waiting for a schedule.
            scheduleInfo.setRunImmediately(true);
            orbitProcess.setScheduleInfo(scheduleInfo);

            //adding output type
            ScheduleOutput scheduleOutput = new ScheduleOutput();
            // A blank or whitespace-only template id stores -1 as the "no template" marker. A
            // non-numeric id throws NumberFormatException from Long.valueOf, which lands in the
            // outer catch.
            if (requestVO.getTempalteId() != null && requestVO.getTempalteId().trim().length() > 0) {
                Template template = templateRepository.getOne(Long.valueOf(requestVO.getTempalteId()));
                if (template != null)
                    scheduleOutput.setTemplateId(template.getId());
            } else {
                scheduleOutput.setTemplateId(-1L);
            }

            // The schedule output takes the upper-cased type before the IMAGE check. That check is
            // case-sensitive and only rewrites the request object, so the schedule output still
            // carries "IMAGE".
            scheduleOutput.setOutputType(requestVO.getOutputType().toUpperCase());
            if ("IMAGE".equals(requestVO.getOutputType()))
                requestVO.setOutputType("jpg");

            // With no offset set, the ID of the JVM's default time zone is used.
            if (StringUtils.isBlank(orbitProcess.getOffset())) {
                // Falls back to the JVM default zone id, for example "Europe/Berlin", when no
                // offset is set.
                orbitProcess.setOffset(TimeZone.getDefault().getID());
            }

            ConcurrentJob job = null;
            // With no job id set, the job is found by its class and its id is recorded on the
            // process; otherwise the job is loaded by id.
            if (orbitProcess.getJobId() == null) {
                job = concurrentJobService.getJobFromJobClass(orbitProcess.getJobClass());
                if (job != null) {
                    orbitProcess.setJobId(job.getId());
                }
            } else {
                job = concurrentJobService.findById(orbitProcess.getJobId());
            }
            if (job != null) {
                if (Boolean.TRUE.equals(job.getIsPaused())) {
                    // Thrown inside the try, so callers receive the generic RuntimeException
                    // rather than this exception type.
                    throw new UnAuthorizedOrbitActionException("Job is paused.");
                }

            }
            logger.debug("jobClass=>{}",orbitProcess.getJobClass());
            logger.debug("job Id=>{}",orbitProcess.getJobId());
            // getOutputs must already return a mutable list, because the one output is appended to
            // it and not set.
            orbitProcess.getOutputs().add(scheduleOutput);
            List<Long> processIds = orbitSchedulerService.scheduleJob(orbitProcess);
            // Only the first scheduled process id is returned. An empty result throws
            // IndexOutOfBoundsException, which becomes the generic failure.
            return processIds.get(0);
        } catch (Exception ex) {

            // Opened in append mode so an earlier validation or missing-parameter line stays ahead
            // of this generic line. For example, the file reads "Validation Error : ..." followed
            // by the failure line.
            try (FileWriter fw = new FileWriter(errorFile, true);
                 BufferedWriter bw = new BufferedWriter(fw)) {
                bw.write("\nError occured during output file generation\n");
            } catch (Exception e) {
            }

            logger.error("Error in getting process ID :",ex);
            throw new RuntimeException();
        }
    }

    /**
     * Blocks the calling thread for five seconds before reading, then returns the parent row first
     * and its direct children after it. An interrupt cuts the wait short, restores the interrupt
     * flag and still reads.
     */
    public List<Process> getAllSubProcesses(Long parentProcessId) {
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        List<Process> updatedProcesses = new ArrayList<>();
        List<Process> parentProcess = getUpdatedPathAndPhase(parentProcessId);
        updatedProcesses.addAll(parentProcess);
        // Only rows whose parent_id equals the given id are read; grandchildren are not included.
        List<Process> processes = getChildProcesses(parentProcessId);

        for (Process process : processes) {
            updatedProcesses.add(process);
        }

        return updatedProcesses;
    }

    /**
     * Rows are appended to the outer list inside the extractor. A query error is logged and
     * swallowed, so the caller gets the rows read before the failure, or an empty list.
     */
    private List<Process> getChildProcesses(Long parentProcessId) {
        List<Process> processes = new ArrayList<>();
        try {

            jdbcTemplate.query(
                    "select outputfilepath, phase, id from orb_process where parent_id = ?",
                    new Object[]{parentProcessId},

                    new ResultSetExtractor<List<Process>>() {
                        @Override
                        public List<Process> extractData(ResultSet rs) throws SQLException {
                            while(rs.next()) {
                                Process process = new Process();
                                process.setOutputFilePath(rs.getString("OUTPUTFILEPATH"));
                                process.setPhase(rs.getString("PHASE"));
                                process.setId(rs.getLong("ID"));
                                processes.add(process);
                            }
                            return processes;
                        }
                    });
        } catch (Exception ex) {
            logger.error("Error during running JdbcTemplate query",ex);
        }
        return processes;
    }

    /**
     * Reads the process row with the given id. Errors are logged and swallowed, and no match gives
     * an empty list.
     */
    private List<Process> getUpdatedPathAndPhase(Long parentProcessId) {

        List<Process> processes = new ArrayList<>();
        try {

            jdbcTemplate.query(
                    "select outputfilepath, phase, id from orb_process where id = ?",
                    new Object[]{parentProcessId},

                    new ResultSetExtractor<List<Process>>() {
                        @Override
                        public List<Process> extractData(ResultSet rs) throws SQLException {
                            // A single Process is created outside the loop, so if several rows
                            // matched, the same object would be added once per row and hold the
                            // last row's values.
                            Process process = new Process();
                            while(rs.next()) {
                                process.setOutputFilePath(rs.getString("OUTPUTFILEPATH"));
                                process.setPhase(rs.getString("PHASE"));
                                process.setId(rs.getLong("ID"));
                                processes.add(process);
                            }
                            return processes;
                        }
                    });
        } catch (Exception ex) {
            logger.error("Error during running JdbcTemplate query",ex);
        }
        return processes;
    }

    /**
     * Loads a run stored by getRunId and rebuilds the report from its parameters. The current
     * user's settings are added to the query model first, and a failure there is only logged.
     */
    @Transactional
    public String generatePublisherReport(Long runId) throws Exception {

        //getting data from database
        RunReportAction runReportAction = runReportActionRepository.getOne(runId);
        logger.debug("PublisherRestController --> Object : {}", runReportAction);
        Map<String, Object> runParameters = runReportAction.getRunParameters();
        logger.debug("PublisherRestController --> Map Objects : {}", runParameters);

        //fetching clientQueryModel from object
        ClientQueryModel clientQueryModel = (ClientQueryModel) runParameters.get("clientQueryModel");
        try {
            User loggedInuser = SecurityUtils.loggedInUser();
            if (loggedInuser != null) {
                // Mutates the stored query model's properties in place, adding the user's settings
                // under the USER_INFO_SETTINGS key for the template to use.
                clientQueryModel.getProperties().put(TemplateVariableType.USER_INFO_SETTINGS.getValue(), loggedInuser.getSettings());
            }
        } catch (Exception e) {
            logger.error("Unknown error when creating Excel file. Stopping further processing.", e);
        }
        // These literal keys must match the PublisherReportActionAttributeType values used by
        // getRunId for the round trip to work. The stored values must be Long and String, or the
        // casts throw ClassCastException.
        Long templateId = (Long) runParameters.get("templateId");
        String outputType = (String) runParameters.get("outputType");
        Long processId = (Long) runParameters.get("processId");
        String outputFilePath = (String) runParameters.get("outputFilePath");

        // generating report here
        if (null != processId) {
            publisherReportUtils.generateReport(processId, clientQueryModel, templateId, outputType, outputFilePath);
            return null;
        }

        //otherwise return the result of the report generation
        return publisherReportUtils.generateReport(null, clientQueryModel, templateId, outputType, null);
    }

    /**
     * Stores the clientQueryModel, processId, templateId, outputType and
     * outputFilePath as run parameters and returns the id of the persisted run.
     * @param clientQueryModel
     * @param processId
     * @param templateId
     * @param outputType
     * @param outputFilePath
     * @return Long
     */
    @Transactional
    public Long getRunId(ClientQueryModel clientQueryModel, Long processId, Long templateId, String outputType, String outputFilePath) {
        Map<String, Object> runParameters = new HashMap<>();
        // The keys come from PublisherReportActionAttributeType, and null values are stored as-is,
        // since HashMap allows them.
        runParameters.put(PublisherReportActionAttributeType.CLIENT_QUERY_MODEL.getValue(), clientQueryModel);
        runParameters.put(PublisherReportActionAttributeType.TEMPLATE_ID.getValue(), templateId);
        runParameters.put(PublisherReportActionAttributeType.OUTPUT_TYPE.getValue(), outputType);
        runParameters.put(PublisherReportActionAttributeType.PROCESS_ID.getValue(),processId);
        runParameters.put(PublisherReportActionAttributeType.OUTPUTFILE_PATH.getValue(),outputFilePath);
        RunReportAction runReportAction = new RunReportAction();
        runReportAction.setRunParameters(runParameters);
        // save returns the persisted instance, and its generated id is what callers later pass to
        // generatePublisherReport.
        runReportAction = runReportActionRepository.save(runReportAction);
        return runReportAction.getId();
    }

    /**
     * The widget type selects a display name and a letter. Any type other than oper, dashboard,
     * pub or script, including null, counts as an Analysis report. outputType must be non-null
     * because it is upper-cased first.
     */
    private String isValidOutputType(Long reportId,String outputType, String templateId,String widjetType) {
        outputType = outputType.toUpperCase();
        String erroMsg = null;
        String reportName = null;
        String widgetName = null;
        if ("oper".equals(widjetType)) {
            reportName = "Operation Report";
            widgetName = "O";

        } else if ("dashboard".equals(widjetType)) {
            reportName = "Dashboard Report";
            widgetName = "D";
        } else if ("pub".equals(widjetType)) {
            reportName = "Publisher Report";
            widgetName = "P";
        } else if ("script".equals(widjetType)){
            reportName = "Script Report";
            widgetName = "S";
        }else{
            reportName = "Analysis Report";
            widgetName = "A";
        }
        if (StringUtils.isNotBlank(templateId)) {

            logger.error("Template ID : {}", templateId);
            Template template ;
            String templateExtension;
            try {
                 // Reading the file name forces the lazy reference to load, so a missing template
                 // raises EntityNotFoundException here and becomes the "doesn't exist" message. A
                 // non-numeric id's NumberFormatException is not caught and leaves the method.
                 template = templateRepository.getOne(Long.valueOf(templateId));
                 // The extension is compared in upper case, so "Sheet.xlsx" gives "XLSX". A file
                 // with no extension gives an empty string and matches no rule below.
                 templateExtension = FilenameUtils.getExtension(template.getFileName()).trim().toUpperCase();
            } catch (EntityNotFoundException e) {
                erroMsg = "Template short name doesn't exist, Please check it again";
                return erroMsg;
            }
            // This branch is taken unless the report is Analysis, Operation or Publisher and the
            // template is XLSX, XLS or XLSM. Inside it, only Operation and Publisher reports are
            // checked, so Dashboard, Script, and Analysis with a non-spreadsheet template, pass
            // with any output type.
            if(!("A".equals(widgetName) || "O".equals(widgetName) || "P".equals(widgetName))
                    || !("XLSX".equals(templateExtension) || "XLS".equals(templateExtension) || "XLSM".equals(templateExtension))){
                if ("O".equals(widgetName) || "P".equals(widgetName)) {
                    if ("HTML".equals(templateExtension)) {
                        if (!(outputType.equals("HTML") || outputType.equals("PDF"))) {
                            erroMsg = reportName + " output type : " + outputType + " is not valid, please check documentation.";
                            return erroMsg;
                        }

                    } else if ("DOCX".equals(templateExtension)) {

                        // For example, a Publisher report with a DOCX template and output "xlsx"
                        // is upper-cased to XLSX, fails here, and returns "Publisher Report output
                        // type : XLSX is not valid, please check documentation."
                        if (!(outputType.equals("HTML") || outputType.equals("PDF") || outputType.equals("DOCX"))) {
                            erroMsg = reportName + " output type : " + outputType + " is not valid, please check documentation.";
                            return erroMsg;
                        }
                    } else if ("DOC".equals(templateExtension)) {
                        if (!(outputType.equals("DOC") || outputType.equals("PDF"))) {
                            erroMsg = reportName + " output type : " + outputType + " is not valid, please check documentation.";
                            return erroMsg;
                        }
                    } else if ("FTL".equals(templateExtension)) {
                        // FTL templates allow only HTML or TXT output. Other template extensions
                        // in this branch, such as PDF, pass unchecked.
                        if (!(outputType.equals("HTML") || outputType.equals("TXT")))
                        {
                            erroMsg = reportName + " output type : " + outputType + " is not valid, please check documentation.";
                            return erroMsg;
                        }
                    }
                }
            } else {
                // For analysis, operation and publisher reports, spreadsheet templates
                // restrict the output here. XLSX and XLS templates allow their own type, PDF or HTML.
                // XLSM allows only XLSM. Templates with other extensions pass.
                if ("XLSX".equals(templateExtension)) {
                    if (!(outputType.equals("XLSX") || outputType.equals("PDF") || outputType.equals("HTML") )) {
                        erroMsg = reportName + " output type : " + outputType + " is not valid, please check documentation.";
                        return erroMsg;
                    }
                } else if ("XLS".equals(templateExtension)) {
                    if (!(outputType.equals("XLS") || outputType.equals("PDF") || outputType.equals("HTML") )) {
                        erroMsg =  reportName + " output type : " + outputType + " is not valid, please check documentation.";
                        return erroMsg;
                    }
                }else if ("XLSM".equals(templateExtension)) {
                    if (!outputType.equals("XLSM")) {
                        erroMsg = reportName + " output type : " + outputType + " is not valid, please check documentation.";
                        return erroMsg;
                    }
                }
            }

        }else{
            // Without a template, only Operation, Dashboard and Analysis reports are restricted.
            // Publisher and Script reports pass with any output type. For example, a dashboard
            // asked for "csv" returns the Dashboard error message.
            if ("O".equals(widgetName)) {

                if (!(outputType.equals("CSV") || outputType.equals("JSON") || outputType.equals("TABULAR") || outputType.equals("XML") || outputType.equals("HTML") || outputType.equals("PDF") || outputType.equals("XLSX"))) {
                    erroMsg = "Operational report output type : " + outputType + " is not valid, please check documentation.";
                    return erroMsg;
                }
            } else if ("D".equals(widgetName)) {
                if (!(outputType.equals("HTML") || outputType.equals("PDF"))) {
                    erroMsg = "Dashboard report output type : " + outputType + " is not valid, please check documentation.";
                    return erroMsg;
                }
            }else if ("A".equals(widgetName)){
                // IMAGE is allowed here; getProcessId later maps a request for "IMAGE" to "jpg" on
                // the request object.
                if (!(outputType.equals("HTML") || outputType.equals("PDF") || outputType.equals("IMAGE"))) {
                    erroMsg = "Analysis report output type : " + outputType + " is not valid, please check documentation.";
                    return erroMsg;
                }
            }
        }


        // Null is the only "valid" signal getProcessId checks for.
        return null;
    }



    /**
     * The web node is always first and always reported as RUNNING, with product version
     * properties, log file name and local URL. Scheduler and publisher entries are added only when
     * those nodes run separately, and their status comes from the respective proxy.
     */
    public List<OrbitNodeStatusDTO> getNodeStatusDetails() {
        List<OrbitNodeStatusDTO> nodeStatusDetails= new ArrayList<>();
        OrbitNodeStatusDTO webNode = new OrbitNodeStatusDTO(NodeNameType.WEB, NodeStatusType.RUNNING);
        webNode.setProperties(versionUtil.getProductVersion());
        webNode.setLogFileName(logFileName);
        webNode.setNodeUrl(reportingProperties.getLocalUrl());
        nodeStatusDetails.add(webNode);

        if(schedulerProxy.isSchedulerSeperated()) {
            OrbitNodeStatusDTO schedulerNode = schedulerProxy.getNodeStatus();
            nodeStatusDetails.add(schedulerNode);
        }

        if(publisherProxy.isPublisherSeperated()) {
            OrbitNodeStatusDTO publisherNode = publisherProxy.getNodeStatus();
            nodeStatusDetails.add(publisherNode);
        }


        return nodeStatusDetails;
    }
}
