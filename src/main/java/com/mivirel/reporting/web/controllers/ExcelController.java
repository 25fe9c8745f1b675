/*
 * Serves a spreadsheet client with report definitions, report results and process output files
 * over HTTP, plus one Ext Direct method. prepareRun stores a run and returns its id, which the
 * client later passes to /ReportParams and /RunReport; /RunReport can instead take the report id
 * and parameters in its request body. A report run loads the report, converts it to a client query
 * model, prepends logical-model filters, names unnamed parameterized constraints by position,
 * applies the caller's parameters and extra parameters, then streams the results in the requested
 * format. Definition requests check access first, then serialize an EdgeReport of row columns,
 * parameters and drill-downs as JSON.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.ExcelRun;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.ReportRequestDto;
import com.mivirel.reporting.dto.excel.edge.DrillDownParameter;
import com.mivirel.reporting.dto.excel.edge.EdgeReport;
import com.mivirel.reporting.dto.excel.edge.ReportColumn;
import com.mivirel.reporting.dto.excel.edge.ReportDrillDown;
import com.mivirel.reporting.dto.excel.edge.ReportParameter;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ReportExecutionAuditTranslator;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.ExcelRunRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.RandomUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Stateless apart from its injected services; per-user state lives only in the HTTP session,
 * through the ORBITSESSIONID, externalReportParams and responsibility id attributes read or
 * written below.
 */
@SuppressWarnings("unchecked")
@Controller("ExcelController")
public class ExcelController {

    private static final Logger logger = LoggerFactory.getLogger(ExcelController.class);

    @Autowired
    private MetaObjectService metaObjectService;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private QueryResultService queryResultService;

    @Autowired
    private ProcessService processService;

    @Autowired
    private ExcelRunRepository excelRunRepository;
    
    @Autowired
	private RoleRepository roleRepository;

    @Autowired
    protected EventRegister<AuditEvent> auditEventRegister;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * Name of the session attribute that holds the generated per-session numeric id, and also the
     * extra-parameter key under which that id is passed to the query.
     */
    public static final String ORBITSESSIONID = "ORBITSESSIONID";

    /**
     * prepare excel-edge run
     * @param reportId
     * @param reportParams
     * @param reportExtraParams
     * @param session
     * @return "Edge|reportId|runId"
     */
    @ExtDirectMethod
    public String prepareRun(Long reportId, List<Map<String, Object>> reportParams, Map<String, Object> reportExtraParams, HttpSession session) {

        // The string is built in two steps because the run id is known only after the save below;
        // for report 42 saved as run 7 the result is "Edge|42|7".
        String result = "Edge|" + reportId + "|";
        ExcelRun run = new ExcelRun();

        // An audit event for the run is registered before the run is saved, so it is recorded even
        // if the save later fails.
        EventContext context = new ReportExecutionAuditTranslator(reportId, AuditActionType.REPORT, "Excel-Edge Run", AuditChangeType.EXCEL_EDGE).getContext();
        AuditEventBuilder builder = new AuditEventBuilder(context);
        auditEventRegister.register(builder);
        run.setReport(reportId);
        run.setReportExtraParams(reportExtraParams);
        run.setReportParams(reportParams);
        // The returned entity must replace the local one because only the saved instance carries
        // the generated id.
        run = excelRunRepository.save(run);
        result = result + run.getId();
        return result;

    }

    /**
     * Write the stored report parameters of an excel-edge run or a process
     * 
     * @param runId
     * @param type
     * @param response
     */
    @GetMapping("/ReportParams")
    public void reportParams(@RequestParam Long runId, @RequestParam(required = false) String type, HttpSession session, HttpServletResponse response) {
        logger.debug("Report run from excel. runId=>" + runId);
        try {
            // It stays null when type is missing, unknown, or names a process without job params;
            // the mapper then writes the JSON literal null.
            Object reportParamsObj = null;
            // "Edge" reads parameters stored by prepareRun, and "Process" reads the "reportParams"
            // entry of a scheduled process's job params.
            if("Edge".equals(type)) {
                ExcelRun run = excelRunRepository.getOne(runId);
                reportParamsObj = run.getReportParams();
            }
            else if("Process".equals(type)) {
                OrbitProcess process = processService.getOrbitProcess(runId);
                if(process != null && process.getJobParams() != null) {
                    reportParamsObj = process.getJobParams().get("reportParams");
                }
            }
            // The writer uses the platform default charset, and the mapper writes the whole
            // parameter list as one JSON value.
            OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream());
            objectMapper.writeValue(writer, reportParamsObj);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetch report definition for excel
     * 
     * @param reportId
     * @param isDrillDown
     * @param request
     * @param response
     */
    @GetMapping("/report-definition")
    public void fetchReportDefinitionByReportId(@RequestParam(required = true, name = "reportId") Long reportId, @RequestParam(required = true) Boolean isDrillDown, HttpServletRequest request,
            HttpServletResponse response) {

        logger.info("Begins fetching report definition from excel for reportId : {}",  reportId);
        try {
            // Exceptions other than IOException are not caught here and leave this method.
            processReportDefinition(reportId, isDrillDown, request, response);
        } catch (IOException e) {
            logger.error("Error while getting report definition from excel : ", e);
        }

    }
    
    @GetMapping("/report-definition-for-process")
    public void fetchReportDefinitionByProcessId(@RequestParam(required = true, name = "processId") Long processId, @RequestParam(required = true) Boolean isDrillDown, HttpServletRequest request,
            HttpServletResponse response) {
    	logger.info("Getting report definition from excel for processId : {}",  processId);
    	// A missing process is answered with 404 and an empty body, before any access check or
    	// output is written.
    	OrbitProcess process = processService.getOrbitProcess(processId);
    	if (process == null) {
    		logger.error("No process found for processId : {}", processId);
    		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    		return;
    	}
    	// The process refers to a report, and its definition is produced exactly as for
    	// /report-definition.
    	Long reportId = process.getReportId();
    	
    	try {
            processReportDefinition(reportId, isDrillDown, request, response);
        } catch (IOException e) {
            logger.error("Error while getting report definition from excel : ", e);
        }
    }

	/**
	 * Shared by both definition endpoints: it checks access, enriches the converted report with
	 * evaluated values, session responsibility attributes and external parameters, then writes
	 * either the EdgeReport or a plain message as JSON.
	 */
	private void processReportDefinition(Long reportId, Boolean isDrillDown, HttpServletRequest request, HttpServletResponse response) throws IOException {
		OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream());
		Report report = (Report) metaObjectRepository.getOne(reportId);

		Map<String, Object> properties = report.getProperties();

		// Access is granted at once when the logged-in user created the report or its
		// "shareInsight" property is true; otherwise the service's security check decides below.
		boolean reportSecurity = (report.getCreatedBy().longValue() == SecurityUtils.loggedInUser().getId().longValue() || (properties.get("shareInsight") != null && (boolean) properties.get("shareInsight")
				== true));

		if (!reportSecurity) {
			reportSecurity = metaObjectService.hasSecurity(reportId);
			logger.debug("Report security=>" + reportSecurity);
		}

		if (reportSecurity) {
			// Only top-level reports opened directly are added to recent items; drill-down opens
			// and reports with a parent meta object are not.
			if (isDrillDown == false && report.getParentMetaObject() == null) {
				metaObjectService.addToRecentItems(reportId);
			}
			ClientReport clientReport = metaObjectService.convertToClientReportForEdit(report);
			// Populates evaluated values on the query model before it is mapped, so the parameters
			// sent to the client already carry them.
			queryResultService.populateEvalulatedValues(clientReport.getClientQueryModel(), null);
			// A responsibility id in the session adds role id and name extra params to the query
			// model; without one the report is sent unchanged.
			if(request.getSession().getAttribute("ORACLE_RESP_ID") != null) {
				clientReport = addResponsibilityAttributes(clientReport, request.getSession().getAttribute("ORACLE_RESP_ID").toString());
			}
			Map<String, Object> externalReportParamsMap = (HashMap<String, Object>) request.getSession().getAttribute("externalReportParams");
			// An empty external-parameter map is treated like a missing one and stored as null.
			if (externalReportParamsMap != null && externalReportParamsMap.size() > 0) {
				clientReport.setExternalParametersMap(externalReportParamsMap);
			} else {
				clientReport.setExternalParametersMap(null);
			}
			logger.debug("Loaded report definition successfully. Report:(" + report.getId() + "-" + report.getDefaultLocaleName() + ")");
			EdgeReport edgeReport = prepareReport(clientReport);
			objectMapper.writeValue(writer, edgeReport);
		} else {
			// A denied request still receives a successful response whose body is this JSON
			// string, not an error status.
			objectMapper.writeValue(writer, "You do not have access to this report");
		}
	}
    
    /**
     * Returns null when there is no authority, a one-element list holding the authentication
     * detail when sameAsAuthentication is TRUE, and the authorizations list otherwise.
     */
    private List<AuthorityDetail> getAuthorizations(Authority authority) {
		List<AuthorityDetail> authDetails = null;
		
		if(authority !=null) {
			if(Boolean.TRUE.equals(authority.getSameAsAuthentication())) {
				authDetails = new ArrayList<>();
				authDetails.add(authority.getAuthentication());
			}else {
				authDetails = authority.getAuthorizations();
			}
		}	
		
		return authDetails;
	}
    
    /**
     * Adds the first matching role's id and name to the query model's extra params; it returns the
     * same report object, changed in place or not.
     */
    private ClientReport addResponsibilityAttributes(ClientReport clientReport, String respId) {
    	if(getAuthorizations(SecurityUtils.loggedInUser().getAuthority()) !=null) {
			// Roles must belong to one of the user's authority details and have a key starting
			// with the responsibility id plus "~~~", so id "50" matches key "50~~~GL" but not
			// "500~~~GL".
			List<Role> role = roleRepository.findByAuthorityInAndAuthRoleKeyStartingWith(
					getAuthorizations(SecurityUtils.loggedInUser().getAuthority()), respId+"~~~");
			if (role == null || role.isEmpty()) {
				logger.debug("No role found for responsibility");
				return clientReport;
			}
			
			// With several matching roles only the first in repository order is used.
			clientReport.getClientQueryModel().getExtraParams().put("ORACLE_RESP_ROLE_ID", role.get(0).getId());
			clientReport.getClientQueryModel().getExtraParams().put("ORACLE_RESP_ROLE_NAME", role.get(0).getName());
		}else {
			logger.debug("Not an authority user");
		}
		return clientReport;

	}

    private EdgeReport prepareReport(ClientReport clientReport) {
        EdgeReport edgeReport = new EdgeReport(clientReport.getReportId(), clientReport.getName(), clientReport.getDescription(), clientReport.getBusinessObjectId());

        // Only selections whose dimension is exactly "ROW" become columns; all other dimensions
        // are dropped from the definition.
        List<ReportColumn> columns = clientReport.getClientQueryModel().getSelections().stream().filter(clientSelection -> {
            if ("ROW".equals(clientSelection.getDimension())) {
                return true;
            } else {
                return false;
            }
        }).map(clientSelection -> {
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setCategoryId(clientSelection.getCategoryId());
            reportColumn.setColumnId(clientSelection.getReportColumnId());
            // The datatype property must already hold a DataType instance, since it is cast
            // directly.
            reportColumn.setDatatype((DataType)clientSelection.getProperties().get("datatype"));
            reportColumn.setDimension(clientSelection.getDimension());
            reportColumn.setLogicalColumnId(clientSelection.getLogicalColumnId());
            reportColumn.setName(clientSelection.getName());
            // Only a Boolean TRUE "fa" property marks a column as having file attachments; absent,
            // false or any other value gives false.
            reportColumn.setIsFileAttached((Boolean.TRUE.equals(clientSelection.getProperties().get("fa")) ? true : false));
            // The flag is inverted: a column counts as HTML-encoded only when it has no "he"
            // property, and any non-null "he" value, even false, gives false.
            reportColumn.setIsHtmlEncoded((clientSelection.getProperties().get("he") != null ? false : true));
            return reportColumn;
        }).collect(Collectors.toList());
        edgeReport.setColumns(columns);

        // Parameters keep the query model's order, so the client sees them in the same order the
        // run later uses to match constraints.
        List<ReportParameter> paramters = clientReport.getClientQueryModel().getParameters().stream().map(clientParameter -> {
            ReportParameter parameter = new ReportParameter();
            parameter.setDataType(clientParameter.getType());
            parameter.setIsRequired(clientParameter.getRequired());
            parameter.setLabel(clientParameter.getLabel());
            parameter.setName(clientParameter.getName());

            return parameter;
        }).collect(Collectors.toList());
        edgeReport.setParameters(paramters);

        // Each drill-down names the column to drill from, the target report, and the values passed
        // to it.
        List<ReportDrillDown> drilldowns = clientReport.getDrilldowns().stream().map(drilldown -> {
            ReportDrillDown reportDrilldown = new ReportDrillDown();
            reportDrilldown.setCategoryId(drilldown.getDrilldownColumn().getCategoryId());
            reportDrilldown.setDimension(drilldown.getDrilldownColumn().getDimension());
            reportDrilldown.setDrillColumnName(drilldown.getDrilldownColumn().getName());
            reportDrilldown.setDrillReportId(drilldown.getReportId());
            reportDrilldown.setDrillReportName(drilldown.getReportName());
            reportDrilldown.setLogicalColumnId(drilldown.getDrilldownColumn().getLogicalColumnId());
            List<DrillDownParameter> parameters = new ArrayList<DrillDownParameter>();
            // Each parameter value is expected to be a map holding logicalColumnId as a number and
            // name, paramName and type as strings.
            for(Map.Entry<String, Object> paramMap: drilldown.getParameters().entrySet()) {
                LinkedHashMap<String, Object> drilldownObj = (LinkedHashMap<String, Object>)paramMap.getValue();
                DrillDownParameter drilldownParameter = new DrillDownParameter();
                // logicalColumnId is read through Number because a parsed JSON number may arrive
                // as Integer or Long.
                drilldownParameter.setLogicalColumnId(((Number)drilldownObj.get("logicalColumnId")).longValue());
                drilldownParameter.setName((String)drilldownObj.get("name"));
                drilldownParameter.setParamName((String)drilldownObj.get("paramName"));
                drilldownParameter.setType((String)drilldownObj.get("type"));
                parameters.add(drilldownParameter);
            }
            reportDrilldown.setParameters(parameters);
            return reportDrilldown;
        }).collect(Collectors.toList());
        edgeReport.setDrilldowns(drilldowns);
        return edgeReport;
    }

    /**
     * RunReport
     * 
     * @param runId
     * @param type
     * @param reportDto
     * @param session
     * @param response
     */
    @PostMapping("/RunReport")
    public void runReport(@RequestParam(required = false) Long runId, @RequestParam(required = false) String type, @RequestBody(required = false) ReportRequestDto reportDto,
            HttpSession session, HttpServletResponse response) {

        Long reportId = null;
        List<Map<String, Object>> reportParams = null;
        Map<String, Object> reportExtraParams = null;
        OutputStreamWriter writer = null;
        
        try {
        	logger.info("Begins excel run report !!!");
        	// A run needs either a stored run id or a body with a report id; with neither, a
        	// plain-text message is returned with a normal status.
        	if(runId == null && (reportDto == null || reportDto.getReportId() == null)) {
        	    writer = new OutputStreamWriter(response.getOutputStream());
                writer.write("Either runId or reportId is required !!!!");
                writer.flush();
                return;
        	}
            
            // A run id takes precedence, so any body sent alongside it is ignored.
            if (runId != null) {
                logger.debug("Report run from excel edge. runId=>" + runId);
                ExcelRun run = excelRunRepository.getOne(runId);
                reportId = run.getReport();
                reportParams = run.getReportParams();
                reportExtraParams = run.getReportExtraParams();
            } else if (reportDto.getReportId() != null) {
                reportId = reportDto.getReportId();
                logger.debug("Report run from excel edge for reportId : {}", reportId);
                reportParams = reportDto.getParameters();
                reportExtraParams = reportDto.getExtraParameters();
            }

            processReportData(reportId, reportParams, reportExtraParams, type, session, response);
            logger.info("Ends excel run report !!!");
        } catch (Exception e) {
            logger.error("Error while running report from excel edge : ", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * The steps depend on their order: logical filters are prepended before positional naming,
     * naming comes before parameter matching since matching uses parameter names, and extra
     * parameters are added before the query runs.
     */
    private void processReportData(Long reportId, List<Map<String, Object>> reportParams, Map<String, Object> reportExtraParams, String type, HttpSession session,
            HttpServletResponse response) {
        logger.debug("processing report data for report Id : {} and reportParams : {}", reportId, reportParams);
        logger.debug("report extra params : {}", reportExtraParams);

        Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
        ClientReport report = metaObjectService.convertToClientReport(orbitReport);
        ClientQueryModel clientQueryModel = report.getClientQueryModel();
        clientQueryModel.setReportId(orbitReport.getId());
        // Marks the query model's output type as "EE" for the result writers.
        clientQueryModel.setOutputType("EE");
        List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) report.getLogicalModelProperties().get("filters");
        if (logicalModelFilters != null) {
            setLogicalFilters(logicalModelFilters, clientQueryModel);
        }
        // parameterized constraints without a name take the name of the parameter at the same position
        int psequence = 0;
        for (int k = 0; k < clientQueryModel.getConstraints().size(); k++) {
            ClientConstraint c = clientQueryModel.getConstraints().get(k);
            if (c.getValueType() == 3) {
                ClientParameter cparam = null;
                // The size check leaves cparam null once the parameters run out, so surplus
                // constraints keep a blank name.
                if (clientQueryModel.getParameters().size() > psequence) {
                    cparam = clientQueryModel.getParameters().get(psequence);
                }
                if (cparam != null && StringUtils.isBlank(c.getParameterName())) {
                    c.setParameterName(cparam.getName());
                }
                psequence++;
            }
        }

        logger.info("Report Parameters");
        logger.info("*******************************************");
        if (reportParams != null) {
            // Parameters are applied only when the model has constraints, since each parameter
            // needs a constraint to match.
            if (!clientQueryModel.getConstraints().isEmpty()) {
                processReportParameters(clientQueryModel, reportParams);
            }
        }

        if (reportExtraParams != null && !reportExtraParams.isEmpty()) {
            processReportExtraParameters(reportExtraParams, session, clientQueryModel);
        }

        getQueryResults(type, clientQueryModel, response);
    }

    /**
     * Turns each logical-model filter into a parameterized constraint (valueType 3) named after
     * its parameter.
     */
    private void setLogicalFilters(List<LogicalModelFilter> logicalModelFilters, ClientQueryModel clientQueryModel) {
        List<ClientConstraint> lmFilters = new ArrayList<ClientConstraint>();
        List<ClientParameter> lmParams = new ArrayList<ClientParameter>();
        for (LogicalModelFilter logicalModelFilter : logicalModelFilters) {
            ClientConstraint lmFilter = logicalModelFilter.getCondition();
            lmFilter.setParameterName(logicalModelFilter.getParameter().getName());
            lmFilter.setValueType(3);
            lmFilters.add(logicalModelFilter.getCondition());
            lmParams.add(logicalModelFilter.getParameter());
        }
        if (CollectionUtils.isNotEmpty(lmFilters)) {
            // Constraints and parameters are both prepended in the same order, so the positional
            // pairing in processReportData stays aligned for the report's own entries after them.
            clientQueryModel.getConstraints().addAll(0, lmFilters);
            clientQueryModel.getParameters().addAll(0, lmParams);
        }
    }

    private void getQueryResults(String type, ClientQueryModel clientQueryModel, HttpServletResponse response) {
        try {
            OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream());
            // Format names are case-insensitive; a missing or unrecognized type falls back to
            // HTML.
            if (type != null && type.equalsIgnoreCase("csv")) {
                // CSV uses a comma separator and a double quote as both quote and escape
                // character.
                queryResultService.writeResultToCsv(writer, clientQueryModel, ',', '"', '"');
            } else if (type != null && type.equalsIgnoreCase("json")) {
                queryResultService.writeResultToJSON(writer, clientQueryModel);
            } else if (type != null && type.equalsIgnoreCase("excel")) {
                // Excel output is binary, so it goes straight to the output stream instead of
                // through the character writer.
                queryResultService.writeResultToExcel(response.getOutputStream(), clientQueryModel);
            } else if (type != null && type.equalsIgnoreCase("xml")) {
                queryResultService.writeResultToXml(writer, clientQueryModel);
            } else {
                queryResultService.writeResultToHtml(writer, clientQueryModel);
            }
        } catch (IOException | OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException | DataSourceConnectionFailedException e) {
            logger.error("Error while getting report query results : ", e);
            // Only the listed checked exceptions are turned into status 500 here; others pass up
            // to runReport's handler.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private void processReportExtraParameters(Map<String, Object> reportExtraParams, HttpSession session, ClientQueryModel clientQueryModel) {
        // One random id is generated per HTTP session and reused for every later run in that
        // session.
        Long orbitSessionId = (Long) session.getAttribute(ORBITSESSIONID);
        if (orbitSessionId == null) {
            orbitSessionId = RandomUtil.generateRandomLongNumber();
            logger.debug("generated sessionid is " + orbitSessionId);
            session.setAttribute(ORBITSESSIONID, orbitSessionId);
        }
        logger.debug("Sessionid is " + orbitSessionId);
        // The session id is stored before the caller's extra params are copied, so a caller entry
        // with the key "ORBITSESSIONID" replaces it.
        clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);

        Iterator<Map.Entry<String, Object>> it = reportExtraParams.entrySet().iterator();
        logger.debug("Extra Parameters***********");
        while (it.hasNext()) {
            Map.Entry<String, Object> param = it.next();
            clientQueryModel.getExtraParams().put(param.getKey(), param.getValue());
            logger.info("{} = {}", param.getKey(), param.getValue());
        }
    }

    /**
     * Each incoming parameter is matched by case-insensitive name against every constraint;
     * unmatched parameters are ignored.
     */
    private void processReportParameters(ClientQueryModel clientQueryModel, List<Map<String, Object>> reportParams) {
        for (Map<String, Object> reportParam : reportParams) {
            ClientConstraint constraint = null;
            for (ClientConstraint constraints : clientQueryModel.getConstraints()) {
                // A constraint is matched by its parameter name, or by its selection's name when
                // it has none; with several matches the last one in the list wins.
                if ((constraints.getParameterName() != null ? constraints.getParameterName() : constraints.getClientSelection().getName()).equalsIgnoreCase((String) reportParam.get("name"))) {
                    constraint = constraints;
                }
            }
            if (constraint != null) {
                setReportConstraints(reportParam, constraint);
            }
        }
    }

    /**
     * Reads "operator", "value"/"value1" and "values"/"values1" from one parameter map, in the
     * map's iteration order.
     */
    private void setReportConstraints(Map<String, Object> reportParam, ClientConstraint constraint) {
        Object value = null;
        List<Object> values = null;
        String operator = null;

        Iterator<Map.Entry<String, Object>> it = reportParam.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> param = it.next();
            if ("operator".equals(param.getKey())) {
                operator = (String) param.getValue();
            }
            if ("values1".equals(param.getKey())) {
                // A null list is skipped and keeps any earlier list, while a null single value
                // below does overwrite an earlier value.
                if (param.getValue() != null)
                    values = (List<Object>) param.getValue();
            } else if ("values".equals(param.getKey())) {
                if (param.getValue() != null)
                    values = (List<Object>) param.getValue();
            } else if ("value1".equals(param.getKey())) {

                value = param.getValue();
            } else if ("value".equals(param.getKey())) {
                value = param.getValue();
            }
            logger.info("{}={}", param.getKey(), param.getValue());
        }
        // Both fields are always set, so a key missing from the parameter map clears the
        // constraint's stored value or list.
        constraint.setValue(value);
        constraint.setValues(values);

        // A blank or missing operator keeps the operator the report already had.
        if (StringUtils.isNotBlank(operator)) {
            constraint.setOperator(operator);
        }
    }

    /**
     * download process output file
     * 
     * @param processId
     * @param session
     * @param response
     * @throws IOException
     */
    @GetMapping("/ExcelSubmitRequestData")
    public void excelSubmitRequestData(@RequestParam Long processId, HttpSession session, HttpServletResponse response) throws IOException {
        logger.info("ExcelSubmitRequestData file download start for processId : {}", processId);
        // The output stream is obtained before the process is loaded, so the download writes raw
        // bytes with no content type or file name headers.
        OutputStream out = response.getOutputStream();
        
        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        logger.debug("Data filePath : {}", process.getOutputFilePath());
        
        try (InputStream is = new FileInputStream(process.getOutputFilePath())) {
            // The file is copied in 1000-byte chunks; a 2500-byte file takes reads of 1000, 1000
            // and 500 bytes, and the loop stops when read returns -1.
            byte[] data = new byte[1000];
            int length;
            while ((length = is.read(data)) > 0) {
                out.write(data, 0, length);
            }
            out.flush();
        } catch (Exception e) {
            logger.error("exception in ExcelSubmitRequestData", e);
        }
    }

    /**
     * download log
     * 
     * @param processId
     * @param session
     * @param response
     * @throws IOException
     */
    @GetMapping("/ExcelSubmitRequestLog")
    public void excelSubmitRequestLog(@RequestParam Long processId, HttpSession session, HttpServletResponse response) throws IOException {
        logger.info("ExcelSubmitRequestLog file download start for processId: {}", processId);
        // The log is copied as characters through the response writer, decoded with the platform
        // default charset.
        PrintWriter out = response.getWriter();
        
        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        logger.debug("Log filePath : {}", process.getLogFilePath());
        
        try (Reader is = new InputStreamReader(new FileInputStream(process.getLogFilePath()))) {
            char[] data = new char[1000];
            int length;
            while ((length = is.read(data)) > 0) {
                out.write(data, 0, length);
            }
            out.flush();
        } catch (Exception e) {
            logger.error("exception in ExcelSubmitRequestLog", e);
            // On a failure the error text is appended to the body after whatever part of the log
            // was already written.
            out.print("error" + e.getMessage());
        }
    }

    /**
     * get finance report output
     * 
     * @param processId
     * @param response
     * @throws IOException
     */
    @GetMapping("/finance-report-output")
    public void downloadFinanceReportOutput(@RequestParam(required = true) Long processId, HttpServletResponse response) throws IOException {

        logger.info("scheduled finance report download start for processId : {}", processId);
        ServletOutputStream os = response.getOutputStream();
        
        com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
        String filePath = process.getOutputFilePath();
        logger.debug("filePath : {}", filePath);
        
        // A missing output file is reported as a text message in the body, with no error status.
        File processedFile = new File(filePath);
        if (!processedFile.exists()) {
            os.print("File " + filePath + "do not exists !!!!");
            return;
        }
        try (FileInputStream fis = new FileInputStream(processedFile)) {
            // Headers are set only after the file has been opened.
            response.setContentType("application/vnd.ms-excel");
            // ".xlsx" is appended to the stored file name, so a file named "out_12" downloads as
            // "out_12.xlsx".
            response.setHeader("Content-Disposition", "attachment; filename=" + processedFile.getName() + ".xlsx");
            byte[] data = new byte[1000];
            int length;
            while ((length = fis.read(data)) > 0) {
                os.write(data, 0, length);
            }
            os.flush();
        } catch (IOException e) {
            logger.error("Error while getting scheduled finance report output ");
            // A read failure appends the error message after any bytes already sent.
            os.print("ERROR : " + e.getMessage());
        }
    }

}
