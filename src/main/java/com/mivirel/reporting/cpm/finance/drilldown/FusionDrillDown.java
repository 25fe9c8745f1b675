/*
 * Fetches journal and subledger drill-down rows from a BI report server for a data source
 * connection whose stored config is a FusionCloudDataSourceConfig. Both methods run the same
 * sequence: load the CloudDataSource by the connection's id, build a FusionUser from its config,
 * check the user with BIReportService.isValidUser, and check the chosen report with
 * isConfigureComplete. They then run the report once per DTO and concatenate the CSV rows.
 * Outcomes come back as a map with keys status, msg and records: on success status is "success",
 * msg is "default" and records holds the row list, and on failure status is "failed" and records
 * is the string "default".
 */
package com.mivirel.reporting.cpm.finance.drilldown;

import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.integration.fusion.exception.OrbitFusionBIReportException;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.model.Report;
import com.mivirel.reporting.integration.fusion.service.BIReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FUSIONDRILLDOWN")
public class FusionDrillDown implements IFinanceDrillDown{

    private static final Logger LOGGER = LoggerFactory.getLogger(FusionDrillDown.class);
    /**
     * Journal report paths, one per balance type; processJournalDrillDown picks one from the first
     * DTO's balance type.
     */
    public static final String JOURNAL_DRILLDOWN_PTD_REPORT = "/Custom/Orbit/JournalDrillDown/JournalDrillDownPTDRpt.xdo";
    public static final String JOURNAL_DRILLDOWN_QTD_REPORT = "/Custom/Orbit/JournalDrillDown/JournalDrillDownQTDRpt.xdo";
    public static final String JOURNAL_DRILLDOWN_YTD_REPORT = "/Custom/Orbit/JournalDrillDown/JournalDrillDownYTDRpt.xdo";

    /**
     * A single report used for every subledger drill-down request.
     */
    public static final String SUBLEDGER_DRILLDOWN_REPORT = "/Custom/Orbit/SubLedgerDrillDown/SubledgerDrillDownRpt.xdo";
    
    @Autowired
    private BIReportService biReportService;
    @Autowired
    private CloudDataSourceRepository cloudDataSourceRepository;

    /**
     * All DTOs share one report, chosen by the first DTO's balance type, so a list mixing PTD and
     * YTD entries is run entirely against the first entry's report.
     */
    @Override
    public Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection, List<JournalDrillDownDto> journalDrillDownDtoList, Long cubeId) {
        Map<String, Object> result = new HashMap<>();
        LOGGER.info("Begins fetching fusion journal drill down data");

        // The cast below requires the connection's config to be a FusionCloudDataSourceConfig; any
        // other type throws ClassCastException, which this method does not catch.
        CloudDataSource cloudDataSource = cloudDataSourceRepository.getOne(sourceDataConnection.getId());
        FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig) cloudDataSource.getCloudDataSourceConfig();

        // This one FusionUser, with both service endpoints set, is passed to every BIReportService
        // call that follows.
        FusionUser fusionUser = new FusionUser(fusionCloudDataSourceConfig.getFusionUserName(), fusionCloudDataSourceConfig.getFusionPassword(), fusionCloudDataSourceConfig.getFusionUrl());

        fusionUser.setReportServiceEndpoint(fusionCloudDataSourceConfig.getReportServiceEndpoint());
        fusionUser.setScheduleServiceEndpoint(fusionCloudDataSourceConfig.getScheduleServiceEndpoint());

        // Starting at false means any exception from the user check is treated as a failed check.
        boolean isValid = false;
        try {
            isValid = biReportService.isValidUser(fusionUser);
        } catch (OrbitFusionBIReportException e) {
            LOGGER.error("Error while validating User : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }catch (Exception e) {
            LOGGER.error("Error while validating User : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }

        // Reached both when the check returns false and when it threw, since the second catch
        // takes any Exception; in the throwing case the exception message stored in msg above is
        // replaced by this fixed text.
        if (!isValid) {
            result.put("status", "failed");
            result.put("msg", "Fusion datasource connection is not valid !!!!!!");
            result.put("records", "default");
            return result;
        }

        LOGGER.info("User Validation done successfully");


        String reportName = null;

        // Only the first DTO is read, so an empty list throws IndexOutOfBoundsException here,
        // after the user check has already called the server, and a null balance type throws
        // NullPointerException. For example "QTD" selects JOURNAL_DRILLDOWN_QTD_REPORT, while any
        // value other than PTD, QTD or YTD, including "ytd" in lower case, leaves reportName null.
        switch (journalDrillDownDtoList.get(0).getBalanceType()) {
        case "PTD":
            reportName = JOURNAL_DRILLDOWN_PTD_REPORT;
            break;
        case "QTD":
            reportName = JOURNAL_DRILLDOWN_QTD_REPORT;
            break;
        case "YTD":
            reportName = JOURNAL_DRILLDOWN_YTD_REPORT;
            break;
        default:
            break;
        }

        Report biReport = new Report();
        biReport.setReportAbsolutePath(reportName);
        // Only OrbitFusionBIReportException is caught here, so other exceptions from this check
        // reach the caller; a caught exception's message is again overwritten by the fixed message
        // at the next if.
        try {
            isValid = biReportService.isConfigureComplete(fusionUser, biReport);
        } catch (OrbitFusionBIReportException e) {
            isValid = false;
            LOGGER.error("Error while validating report configuration : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }
        if (!isValid) {
            result.put("status", "failed");
            result.put("msg", "Report Configuration is incomplete !!!!!!");
            result.put("records", "default");
            return result;
        }
        LOGGER.info("Report validation done !!!!!");

        List<Object> dataList = null;

        // Rows from every DTO are appended here in list order, and result is pointed at this
        // growing list after each DTO.
        List<Object> journalDDList = new ArrayList<>(); 
        // If any report call throws OrbitFusionBIReportException the loop stops, status becomes
        // failed and records becomes "default", so rows already fetched for earlier DTOs are
        // dropped.
        try {
            for (JournalDrillDownDto journalDrillDownDto : journalDrillDownDtoList) {
                Map<String, String> reportParams = new HashMap<>();

                LOGGER.info("P_ACTUAL_FLAG: {}, P_PERIOD_NAME:{}", journalDrillDownDto.getActualFlag(), journalDrillDownDto.getPeriodName());
                LOGGER.info("P_LEDGER_ID:{}, P_CCID:{}", String.valueOf(journalDrillDownDto.getLedgerId()), String.valueOf(journalDrillDownDto.getCodeCombinationId()));

                // Each DTO becomes one report call with four parameters; the ids go through
                // String.valueOf because the parameter map holds only strings.
                reportParams.put("P_ACTUAL_FLAG", journalDrillDownDto.getActualFlag());
                reportParams.put("P_LEDGER_ID", String.valueOf(journalDrillDownDto.getLedgerId()));
                reportParams.put("P_CCID", String.valueOf(journalDrillDownDto.getCodeCombinationId()));
                reportParams.put("P_PERIOD_NAME", journalDrillDownDto.getPeriodName());
                // The report output is trimmed before CpmHelper.convertCsvToList, and the
                // resulting list is appended to the accumulated rows.
                String data = biReportService.getReportData(fusionUser, biReport, reportParams);
                dataList = CpmHelper.convertCsvToList(data.trim());
                journalDDList.addAll(dataList);
                // Status is rewritten on every pass; with two DTOs the map is set twice and ends
                // holding both DTOs' rows.
                result.put("status", "success");
                result.put("records", journalDDList);
                result.put("msg", "default");
            }
        } catch (OrbitFusionBIReportException e) {
            LOGGER.error("Error fetching journal drill down data : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }
        LOGGER.info("Ends fetching fusion journal drill down details !!!!!");
        return result;
    }

    /**
     * Follows the journal flow but always uses one report and sends view name, journal header id
     * and line numbers per DTO. Unlike the journal method, an empty list is accepted: both checks
     * run, the loop does nothing, and the returned map is empty with no status key.
     */
    @Override
    public Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection, List<SubLedgerDrillDownDto> subledgerDrillDownDtoList, Long cubeId) {
        Map<String, Object> result = new HashMap<>();
        LOGGER.info("Begins fetching fusion subledger drill down data");

        CloudDataSource cloudDataSource = cloudDataSourceRepository.getOne(sourceDataConnection.getId());
        FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig) cloudDataSource.getCloudDataSourceConfig();

        FusionUser fusionUser = new FusionUser(fusionCloudDataSourceConfig.getFusionUserName(), fusionCloudDataSourceConfig.getFusionPassword(), fusionCloudDataSourceConfig.getFusionUrl());

        fusionUser.setReportServiceEndpoint(fusionCloudDataSourceConfig.getReportServiceEndpoint());
        fusionUser.setScheduleServiceEndpoint(fusionCloudDataSourceConfig.getScheduleServiceEndpoint());

        boolean isValid = false;
        try {
            isValid = biReportService.isValidUser(fusionUser);
        } catch (OrbitFusionBIReportException e) {
            LOGGER.error("Error while validating User : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }catch (Exception e) {
            LOGGER.error("Error while validating User : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }

        // As in the journal method, a thrown exception's message is replaced by this fixed text,
        // which differs from the journal method's wording.
        if (!isValid) {
            result.put("status", "failed");
            result.put("msg", "Invalid credentials to access BI report !!!!!!");
            result.put("records", "default");
            return result;
        }

        LOGGER.info("User Validation done successfully");


        Report biReport = new Report();
        // There is no balance-type switch here; every request is checked and run against
        // SUBLEDGER_DRILLDOWN_REPORT.
        biReport.setReportAbsolutePath(SUBLEDGER_DRILLDOWN_REPORT);
        try {
            isValid = biReportService.isConfigureComplete(fusionUser, biReport);
        } catch (OrbitFusionBIReportException e) {
            isValid = false;
            LOGGER.error("Error while validating report configuration : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }
        if (!isValid) {
            result.put("status", "failed");
            result.put("msg", "Report Configuration is incomplete !!!!!!");
            result.put("records", "default");
            return result;
        }
        LOGGER.info("Report validation done !!!!!");

        List<Object> dataList = null;

        List<Object> subledgerList = new ArrayList<>(); 
        try {
            for (SubLedgerDrillDownDto subledgerDrillDownDto : subledgerDrillDownDtoList) {
                Map<String, String> reportParams = new HashMap<>();

                reportParams.put("P_VIEW_NAME", subledgerDrillDownDto.getSubledgerViewName());
                LOGGER.info("subledger view name : {}", subledgerDrillDownDto.getSubledgerViewName());
                String journalHeaderId = subledgerDrillDownDto.getJournalHeaderId();
                LOGGER.info("journal header id : {}", journalHeaderId);
                reportParams.put("P_HEADER_ID", journalHeaderId );
                // Line numbers go in a single comma-separated parameter, for example [3, 7, 12]
                // becomes "3,7,12"; StringUtils.join returns null for a null list and an empty
                // string for an empty one.
                String lineNumbers = StringUtils.join(subledgerDrillDownDto.getJounalLineNumberList(),",");
                LOGGER.info("Line numbers : {}", lineNumbers);
                reportParams.put("P_LINE_NUMBER", lineNumbers);
                // Uses the same per-DTO fetch and append as the journal loop; a failure on any DTO
                // drops the rows already gathered and marks the whole result failed.
                String data = biReportService.getReportData(fusionUser, biReport, reportParams);
                dataList = CpmHelper.convertCsvToList(data.trim());
                subledgerList.addAll(dataList);
                result.put("status", "success");
                result.put("records", subledgerList);
                result.put("msg", "default");
            }
        } catch (OrbitFusionBIReportException e) {
            LOGGER.error("Error fetching subledger drill down data : {}", e.getMessage());
            result.put("status", "failed");
            result.put("msg", e.getMessage());
            result.put("records", "default");
        }
        LOGGER.info("Ends fetching fusion subledger drill down details !!!!!");

        return result;
    }
}
