/*
 * Runs saved reports on demand or as export jobs. Each entry point loads a report definition by
 * id, converts it to a client report and copies request parameters into the matching constraints
 * of its query model. The three public getters then run that model at once through the query
 * handler and differ only in the shape of what they return. submitReport instead packs the model
 * into a process description that the process service runs immediately. A null report id yields
 * null, and the caught failures are logged and also yield null.
 */
package com.mivirel.reporting.services.wrap;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.ReportRequestDto;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleInfo;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.web.controllers.QueryResultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReportProcessingRESTService {
	private static final String VALUES = "values";
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	@Autowired
	private ProcessService processService;
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	@Autowired
	private TemplateRepository templateRepository;
	@Autowired
	private MetaObjectService metaObjectService;
	@Autowired
	private QueryResultHandler queryResultHandler;
	@Autowired
	private ObjectMapper mapper;

	/**
	 * Returns the whole QueryResult; the two variants below return only its data, either as the
	 * object itself or serialized to a JSON string.
	 */
	public Object getReportResult(ReportRequestDto reportdto, HttpSession session) {
		return getReportResult(reportdto, false, false, session);
	}

	public Object getReportResultinSortedMap(ReportRequestDto reportdto, HttpSession session) {
		return getReportResult(reportdto, false, true, session);
	}

	public Object getReportResultinJSON(ReportRequestDto reportdto, HttpSession session) {
		return getReportResult(reportdto, true, false, session);
	}

	public Object getProcessDetails(Long processId) {
		return processService.getAllProcesseOutputs(processId);
	}

	/**
	 * Binds parameters to constraints by the constraint's client selection name, then runs the
	 * query. isJson is tested before isMap, so JSON output wins if both flags were set.
	 */
	private Object getReportResult(ReportRequestDto reportdto, boolean isJson, boolean isMap, HttpSession session) {
		Long reportId = reportdto.getReportId();
		logger.debug("reportId=>{}", reportId);

		if (reportId != null) {

			Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
			logger.info("Report definition is loaded. Report Name=>{}, Widget Type=>{}", orbitReport.getDefaultLocaleName(), orbitReport.getWidgetType());

			ClientReport report = metaObjectService.convertToClientReport(orbitReport);

			ClientQueryModel clientQueryModel = report.getClientQueryModel();

			// A failure while binding parameters, such as a ClassCastException from a non-string
			// name or a non-list values entry, is only logged. The query below still runs with
			// whatever constraints were set before the failure.
			try {

				if (reportdto.getParameters() != null) {
					List<Map<String, Object>> parameters = reportdto.getParameters();
					for (Map<String, Object> param : parameters) {
						String paramKey = (String) param.get("name");
						List<Object> paramValues = (List<Object>) param.get(VALUES);
						// A parameter is skipped unless it has a non-empty name and at least one
						// value; for example {name: region, values: []} leaves every constraint
						// unchanged.
						if (StringUtils.isNoneEmpty(paramKey) && paramValues != null && !paramValues.isEmpty()) {
							int pos = 0;
							// pos tracks the index of the current constraint so the same element
							// can be updated through the list. The break means only the first
							// constraint with a matching name receives the value.
							for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
								if (paramKey.equals(constraint.getClientSelection().getName())) {
									// One value is stored as a scalar and several as a list:
									// values ["EU"] calls setValue("EU"), while values ["EU","US"]
									// calls setValues with both.
									if (paramValues.size() == 1) {
										clientQueryModel.getConstraints().get(pos).setValue(paramValues.get(0));
									} else {
										clientQueryModel.getConstraints().get(pos).setValues(paramValues);
									}
									break;
								}
								
								pos++;
							}
						}
					}
				}

			} catch (Exception e) {
				logger.error("Error occurred at Exception", e);

			}

			try {
				// Each run stores a fresh random number under ORBITSESSIONID in the session before
				// querying; without a session the query runs without it.
				if(session!=null)
					session.setAttribute("ORBITSESSIONID", RandomUtil.generateRandomLongNumber());
				
				QueryResult result = queryResultHandler.getQueryResult(clientQueryModel, session);
				// The JSON branch serializes only result.getData(), not the whole QueryResult, and
				// a serialization failure is logged and gives null.
				if (isJson) {
					return mapper.writeValueAsString(result.getData());
				} else if (!isMap) {
					return result;
				}

				return result.getData();
			} catch (OrbitMetadataException e) {
				logger.error("Error occurred at OrbitMetadataException", e);
			} catch (QueryExecutorCreationException e) {
				logger.error("Error occurred at QueryExecutorCreationException", e);
			} catch (OrbitQueryExecutionException e) {
				logger.error("Error occurred at OrbitQueryExecutionException", e);
			} catch (DataSourceConnectionFailedException e) {
				logger.error("Error occurred at DataSourceConnectionFailedException", e);
			} catch (JsonProcessingException e) {
				logger.error("Error occurred at JsonProcessingException", e);
			}
		}

		// Reached when reportId is null or when one of the caught query or serialization
		// exceptions occurred.
		return null;
	}

	/**
	 * Queues an export of the report instead of running it inline. Unlike getReportResult, it
	 * matches parameters to constraints by parameter name. Every exception after the report is
	 * converted, including template lookup and job submission, is logged and turns into null.
	 */
	public Object submitReport(ReportRequestDto reportdto) {
		Long reportId = reportdto.getReportId();
		logger.debug("reportId=>{}", reportId);

		if (reportId != null) {
			Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
			logger.info("Report definition is loaded. Report Name=>{}, Widget Type=>{}", orbitReport.getDefaultLocaleName(), orbitReport.getWidgetType());

			ClientReport report = metaObjectService.convertToClientReport(orbitReport);
			ClientQueryModel clientQueryModel = report.getClientQueryModel();
			// The name set here is read back from the model below to name the job and its
			// description.
			clientQueryModel.setReportName(report.getName());

			try {
				if (reportdto.getParameters() != null) {
					List<Map<String, Object>> parameters = reportdto.getParameters();
					for (Map<String, Object> param : parameters) {
						String paramKey = (String) param.get("name");
						List<Object> paramValues = (List<Object>) param.get(VALUES);
						if (StringUtils.isNoneEmpty(paramKey) && paramValues != null && !paramValues.isEmpty()) {
							int pos = 0;
							for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
								if (paramKey.equals(constraint.getParameterName())) {
									if (paramValues.size() == 1) {
										clientQueryModel.getConstraints().get(pos).setValue(paramValues.get(0));
									} else {
										clientQueryModel.getConstraints().get(pos).setValues(paramValues);
									}
									break;
								}
								
								pos++;
							}
						}
					}
				}
				
				
				// -1 stands for no template when the request gives no template code;
				// createOrbitProcess applies the same default to a null id.
				Long templateId = -1L;
				
				if(StringUtils.isNotEmpty(reportdto.getTemplateCode())) {
					Template template = templateRepository.findByCode(reportdto.getTemplateCode());
					templateId = template.getId(); 
				}
				
				// Output type defaults to XLSX and is upper-cased before use, so "pdf" becomes PDF
				// and the job description reads, for example, Sales(Export:PDF).
				String outputType = StringUtils.isEmpty(reportdto.getOutputType())?"XLSX":reportdto.getOutputType(); 
				

				OrbitProcess orbitProcess = createOrbitProcess(reportId, clientQueryModel.getReportName(), clientQueryModel, outputType.toUpperCase(),templateId);
				

				// The process service starts the job, and its return value is passed back to the
				// caller unchanged.
				return processService.executeProcessJob(orbitProcess);

			} catch (Exception e) {
				logger.error("Error occurred at Exception", e);
			}
		}

		return null;
	}

	/**
	 * Builds an export job for ReportRunJob. reportParams holds one map per collected constraint,
	 * with value, values, display copies of both and a name. The schedule runs at once with no
	 * completion notice and has a single output of the requested type and template.
	 */
	@SuppressWarnings("unchecked")
	private OrbitProcess createOrbitProcess(Long reportId, String reportName, ClientQueryModel clientQueryModel, String outputType, Long templateId) {
		OrbitProcess orbitProcess = new OrbitProcess();
		orbitProcess.setReportId(reportId);
		orbitProcess.setExportJob(true);
		HashMap<String, Object> jobParams = new HashMap<>();
		List<HashMap<String, Object>> reportParams = new ArrayList<>();
		if (clientQueryModel != null) {
			jobParams.put("reportExtraParams", clientQueryModel.getExtraParams());
			// collect every constraint of value type 3 as a report parameter
			for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
				if (constraint.getValueType() == 3) {
					HashMap<String, Object> paramsMap = new HashMap<>();
					paramsMap.put("value", constraint.getValue());
					paramsMap.put("values", constraint.getValues());
					paramsMap.put("displayValue", constraint.getValue());
					paramsMap.put("displayValues", constraint.getValues());
					// The name falls back to the client selection name when the constraint has no
					// parameter name.
					paramsMap.put("name", (constraint.getParameterName() != null) ? constraint.getParameterName() : constraint.getClientSelection().getName());
					reportParams.add(paramsMap);
				}
			}

			// Dashboard reports also carry their full constraint list under dashboardConstraints.
			if ("dashboard".equals(clientQueryModel.getReportType())) {
				jobParams.put("clientQueryModel", null);
				jobParams.put("dashboardConstraints", clientQueryModel.getConstraints());
			}
		}
		orbitProcess.setJobParams(new HashMap<String, Object>());
		orbitProcess.getJobParams().put("reportParams", reportParams);
		jobParams.put("reportParams", reportParams);
		jobParams.put("clientQueryModel", clientQueryModel);
		// The job's parameters end up as this map: reportParams and clientQueryModel, plus
		// reportExtraParams when a model was given and dashboardConstraints for dashboards.
		orbitProcess.setJobParams(jobParams);
		orbitProcess.setJobName(reportName);
		// For report Sales and type XLSX the description is Sales(Export:XLSX), and the output
		// below is named Exporting Report(XLSX).
		orbitProcess.setDescription(reportName + "(Export:" + outputType + ")");
		// The job class is named by a string, so renaming or moving that class means changing this
		// literal too.
		orbitProcess.setJobClass("com.mivirel.reporting.job.ReportRunJob");

		ScheduleInfo scheduleInfo = new ScheduleInfo();
		scheduleInfo.setRunImmediately(true);
		scheduleInfo.setSendRequestCompleteNotification(false);
		orbitProcess.setScheduleInfo(scheduleInfo);

		ScheduleOutput output = new ScheduleOutput();
		output.setOutputType(outputType);
		output.setTemplateId((templateId!=null)?templateId:-1L);
		output.setName("Exporting Report" + "(" + outputType + ")");
		orbitProcess.getOutputs().add(output);

		return orbitProcess;
	}
}
