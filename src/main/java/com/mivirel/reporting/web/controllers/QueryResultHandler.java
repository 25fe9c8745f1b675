/*
 * Serves Ext Direct calls that run report and list-of-values queries through QueryResultService
 * and shape the rows for the client store or grid. Before running, both query paths add a
 * per-HTTP-session random id to the model's extra params, reusing the one kept in the
 * ORBITSESSIONID session attribute. getQueryResult also registers an audit run event. When the
 * model carries a process id, it first rebuilds constraints, parameters and extra params from that
 * scheduled process's stored job data through initializeReportParameters. getQueryResults feeds up
 * to two models through getQueryResult, and the remaining methods pass straight through to
 * QueryResultService.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.ReportStatsComponent;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.event.audit.build.translator.ReportExecutionAuditTranslator;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.ReportStatisticsService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.MetaObjectNotFoundException;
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

import javax.servlet.http.HttpSession;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("QueryResultHandler")
public class QueryResultHandler {
	
	private static final Logger logger = LoggerFactory.getLogger(QueryResultHandler.class);
	
	@Autowired
	private QueryResultService queryResultService;
	
	@Autowired
	private ProcessService processService;
	
	@Autowired
	private ReportStatisticsService reportStatisticsService;
	
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired
	private MetaObjectService metaObjectService;
	
	/**
	 * Receives one audit builder for each front-end report run made through getQueryResult.
	 */
	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;

	
	
	/**
	 * Backs a list-of-values store read. It either echoes a constraint's own values or runs the
	 * query and records a ListOfValues statistics entry. A query execution failure is recorded and
	 * rethrown unchecked; any other exception is recorded and rethrown as is.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<Object> getFilterResult(ClientQueryModel clientQueryModel, HttpSession session) throws OrbitMetadataException, QueryExecutorCreationException, DataSourceConnectionFailedException {
		
		try {
			
			// Set session id
			if (clientQueryModel.getExtraParams() != null  && clientQueryModel.getExtraParams().size() > 0) {
				// The id is created once per HTTP session and then reused, so repeated calls from
				// one session share the same ORBITSESSIONID value. It is only added when the
				// client sent at least one extra param.
				Long orbitSessionId = (Long)session.getAttribute("ORBITSESSIONID");
				if (orbitSessionId == null) {
					orbitSessionId = RandomUtil.generateRandomLongNumber();
					logger.debug("generated sessionid is {}", orbitSessionId);
					session.setAttribute("ORBITSESSIONID", orbitSessionId);
				}
				clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
			}
			
			// A constraint that avoids list search returns its own values without running a query
			for(ClientConstraint filter : clientQueryModel.getConstraints()){			
			
				// The first constraint that is flagged to avoid list search and has non-null
				// values short-circuits the query, and later constraints are not examined. Each
				// value becomes a one-column row keyed COL0: values [A, B] give rows {COL0: A} and
				// {COL0: B}.
				if(filter.getAvoidListSearch() && filter.getValues() != null ){
					//Converting the values to a list of rows
					List<Object> listValues = new ArrayList<Object>();
					for(final Object data : filter.getValues()){
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("COL0", data);
						listValues.add(jsonObj);
					}
					
					logger.debug("List of values with comma separated {}",listValues);
				
					return new ExtDirectStoreResult<Object>(listValues);
				}
			}
			
			
			
			// Run the list of values query without a report id
			clientQueryModel.setReportId(null);
			
			OrbitQueryResult result = queryResultService.getQueryResult(clientQueryModel);
			
			// A successful run is recorded under the ListOfValues component code with null error
			// text.
			reportStatisticsService.recordReportRun(clientQueryModel, result, ReportStatsComponent.ListOfValues.getCode(), null);
			
			return new ExtDirectStoreResult(result.getRows());
		}

		catch (OrbitQueryExecutionException qee) {
			// The failure is recorded with its message and the failing query text, then wrapped in
			// a RuntimeException, so the store read ends in an error rather than an empty list.
			QueryResult result = new QueryResult(qee.getMessage());
			result.setQuery(qee.getQuery());
			reportStatisticsService.recordReportRun(clientQueryModel, result, ReportStatsComponent.ListOfValues.getCode(), null);
			throw new RuntimeException(qee.getMessage(), qee);
		} catch (Exception e) {
			// Any other exception is recorded with its toString as the error text and rethrown
			// unchanged.
			reportStatisticsService.recordReportRun(clientQueryModel, null, ReportStatsComponent.ListOfValues.getCode(), e.toString());
			throw e;
		}
	}

	/**
	 * Runs each non-null model, in argument order, through getQueryResult, so the list holds zero,
	 * one or two results. Errors raised while the query runs come back as error QueryResults
	 * rather than exceptions, because getQueryResult catches them.
	 */
	@ExtDirectMethod
	public List<QueryResult> getQueryResults(ClientQueryModel clientQueryModel, ClientQueryModel clientQueryModel1, HttpSession session) throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException {
		List<ClientQueryModel> clientQueryModels = new ArrayList<>();
		clientQueryModels.add(clientQueryModel);
		clientQueryModels.add(clientQueryModel1);
		List<QueryResult> results = new ArrayList<>();
		for (ClientQueryModel model : clientQueryModels) {
			if (model != null) {
				QueryResult result = getQueryResult(model, session);
				results.add(result);
			}
		}

		return results;
	}
	
	/**
	 * This method will get the query result based on the client user's report settings
	 * @param clientQueryModel --> It is set with the client reports' query model for reference
	 * @param session --> it is used to add the extra sessions' params
	 * @return QueryResult 
	 * @throws OrbitMetadataException
	 * @throws QueryExecutorCreationException
	 * @throws OrbitQueryExecutionException
	 * @throws DataSourceConnectionFailedException
	 */
	@ExtDirectMethod
	public QueryResult getQueryResult(ClientQueryModel clientQueryModel, HttpSession session) throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException {
		
		
		// Set session id
		if (clientQueryModel.getExtraParams() != null  && clientQueryModel.getExtraParams().size() > 0) {
			// Same per-session id handling as in getFilterResult: one random id per HTTP session,
			// added only when extra params are present.
			Long orbitSessionId = (Long)session.getAttribute("ORBITSESSIONID");
			if (orbitSessionId == null) {
				orbitSessionId = RandomUtil.generateRandomLongNumber();
				logger.debug("generated sessionid is {}", orbitSessionId);
				session.setAttribute("ORBITSESSIONID", orbitSessionId);
			}
			
			clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
		}
		
		
		// The audit run event is registered before any process or query work, so it is recorded
		// even when the query later fails.
		EventContext eventContext = new ReportExecutionAuditTranslator(
				clientQueryModel.getReportId(),
				AuditActionType.REPORT,
				"Front-End Run", 
				AuditChangeType.RUN).getContext();
		
		AuditEventBuilder builder = new AuditEventBuilder(eventContext);
		
		auditEventRegister.register(builder);
		
		// A process id marks a screenshot of a scheduled run. The model is flagged as scheduled
		// and its constraints and parameters are rewritten from the process's stored job data. If
		// no process exists for the id, the model runs as sent.
		if (clientQueryModel.getProcessId() != null) {
			logger.debug("Applying parameters on query model(For Screenshot). ProcessId=>{}", clientQueryModel.getProcessId());
			com.mivirel.reporting.domain.Process process = processService.findProcess(clientQueryModel.getProcessId());
			if (process != null) {
				clientQueryModel.setScheduledRun(true);
				OrbitProcess orbitProcess = process.getDetails();
				/**
				 * Set the schedule parameters to the report
				 */
				initializeReportParameters(orbitProcess, clientQueryModel);
				logger.debug("Parameters initialized successfully.");
			}
		}
		
		
		try {

			OrbitQueryResult result = queryResultService.getQueryResult(clientQueryModel);
			// i walks the result's column names in step with the selections, so the n-th
			// selection's display name is paired with the n-th result column. If the result has
			// fewer columns than there are selections, the index overflow is caught below and
			// returned as an error result.
			int i = 0;

			/**
			 * 
			 * Set the column names 
			 * 
			 */
			List<SortedMap<String, String>> columns = new ArrayList<>();
			List<ClientSelection> selections = clientQueryModel.getSelections();
			for (ClientSelection clientSelection : selections) {
				// The keys are ordered case-insensitively, so a lookup of Text or DATAINDEX finds
				// the same entries as text and dataIndex.
				SortedMap<String, String> columnMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				String columnName = result.getColumnNames()[i]; // FIXME need to format column name if its alias is given
				columnMap.put("text", clientSelection.getName());
				// For example, a selection named Revenue over result column COL1 gives {dataIndex:
				// COL1, text: Revenue}.
				columnMap.put("dataIndex", columnName);
				columns.add(columnMap);
				i++;
			}

			// Rows are passed by index together with the column descriptors and the executed query
			// text. The row-limit flag, total row count and data refresh date are copied from the
			// service result.
			QueryResult queryResult = new QueryResult(result.getRowsByIndex(), columns.toArray(new SortedMap[0]), result.getExecutedQuery());
			queryResult.setRowsLimited(result.isLimitedByMaxRows());
			queryResult.setRowCount(result.getRowCount());
			queryResult.setDataLastRefreshDate(result.getDataRefreshDate());
			return queryResult;

		} catch (OrbitQueryExecutionException qee) {
			// Execution failures are returned, not thrown, as a QueryResult that holds the message
			// and the failing query.
			QueryResult result = new QueryResult(qee.getMessage());
			result.setQuery(qee.getQuery());
			return result;
		} catch (Exception e) {
			// Any other error is logged and returned as a QueryResult that carries only the
			// message.
			logger.error("Error when building report query=>", e);
			return (new QueryResult(e.getMessage()));
		}
	}
	
	/**
	 * Rewrites the model for a scheduled-process screenshot in order. It prepends the saved
	 * report's logical model filters and their parameters, then appends the insight or dashboard
	 * report's value-type-3 constraints and parameters. It optionally swaps every value-type-3
	 * constraint for the stored dashboardConstraints, binds the stored reportParams to the
	 * value-type-3 constraints by position, and finally copies reportExtraParams under a fresh
	 * session id.
	 */
	private void initializeReportParameters(final OrbitProcess orbitProcess, ClientQueryModel clientQueryModel){
		/**
		 * Set the filter params
		 */
		Report orbitReport = (Report) metaObjectRepository.getOne(orbitProcess.getReportId());
		ClientReport report = metaObjectService.convertToClientReport(orbitReport);
		
		if (clientQueryModel != null) {
			// Each filter's condition is tagged with its parameter's name and value type 3. That
			// marks it as a parameter constraint, which the positional binding below can match.
			List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) report.getLogicalModelProperties().get("filters");
			if (logicalModelFilters != null) {
				List<ClientConstraint> lmFilters = new ArrayList<>();
				List<ClientParameter> lmParams = new ArrayList<>();
				
				for (LogicalModelFilter logicalModelFilter : logicalModelFilters){
					ClientConstraint lmFilter = logicalModelFilter.getCondition();
					lmFilter.setParameterName(logicalModelFilter.getParameter().getName());
					lmFilter.setValueType(3);
					lmFilters.add(logicalModelFilter.getCondition());
					lmParams.add(logicalModelFilter.getParameter());
				}
				if (CollectionUtils.isNotEmpty(lmFilters)) {
					// Add LogicalModel filters/parameters first in client query model, then others
					clientQueryModel.getConstraints().addAll(0, lmFilters);
					clientQueryModel.getParameters().addAll(0, lmParams);
				}
			}
			
			// An insight report id above zero takes precedence over the dashboard branch. Only the
			// report's value-type-3 constraints are appended, but all of its parameters are.
			if (orbitProcess.getInsightReportId() != null && orbitProcess.getInsightReportId() > 0) {
				// Add Insight constraints and params to the clientQueryModel
				for (ClientConstraint clientConstraint : report.getClientQueryModel().getConstraints()) {
					if (clientConstraint.getValueType() == 3) {
						clientQueryModel.getConstraints().add(clientConstraint);
					}
				}
				clientQueryModel.getParameters().addAll(report.getClientQueryModel().getParameters());
				
			} else if ("dashboard".equals(orbitProcess.getReportType())) {

				// Set the Dashboard constraints and parameters to the clientQueryModel

				final Report dashboardReport = (Report) metaObjectRepository.getOne(orbitProcess.getReportId());
				// Loads the process's report again and, as in the insight branch, appends its
				// value-type-3 constraints and all of its parameters.
				ClientReport dashboardclientReport = metaObjectService.convertToClientReport(dashboardReport);
				ClientQueryModel dashboardQueryModel = dashboardclientReport.getClientQueryModel();
				for (final ClientConstraint clientConstraint : dashboardQueryModel.getConstraints()) {
					if (clientConstraint.getValueType() == 3) {
						clientQueryModel.getConstraints().add(clientConstraint);
					}
				}
				clientQueryModel.getParameters().addAll(dashboardQueryModel.getParameters());

			}
		}

		logger.info("Report Parameters");
		logger.info("*******************************************");


		int paramIndex = 0; // Parameter Index
		// One map per parameter constraint, read in list order; when this is null, no values are
		// bound.
		List<HashMap<String, Object>> reportParams = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");

		/** This if condition is to handle the process run screenshot for dashboard component report */
		List<ClientConstraint> dashboardConstraints = (List<ClientConstraint>) orbitProcess.getJobParams().get("dashboardConstraints");
		// When the process stored dashboardConstraints, every value-type-3 constraint gathered so
		// far is dropped and the stored ones are appended in their place, so the binding below
		// targets them.
		if (CollectionUtils.isNotEmpty(dashboardConstraints)) {

			// Remove the default constraints and add the parameterized constraints from the Process's JobData
			List<ClientConstraint> constraints = clientQueryModel.getConstraints();
			// Removing through the iterator lets the list shrink during the scan without a
			// ConcurrentModificationException.
			Iterator<ClientConstraint> iterator = constraints.iterator();
			while (iterator.hasNext()) {
				final ClientConstraint clientConstraint = iterator.next();
				if (clientConstraint.getValueType() == 3) {
					iterator.remove();
				}
			}
			clientQueryModel.getConstraints().addAll(dashboardConstraints);
		}

		// Binding needs both stored params and at least one constraint; otherwise every constraint
		// keeps the values it already has.
		if (reportParams != null && clientQueryModel.getConstraints().size() > 0) {

			for (HashMap<String, Object> hashMap : reportParams) {

				Iterator it = hashMap.entrySet().iterator();

				// Find the parameter constraint at position paramIndex among the parameter constraints
				ClientConstraint constraint = null;
				int n = 0;

				// Counts only value-type-3 constraints. With paramIndex 1 and constraints typed
				// [3, 1, 3], n becomes 1 after the first constraint, the second is skipped, and
				// the third is chosen.
				for (int k = 0; k < clientQueryModel.getConstraints().size(); k++) {

					ClientConstraint c = clientQueryModel.getConstraints().get(k);

					if (c.getValueType() == 3) {

						if (n == paramIndex) {

							constraint = clientQueryModel.getConstraints().get(k);

							break;

						} else {
							n++;
						}
					}
				}

				// Skip this parameter if no matching constraint was found
				if (constraint == null) {
					// paramIndex stays put on a skip. The constraint list does not change inside
					// this loop, so every later entry is skipped as well.
					continue;
				}

				Object value = null;
				List<Object> values = null;
				String operator = null;
				Map.Entry param;
				// Extract the parameter map from JobParams
				while (it.hasNext()) {
					param = (Map.Entry) it.next();

					if ("operator".equals(param.getKey())) {
						operator = (String) param.getValue();
					}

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

				// value and values are overwritten on each bound constraint, so one that is absent
				// from the map becomes null. The operator is kept unless a non-blank one was
				// supplied.
				constraint.setValue(value);

				constraint.setValues(values);

				if (StringUtils.isNotBlank(operator)) {
					constraint.setOperator(operator);
				}

				// Advances only after a successful binding, so the n-th reportParams entry fills
				// the n-th parameter constraint.
				paramIndex++;

			}
		}

		Long orbitSessionId;
		// get Existing sql params from job params
		Map<String, Object> reportExtraParams = (Map<String, Object>) orbitProcess.getJobParams().get("reportExtraParams");
		// Stored extra params get a newly generated ORBITSESSIONID rather than the HTTP session's
		// one. The stored entries are copied after it, so a stored ORBITSESSIONID key would
		// replace the new id.
		if (reportExtraParams != null && reportExtraParams.size() > 0) {

			orbitSessionId = RandomUtil.generateRandomLongNumber();
			logger.debug("generated sessionid is {}", orbitSessionId);
			clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
			Iterator it = reportExtraParams.entrySet().iterator();
			Map.Entry param; logger.debug("Extra Parameters***********");
			while (it.hasNext()) {
				param = (Map.Entry) it.next();
				clientQueryModel.getExtraParams().put((String) param.getKey(), param.getValue());
				logger.info(param.getKey() + " = " + param.getValue());
			}
		}

		logger.info("*******************************************");
	}
	
	/**
	 * This method is used to get the display query
	 * @param clientQueryModel
	 * @throws Exception
	 * @returns String.
	 */
	@ExtDirectMethod
	public String getDisplayQuery(ClientQueryModel clientQueryModel) throws Exception {
		return queryResultService.getDisplayQuery(clientQueryModel);
	}
	
	/**
	 * This method is to build the exact query with parameters
	 * @param clientQueryModel
	 * @throws Exception
	 * @return String
	 */
	@ExtDirectMethod
	public String getExactQuery(ClientQueryModel clientQueryModel) throws Exception {
		return queryResultService.getExactQuery(clientQueryModel);
	}


	/**
	 * Method to evaluate the formula which are parameterized
	 * @param businessObjectId
	 * @param reportColumnFormula
	 * @param params
	 * @throws OrbitMetadataException 
	 * @throws MetaObjectNotFoundException 
	 */

	@ExtDirectMethod
	public String evaluateFormula(Long businessObjectId, String reportColumnFormula, HashMap<String, Object> params) throws MetaObjectNotFoundException, OrbitMetadataException{

		// Passes the business object id, formula text and parameter map to QueryResultService
		// unchanged.
		return queryResultService.evaluateFormula(businessObjectId, reportColumnFormula, params);
	}

}
