/*
 * Runs saved reports and dashboards for the logged-in user and turns each query's output into a
 * client-facing QueryResult. getReportDefinition checks access (the report's creator, or a grant
 * from MetaObjectService), adds the report to recent items, converts it to a client report or
 * dashboard, and runs one query per report or per dashboard part through getQueryResult. When a
 * query model carries a process id, initializeReportParameters first fills its constraints and
 * extra parameters from that stored process's job parameters. Successful runs and query execution
 * failures are recorded through ReportStatisticsService.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.ReportStatsComponent;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.dashboard.ClientDashboard;
import com.mivirel.reporting.dto.dashboard.ClientDashboardGroup;
import com.mivirel.reporting.dto.dashboard.ClientDashboardPart;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.metadata.exceptions.OrbitMetadataSecurityException;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.RandomUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunReportRestService {

    private final Logger logger = LoggerFactory.getLogger(RunReportRestService.class);

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private QueryResultService queryResultService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ReportStatisticsService reportStatisticsService;


    /**
     * Performs the same access check, recent-item step and client conversion as
     * getReportDefinition but runs no queries; the map it returns is created here and never filled
     * by this method.
     */
    public Map<String, String> getAnalsysReportOutput(Long reportId) throws OrbitMetadataException, OrbitMetadataSecurityException {
        Map<String, String> result = new HashMap<>();

        Report report = (Report) metaObjectRepository.getOne(reportId);
        // The ids are compared with longValue() because comparing two Long objects with == would
        // test reference identity, not numeric equality.
        boolean hasSecurity = report.getCreatedBy().longValue() == SecurityUtils.loggedInUser().getId().longValue();
        if (!hasSecurity) {
            // The shared-access lookup is only consulted when the caller is not the creator.
            hasSecurity = metaObjectService.hasSecurity(reportId);
        }
        logger.debug("Report security=>{}", hasSecurity);
        if (hasSecurity) {
            // A "dashboard" widget type expands into one entry per part; any other type is treated
            // as a single report.
            if ("dashboard".equals(report.getWidgetType())) {
                metaObjectService.addToRecentItems(reportId);
                ClientDashboard clientDashboard = metaObjectService.convertToClientDashboard(report);
                queryResultService.populateEvalulatedValues(clientDashboard.getClientQueryModel(), null);
                for (ClientDashboardGroup clientDashboardGroup : clientDashboard.getDashboardGroups()) {
                    for (ClientDashboardPart clientDashboardPart : clientDashboardGroup.getParts()) {
                        ClientReport clientReport = clientDashboardPart.getReport();
                    }
                }
            } else {
                metaObjectService.addToRecentItems(reportId);
                ClientReport clientReport = metaObjectService.convertToClientReport(report);
            }
            logger.debug("Loaded report definition successfully. Report:({}-{})", report.getId(), report.getDefaultLocaleName());
            return result;
        }
        // Reached only when the user is neither the creator nor granted access by
        // MetaObjectService.
        throw new OrbitMetadataException("You do not have access to run this report.");
    }

    /**
     * Returns one QueryResult for a plain report, or one per part in dashboard-group order for a
     * dashboard. An entry can be null when running that part hit one of the exceptions caught in
     * getQueryResult(ClientReport).
     */
    public List<QueryResult> getReportDefinition(Long reportId) throws OrbitMetadataException, OrbitMetadataSecurityException {
        List<QueryResult> results = new ArrayList<>();

        Report report = (Report) metaObjectRepository.getOne(reportId);
        boolean hasSecurity = report.getCreatedBy().longValue() == SecurityUtils.loggedInUser().getId().longValue();
        if (!hasSecurity) {
            hasSecurity = metaObjectService.hasSecurity(reportId);
        }
        logger.debug("Report security=>{}", hasSecurity);
        if (hasSecurity) {
            if ("dashboard".equals(report.getWidgetType())) {
                metaObjectService.addToRecentItems(reportId);
                ClientDashboard clientDashboard = metaObjectService.convertToClientDashboard(report);
                // The dashboard-wide query model is evaluated once before the parts, and each
                // part's own model is evaluated again inside getQueryResult.
                queryResultService.populateEvalulatedValues(clientDashboard.getClientQueryModel(), null);
                for (ClientDashboardGroup clientDashboardGroup : clientDashboard.getDashboardGroups()) {
                    for (ClientDashboardPart clientDashboardPart : clientDashboardGroup.getParts()) {
                        ClientReport clientReport = clientDashboardPart.getReport();
                        results.add(getQueryResult(clientReport));
                    }
                }
            } else {
                metaObjectService.addToRecentItems(reportId);
                ClientReport clientReport = metaObjectService.convertToClientReport(report);
                results.add(getQueryResult(clientReport));
            }
            logger.debug("Loaded report definition successfully. Report:({}-{})", report.getId(), report.getDefaultLocaleName());
            return results;
        }
        throw new OrbitMetadataException("You do not have access to run this report.");
    }

    /**
     * Evaluates the report's query model, then runs it. Executor-creation, execution and
     * connection failures are logged and turned into a null result rather than propagated, so one
     * failing dashboard part does not stop the others.
     */
    private QueryResult getQueryResult(ClientReport clientReport) throws OrbitMetadataException {
        queryResultService.populateEvalulatedValues(clientReport.getClientQueryModel(), null);
        try {
            return getQueryResult(clientReport.getClientQueryModel());
        } catch (QueryExecutorCreationException | OrbitQueryExecutionException | DataSourceConnectionFailedException e) {
            logger.error("Error during getting query results =>{}", e);
            logger.error(e.toString());
        }
        return null;
    }

    /**
     * Applies stored process parameters when a process id is set, runs the query and builds the
     * column list. The i-th selection is paired with the i-th entry of the result's column names,
     * so the result must have at least as many columns as there are selections. Example:
     * selections "Region" and "Total" with column names c0 and c1 give columns {dataIndex=c0,
     * text=Region} and {dataIndex=c1, text=Total}.
     */
    private QueryResult getQueryResult(ClientQueryModel clientQueryModel) throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException {
        //apply parameters from process
        if (clientQueryModel.getProcessId() != null) {
            logger.debug("Applying parameters on query model(For Screenshot). ProcessId=>{}", clientQueryModel.getProcessId());
            com.mivirel.reporting.domain.Process process = processService.findProcess(clientQueryModel.getProcessId());
            // An unknown process id leaves the query model unchanged and the query still runs.
            if (process != null) {
                OrbitProcess orbitProcess = process.getDetails();
                initializeReportParameters(orbitProcess, clientQueryModel);
                logger.debug("Parameters initialized successfully.");
            }
        }
        try {
            OrbitQueryResult result = queryResultService.getQueryResult(clientQueryModel);
            int i = 0;
            List<SortedMap<String, String>> columns = new ArrayList<>();
            List<ClientSelection> selections = clientQueryModel.getSelections();
            for (ClientSelection clientSelection : selections) {
                // Case-insensitive keys mean a lookup of "DATAINDEX" or "dataindex" finds the same
                // entry.
                SortedMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                String columnName = result.getColumnNames()[i];
                columnMap.put("text", clientSelection.getName());
                columnMap.put("dataIndex", columnName);
                columns.add(columnMap);
                i++;
            }
            QueryResult queryResult = new QueryResult(result.getRowsByIndex(), columns.toArray(new SortedMap[0]), result.getExecutedQuery());
            queryResult.setRowsLimited(result.isLimitedByMaxRows());
            queryResult.setRowCount(result.getRowCount());
            // The statistics component code tells dashboard parts apart from standalone reports.
            reportStatisticsService.recordReportRun(clientQueryModel, queryResult, clientQueryModel.isDashboardPart() ?
                    ReportStatsComponent.DashboardPart.getCode() : ReportStatsComponent.Report.getCode(), result.getExecutionTime());
            return queryResult;

        } catch (OrbitQueryExecutionException qee) {
            QueryResult result = new QueryResult(qee.getMessage());
            result.setQuery(qee.getQuery());

            reportStatisticsService.recordReportRun(clientQueryModel, result, clientQueryModel.isDashboardPart() ?
                    ReportStatsComponent.DashboardPart.getCode() : ReportStatsComponent.Report.getCode(), null);
            return result;
        } catch (Exception e) {
            return new QueryResult(e.getMessage());
        }
    }

    /**
     * Rebuilds the query model's inputs for a scheduled process run in three steps: prepend the
     * report's logical-model filters as parameter-bound constraints, copy the process's stored
     * values into those constraints in order, then add the process's extra parameters.
     */
    private void initializeReportParameters(OrbitProcess orbitProcess, ClientQueryModel clientQueryModel) {
        Report orbitReport = (Report) metaObjectRepository.getOne(orbitProcess.getReportId());
        ClientReport report = metaObjectService.convertToClientReport(orbitReport);
        /*
         **Add metadata filters and parameters to constraints and parameters clientside
         */

        if (clientQueryModel != null) {
            // Each filter's condition is bound to its parameter's name and given value type 3,
            // which marks it as parameter-driven for the matching step below.
            List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) report.getLogicalModelProperties().get("filters");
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
                    // Inserting at index 0 keeps the filters in their original order ahead of the
                    // model's existing constraints and parameters.
                    clientQueryModel.getConstraints().addAll(0, lmFilters);
                    clientQueryModel.getParameters().addAll(0, lmParams);
                }
            }
        }
        logger.info("Report Parameters");
        logger.info("*******************************************");
        //add the constraints from process
        int paramIndex = 0;
        List<HashMap<String, Object>> reportParams = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");
        // The k-th stored parameter map is applied to the k-th constraint with value type 3,
        // counting only those constraints. Example: value types [1, 3, 2, 3] with paramIndex 1
        // skip the type-3 constraint at position 1 (n becomes 1) and pick the one at position 3.
        if (reportParams != null && clientQueryModel.getConstraints().size() > 0) {
            for (HashMap<String, Object> hashMap : reportParams) {
                Iterator it = hashMap.entrySet().iterator();
                ClientConstraint constraint = null;
                int n = 0;
                for (int k = 0; k < clientQueryModel.getConstraints().size(); k++) {
                    ClientConstraint c = clientQueryModel.getConstraints().get(k);
                    if (c.getValueType() == 3) {
                        if (n != paramIndex) {
                            n++;
                            continue;
                        } else {
                            constraint = clientQueryModel.getConstraints().get(k);
                            break;
                        }
                    }
                }
                // If no constraint matches, paramIndex is not advanced, so the remaining maps find
                // no match either and are skipped as well.
                if (constraint == null) {
                    continue;
                }
                Object value = null;
                List<Object> values = null;
                String operator = null;
                while (it.hasNext()) {
                    Map.Entry param = (Map.Entry) it.next();
                    if ("operator".equals(param.getKey())) {
                        operator = (String) param.getValue();
                    }
                    // "values1" and "values" both set the list, and "value1" and "value" both set
                    // the single value; when a map holds both keys of a pair, the one iterated
                    // last wins, which HashMap order does not fix.
                    if ("values1".equals(param.getKey())) {
                        if (param.getValue() != null) {
                            values = (List<Object>) param.getValue();
                        }
                    } else if ("values".equals(param.getKey())) {
                        if (param.getValue() != null) {
                            values = (List<Object>) param.getValue();
                        }
                    } else if ("value1".equals(param.getKey())) {
                        value = param.getValue();
                        logger.info(param.getKey() + " = " + param.getValue());
                    } else if ("value".equals(param.getKey())) {
                        value = param.getValue();
                    }
                    logger.info(param.getKey() + " = " + param.getValue());
                }
                // Value and values are set even when they are null, clearing whatever the
                // constraint held before; the operator is changed only when a non-blank one was
                // stored.
                constraint.setValue(value);
                constraint.setValues(values);
                if (StringUtils.isNotBlank(operator)) {
                    constraint.setOperator(operator);
                }
                paramIndex++;
            }
        }
        //add extra parameters from process
        Map<String, Object> reportExtraParams = (Map<String, Object>) orbitProcess.getJobParams().get("reportExtraParams");
        // A fresh random ORBITSESSIONID is added only when extra parameters exist. It is put
        // before the copied entries, so an extra parameter with that same key replaces it.
        if (reportExtraParams != null && reportExtraParams.size() > 0) {
            Long orbitSessionId = RandomUtil.generateRandomLongNumber();
            logger.debug("generated sessionid is {}", orbitSessionId);
            clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
            Iterator it = reportExtraParams.entrySet().iterator();
            logger.debug("Extra Parameters***********");
            while (it.hasNext()) {
                Map.Entry param = (Map.Entry) it.next();
                clientQueryModel.getExtraParams().put((String) param.getKey(), param.getValue());
                logger.info(param.getKey() + " = " + param.getValue());
            }
        }
        logger.info("*******************************************");
    }
}
