/*
 * Runs one scheduled report process as a Quartz job: it marks the process running, loads the
 * report definition and produces each schedule output, either writing files in this job or
 * submitting child output jobs, then queues email or FTP delivery jobs for the finished files.
 * Operational, publisher and script reports go through a per-output loop. Dashboards go through
 * the dashboard service. Other widget types capture an image of a snapshot page under a temporary
 * access token. The generate methods write their target path and type onto the persisted Process
 * before writing, and applyDeliveries reloads that record to find the file it attaches.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientParameter;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.LogicalModelFilter;
import com.mivirel.reporting.export.grapecity.ExcelGrouping;
import com.mivirel.reporting.export.grapecity.TemplateVariableType;
import com.mivirel.reporting.metadata.FileNameModel;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.publisher.model.ColumnModel;
import com.mivirel.reporting.publisher.model.ImageModel;
import com.mivirel.reporting.publisher.model.PublishModel;
import com.mivirel.reporting.publisher.model.TableModel;
import com.mivirel.reporting.publisher.service.PublisherService;
import com.mivirel.reporting.publisher.service.TemplateEngineService;
import com.mivirel.reporting.publisher.service.YargPublisherService;
import com.mivirel.reporting.remote.services.PublisherProxy;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.OutputDelivery;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.DashboardService;
import com.mivirel.reporting.services.DocumentBurstingService;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.RandomUtil;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.util.FileNameUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component, so the autowired services below are injected. executeJob overrides the hook of
 * OrbitInterruptableQuartzJob, and the inherited scheduleJob queues each follow-up job and returns
 * its trigger key.
 */
@Component
public class ReportRunJob extends OrbitInterruptableQuartzJob {
	private final Logger logger = LoggerFactory.getLogger(ReportRunJob.class);
	/**
	 * Key inside the widgetProperties map. When its value is Boolean.TRUE, the template and Excel
	 * writers clear the aggregation of every selection in the query model.
	 */
	private static final String DETAIL = "detail";
	/**
	 * Key in the query model's properties map that holds a nested map of widget settings. It is
	 * read for the detail flag and, in generateXlsxOutput, for openViewMode.
	 */
	private static final String WIDGET_PROPERTIES = "widgetProperties";
	private static final String ANALYSIS = "analysis";
	/**
	 * Job-params key for a caller-supplied query model. When present, that model replaces the one
	 * converted from the report, and submitOutputJob uses the same key in each child job's data
	 * map.
	 */
	protected static final String CLIENT_QUERY_MODEL = "clientQueryModel";
	/**
	 * Extra-param key that receives a freshly generated random number each time a model with
	 * non-empty extra params is prepared. It overwrites any earlier value.
	 */
	private static final String ORBIT_SESSION_ID = "ORBITSESSIONID";
	public static final String REPORT_ID_PARAM = "reprotId";
	/**
	 * Same string as the job-params key from which initializeReportParameters reads its list of
	 * positional parameter maps.
	 */
	public static final String REPORT_PARAMS_KEY = "reportParams";
	public static final String OUTPUT_FILE_LOCATION = "reprotId";
	protected static final String ERROR_WHEN_DELIVERING_OUTPUTS_FOR_THE_OUTPUT = "Error when delivering outputs for the output=>{}";
	private static final String OUTPUT_FILE_PATH_IS_UPDATED_TO = "Output file path is updated to =>{}";
	private static final String GENERATED_SESSIONID_IS = "generated sessionid is {}";
	private static final String FAILED_TO_CREATE_JSON_FILE = "Failed to create JSON file.";
	protected static final String SENDING_FAILURE_NOTIFICATION_MAIL = "Sending failure notification mail.";

	@Autowired
	private UserService userService;
	@Autowired
	private MetaObjectService metaObjectService;
	@Autowired
	private MetaObjectRepository metaObjectRepository;
	@Autowired
	private ProcessService processService;
	@Autowired
	private ReportingProperties reportingProperties;
	@Autowired
	private QueryResultService queryResultService;
	@Autowired
	private TemplateEngineService templateEngineService;
	@Autowired
	private TemplateRepository templateRepository;
	@Autowired
	private YargPublisherService yargPublisherService;
	@Autowired
	private AccessTokenRepository accessTokenRepository;
	/**
	 * May be null, and every use checks for that. When it reports a complex Excel layout for the
	 * process, it writes the workbook itself and its return value becomes the success flag.
	 */
	@Autowired
	private ExcelGrouping excelGrouping;

	@Autowired
	private DashboardService dashboardService;
	@Autowired
	private DocumentBurstingService documentBurstingService;
	@Autowired
	private PublisherService publisherService;
	/**
	 * Renders template-based outputs in generateOrbitTemplateOutput when no complex Excel layout
	 * applies.
	 */
	@Autowired
	private PublisherProxy publisherProxy;

	/**
	 * Drives the whole run and throws JobExecutionException when a required output cannot be
	 * generated. Delivery failures in the inline paths are logged instead. The process is saved as
	 * running, with its log path, before any report work starts.
	 */
	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		// The process id must be present in the merged job and trigger data, because every record
		// created below hangs off it.
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started ReportRunJob. Job key=>{} and processId=>{}", context.getJobDetail().getKey(), processId);

		// Returns the process entity. Its details hold the schedule information, the outputs list
		// and the job params used throughout.
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		OrbitProcess orbitProcess = process.getDetails();
		logger.info("Job status changed to RUNNING.");
		// No separator is added here, so the configured log location must end with one. For
		// location logs/ and process 42 the path is logs/42.log.
		String logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
		process.setLogFilePath(logFilePath);
		// Reassigned because the saved instance is the one that the generate methods later update
		// and save again.
		process = processService.saveOrbitProcess(process);
		logger.info("Log file path is updated to =>{}", logFilePath);

		Long reportId = orbitProcess.getReportId();
		logger.info("reportId=>{}", reportId);
		// A positive insight report id replaces the report id, both for loading the definition and
		// for the snapshot token. The loaded report's parent meta object is then treated as the
		// base report, and its parameter constraints are merged in.
		if (orbitProcess.getInsightReportId() != null && orbitProcess.getInsightReportId() > 0) {
			reportId = orbitProcess.getInsightReportId();
			logger.info("insightReportId=>{}", reportId);
		}
		logger.info("serverUrl=>{}", reportingProperties.getLocalUrl());
		MetaObject metaObject = metaObjectRepository.getOne(reportId);
		if (metaObject == null) {
			throw new IllegalStateException("Scheduled report not found!");
		}
		// The cast fails with ClassCastException for any meta object that is not a Report.
		Report orbitReport = (Report) metaObject;
		logger.info("Report definition is loaded. Report Name=>{}, Widget Type=>{}", orbitReport.getDefaultLocaleName(),
				orbitReport.getWidgetType());

		// This same list is iterated, extended and size-checked below. Its size decides whether
		// each output is generated inline (exactly one output) or handed to a child job.
		List<ScheduleOutput> outputs = orbitProcess.getOutputs();
		// Matches the oper, pub and script widget types, ignoring case. This branch ends with a
		// return, so only other widget types, dashboards included, reach the token-based code
		// after it.
		if (!orbitReport.getWidgetType().equalsIgnoreCase("dashboard") && (
				orbitReport.getWidgetType().equalsIgnoreCase("oper") || orbitReport.getWidgetType()
						.equalsIgnoreCase("pub") || orbitReport.getWidgetType().equalsIgnoreCase("script"))) {
			ClientReport report = metaObjectService.convertToClientReport(orbitReport);
			ClientQueryModel clientQueryModel = report.getClientQueryModel();
			clientQueryModel.setProcessId(processId);
			// Saved before a job-supplied model may replace this one, so that the replacement
			// still gets the report's type.
			String reportType = clientQueryModel.getReportType();

			// Constraints with value type 3 are the ones that initializeReportParameters pairs
			// with parameters by position. The base report's value type 3 constraints are appended
			// together with all of its parameters, so the insight model also carries the base
			// report's parameter bindings.
			if (orbitProcess.getInsightReportId() != null && orbitProcess.getInsightReportId() > 0
					&& orbitReport.getParentMetaObject() != null) {
				ClientReport baseReport = metaObjectService.convertToClientReport((Report) orbitReport
						.getParentMetaObject());
				for (ClientConstraint clientConstraint : baseReport.getClientQueryModel().getConstraints()) {
					if (clientConstraint.getValueType() == 3) {
						clientQueryModel.getConstraints().add(clientConstraint);
					}
				}
				clientQueryModel.getParameters().addAll(baseReport.getClientQueryModel().getParameters());
			}

			// A job-supplied model replaces the converted one outright. Only the saved reportType
			// is copied onto it.
			if (orbitProcess.getJobParams().get("clientQueryModel") != null) {
				clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams().get("clientQueryModel");
				clientQueryModel.setReportType(reportType);
				if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams().size() > 0) {
					// Each model with extra params gets a new random session number under
					// ORBITSESSIONID, replacing any value already there.
					Long orbitSessionId = RandomUtil.generateRandomLongNumber();
					logger.info("generated sessionid is {}", orbitSessionId);
					clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
				}
			} else {
				// Otherwise, parameter values come from the job's reportParams list and are bound
				// by position.
				initializeReportParameters(orbitProcess, clientQueryModel, report);
			}
			// Applied to whichever model is now in use. This overwrites any properties, band and
			// name that a job-supplied model carried.
			clientQueryModel.setScheduledRun(true);
			clientQueryModel.setProperties(report.getProperties());
			clientQueryModel.setPublisherBand(report.getPublisherBand());
			clientQueryModel.setReportName(report.getName());

			logger.info("Processing operational report.");
			// PDF/RTF/HTML outputs without a template are rendered from a generated XML file
			boolean flag = false;
			boolean xmlNeeded = false;
			// flag marks an explicit XML output; xmlNeeded marks an untemplated PDF, RTF or HTML
			// output without a delivery plan. For outputs [PDF, CSV], flag stays false and
			// xmlNeeded becomes true, so an XML output is added. For [XML, PDF] or [PDF, XML],
			// nothing is added.
			for (ScheduleOutput scheduleOutput : outputs) {
				if (scheduleOutput.getDeliveryPlanId() == null && (scheduleOutput.getTemplateId() <= 0
						&& ("XML".equals(scheduleOutput.getOutputType()) || "PDF".equals(
								scheduleOutput.getOutputType()) || "RTF".equals(scheduleOutput.getOutputType())
								|| "HTML".equals(scheduleOutput.getOutputType())))) {
					if ("XML".equals(scheduleOutput.getOutputType())) {
						flag = true;
						break;
					}
					xmlNeeded = true;
				}
			}
			if (!flag && xmlNeeded) {
				// Inserted at index 0 so the XML is written before any other output in the loop
				// below, and its success unlocks the PDF/RTF/HTML pass afterwards. It also raises
				// the list size, so a lone PDF schedule becomes two outputs and takes the
				// multi-output paths.
				ScheduleOutput output = new ScheduleOutput();
				output.setOutputType("XML");
				output.setName("XML generation");
				output.setTemplateId(-1L);
				output.setTemplateType("XSLFO");
				outputs.add(0, output);
			}
			boolean isXmlGenerated = false;
			// Dispatch order is: delivery plan first, then a positive template id, then the first
			// XML output, then every other type by name. Untemplated PDF, RTF, HTML and IMAGE
			// outputs match no branch here and are left to the later pass.
			for (ScheduleOutput scheduleOutput : outputs) {
				// The shared model's output type is set per output, because the writers and child
				// jobs read it from the model.
				clientQueryModel.setOutputType(scheduleOutput.getOutputType());
				if (scheduleOutput.getDeliveryPlanId() != null) {
					this.documentBurstingService.splitAndGenerate(report, scheduleOutput, processId, orbitProcess);
				} else if (scheduleOutput.getTemplateId() > 0) {
					// The template's type is copied onto the output. Only ORBIT templates are
					// generated here; outputs with other template types are skipped.
					Template template = this.templateRepository.getOne(scheduleOutput.getTemplateId());
					scheduleOutput.setTemplateType(template.getType());
					if ("ORBIT".equals(template.getType())) {
						// With a single output, the file is produced and delivered inline in this
						// job. With several outputs, each one goes to its own output job.
						if (outputs.size() == 1) {
							if (scheduleOutput.getDeliveryPlanId() != null) {
								this.documentBurstingService.splitAndGenerate(report, scheduleOutput, processId,
										orbitProcess);
							} else {
								// A false result aborts the whole run with JobExecutionException.
								// The failure notification is only logged here.
								boolean outputGenerated = generateOrbitTemplateOutput(null, processId, process,
										clientQueryModel, scheduleOutput);
								if (!outputGenerated) {
									if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
										logger.info("Sending failure notification mail.");
									}
									throw new JobExecutionException(
											"Failed to create " + scheduleOutput.getOutputType() + " output.");
								}
								try {
									// Deliveries run only when the stored process type equals the
									// output type. generateOrbitTemplateOutput stores the
									// uppercased file extension, which for pivot-grid reports is
									// XLSM rather than the output type.
									if (process.getOutputType().equals(scheduleOutput.getOutputType())) {
										applyDeliveries(context, orbitProcess, process, scheduleOutput);
									}
								} catch (Exception e) {
									// Delivery errors are logged and swallowed, so a file that was
									// already generated does not fail the run.
									logger.info("Error when delivering outputs for the output=>{}",
											scheduleOutput.getOutputFilePath());
								}
							}
						} else {
							submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput,
									clientQueryModel, null);
						}
					}
				} else if (!isXmlGenerated && "XML".equals(scheduleOutput.getOutputType())) {
					isXmlGenerated = generateXmlOutput(processId, process, clientQueryModel);
					if (!isXmlGenerated) {
						if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
							logger.info("Sending failure notification mail.");
						}
						throw new JobExecutionException("Failed to create XML file.");
					}
					try {
						if (process.getOutputType().equals(scheduleOutput.getOutputType())) {
							applyDeliveries(context, orbitProcess, process, scheduleOutput);
						}
					} catch (Exception e) {
						logger.info("Error when delivering outputs for the output=>{}",
								scheduleOutput.getOutputFilePath());
					}
				} else {
					// Everything except CSV and TEXT is routed by type inside this block. CSV and
					// TEXT fall through to the delimiter handling further down.
					if (!("CSV".equals(scheduleOutput.getOutputType()) || "TEXT".equals(
							scheduleOutput.getOutputType()))) {
						// Only Excel outputs with template id exactly -1 use the plain Excel
						// writer. A lone one is written and delivered inline; otherwise a child
						// job is submitted, and continue skips the rest of the loop body.
						if (scheduleOutput.getTemplateId().longValue() == -1L
								&& ("XLSX".equals(scheduleOutput.getOutputType()) || "XLS".equals(
								scheduleOutput.getOutputType()))) {
							clientQueryModel.setReportName(report.getName());
							if (outputs.size() == 1) {
								boolean excelSuccess = generateXlsxOutput(processId, process, clientQueryModel);
								if (!excelSuccess) {
									if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
										logger.info("Sending failure notification mail.");
									}
									throw new JobExecutionException("Failed to create Excel file.");
								}
								try {
									applyDeliveries(context, orbitProcess, process, scheduleOutput);
								} catch (Exception e) {
									logger.info("Error when delivering outputs for the output=>{}",
											scheduleOutput.getOutputFilePath());
								}
								continue;
							}
							logger.info("Submitting EXCEL output program.");
							submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput,
									clientQueryModel, null);
							logger.info("EXCEL output program submitted successfully.");
							continue;
						}

						// TABULAR outputs are written as JSON by generateJSONOutput.
						if ("TABULAR".equals(scheduleOutput.getOutputType())) {

							// Re-reads the job-supplied model into the shared variable, so later
							// iterations also use it, and gives it a new session number. Only the
							// report properties are reapplied below.
							if (orbitProcess.getJobParams().get("clientQueryModel") != null) {
								clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams()
										.get("clientQueryModel");

								if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams()
										.size() > 0) {
									Long orbitSessionId = RandomUtil.generateRandomLongNumber();
									logger.info("generated sessionid is {}", orbitSessionId);
									clientQueryModel.getExtraParams().put("ORBITSESSIONID", orbitSessionId);
								}
							}

							clientQueryModel.setProperties(report.getProperties());
							if (outputs.size() == 1) {
								boolean isJSONGenerated = generateJSONOutput(processId, process, clientQueryModel);
								if (!isJSONGenerated) {
									if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
										logger.info("Sending failure notification mail.");
									}
									throw new JobExecutionException(FAILED_TO_CREATE_JSON_FILE);
								}
								try {
									applyDeliveries(context, orbitProcess, process, scheduleOutput);
								} catch (Exception e) {
									logger.info("Error when delivering outputs for the output=>{}",
											scheduleOutput.getOutputFilePath());
								}
							} else {
								logger.info("Submitting JSON output program.");
								submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput,
										clientQueryModel, null);
								logger.info("JSON output program submitted successfully.");
							}
						} else if ("EE".equals(scheduleOutput.getOutputType()) || "EE_CSV".equals(
								scheduleOutput.getOutputType())) {
							// EE writes HTML and EE_CSV writes CSV, both through
							// generateOutputForExcelEdge. Without a job-supplied model, parameters
							// are bound again from reportParams.
							if (orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL) != null) {
								clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams()
										.get(CLIENT_QUERY_MODEL);

								if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams()
										.size() > 0) {
									Long orbitSessionId = RandomUtil.generateRandomLongNumber();
									logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
									clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
								}
							} else {
								initializeReportParameters(orbitProcess, clientQueryModel, report);
							}
							clientQueryModel.setProperties(report.getProperties());
							if (outputs.size() == 1) {
								boolean isJSONGenerated = generateOutputForExcelEdge(processId, queryResultService,
										process, clientQueryModel, scheduleOutput.getOutputType());
								if (!isJSONGenerated) {
									if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
										logger.info("Sending failure notification mail.");
									}
									throw new JobExecutionException("Failed to create html file.");
								}
							} else {
								logger.info("Submitting html output program.");
								submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput,
										clientQueryModel, null);
								logger.info("html output program submitted successfully.");
							}

						}

					} else if (outputs.size() == 1) {
						// A lone CSV or TEXT output is written inline; otherwise a child output
						// job is submitted. The delimiter defaults to a comma. The two-character
						// text \t selects a real tab, and any other value contributes its first
						// character, so ;| gives ;.
						char delimiter = ',';
						if (StringUtils.isNotBlank(scheduleOutput.getDelimiter())) {
							if (scheduleOutput.getDelimiter().equalsIgnoreCase("\\t")) {
								delimiter = '\t';
							} else {
								delimiter = scheduleOutput.getDelimiter().charAt(0);
							}
						}
						// Quote and escape both default to a double quote. A suppress flag passes
						// the NUL character instead, and a configured string contributes its first
						// character.
						char quoteChar = '"';
						if (scheduleOutput.isSuppressQuoteCharacter()) {
							quoteChar = '\0';
						} else if (StringUtils.isNotBlank(scheduleOutput.getQuoteCharacter())) {
							quoteChar = scheduleOutput.getQuoteCharacter().charAt(0);
						}
						char escapeChar = '"';
						if (scheduleOutput.isSuppressEscapeCharacter()) {
							escapeChar = '\0';
						} else if (StringUtils.isNotBlank(scheduleOutput.getEscapeCharacter())) {
							escapeChar = scheduleOutput.getEscapeCharacter().charAt(0);
						}
						boolean csvSuccess = generateCsvOutput(processId, process, clientQueryModel,
								scheduleOutput.getOutputType(), delimiter, quoteChar, escapeChar);
						if (!csvSuccess) {
							if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
								logger.info("Sending failure notification mail.");
							}
							throw new JobExecutionException("Failed to create CSV file.");
						}
						try {
							applyDeliveries(context, orbitProcess, process, scheduleOutput);
						} catch (Exception e) {
							logger.info("Error when delivering outputs for the output=>{}",
									scheduleOutput.getOutputFilePath());
						}
					} else {
						logger.info("Submitting CSV output program.");
						submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput,
								clientQueryModel, null);
						logger.info("CSV output program submitted successfully.");
					}
				}
			}

			// Second pass: untemplated PDF, RTF and HTML outputs are produced only after XML was
			// generated above. Any XML failure would already have ended the run with an exception.
			for (ScheduleOutput scheduleOutput : outputs) {
				clientQueryModel.setOutputType(scheduleOutput.getOutputType());
				if (scheduleOutput.getTemplateId() <= 0 && (isXmlGenerated && ("PDF".equals(
						scheduleOutput.getOutputType()) || "RTF".equals(scheduleOutput.getOutputType())
						|| "HTML".equals(scheduleOutput.getOutputType())))) {
					if (scheduleOutput.getTemplateId() != null && scheduleOutput.getTemplateId() > 0) {

						submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput, null, null);
					} else {
						this.logger.debug("{} output is generating with default template.",
								scheduleOutput.getOutputType());
						// The default-template path builds a publish model from the report for the
						// current tenant. That model goes to a child job as the table model, with
						// no query model.
						PublishModel tableModel = this.dashboardService.getReportModel(report, processId, orbitProcess,
								SecurityUtils.getUserTenant().getName());
						tableModel.setBusinessUnitName(SecurityUtils.getUserTenant().getName());
						if (tableModel != null) {
							this.logger.info("Publish model is generated for default template.");

							submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput, null,
									tableModel);
						}
					}
				}
			}

			// The success notification is only logged here, and the return skips the token-based
			// path.
			if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
				logger.info("Sending success notification mail.");
			}
			return;
		}

		// The 30-minute temporary token lets the snapshot page be opened without a session while
		// images are captured. It is deleted after image capture, or once the run ends without one.
		AccessToken token = this.userService.createReportTemporaryAccessToken(SecurityUtils.loggedInUser(), reportId, 30,
				false);
		token.setTemporary(Boolean.valueOf(true));
		this.logger.info("Access token created with 30 mins expiry to capture screens. User=>{}",
				SecurityUtils.getCurrentLogin());
		// For dashboards, the service generates the outputs and returns the publish model and a
		// list of output processes. These are paired with the schedule outputs by index, so output
		// i is delivered from outputProcesses.get(i), and a shorter list throws.
		if (orbitReport.getWidgetType().equalsIgnoreCase("dashboard")) {
			try {
				Map<String, Object> result = this.dashboardService
						.generateDashboardOutput(reportId, orbitProcess, processId);
				PublishModel publishModel = (PublishModel) result.get("publishModel");

				List<com.mivirel.reporting.domain.Process> outputProcesses = (List<com.mivirel.reporting.domain.Process>) result
						.get("outputProcesses");

				int opt = 0;
				for (ScheduleOutput scheduleOutput : orbitProcess.getOutputs()) {
					com.mivirel.reporting.domain.Process outPutProcess = outputProcesses
							.get(opt);
					applyDeliveries(context, orbitProcess, outPutProcess, scheduleOutput, publishModel);
					opt++;
				}
			} catch (Exception ex) {
				// Any failure, including delivery errors, becomes a JobExecutionException. The
				// finally block deletes the token on both outcomes.
				this.logger.error("Error in Dashboard processing ...");
				this.logger.error(ex.toString());
				throw new JobExecutionException(ex);
			} finally {
				deleteAccessToken(token);
			}
		} else {
			boolean jsonOutput = false;
			boolean isExcelJob = false;
			boolean isWithTemplateJob = false;
			boolean isotherOutputs = false;

			boolean excelHtml = false;
			// Defaults to EE and ends up as the type of the last EE or EE_CSV output in the list.
			String excelEdgeOutputType = "EE";

			// TABULAR sets only jsonOutput, and EE or EE_CSV set only excelHtml. Both flags are
			// consulted only in the isotherOutputs branch below, which a lone TABULAR or EE output
			// also enters.
			for (ScheduleOutput scheduleOutput : outputs) {
				if ("TABULAR".equals(scheduleOutput.getOutputType())) {
					jsonOutput = true;
				} else {
					if (!(
							"EE".equals(scheduleOutput.getOutputType()) || "EE_CSV".equals(
									scheduleOutput.getOutputType()))) {
						// Remaining outputs are sorted by template id. XLSX with -1 is an Excel
						// job, any positive id is a template job, and the rest, such as IMAGE or
						// an untemplated PDF, set isotherOutputs. For [IMAGE, XLSX(-1)], both
						// isotherOutputs and isExcelJob are set.
						if ("XLSX".equals(scheduleOutput.getOutputType())
								&& scheduleOutput.getTemplateId().longValue() == -1L) {
							isExcelJob = true;
						} else if (
								scheduleOutput.getTemplateId() > 0 && scheduleOutput.getTemplateId().longValue() != -1L) {
							isWithTemplateJob = true;
						} else {
							isotherOutputs = true;
						}
					} else {
						excelHtml = true;
						excelEdgeOutputType = scheduleOutput.getOutputType();
					}
				}
			}
			// The Excel output is written to processId.xlsx through the template path, using a
			// synthetic XLSX output with template id -1. When it is the only output, the run ends
			// here after removing the token.
			if (isExcelJob) {
				ClientReport report = this.metaObjectService.convertToClientReport(orbitReport);
				ClientQueryModel clientQueryModel = report.getClientQueryModel();

				clientQueryModel.setProcessId(processId);
				clientQueryModel.setOutputType("XLSX");
				clientQueryModel.setProperties(report.getProperties());

				if (orbitProcess.getInsightReportId() != null
						&& orbitProcess.getInsightReportId() > 0 && orbitReport.getParentMetaObject() != null) {
					ClientReport baseReport = this.metaObjectService.convertToClientReport(
							(Report) orbitReport.getParentMetaObject());
					for (ClientConstraint clientConstraint : baseReport.getClientQueryModel().getConstraints()) {
						if (clientConstraint.getValueType() == 3) {
							clientQueryModel.getConstraints().add(clientConstraint);
						}
					}
					clientQueryModel.getParameters().addAll(baseReport.getClientQueryModel().getParameters());
				}

				if (orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL) != null) {
					clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL);

					if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams().size() > 0) {
						Long orbitSessionId = RandomUtil.generateRandomLongNumber();
						this.logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
						clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
					}
				} else {
					initializeReportParameters(orbitProcess, clientQueryModel, report);
				}

				clientQueryModel.setScheduledRun(true);
				clientQueryModel.setProperties(report.getProperties());

				ScheduleOutput scheduleOutput = new ScheduleOutput();
				scheduleOutput.setOutputType("XLSX");
				scheduleOutput.setTemplateId(-1L);
				clientQueryModel.setReportName(report.getName());
				boolean isJSONGenerated = generateOrbitTemplateOutput("analysis", processId, process, clientQueryModel,
						scheduleOutput);
				if (!isJSONGenerated) {
					if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
						logger.info("Sending failure notification mail.");
					}
					throw new JobExecutionException(FAILED_TO_CREATE_JSON_FILE);
				}
				// With more outputs the run continues. If the image step runs, it later overwrites
				// the process record's path and type.
				if (outputs.size() == 1) {
					deleteAccessToken(token);
					return;
				}
			}
			// Entered when any other output exists, or when a TABULAR or EE output is the only
			// one. [TABULAR] writes JSON, deletes the token and returns, while [TABULAR, IMAGE]
			// writes JSON and then goes on to capture the image.
			if (isotherOutputs || ((jsonOutput || excelHtml) && outputs.size() == 1)) {
				// jsonOutput is tested first, so when both TABULAR and EE outputs are present,
				// only the JSON file is written in this block.
				if (jsonOutput) {
					ClientReport report = this.metaObjectService.convertToClientReport(orbitReport);
					ClientQueryModel clientQueryModel = report.getClientQueryModel();

					clientQueryModel.setOutputType("JSON");

					clientQueryModel.setProcessId(processId);

					clientQueryModel.setProperties(report.getProperties());
					if (orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL) != null) {
						clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams().get(
								CLIENT_QUERY_MODEL);

						if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams()
								.size() > 0) {
							Long orbitSessionId = RandomUtil.generateRandomLongNumber();
							this.logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
							clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
						}
					} else {
						initializeReportParameters(orbitProcess, clientQueryModel, report);
					}

					clientQueryModel.setScheduledRun(true);
					clientQueryModel.setProperties(report.getProperties());

					boolean isJSONGenerated = generateJSONOutput(processId, process, clientQueryModel);
					if (!isJSONGenerated) {
						if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
							logger.info(SENDING_FAILURE_NOTIFICATION_MAIL);
						}
						throw new JobExecutionException(FAILED_TO_CREATE_JSON_FILE);
					}
					if (outputs.size() == 1) {
						deleteAccessToken(token);
						return;
					}
				} else if (excelHtml) {
					ClientReport report = this.metaObjectService.convertToClientReport(orbitReport);
					ClientQueryModel clientQueryModel = report.getClientQueryModel();

					clientQueryModel.setProcessId(processId);
					clientQueryModel.setOutputType("HTML");
					clientQueryModel.setProperties(report.getProperties());

					if (orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL) != null) {
						clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams().get(
								CLIENT_QUERY_MODEL);

						if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams()
								.size() > 0) {
							Long orbitSessionId = RandomUtil.generateRandomLongNumber();
							this.logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
							clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
						}
					} else {
						initializeReportParameters(orbitProcess, clientQueryModel, report);
					}

					clientQueryModel.setScheduledRun(true);
					clientQueryModel.setProperties(report.getProperties());

					boolean isJSONGenerated = generateOutputForExcelEdge(processId, queryResultService, process,
							clientQueryModel, excelEdgeOutputType);
					if (!isJSONGenerated) {
						if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
							logger.info(SENDING_FAILURE_NOTIFICATION_MAIL);
						}
						throw new JobExecutionException(FAILED_TO_CREATE_JSON_FILE);
					}
					if (outputs.size() == 1) {
						deleteAccessToken(token);
						return;
					}
				}
				// A fresh conversion of the report feeds the publish model. That model is used for
				// the XSL and is also passed to deliveries.
				ClientReport report = this.metaObjectService.convertToClientReport(orbitReport);
				PublishModel publishModel = this.dashboardService.getReportModel(report, processId, orbitProcess,
						SecurityUtils.getUserTenant().getName());
				publishModel.setBusinessUnitName(SecurityUtils.getUserTenant().getName());

				logger.info("Publish model is created for the report.");
				logger.info(
						"Started capturing images. WidgetType=>{}", orbitReport.getWidgetType());

				// The image goes in the publication folder, named img plus the process id, e.g.
				// img42.jpg for process 42. Saving IMAGE as the process type lets IMAGE deliveries
				// attach it.
				String imageFilePath = reportingProperties.getPubLocation() + "img" + processId + ".jpg";
				process.setOutputFilePath(imageFilePath);
				process.setOutputType("IMAGE");
				processService.saveOrbitProcess(process);

				// A per-process renderer file; its absolute path is handed to the image generator
				// along with the snapshot URL.
				File file = reportingProperties.getPhantomjsFileLocation(processId);
				String rendrerFile = file.getAbsolutePath();
				// The snapshot URL carries the temporary token so the page opens without a
				// session. The log line below masks the token with ****.
				String httpUrl =
						reportingProperties.getWebNodeUrl() + "/web/public/snapshot?processId=" + processId
								+ "&reportId=" + reportId + "&token="
								+ token.getToken()
								+ "&ss=Y&st=Y";
				logger.info("imageRendrerFilePath=>{}", rendrerFile);
				logger.info("httpUrl=>{}", StringUtils.replace(httpUrl, token.getToken(), "****"));
				logger.info("imageFilePath=>{}", imageFilePath);

				try {
					// A false result throws, and the outer catch wraps the exception again. The
					// token is deleted in finally either way.
					boolean generated = publisherService.generateImage(httpUrl, rendrerFile, imageFilePath, processId);
					if (!generated) {
						throw new JobExecutionException("Failed to generate image for the process=>" + processId);
					} else {
						logger.info(
								"Image generated successfully for the process=>{}", processId);
					}
					// IMAGE outputs are delivered from the parent process, which holds the image.
					// When template outputs exist, only outputs with template id 0 or less are
					// handled here; the rest wait for the template block.
					for (ScheduleOutput scheduleOutput : outputs) {
						if ("IMAGE".equals(scheduleOutput.getOutputType())) {
							applyDeliveries(context, orbitProcess, process, scheduleOutput);
						} else if (!isWithTemplateJob || scheduleOutput.getTemplateId() <= 0) {
							// Template outputs are generated and delivered by the template block below.
							if (isWithTemplateJob && scheduleOutput.getTemplateId() > 0) {
								ClientQueryModel clientQueryModel = report.getClientQueryModel();
								clientQueryModel.setOutputType(scheduleOutput.getOutputType());

								clientQueryModel.setProcessId(processId);
								clientQueryModel.setScheduledRun(true);
								clientQueryModel.setReportName(report.getName());
								generateOrbitTemplateOutput("analysis", processId, process, clientQueryModel,
										scheduleOutput);
								applyDeliveries(context, orbitProcess, process, scheduleOutput);
							} else {
								// Each non-image output handled here gets a child OUTPUT process,
								// set running, whose file is named by the child id. For example,
								// child 57 with PDF gives 57.pdf in the publication folder.
								Long nextRunProcessId = processService
										.createOrbitProcess(processId, OrbitProcessType.OUTPUT, null, orbitProcess);
								String outputFilePath =
										reportingProperties.getPubLocation() + nextRunProcessId + "."
												+ scheduleOutput.getOutputType().toLowerCase();

								com.mivirel.reporting.domain.Process childProcess =
										processService.setToRunningState(nextRunProcessId);
								childProcess.setOutputType(scheduleOutput.getOutputType());

								// The export flag moves from the parent to the first child that
								// gets here. The parent is saved with FALSE so later children do
								// not inherit it.
								if (Boolean.TRUE.equals(process.getExportJob())) {
									childProcess.setExportJob(Boolean.TRUE);
									process.setExportJob(Boolean.FALSE);
									processService.saveOrbitProcess(process);
								}
								logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);

								try {

									// The cast requires the publish model from getReportModel to
									// be an ImageModel. Otherwise the exception is caught below
									// and the child is marked FAILURE.
									ImageModel imgModel = (ImageModel) publishModel;
									imgModel.setImageUrl(imageFilePath);

									// The XSL is built from the captured image path, the report
									// name and the output type. Its full text is logged only at
									// debug level.
									String genXsl = this.templateEngineService.getAnalysisXsl(imageFilePath, report
											.getName(), scheduleOutput.getOutputType());
									this.logger.info(
											"Generated XSL from table publish model.");
									this.logger.info(
											"*******************************");
									this.logger.debug(genXsl);
									this.logger.info(
											"*******************************");

									this.logger.info(
											"Generating {} output.", scheduleOutput.getOutputType());
									// PDF and RTF are rendered by publishOutput from the XSL
									// bytes, encoded in the platform default charset. HTML is
									// written twice: the plain XSL to the output path, and a
									// variant built with the flag set to true to childId-1.html.
									// applyDeliveries attaches that second file for zipped HTML
									// email with a publish model.
									if (!"PDF".equals(scheduleOutput.getOutputType()) && !"RTF".equals(
											scheduleOutput.getOutputType())) {
										if ("HTML".equals(scheduleOutput.getOutputType())) {
											String outputFilePath1 =
													this.reportingProperties
															.getPubLocation() + nextRunProcessId
															+ "-1." + scheduleOutput
															.getOutputType().toLowerCase();
											String genXsl1 =
													this.templateEngineService.getAnalysisXsl(
															imageFilePath, report
																	.getName(),
													scheduleOutput.getOutputType(),
													(ImageModel) publishModel, true);
											try (
													FileOutputStream fileStream =
															new FileOutputStream(
																	new File(outputFilePath));
													FileOutputStream fileStream1 =
															new FileOutputStream(
																	new File(outputFilePath1));

													OutputStreamWriter writer = new OutputStreamWriter(
															fileStream, StandardCharsets.UTF_8);

													OutputStreamWriter writer1 =
															new OutputStreamWriter(fileStream1,
																	StandardCharsets.UTF_8)) {
												writer.write(genXsl);
												writer1.write(genXsl1);
											} catch (Exception e) {
												this.logger.error(
														"Error when generating html email template with inline images file=>", e);
												// Rethrown so the outer catch marks the child
												// FAILURE.
												throw e;
											}
										}
									} else {
										this.publisherService.publishOutput(null, genXsl.getBytes(), outputFilePath,
												scheduleOutput.getOutputType());
									}
									this.logger.info(
											"Output {} generated successfully.", scheduleOutput.getOutputType());

									childProcess.setStatus(OrbitProcessStatusType.SUCCESS);
									childProcess.setOutputFilePath(outputFilePath);
								} catch (Exception exp) {
									this.logger.error("Failed to write output {} for analysis",
											scheduleOutput.getOutputType(), exp);
									childProcess.setStatus(OrbitProcessStatusType.FAILURE);
								}
								// The child is completed with an end time on both outcomes and
								// saved before its deliveries run, which reload it by id.
								childProcess.setPhase(OrbitProcessPhaseType.COMPLETED);
								childProcess.setEndTime(new Date());
								childProcess = processService.saveOrbitProcess(childProcess);
								applyDeliveries(context, orbitProcess, childProcess, scheduleOutput, publishModel);
							}
						}
					}
				} catch (Exception e) {
					// Any exception in the image or delivery steps becomes a
					// JobExecutionException. The token is deleted in finally, and deletion errors
					// are only logged.
					throw new JobExecutionException(e);
				} finally {
					try {
						this.accessTokenRepository.delete(token);
					} catch (Exception e) {
						this.logger.error("Error when deleting access token", e);
					}
				}
			}
			// Template outputs are processed last, after any image capture. The model is prepared
			// as in the operational branch, and the job-supplied model is checked both before and
			// after the base-report merge.
			if (isWithTemplateJob) {
				ClientReport report = this.metaObjectService.convertToClientReport(orbitReport);

				ClientQueryModel clientQueryModel = report.getClientQueryModel();

				clientQueryModel.setProcessId(processId);

				String reportType = clientQueryModel.getReportType();
				if (orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL) != null) {
					clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams().get(
							CLIENT_QUERY_MODEL);
					clientQueryModel.setReportType(reportType);
					if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams().size() > 0) {
						Long orbitSessionId = RandomUtil.generateRandomLongNumber();
						this.logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
						clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
					}
				}
				if (orbitProcess.getInsightReportId() != null && orbitProcess.getInsightReportId() > 0
						&& orbitReport.getParentMetaObject() != null) {
					ClientReport baseReport = this.metaObjectService.convertToClientReport(
							(Report) orbitReport.getParentMetaObject());
					for (ClientConstraint clientConstraint : baseReport.getClientQueryModel().getConstraints()) {
						if (clientConstraint.getValueType() == 3) {
							clientQueryModel.getConstraints().add(clientConstraint);
						}
					}
					clientQueryModel.getParameters().addAll(baseReport.getClientQueryModel().getParameters());
				}
				if (orbitProcess.getJobParams().get(CLIENT_QUERY_MODEL) != null) {
					clientQueryModel = (ClientQueryModel) orbitProcess.getJobParams().get(
							CLIENT_QUERY_MODEL);
					clientQueryModel.setReportType(reportType);
					if (clientQueryModel.getExtraParams() != null && clientQueryModel.getExtraParams().size() > 0) {
						Long orbitSessionId = RandomUtil.generateRandomLongNumber();
						this.logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
						clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
					}
				} else {
					initializeReportParameters(orbitProcess, clientQueryModel, report);
				}
				clientQueryModel.setScheduledRun(true);
				clientQueryModel.setProperties(report.getProperties());
				clientQueryModel.setPublisherBand(report.getPublisherBand());
				clientQueryModel.setReportName(report.getName());

				// Collects every output with a positive template id. With exactly one such output,
				// it is generated and delivered inline; otherwise each one is submitted as its own
				// output job.
				List<ScheduleOutput> pubOutputs = new ArrayList<ScheduleOutput>();
				for (ScheduleOutput scheduleOutput : outputs) {
					if (scheduleOutput.getTemplateId() > 0 && scheduleOutput.getTemplateId().longValue() != -1L) {
						pubOutputs.add(scheduleOutput);
					}
				}

				for (ScheduleOutput scheduleOutput : pubOutputs) {
					if(pubOutputs.size() == 1) {
						boolean outputGenerated = generateOrbitTemplateOutput("analysis", processId, process,
								clientQueryModel, scheduleOutput);
						if (!outputGenerated) {
							if (orbitProcess.getScheduleInfo().isSendRequestCompleteNotification()) {
								logger.info(SENDING_FAILURE_NOTIFICATION_MAIL);
							}
							throw new JobExecutionException("Failed to create " + scheduleOutput.getOutputType() + " output.");
						}
						try {
							if(process.getOutputType().equals(scheduleOutput.getOutputType())) {
								applyDeliveries(context, orbitProcess, process, scheduleOutput);
							}
						} catch (Exception e) {
							logger.info(ERROR_WHEN_DELIVERING_OUTPUTS_FOR_THE_OUTPUT, scheduleOutput.getOutputFilePath());
						}
					} else {
						submitOutputJob(context, processId, processService, orbitProcess, scheduleOutput, clientQueryModel,
								null);
					}
				}
			}
			// The image branch deletes the token in its finally block, so the token is deleted
			// here only when that branch did not run.
			if (!isotherOutputs) {
				deleteAccessToken(token);
			}
		}
	}

	/**
	 * Deletion failures are logged and not thrown. This way cleanup cannot fail the run or mask an
	 * exception already propagating through a finally block.
	 */
	private void deleteAccessToken(AccessToken token) {
		try {
			this.accessTokenRepository.delete(token);
		} catch (Exception e) {
			this.logger.error("Error when deleting access token", e);
		}
	}

	/**
	 * Writes a template-based output. It adds the user's settings to the model properties, clears
	 * aggregations in detail mode, names the file from the process id and extension, and records
	 * it on the process. It then renders through the complex Excel handler or the publisher proxy.
	 * Returns true only when rendering finished without an exception; all errors are logged, not
	 * thrown.
	 */
	private boolean generateOrbitTemplateOutput(String fromView, Long processId, com.mivirel.reporting.domain.Process process,
			ClientQueryModel clientQueryModel, ScheduleOutput scheduleOutput) {
		boolean success = false;
		// Errors while adding user settings, such as a null properties map, are logged and
		// generation continues.
		try {
			User loggedInuser = SecurityUtils.loggedInUser();
			if (loggedInuser != null) {
				clientQueryModel.getProperties()
						.put(TemplateVariableType.USER_INFO_SETTINGS.getValue(), loggedInuser.getSettings());
			}
		} catch (Exception e) {
			logger.error("Unknown error when creating {} file. Stopping further processing.", scheduleOutput.getOutputType(), e);
		}
		// The lowercased output type becomes the file extension, e.g. PDF for process 42 gives
		// 42.pdf in the publication folder. Pivot-grid reports switch it to xlsm.
		String templateExtension = scheduleOutput.getOutputType().toLowerCase();
		if (clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey(WIDGET_PROPERTIES)) {
			final Map<String, Object> wProp = (Map<String, Object>) clientQueryModel.getProperties().get(WIDGET_PROPERTIES);
			if (wProp != null && wProp.containsKey(DETAIL)) {
				if (Boolean.TRUE.equals(wProp.get(DETAIL))) {
					List<ClientSelection> selecitons = clientQueryModel.getSelections();
					for (ClientSelection clientSelection : selecitons) {
						clientSelection.setAggregation(null);
					}
				}
			}
		}
		if(clientQueryModel.getReportType().equalsIgnoreCase("pivot-grid")) {
			templateExtension = "xlsm";
		}
		String outputFilePath = reportingProperties.getPubLocation() + processId + "." + templateExtension;
		process.setOutputFilePath(outputFilePath);
		process.setOutputType(templateExtension.toUpperCase());
		processService.saveOrbitProcess(process);
		logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);
		logger.info(
				"Started {} generation.", scheduleOutput.getOutputType());
		try {
			// When the complex Excel handler applies, its return value is the result. The
			// publisher proxy path counts as success once the call returns.
			if (excelGrouping != null && excelGrouping.checkforComplexExcelExists(processId, clientQueryModel)) {
				success = excelGrouping.processExcel(clientQueryModel, outputFilePath, scheduleOutput
						.getTemplateId(), scheduleOutput.getOutputType());
			} else {
				this.publisherProxy
						.generatePublisherReport(clientQueryModel, processId, scheduleOutput.getTemplateId(), scheduleOutput
								.getOutputType(), outputFilePath, null);
				success = true;
			}

			logger.debug("{} file generated successfully. Location=>{}",
					scheduleOutput.getOutputType(), outputFilePath);
		} catch (Exception ee) {
			logger.error("Unknown error when creating {} file. Stopping further processing.", scheduleOutput.getOutputType(), ee);
		}
		return success;
	}

	/**
	 * Writes a plain Excel output. openViewMode pivot switches the extension to xlsm and uses the
	 * template generator with template id -1. Otherwise, the complex Excel handler or the query
	 * result service writes the workbook. Returns false on any failure, which is logged.
	 */
	protected boolean generateXlsxOutput(Long processId, com.mivirel.reporting.domain.Process process,
			ClientQueryModel clientQueryModel) {
		String templateExtension = "xlsx";
		String viewMode = null;
		if (clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey(WIDGET_PROPERTIES)) {
			final Map<String, Object> wProp =
					(Map<String, Object>) clientQueryModel.getProperties().get(WIDGET_PROPERTIES);
			if (wProp.containsKey("openViewMode")) {
				viewMode = (String) wProp.get("openViewMode");
			}
			if (wProp.containsKey(DETAIL)) {
				if (Boolean.TRUE.equals(wProp.get(DETAIL))) {
					List<ClientSelection> selecitons = clientQueryModel.getSelections();
					for (ClientSelection clientSelection : selecitons) {
						clientSelection.setAggregation(null);
					}
				}
			}
		}
		try {
			User loggedInuser = SecurityUtils.loggedInUser();
			if (loggedInuser != null) {
				clientQueryModel.getProperties()
						.put(TemplateVariableType.USER_INFO_SETTINGS.getValue(), loggedInuser.getSettings());
			}
		} catch (Exception e) {
			logger.error("Unknown error when creating Excel file. Stopping further processing.", e);
		}
		// For openViewMode Pivot (case ignored) and process 42, the file is 42.xlsm and the stored
		// type is XLSM. Any other mode keeps 42.xlsx.
		if (viewMode != null && "pivot".equalsIgnoreCase(viewMode)) {
			templateExtension = "xlsm";
		}

		boolean success = false;
		String outputFilePath = reportingProperties.getPubLocation() + processId + "." + templateExtension;
		process.setOutputFilePath(outputFilePath);
		process.setOutputType(templateExtension.toUpperCase());
		processService.saveOrbitProcess(process);
		logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);
		logger.info("Started EXCEL generation.");

		if (viewMode != null && "pivot".equalsIgnoreCase(viewMode)) {
			try {
				this.yargPublisherService
						.generateTemplateOuput(processId, clientQueryModel, -1L, templateExtension, outputFilePath);
				success = true;
			} catch (Exception e) {
				logger.error("Unknown error when creating EXCEL file. Stopping further processing.", e);
			}
		} else if (excelGrouping != null && excelGrouping.checkforComplexExcelExists(processId, clientQueryModel)) {
			success = excelGrouping.processExcel(clientQueryModel, outputFilePath);
		} else {
			// try-with-resources closes the stream whether or not writing succeeds.
			try (OutputStream outWriter = new FileOutputStream(outputFilePath)) {
				queryResultService.writeResultToExcel(outWriter, clientQueryModel);
				success = true;
				logger.info("EXCEL File generated successfully. Location=>{}",
						outputFilePath);
			} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
					| DataSourceConnectionFailedException | IOException e) {
				logger.error("Failed to create EXCEL file. Stopping further processing.", e);
			} catch (Exception ee) {
				logger.error("Unknown error when creating EXCEL file. Stopping further processing.", ee);
			}
		}
		return success;
	}

	/**
	 * Binds runtime values to parameter constraints in three steps. First, logical model filters
	 * are prepended. Second, each value type 3 constraint takes its name from the parameter at the
	 * same position. Third, the reportParams maps fill those constraints in order. Extra params
	 * from the job are then copied in along with a new session number.
	 */
	private void initializeReportParameters(OrbitProcess orbitProcess, ClientQueryModel clientQueryModel,
			ClientReport report) {
		logger.info("Initializing Report Parameters");
		logger.info("*******************************************");
		if (clientQueryModel != null) {
			// The filters entry of the logical model properties is expected to be a list of
			// LogicalModelFilter. Each filter's condition is named after its parameter and marked
			// as value type 3.
			List<LogicalModelFilter> logicalModelFilters = (List<LogicalModelFilter>) report.getLogicalModelProperties()
					.get("filters");
			if (logicalModelFilters != null) {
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
					// Inserted at index 0 so these filters come before the report's own parameter
					// constraints. If the report has constraints [A(3), B(1), C(3)] with
					// parameters [pA, pC], and there is one filter F with pF, the result is [F, A,
					// B, C] with [pF, pA, pC].
					clientQueryModel.getConstraints().addAll(0, lmFilters);
					clientQueryModel.getParameters().addAll(0, lmParams);
				}
			}
		}

		// Pairs the n-th value type 3 constraint with the n-th parameter, copying the parameter
		// name only when the constraint has none. In the example above, F, A and C get pF, pA and
		// pC, while B is skipped.
		int psequence = 0;
		for (int k = 0; k < clientQueryModel.getConstraints().size(); k++) {
			ClientConstraint c = clientQueryModel.getConstraints().get(k);
			if (c.getValueType() == 3) {
				ClientParameter cparam = null;
				if (clientQueryModel.getParameters().size() > psequence) {
					cparam = clientQueryModel.getParameters().get(psequence);
				}
				if (cparam != null) {
					if (StringUtils.isBlank(c.getParameterName())) {
						c.setParameterName(cparam.getName());
					}

				}
				psequence++;
			}
		}

		// The i-th map in reportParams fills the i-th value type 3 constraint. Once maps outnumber
		// those constraints, no constraint is found, paramIndex stops advancing, and the remaining
		// maps are ignored.
		int paramIndex = 0;
		List<HashMap<String, Object>> reportParams = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get(
				"reportParams");
		if (reportParams != null) {
			for (HashMap<String, Object> hashMap : reportParams) {
				Iterator<Map.Entry<String, Object>> it = hashMap.entrySet().iterator();
				ClientConstraint constraint = null;
				for (int k = 0, n = 0; k < clientQueryModel.getConstraints().size(); k++) {
					ClientConstraint c = clientQueryModel.getConstraints().get(k);
					if (c.getValueType() == 3) {
						if (n == paramIndex) {
							constraint = clientQueryModel.getConstraints().get(k);
							break;
						}
						n++;
					}
				}
				if (constraint != null) {
					Object value = null;
					List<Object> values = null;
					List<Object> displayValues = null;
					String operator = null;
					// values1 and values both set the list, displayValues sets the display list,
					// displayValue wraps a single value into it, and value1 and value set the
					// single value. When two keys feed the same variable, the one iterated last
					// wins, and HashMap iteration order is unspecified.
					while (it.hasNext()) {
						Map.Entry<String, Object> param = it.next();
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
						} else if ("displayValues".equals(param.getKey())) {
							if (param.getValue() != null) {
								displayValues = (List<Object>) param.getValue();
							}
						} else if ("displayValue".equals(param.getKey())) {
							if (param.getValue() != null) {
								displayValues = new ArrayList<Object>();
								displayValues.add(param.getValue());
							}
						} else if ("value1".equals(param.getKey())) {
							value = param.getValue();
							logger.info("{} = {}", param.getKey(), param.getValue());
						} else if ("value".equals(param.getKey())) {
							value = param.getValue();
						}
						logger.info("{} = {}", param.getKey(), param.getValue());
					}
					// Value, values and display are overwritten even when the map lacked those
					// keys, which leaves them null. The operator changes only when a non-blank one
					// was given.
					constraint.setValue(value);
					constraint.setValues(values);
					constraint.setDisplay(displayValues);
					if (StringUtils.isNotBlank(operator)) {
						constraint.setOperator(operator);
					}
					paramIndex++;
				}
			}
			// Extra params are read only when reportParams exists, and the model's extra-params
			// map must be non-null. An entry named ORBITSESSIONID among them overrides the
			// generated number, because it is copied afterwards.
			Map<String, Object> reportExtraParams = (Map<String, Object>) orbitProcess.getJobParams().get(
					"reportExtraParams");
			if (reportExtraParams != null && reportExtraParams.size() > 0) {
				Long orbitSessionId = RandomUtil.generateRandomLongNumber();
				logger.info(GENERATED_SESSIONID_IS, orbitSessionId);
				clientQueryModel.getExtraParams().put(ORBIT_SESSION_ID, orbitSessionId);
				Iterator<Map.Entry<String, Object>> it = reportExtraParams.entrySet().iterator();
				logger.info("Extra Parameters***********");
				while (it.hasNext()) {
					Map.Entry<String, Object> param = it.next();
					clientQueryModel.getExtraParams().put(param.getKey(), param.getValue());
					logger.info("{} = {}", param.getKey(), param.getValue());
				}
			}
		}
		logger.info("*******************************************");
	}

	/**
	 * Writes the query result as UTF-8 XML to processId.xml in the publication folder. The path
	 * and type are saved on the process before writing, so the record points at the file even when
	 * writing fails and false is returned.
	 */
	protected boolean generateXmlOutput(Long processId, com.mivirel.reporting.domain.Process process,
			ClientQueryModel clientQueryModel) {
		boolean success = false;
		String outputFilePath = reportingProperties.getPubLocation() + processId + ".xml";
		process.setOutputFilePath(outputFilePath);
		process.setOutputType("XML");
		processService.saveOrbitProcess(process);
		logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);
		logger.info("Started XMl generation.");
		try (FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath)) {
			queryResultService.writeResultToXml(new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8),
					clientQueryModel);
			success = true;
			logger.info("XML File generated successfully. Location=>{}",
					outputFilePath);
		} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
				| DataSourceConnectionFailedException | IOException e) {
			logger.error("Failed to create XML file. Stopping further processing.", e);
		} catch (Exception ee) {
			logger.error("Unknown error when creating XML file. Stopping further processing.", ee);
		}
		return success;
	}

	/**
	 * TEXT outputs get .txt and all others get .csv, e.g. TEXT for process 42 gives 42.txt. The
	 * stored process type is the format passed in, and the file is written as UTF-8 with the given
	 * delimiter, quote and escape characters.
	 */
	protected boolean generateCsvOutput(Long processId, com.mivirel.reporting.domain.Process process,
			ClientQueryModel clientQueryModel, String outputFormatType, Character delimiter, Character quoteCharacter,
			Character escapeCharacter) {
		boolean success = false;
		String outputFilePath = reportingProperties.getPubLocation() + processId
				+ ("TEXT".equals(outputFormatType) ? ".txt" : ".csv");
		process.setOutputFilePath(outputFilePath);
		process.setOutputType(outputFormatType);
		processService.saveOrbitProcess(process);
		logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);
		logger.info("Started CSV generation.");
		try (FileOutputStream fileOutputStream = new FileOutputStream(outputFilePath);
				OutputStreamWriter outputStreamWriter =
						new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8)) {
			queryResultService
					.writeResultToCsv(outputStreamWriter, clientQueryModel, delimiter, quoteCharacter, escapeCharacter);
			success = true;
			logger.info("CSV File generated successfully. Location=>{}",
					outputFilePath);
		} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
				| DataSourceConnectionFailedException | IOException e) {
			logger.error("Failed to create CSV file. Stopping further processing.", e);
		} catch (Exception ee) {
			logger.error("Unknown error when creating CSV file. Stopping further processing.", ee);
		}
		return success;
	}

	/**
	 * Delivers without a publish model, so HTML email keeps the regular attachment path.
	 */
	protected void applyDeliveries(JobExecutionContext context, OrbitProcess orbitProcess,
			com.mivirel.reporting.domain.Process process, ScheduleOutput scheduleOutput) {
		applyDeliveries(context, orbitProcess, process, scheduleOutput, null);
	}

	/**
	 * Builds the attachment base name. With a parent process, it uses the parent's description, or
	 * stays empty if that is blank. Without a parent, it uses the process description, else the
	 * output file name without its extension. FileNameUtils then formats it with the report id,
	 * process id and run time. For a process with no parent or description and output path
	 * .../42.csv, the base is 42. Any exception yields the formatter's result for a null model.
	 */
	private String getPreferenceFileName(com.mivirel.reporting.domain.Process process, String outputFileName) {
		String preferencefileName = "";
		try {
			// The REPORT_OUTPUT_FILE_NAME preference is the format, unless the delivery supplies
			// its own file name.
			String reportNamePreference = OrbitPreferences.getPreference("REPORT_OUTPUT_FILE_NAME");
			if (StringUtils.isNotEmpty(outputFileName)) {
				reportNamePreference = outputFileName;
			}
			Long reportId = process.getReportId();
			if (process.getParent() != null) {
				if (StringUtils.isNotBlank(process.getParent().getDescription())) {
					preferencefileName = process.getParent().getDescription();
				}
				// A child process reports under its parent's report id when that id is positive.
				if (process.getParent().getReportId() > 0) {
					reportId = process.getParent().getReportId();
				}

			} else if (StringUtils.isNotBlank(process.getDescription())) {
				preferencefileName = process.getDescription();
			} else if (StringUtils.isNotBlank(process.getOutputFilePath())) {
				String fileName = process.getOutputFilePath()
						.substring(process.getOutputFilePath().lastIndexOf(File.separator) + 1);
				preferencefileName = FilenameUtils.removeExtension(fileName);
			}
			FileNameModel fileNameModel = new FileNameModel();
			fileNameModel.setReportName(preferencefileName);
			fileNameModel.setReportId(reportId);
			fileNameModel.setProcessId(process.getId());
			fileNameModel.setFormatValue(reportNamePreference);
			// The scheduled time is used as the run time, falling back to the creation date.
			fileNameModel.setRunTimeDate(process.getScheduleTime() != null ?
					process.getScheduleTime() :
					process.getCreatedDate());
			preferencefileName = FileNameUtils.getReportFormattedName(fileNameModel);
		} catch (Exception e) {
			preferencefileName = FileNameUtils.getReportFormattedName(null);
		}
		return preferencefileName;
	}

	/**
	 * Queues one delivery job per configured delivery of the output. EMAIL and FTP each create a
	 * DELIVERY process under the given one and schedule SendEmailJob or FTPFileTransferJob; other
	 * delivery types do nothing. Email failures propagate to the caller, while FTP failures are
	 * logged and the loop moves on.
	 */
	protected void applyDeliveries(JobExecutionContext context, OrbitProcess orbitProcess,
			com.mivirel.reporting.domain.Process process, ScheduleOutput scheduleOutput, PublishModel publishModel) {
		List<OutputDelivery> deliveries = scheduleOutput.getDeliveries();
		// Reloaded by id so the output path and type saved by the generate methods are current.
		process = processService.findProcess(process.getId());
		for (OutputDelivery outputDelivery : deliveries) {
			String emailIds = outputDelivery.getUsers();
			String toEmailIds = outputDelivery.getToUsers();
			String ccEmailIds = outputDelivery.getCcUsers();
			String bccEmailIds = outputDelivery.getBccUsers();
			String emailBody = outputDelivery.getEmailBody();
			String emailSubject = outputDelivery.getEmailSubject();
			Boolean zipOuput = outputDelivery.isZipOuput();
			String fileName = outputDelivery.getFileName();
			// The file is copied or zipped into the attachment folder before the delivery type is
			// checked, once per delivery.
			String attachmentPath = getAttachementPath(orbitProcess, process, zipOuput, fileName);
			logger.info("Processing deliveries for the report=>{}, and output is=>{}", orbitProcess
					.getJobName(), scheduleOutput.getOutputType());
			logger.info("emailIds=>{}", emailIds);

			switch (outputDelivery.getDeliveryType()) {
				case EMAIL: {
					this.logger.info("Delivery job is initiating to send email to : {}", emailIds);
					Long processId = this.processService.createEmailProcess(process.getId(), OrbitProcessType.DELIVERY,
							orbitProcess.getJobName(), orbitProcess);
					String logFilePath = this.processService.setLogFilePath(processId);
					this.logger.info("Log file path is update to =>{}", logFilePath);

					final JobDataMap emailDataMap = new JobDataMap();

					final Map<String, String> tokens = new HashMap<String, String>();
					tokens.put("title", "Email output(" + orbitProcess.getJobName() + ") with Attachment");
					tokens.put("name", "Recipient");
					tokens.put("jobName", orbitProcess.getJobName());
					tokens.put("status", "Successful");
					tokens.put("error", "No Errors");

					// For child output processes, this token shows the parent id, which is the
					// report run's process.
					if (process.getParent() != null) {
						tokens.put("processId", process.getParent().getId().toString());
					} else {
						tokens.put("processId", process.getId().toString());
					}

					tokens.put("emailBody", emailBody);
					tokens.put("emailSubject", emailSubject);

					emailDataMap.put("toEmail", toEmailIds);
					emailDataMap.put("ccEmail", ccEmailIds);
					emailDataMap.put("bccEmail", bccEmailIds);
					emailDataMap.put("processId", processId);
					emailDataMap.put("emailJobId", processId);
					emailDataMap.put("orbitProcess", orbitProcess);
					emailDataMap.put("attachmentPath", attachmentPath);
					emailDataMap.put("NO_SECURITY", Boolean.valueOf(true));
					emailDataMap.put("NO_NOTIFICATION", Boolean.valueOf(true));
					emailDataMap.put("outputType", process.getOutputType());
					emailDataMap.put("deliveryId", outputDelivery.getDeliveryId());
					emailDataMap.put("zipOutput", zipOuput);

					// HTML outputs use the inline email template. With a publish model and zipping
					// on, the attachment becomes the id-1 file written by the image branch, e.g.
					// 57-1.html for process 57.
					if("HTML".equals(process.getOutputType())) {
						emailDataMap.put("emailTemplate", "email_templates/html_process_view.html");
						emailDataMap.put("inline", true);
						if (publishModel != null && zipOuput) {
							emailDataMap.put("publishModel", publishModel);
							String emailTemplatePath = this.reportingProperties
									.getPubLocation() + process.getId() + "-1." + scheduleOutput
									.getOutputType().toLowerCase();
							emailDataMap.put("attachmentPath", emailTemplatePath);

						}
					} else {
						emailDataMap.put("emailTemplate", "email_templates/process_complete_attachment_notification.html");
						emailDataMap.put("inline", false);
					}
					emailDataMap.put("tokens", tokens);

					String _class = SendEmailJob.class.getName();
					// The trigger key returned by scheduling is stored on the email process,
					// together with its details.
					String triggerKey = this.scheduleJob(context, emailDataMap, _class);
					OrbitProcess emailOrbitProcess = new OrbitProcess();
					emailOrbitProcess.setUserId(orbitProcess.getUserId());
					emailOrbitProcess.setTenantId(orbitProcess.getTenantId());
					emailOrbitProcess.setJobName("Email Delivery Job");
					emailOrbitProcess.setJobClass("com.mivirel.reporting.job.SendEmailJob");

					emailOrbitProcess.setDataMap(emailDataMap);
					this.processService.updateDetails(processId, emailOrbitProcess);
					this.processService.updateTriggerKey(processId, triggerKey);
					this.logger.info("Email with attachment {} is submitted successfully", attachmentPath);
					break;
				}
				case FTP:
					// FTP errors are only logged, so the remaining deliveries still run.
					try {
						Long ftpProcessId = this.processService.createFTPProcess(process.getId(), OrbitProcessType.DELIVERY,
								orbitProcess.getJobName(), null);
						this.processService.setLogFilePath(ftpProcessId);

						final JobDataMap ftpDataMap = new JobDataMap();
						ftpDataMap.put("processId", ftpProcessId);
						ftpDataMap.put("deliveryId", outputDelivery.getDeliveryId());
						ftpDataMap.put("outputFilePath", attachmentPath);
						ftpDataMap.put("outputType", process.getOutputType());
						ftpDataMap.put("zipOutput", zipOuput);
						ftpDataMap.put("deliveryConfig", outputDelivery.getDeliveryConfig());

						final String _class = FTPFileTransferJob.class.getName();
						OrbitProcess ftpOrbitProcess = new OrbitProcess();
						ftpOrbitProcess.setUserId(orbitProcess.getUserId());
						ftpOrbitProcess.setTenantId(orbitProcess.getTenantId());
						ftpOrbitProcess.setJobName("FTP Delivery Job");
						ftpOrbitProcess.setJobClass(_class);

						ftpOrbitProcess.setDataMap(ftpDataMap);
						// The FTP job's own process details are placed in its data map under
						// orbitProcess.
						ftpDataMap.put("orbitProcess", ftpOrbitProcess);

						String triggerKey = this.scheduleJob(context, ftpDataMap, _class);
						this.processService.updateDetails(ftpProcessId, ftpOrbitProcess);
						this.processService.updateTriggerKey(ftpProcessId, triggerKey);
						this.logger.info("Output file : {}, transferred successfully.", attachmentPath);
					} catch (Exception ex) {
						this.logger.error("Error in FTPing the file..");
						this.logger.error(ex.toString());
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Chooses the file name: the preference name, else the delivery's name, else
	 * jobName-processId. It escapes the name and places the file in a folder, named by the process
	 * id, beside the output file. For output /pub/42.csv and name Sales, the result is
	 * /pub/42/Sales.csv, copied from the output. With zipping, the path comes from
	 * Util.getZipPath.
	 */
	private String getAttachementPath(OrbitProcess orbitProcess, com.mivirel.reporting.domain.Process process,
			Boolean zipOuput, String fileName) {
		String preferencefileName = getPreferenceFileName(process, fileName);
		if (StringUtils.isNotEmpty(preferencefileName)) {
			fileName = preferencefileName;
		}
		// The extension is taken before formatting strips it. When it is empty, the output file's
		// extension is used for the copy.
		String extension = FilenameUtils.getExtension(fileName);
		fileName = getFormatedFileName(fileName);
		if (fileName == null) {
			fileName = orbitProcess.getJobName() + "-" + process.getId().toString();
		}
		fileName = EscapeChars.forFileName(fileName);
		String filePath = process.getOutputFilePath();
		// The folder is the output file's directory plus the process id and a separator. mkdir
		// creates only that last level.
		String path = filePath.substring(0, filePath.lastIndexOf(File.separator) + 1) + process.getId() + File.separator;
		String attachmentPath;
		if (Boolean.TRUE.equals(zipOuput)) {
			attachmentPath = Util.getZipPath(filePath, "zip", fileName, path);
		} else {
			if (extension == null || (extension != null && extension.length() == 0)) {
				extension = FilenameUtils.getExtension(process.getOutputFilePath());
			}
			File directory = new File(path);
			if (!directory.exists()) {
				directory.mkdir();
			}
			attachmentPath = path + fileName + "." + extension;
			// Copy failures are logged, and the attachment path is returned unchanged.
			try {
				FileUtils.copyFile(new File(process.getOutputFilePath()), new File (attachmentPath));
			} catch (IOException e) {
				logger.error("Fail to find file", e);
			}
		}
		return attachmentPath;
	}

	/**
	 * Drops the extension and replaces the span from the first { to the last } with the current
	 * time, formatted by the pattern after currentDate:. For example,
	 * Sales_{currentDate:yyyyMMdd}.pdf becomes Sales_ followed by today's date in that pattern.
	 * Names without such a span come back without their extension. An invalid pattern makes
	 * SimpleDateFormat throw IllegalArgumentException.
	 */
	private String getFormatedFileName(String fileName) {
		String extension = FilenameUtils.getExtension(fileName);
		if (extension != null && extension.length() > 0) {
			fileName = FilenameUtils.removeExtension(fileName);
		}
		if (fileName != null) {
			String currentDate = StringUtils.substringBetween(fileName, "{", "}");
			if ((currentDate != null) && (StringUtils.contains(currentDate, "currentDate"))) {
				String dateFormat = currentDate.replace("currentDate:", "");
				Date dNow = new Date();
				SimpleDateFormat ft = new SimpleDateFormat(dateFormat);
				String dateString = ft.format(dNow);
				fileName = fileName.replace(fileName.substring(fileName.indexOf('{'), fileName
						.lastIndexOf('}') + 1), dateString);
			}
		}
		return fileName;
	}

	/**
	 * Creates a child OUTPUT process under processId and schedules OperationalReportOutputJob. The
	 * job data holds the orbit process, both ids, the schedule output, and the query and table
	 * models, either of which may be null. The returned trigger key is saved on the child.
	 */
	private void submitOutputJob(JobExecutionContext context, Long processId, ProcessService processService,
			OrbitProcess orbitProcess, ScheduleOutput scheduleOutput, ClientQueryModel clientQueryModel,
			PublishModel tableModel) {
		Long outputProcessId = processService
				.createOrbitProcess(processId, OrbitProcessType.OUTPUT, null, orbitProcess);
		final JobDataMap outputDataMap = new JobDataMap();
		outputDataMap.put("orbitProcess", orbitProcess);
		outputDataMap.put("parentProcessId", processId);
		outputDataMap.put("processId", outputProcessId);
		outputDataMap.put("scheduleOutput", scheduleOutput);
		outputDataMap.put(CLIENT_QUERY_MODEL, clientQueryModel);
		outputDataMap.put("tableModel", tableModel);

		final String _class = OperationalReportOutputJob.class.getName();
		String triggerKey = this.scheduleJob(context, outputDataMap, _class);
		processService.updateTriggerKey(outputProcessId, triggerKey);
		logger.info("Output job submitted. Output=>{}", scheduleOutput);
	}

	/**
	 * Builds a table model whose columns are named COL0, COL1 and so on in selection order, each
	 * headed by its selection name. When a selection has no fmt, fmt is set from aln in the map
	 * returned by getProperties. Query errors are logged and leave the table without rows, as does
	 * a null service.
	 */
	protected TableModel populateTablemodel(String businessUnitName, ClientReport clientReport, QueryResultService
			queryResultService) {
		TableModel tm = new TableModel();
		int i = 0;
		for (ClientSelection col : clientReport.getClientQueryModel().getSelections()) {
			ColumnModel cm = new ColumnModel();
			cm.setHeader(col.getName());
			cm.setName("COL" + i++);
			Map<String, Object> properties = col.getProperties();
			if (properties.get("fmt") == null) {
				properties.put("fmt", properties.get("aln"));
			}
			cm.setProperties(properties);
			tm.getColumns().add(cm);
		}
		OrbitQueryResult queryResult = null;
		try {
			if (queryResultService != null) {
				queryResult = queryResultService.getQueryResult(clientReport.getClientQueryModel());
				tm.setTableResults(queryResult.getRowMap());
			}
		} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
				| DataSourceConnectionFailedException e) {
			logger.info("TableModel query result issue ", e);
		}

		tm.setHeader(clientReport.getName());
		tm.setName(clientReport.getDescription());
		tm.setBusinessUnitName(businessUnitName);
		return tm;
	}

	/**
	 * Writes the query result as JSON to processId.json. FileWriter uses the platform default
	 * charset, unlike the UTF-8 writers elsewhere here. Path and type are saved before writing,
	 * and false is returned on any logged failure.
	 */
	protected boolean generateJSONOutput(Long processId, com.mivirel.reporting.domain.Process process,
			ClientQueryModel clientQueryModel) {
		boolean success = false;

		String outputFilePath = reportingProperties.getPubLocation() + processId + ".json";
		process.setOutputFilePath(outputFilePath);
		process.setOutputType("JSON");
		processService.saveOrbitProcess(process);
		logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);
		logger.info("Started JSON generation.");
		try (FileWriter fileWriter = new FileWriter(outputFilePath)) {
			queryResultService.writeResultToJSON(fileWriter, clientQueryModel);
			success = true;
			logger.info("JSON File generated successfully. Location=>{}",
					outputFilePath);
		} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
				| DataSourceConnectionFailedException | IOException e) {
			logger.error("Failed to create JSON file. Stopping further processing.", e);
		} catch (Exception ee) {
			logger.error("Unknown error when creating JSON file. Stopping further processing.", ee);
		}
		return success;
	}

	/**
	 * EE writes HTML to processId.html; any other type writes CSV to processId.csv, with comma
	 * delimiter and double quote for both quote and escape. The stored process type is EE in both
	 * cases, and the file is UTF-8. The method uses the query result service passed in, not the
	 * field.
	 */
	protected boolean generateOutputForExcelEdge(Long processId, QueryResultService queryResultService,
			com.mivirel.reporting.domain.Process process, ClientQueryModel clientQueryModel, String excelEdgeOutputType) {
		boolean success = false;
		String outputFilePath = null;
		if ("EE".equals(excelEdgeOutputType)) {
			outputFilePath = this.reportingProperties.getPubLocation() + processId + ".html";
		} else {
			outputFilePath = this.reportingProperties.getPubLocation() + processId + ".csv";
		}
		process.setOutputFilePath(outputFilePath);
		process.setOutputType("EE");
		this.processService.saveOrbitProcess(process);
		this.logger.info(OUTPUT_FILE_PATH_IS_UPDATED_TO, outputFilePath);
		this.logger.debug("Started  HTML generation.");
		try (OutputStreamWriter fileWriter = new OutputStreamWriter(
				new FileOutputStream(outputFilePath), StandardCharsets.UTF_8)) {
			if ("EE".equals(excelEdgeOutputType)) {
				queryResultService.writeResultToHtml(fileWriter, clientQueryModel);
			} else {
				queryResultService.writeResultToCsv(fileWriter, clientQueryModel, ',', '"', '"');
			}

			success = true;
			this.logger.info(" Excel HTML File generated successfully. Location=>{}",
					outputFilePath);
		} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
				| DataSourceConnectionFailedException | IOException e) {
			this.logger.error("Failed to create Excel HTML file. Stopping further processing.", e);
		} catch (Exception ee) {
			this.logger.error("Unknown error when creating Excel HTML file. Stopping further processing.", ee);
		}
		return success;
	}

}
