/*
 * Runs as a Quartz job that starts a scheduled script report. It marks the process running,
 * records a per-process log file path, and loads the report's metadata. It then converts the
 * report to its client form and hands the query model to the script report service.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.ScriptReportService;
import com.mivirel.reporting.services.util.ReportingProperties;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptReportRunJob extends OrbitInterruptableQuartzJob {

    private final Logger logger = LoggerFactory.getLogger(ScriptReportRunJob.class);

    public static final String REPORT_ID_PARAM = "reprotId";
    public static final String REPORT_PARAMS_KEY = "reportParams";
    public static final String OUTPUT_FILE_LOCATION = "reprotId";

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ScriptReportService scriptReportService;

    @Autowired
    private ReportingProperties reportingProperties;


    @Override
    public void executeJob(JobExecutionContext context) throws JobExecutionException {
        JobDataMap dataMap = context.getMergedJobDataMap();
        Long processId = dataMap.getLongValue("processId");

        OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

        logger.info("Started ScriptReportRunJob. Job key=>{} and processId=>{}", context.getJobDetail().getKey(), processId);

        com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
        logger.info("Job status changed to RUNNING.");

        // The configured log location is joined directly to the process id, so a location ending
        // in logs/ with process 42 gives logs/42.log. The location must therefore end with a path
        // separator.
        String logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
        process.setLogFilePath(logFilePath);
        // The path is saved on the process record before the report is handed on for scheduling.
        this.processService.saveOrbitProcess(process);

        logger.info("Log file path is updated to =>{}", logFilePath);

        Long reportId = orbitProcess.getReportId();
        logger.info("reportId=>{}", reportId);
        logger.info("serverUrl=>{}", reportingProperties.getLocalUrl());

        Report orbitReport = (Report) this.metaObjectRepository.getOne(reportId);
        logger.info("Report definition is loaded. Report Name=>{}, Widget Type=>{}", orbitReport.getDefaultLocaleName(), orbitReport.getWidgetType());

        ClientReport report = this.metaObjectService.convertToClientReport(orbitReport);
        ClientQueryModel clientQueryModel = report.getClientQueryModel();
        // The report's properties are copied onto its query model so the script report service
        // receives them together with the query.
        clientQueryModel.setProperties(report.getProperties());

        // The process id and the original process details go along with the query model so the
        // service can tie its run to this process.
        this.scriptReportService.scheduleReport(processId, clientQueryModel, orbitProcess);
    }
}
