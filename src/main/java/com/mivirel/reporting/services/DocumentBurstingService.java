/*
 * Splits one scheduled report run into many outputs, one per value of a chosen mapping column, and
 * hands each output to the delivery plan's destination. splitAndGenerate is the entry point. For
 * operational reports it copies the report data into a temporary table and builds a filter query
 * on the mapping column. For publisher reports it builds YARG run parameters from a stored
 * template. It then resolves the delivery plan's constraints against the report's parameters and
 * runs the plan query, where each row names one split value plus its delivery settings.
 * generateOutputAndDelivery turns each row into a file, through the plain writers or YARG with
 * optional GrapeCity or Aspose conversion, then protects, zips, delivers and records a process
 * entry.
 */
package com.mivirel.reporting.services;

import com.aspose.words.Document;
import com.aspose.words.HtmlSaveOptions;
import com.aspose.words.SaveFormat;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.haulmont.yarg.formatters.impl.doc.connector.OfficeIntegration;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.loaders.impl.GroovyDataLoader;
import com.haulmont.yarg.loaders.impl.SqlDataLoader;
import com.haulmont.yarg.reporting.DataExtractorImpl;
import com.haulmont.yarg.reporting.Reporting;
import com.haulmont.yarg.reporting.RunParams;
import com.haulmont.yarg.structure.BandOrientation;
import com.haulmont.yarg.structure.Report;
import com.haulmont.yarg.structure.ReportOutputType;
import com.haulmont.yarg.structure.ReportTemplate;
import com.haulmont.yarg.structure.impl.ReportImpl;
import com.haulmont.yarg.structure.impl.ReportTemplateImpl;
import com.haulmont.yarg.structure.xml.impl.DefaultXmlReader;
import com.haulmont.yarg.util.groovy.DefaultScriptingImpl;
import com.opencsv.CSVWriter;
import com.opencsv.ResultSetHelper;
import com.opencsv.ResultSetHelperService;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.DeliveryPlan;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherQuery;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherReport;
import com.mivirel.reporting.domain.security.AccessToken;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.export.ExcelUtils;
import com.mivirel.reporting.export.OrbitInternalDataPopulator;
import com.mivirel.reporting.export.grapecity.ExcelGrouping;
import com.mivirel.reporting.metadata.FileNameModel;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.publisher.service.YargPublisherUtils;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.repositories.AccessTokenRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.schedule.vo.ScheduleOutput;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.BurstDeliveryUtils;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;
import com.mivirel.reporting.web.util.FileNameUtils;
import com.mivirel.reporting.web.util.OrbitPreferences;
import com.mivirel.reporting.web.util.ResourceLoader;
import com.mivirel.reporting.yarg.OrbitFormatterFactory;
import com.sun.xml.txw2.output.DataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;

import liquibase.util.file.FilenameUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Spring service. All collaborators are injected. The service keeps no per-run state in fields, so
 * each splitAndGenerate call passes everything it needs down through method arguments.
 */
@Service
public class DocumentBurstingService {

	private final Logger logger = LoggerFactory
			.getLogger(DocumentBurstingService.class);

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private QueryResultService queryResultService;

	@Autowired
	private TemplateRepository templateRepository;

	@Autowired
	private OrbitInternalDataPopulator orbitInternalDataPopulator;

	@Autowired
	private BurstDeliveryUtils burstDeliveryUtils;

	@Autowired
	private ResourceLoader resourceLoader;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private XStreamSerializationServiceImpl xStreamSerializationServiceImpl;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private ProcessService processService;

	@Autowired
	private ExcelGrouping excelGrouping;

	@Autowired
	private AccessTokenRepository accessTokenRepository;
	
	@Autowired
	private DefaultLoaderFactory orbitCubaLoaderFactory;

	/**
	 * When true, YARG converts PDF and HTML itself through a LibreOffice/OpenOffice process. When
	 * false, the report is first rendered in the template's own format and then converted with
	 * GrapeCity (spreadsheets) or Aspose (documents).
	 */
	@Value("${orbit.cuba.reporting.office.convertor:false}")
	private boolean useYargOfficeConvertion;

	/**
	 * Band names used whenever no named ranges come from an xlsx template. generateReportXml gives
	 * "ReportData" the filtered SQL query and "GeneratedDate"/"DATE" a Groovy query returning the
	 * current date string. The others get either a band built from the query model or a band with
	 * no query.
	 */
	private static final List<String> OrbitDefaultBandsKeys = Arrays.asList(
			"ReportHeader", "TableHeader", "ReportData", "GeneratedDate",
			"DATE");

	/**
	 * Entry point for one bursting run. The setup is not retried per row: the temporary table, the
	 * filter query and the shared RunParams are built once. Each plan row then gets its own
	 * generateOutputAndDelivery call, and a failure in one row is logged without stopping the
	 * others. Any failure in setup or in running the plan query drops the temporary table and is
	 * rethrown as a RuntimeException that carries only the original exception's text.
	 */
	public void splitAndGenerate(ClientReport clientReport, ScheduleOutput scheduleOutput, Long processId, OrbitProcess orbitProcess) {
		String tableName = null, querySql = null, mapFieldName = null;
		Reporting publisherReport = null;
		boolean isExcelGroupingReport = false;
		logger.debug("Started document bursting...");

		try {
			Long deliveryPlanId = scheduleOutput.getDeliveryPlanId();
			logger.debug("deliveryPlanId=>{}", deliveryPlanId);
			com.mivirel.reporting.domain.metaobjects.report.DeliveryPlan deliveryPlan = (DeliveryPlan) metaObjectRepository
					.getOne(deliveryPlanId);

			RunParams runParams = null;
				
			// "oper" and "pub" are matched ignoring case. Any other report type leaves runParams
			// null, so every row takes the plain-writer path.
			if (clientReport.getReportType().equalsIgnoreCase("oper")) {
				// operational report for burst logic
				if(excelGrouping != null &&  excelGrouping.checkforComplexExcelExists(processId,clientReport.getClientQueryModel())) {
					isExcelGroupingReport = true;
				}
				
				// Zero-based position of the selection that matches the plan's map field, turned
				// into the temp table column name. Example: a match on the third selection gives
				// index 2 and column "COL2".
				int mapFieldIndex = getMappingFieldName(clientReport, deliveryPlan);
				DataType dataType = getMappingDataType(clientReport, deliveryPlan);
				mapFieldName = "COL" + mapFieldIndex;
				logger.debug("mapFieldName=>{}", mapFieldName);

				// createing new temp data to burst based on column
				tableName = orbitInternalDataPopulator.populateOrbitInternalData(
						clientReport.getClientQueryModel(), mapFieldName, null);

				// Date columns are compared as a millisecond offset from 1970-01-01, so the value
				// bound to the placeholder must be a millisecond count rather than a date object.
				if (dataType == DataType.DATE || dataType == DataType.DATETIME) {
					querySql = "SELECT * FROM " + tableName
							+ " WHERE DATEDIFF('MILLISECOND', DATE '1970-01-01', "+mapFieldName+")=?";
				} else {
					querySql = "SELECT * FROM " + tableName + " WHERE "
							+ mapFieldName + "=?";
				}

				// RunParams are built only for the six template-capable output types (see
				// isValidOutputType). For CSV, TEXT, XML or TABULAR, runParams stays null and rows
				// go through the plain writers.
				if (isValidOutputType(scheduleOutput.getOutputType()) && !isExcelGroupingReport) {
					runParams = getOpertionalReportBand(clientReport, scheduleOutput, null, tableName,
							mapFieldName);
				}

			} else if (clientReport.getReportType().equalsIgnoreCase(
					"pub")) {
				// publisher report
				runParams = getPublisherReportParams(clientReport,
						scheduleOutput);
			}
			logger.debug("Report document is created successfully.");
			// Each named report parameter is registered under both ":name" and "[param:name]", so
			// a plan constraint may reference it in either form. Constraints with a blank
			// parameter name are skipped.
			Map<String, Object> paramsMap = new HashMap<String, Object>();
			HashMap<String, Object> parameters = new HashMap<String, Object>();

			for (ClientConstraint condition : clientReport.getClientQueryModel().getConstraints()) {
				if (StringUtils.isBlank(condition.getParameterName()))
					continue;
				paramsMap.put(":" + condition.getParameterName(), condition);
				paramsMap.put("[param:" + condition.getParameterName() + "]", condition);
				
				// Only value type 3 parameters feed the evaluation context passed to
				// evaluateValue. A value list wins over the single value when both exist.
				if(condition.getValueType() == 3) {
					parameters.put(condition.getParameterName(), condition.getValues() != null ? condition.getValues() : condition.getValue());
				}		
			}
			// The loop below rewrites this model's constraints in place. Values filled in here are
			// what the plan query actually runs with.
			ClientQueryModel deliveryQueryModel = deliveryPlan.getModifiedClientQueryModel();
			for (ClientConstraint condition : deliveryQueryModel.getConstraints()) {
				// Only constraints with neither a value nor a value list are resolved from value
				// objects. A formula that names a report parameter copies that parameter's
				// value(s). Any other non-blank formula becomes a literal value. Otherwise the
				// value object is evaluated. In every branch the value objects are cleared except
				// the last.
				if (condition.getValue() == null && condition.getValues() == null) {
					if (condition.getValueObject() != null) {
						if (condition.getValueObject().getFormula() != null
								&& paramsMap.containsKey(condition.getValueObject().getFormula())) {
							ClientConstraint constraint = (ClientConstraint) paramsMap
									.get(condition.getValueObject().getFormula());
							condition.setValue(constraint.getValue());
							condition.setValues(constraint.getValues());
							condition.setValueObject(null);
							condition.setValueObjects(null);
						} else if (StringUtils.isNotBlank(condition.getValueObject().getFormula())) {
							condition.setValue(condition.getValueObject().getFormula());
							condition.setValueObject(null);
							condition.setValueObjects(null);
						} else {
							condition.setValue(queryResultService.evaluateValue(condition.getValueObject(), 50, parameters));
						}
					} else if (CollectionUtils.isNotEmpty(condition.getValueObjects())) {
						List<Object> values = new ArrayList<>();
						int ind = 0;
						for (ValueObject vo : condition.getValueObjects()) {
							if (vo != null) {
								Object object = vo.getFormula();
								if (object != null && object instanceof String && paramsMap.containsKey(object)) {
									ClientConstraint constraint = (ClientConstraint) paramsMap.get(object);
									if (constraint.getValue() != null) {
										values.add(constraint.getValue());
									} else if (constraint.getValues() != null) {
										values.add(constraint.getValues().get(ind));
									} else {
										values.add(null);
									}
								} else {
									values.add(queryResultService.evaluateValue(vo, 50, parameters));
								}
							}
							ind++;
						}
						condition.setValues(values);
						condition.setValueObject(null);
						condition.setValueObjects(null);
					}
				}

				// Only value type 1 constraints go through the second pass, which replaces
				// parameter references sitting directly in value or values.
				if (condition.getValueType() != 1)
					continue;

				// This branch is taken when the single value is not a parameter key. Each list
				// element that is a parameter key is swapped for that parameter's single value, or
				// for its list element at the same index, or for null. A list left entirely null
				// is cleared to null.
				if (condition.getValue() == null || !(condition.getValue() instanceof String)
						|| !paramsMap.containsKey(condition.getValue())) {
					if (condition.getValues() != null) {
						int ind = 0;
						for (Object object : condition.getValues()) {
							if (object != null && object instanceof String && paramsMap.containsKey(object)) {
								ClientConstraint constraint = (ClientConstraint) paramsMap.get(object);
								if (constraint.getValue() != null) {
									condition.getValues().set(ind, constraint.getValue());
								} else if (constraint.getValues() != null) {
									condition.getValues().set(ind, constraint.getValues().get(ind));
								} else {
									condition.getValues().set(ind, null);
								}
							}
							ind++;
						}
						boolean allValuesNull = true;
						for (Object object : condition.getValues()) {
							if (object != null) {
								allValuesNull = false;
								break;
							}
						}
						if (allValuesNull)
							condition.setValues(null);
					}
					continue;
				}
				// The single value is a parameter key, so the constraint takes over the
				// parameter's value and list. When a list arrives, "=" becomes "IN" and "<>"
				// becomes "NOT IN" so the comparison can take several values.
				ClientConstraint constraint = (ClientConstraint) paramsMap.get(condition.getValue());
				condition.setValue(constraint.getValue());
				condition.setValues(constraint.getValues());
				if (condition.getValues() != null) {
					if (condition.getOperator().equals("=")) {
						condition.setOperator("IN");
					} else if (condition.getOperator().equals("<>")) {
						condition.setOperator("NOT IN");
					}
				}
			}
			// The report's extra parameters are copied into the plan model before it runs, so the
			// plan query sees the same extra settings as the report.
			deliveryQueryModel.getExtraParams().putAll(clientReport.getClientQueryModel().getExtraParams());
			// Each result row is one burst target. COL0 holds the split value matched against the
			// mapping column, and other COLn columns hold per-delivery settings read in
			// generateOutputAndDelivery.
			OrbitQueryResult queryResult =queryResultService.getQueryResult(deliveryQueryModel);

			List<SortedMap<String, Object>> rowsMap = queryResult.getRowMap();
			// No plan rows means no targets, so the method returns without generating anything.
			if (CollectionUtils.isEmpty(rowsMap))
				return;

			boolean isGenerateLink = false;
			// Only the first row decides link mode for email. When its COL8 equals "link", history
			// is forced on so the stored output stays downloadable, and every row gets a token
			// URL.
			if ("EMAIL".equals(deliveryPlan.getDeliveryType())) {
				String attachLink = rowsMap.get(0).get("COL8") != null ? rowsMap.get(0).get("COL8") + "" : null;
				if (attachLink != null && "link".equals(attachLink)) {
					deliveryPlan.setHistory(true);
					isGenerateLink = true;
				}
			}

			// YARG path. A single Reporting instance is built once and reused for every row.
			if (isValidOutputType(scheduleOutput.getOutputType()) && !isExcelGroupingReport) {
				publisherReport = getPublisherReport(scheduleOutput.getOutputType(), clientReport.getReportType());
				for (SortedMap<String, Object> rowMap : rowsMap) {
					logger.debug(" ");
					logger.debug(" ");
					logger.debug("Generating output for split value=>{}",rowMap.get("COL0"));
					logger.debug("*********************************************************");
					try {
						String paramKey = "COL0";
						Object paramColumnValue = rowMap.get(paramKey);
						String h2dbquery = querySql;
						// A null split value cannot match "=?", so an IS NULL query is used
						// instead. The RunParams are rebuilt around it because the band SQL embeds
						// the filter. Other rows reuse the shared RunParams, whose parameters are
						// overwritten on every iteration.
						RunParams rowRunParams = runParams;
						if (paramColumnValue == null && tableName != null) {
							h2dbquery = "SELECT * FROM " + tableName + " WHERE " + mapFieldName + " IS NULL";
							if (runParams != null) {
								rowRunParams = getOpertionalReportBand(clientReport, scheduleOutput, h2dbquery, tableName,
										mapFieldName);
								rowRunParams.param("DELIVERY_PLAN", deliveryPlan);
							}
						} else {
							if (runParams != null) {
								runParams.param("BUSRTING_VALUE", rowMap.get("COL0"))
								.param("DELIVERY_PLAN", deliveryPlan);
							}
						}

						generateOutputAndDelivery(clientReport, scheduleOutput, rowMap, deliveryPlan, processId,
								rowRunParams, h2dbquery, orbitProcess, isGenerateLink, publisherReport, null, tableName, isExcelGroupingReport);
						logger.debug("Output file generated and delivered successfully.");
					} catch (Exception e) {
						logger.error("Error when generating output. Error", e);
					}
				}
			} else {
				// Plain-writer or Excel grouping path. One pooled connection to the internal data
				// source serves every row and is closed once after the loop.
				Connection conn = null;
				try {
					conn = userDataSourceManager.getPooledConnection(orbitInternalDataPopulator.getSqlDataSource());
					for (SortedMap<String, Object> rowMap : rowsMap) {
						logger.debug(" ");
						logger.debug(" ");
						logger.debug("Generating output for split value=>{}",rowMap.get("COL0"));
						logger.debug("*********************************************************");
						try {
							String paramKey = "COL0";
							Object paramColumnValue = rowMap.get(paramKey);
							String h2dbquery = querySql;
							if (paramColumnValue == null) {
								h2dbquery = "SELECT * FROM " + tableName + " WHERE " + mapFieldName + " IS NULL";
							}

							generateOutputAndDelivery(clientReport, scheduleOutput, rowMap, deliveryPlan, processId,
									runParams, h2dbquery, orbitProcess, isGenerateLink, publisherReport, conn, tableName, isExcelGroupingReport);
							logger.debug("Output file generated and delivered successfully.");
						} catch (Exception e) {
							logger.error("Error when generating output. Error=>{}", e);
						}
					}
				} catch (Exception e) {
					logger.error("Error when generating output. Error=>{}", e);
				} finally {
					DbUtils.closeQuietly(conn);
				}
			}
			// The temporary table is dropped after all rows are processed, whether or not
			// individual rows failed.
			if (tableName != null) {
				orbitInternalDataPopulator.dropTable(tableName);
				logger.debug("Data Report table from database has been removed if exists :{}",tableName);
			}
		} catch (Exception e) {
			// The table is also dropped when setup or the plan query fails, so a failed run leaves
			// no table behind.
			if (tableName != null) {
				orbitInternalDataPopulator.dropTable(tableName);
			}
			logger.error("Error when running Document Bursting report.", e);
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Builds the YARG engine for one run. With office conversion on and a LibreOffice path that
	 * exists, an OfficeIntegration is attached. With conversion on but no usable path, only "PDF"
	 * output fails; other types continue without it. Publisher reports use a data extractor over
	 * the injected loader factory. Operational reports get a fresh loader factory whose SQL loader
	 * reads the internal data source holding the temp table, plus a Groovy loader for the date
	 * bands.
	 */
	private Reporting getPublisherReport(String outputType, String reportType)
			throws OrbitConnectionPoolCreationException {
		Reporting publisherReport = new Reporting();
		OrbitFormatterFactory defaultFormatterFactory = new OrbitFormatterFactory();
		if (useYargOfficeConvertion) {
			if (!StringUtils.isEmpty(reportingProperties.getLibrePathLocation())
					&& new File(reportingProperties.getLibrePathLocation()).exists()) {
				logger.info("Orbit is using LIBRE/OPEN Office for convertion");
				OfficeIntegration office = new OfficeIntegration(reportingProperties.getLibrePathLocation(),
						reportingProperties.getLibrePorts());
				office.setDisplayDeviceAvailable(false);
				office.setTemporaryDirPath(reportingProperties.getTemporaryFilesDirectory());
				office.setTimeoutInSeconds(reportingProperties.getLibreTimeOut());
				// Five conversion retries, with the timeout, ports and temp directory taken from
				// the reporting properties.
				office.setCountOfRetry(5);
				office.setPlatformDependProcessManagement(true);
				defaultFormatterFactory.setOfficeIntegration(office);
			} else {
				if (outputType.equals("PDF")) {
					logger.error("Error when running publisher report.", "Office Path is not configured in application.properties. Please configure the path.");
					throw new RuntimeException("Office Path is not configured in application.properties. Please configure the path");
				}
			}
		}

		publisherReport.setFormatterFactory(defaultFormatterFactory);
		if ("pub".equals(reportType)) {
			DataExtractorImpl dataExtractor = new DataExtractorImpl(orbitCubaLoaderFactory);
			publisherReport.setDataExtractor(dataExtractor);
		} else {
			DefaultLoaderFactory factory = new DefaultLoaderFactory();
			factory.setSqlDataLoader(new SqlDataLoader(
					userDataSourceManager.getDataSource(orbitInternalDataPopulator.getSqlDataSource())));
			factory.setGroovyDataLoader(new GroovyDataLoader(new DefaultScriptingImpl()));
			publisherReport.setLoaderFactory(factory);
		}
		return publisherReport;
	}

	/**
	 * Produces and delivers one output for one plan row. A process record is created first and is
	 * saved in the finally block whatever happens. On success it is marked SUCCESS/COMPLETED with
	 * an end time. On failure it is marked FAILURE/COMPLETED and a RuntimeException is thrown,
	 * which the caller logs per row.
	 */
	private void generateOutputAndDelivery(ClientReport clientReport, ScheduleOutput scheduleOutput, SortedMap<String, Object> delieverDataMap,
								DeliveryPlan deliveryPlan, Long processId, RunParams runParams, String querySql,
								OrbitProcess orbitProcess, boolean isGenerateLink, Reporting publisherReport, Connection conn, String tableName, boolean isExcelGroupingReport)
			throws OrbitConnectionPoolCreationException {
		com.mivirel.reporting.domain.Process process = null;
		String tempFileName = null, linkUrl = null, outputExtension = null, templateType = null;
		boolean tempFilesExists = false;
		String processfolderpath = null;

		Map<String, Object> params = new HashMap<String, Object>();
		String paramKey = "COL0";
		// The row's split value is bound as COL0 both for the plain-writer SQL placeholder and for
		// the YARG ${COL0} band parameter.
		Object paramColumnValue = delieverDataMap.get(paramKey);
		params.put(paramKey, paramColumnValue);
		logger.debug("filterColumnValue=>{}", paramColumnValue);

		logger.debug("Process history is recording.");
		// TABULAR output is recorded on the process as JSON, matching the .json extension used
		// below.
		process = processService.createDeliveryProcess(processId, scheduleOutput.getOutputType()
				.equals("TABULAR") ? "JSON" : scheduleOutput.getOutputType());
		// When the plan keeps no history, the delivery process is soft-deleted from the start.
		if (Boolean.FALSE.equals(deliveryPlan.getHistory())) {
			process.setSoftDelete(true);
		}
		try {
			// A formatted name from the file name preference, used when the plan row supplies no
			// file name.
			String preferencefileName = getPreferenceFileName(process);
			String givenFilename = null;
			String isPasswordProtected = null;
			String outputFilename = null;
			// The publish location is joined to the process id with no separator, so it must
			// already end with one.
			processfolderpath = reportingProperties.getPubLocation() + processId;

			// output directory for each process
			String outputFilePath = processfolderpath + FileSystems.getDefault().getSeparator()
					+ scheduleOutput.getOutputType()
					+ FileSystems.getDefault().getSeparator();

			boolean isZipOuput = false;
			// Each delivery type reads its settings from different row columns. EMAIL uses COL11
			// password, COL9 file name and COL10 zip flag. FILE uses COL2 directory, COL3 name,
			// COL5 password and COL4 zip. FTP uses COL11 password, COL8 name and COL10 zip. Any
			// other type keeps the defaults.
			switch (deliveryPlan.getDeliveryType()) {
			case "EMAIL":
				isPasswordProtected = (delieverDataMap.get("COL11") != null ? delieverDataMap.get("COL11") + ""
						: null);
				givenFilename = (delieverDataMap.get("COL9") != null ? delieverDataMap.get("COL9") + ""
						: null);

				isZipOuput = delieverDataMap.get("COL10") != null ? Boolean.parseBoolean(delieverDataMap.get("COL10") + "") : false;
				if (isGenerateLink) {
					// Each output gets its own random-UUID token tied to the new process and the
					// report. The saved token forms the public download URL passed on to delivery.
					AccessToken accessToken = new AccessToken(SecurityUtils.loggedInUser(), UUID.randomUUID().toString());
					accessToken.setProcessId(process.getId());
					accessToken.setSecurity(false);
					accessToken.setReportId(clientReport.getReportId());
					accessToken = accessTokenRepository.save(accessToken);
					linkUrl = reportingProperties.getBaseURL()
							+ "/web/public/burstingFileDownload?token="
							+ accessToken.getToken();
					logger.debug("Link url generated for process {}", process.getId());
				}
				break;
			case "FILE":
				String directoryPath = delieverDataMap.get("COL2") != null ? delieverDataMap.get("COL2") + ""
						: null;
				// The directory gets a trailing separator so that later plain string joins, such
				// as the password-protected destination path, form a valid path.
				if(!StringUtils.isBlank(directoryPath) && !directoryPath.endsWith(File.separator)){
					directoryPath=directoryPath.concat(File.separator);
				} 
				
				givenFilename =  (delieverDataMap.get("COL3") != null ? delieverDataMap.get("COL3") + ""
						: null);
				isPasswordProtected = delieverDataMap.get("COL5") != null ? delieverDataMap.get("COL5") + ""
						: null;
				isZipOuput = delieverDataMap.get("COL4") != null ? Boolean.parseBoolean(delieverDataMap.get("COL4") + "") : false;
				// A FILE row with a directory writes straight into that directory instead of the
				// process folder.
				outputFilePath = !StringUtils.isBlank(directoryPath) ? directoryPath : outputFilePath;
				break;

			case "FTP":
				isPasswordProtected = (delieverDataMap.get("COL11") != null ? delieverDataMap.get("COL11") + "" : null);
				givenFilename =  (delieverDataMap.get("COL8") != null ? delieverDataMap.get("COL8") + "" : null);
				isZipOuput = delieverDataMap.get("COL10") != null ? Boolean.parseBoolean(delieverDataMap.get("COL10") + "") : false;
				break;
			default:
				break;
			}

			if (StringUtils.isEmpty(givenFilename) && (StringUtils.isNoneEmpty(preferencefileName) )) {
				givenFilename = preferencefileName;
			}

			// if protect file password, then need to create temporary file
			if (StringUtils.isNotBlank(isPasswordProtected) && isValidOutputType(scheduleOutput.getOutputType())) {
				tempFileName = "temp_"+PublisherUtil.generateUniqueNumericId();
				tempFilesExists = true;
				outputFilename = tempFileName;
			} else {
				if(StringUtils.isNotBlank(givenFilename)) {
					outputFilename = givenFilename;
				} else {
					// Fallback name: report name, split value and a unique numeric id, for example
					// "Sales_EMEA_<id>". Escaping makes the chosen name usable as a file name.
					outputFilename = clientReport.getName()+"_"+String.valueOf(paramColumnValue)+"_"+PublisherUtil.generateUniqueNumericId();
				}
				outputFilename = EscapeChars.forFileName(outputFilename);
			}

			// file extension derived from the output type
			outputExtension = scheduleOutput.getOutputType().toLowerCase();
			if ("TEXT".equals(scheduleOutput.getOutputType())) {
				outputExtension = "txt";
			}else if ("TABULAR".equals(scheduleOutput.getOutputType())) {
				outputExtension = "json";
			}

			File directory = new File(outputFilePath);
			if (! directory.exists()){
				directory.mkdirs();
			}
			
			// Existing files are never overwritten: "name.pdf" becomes "name_1.pdf", then
			// "name_2.pdf", and so on.
			File outputFile = new File(outputFilePath, outputFilename+"."+outputExtension);
			int num = 1;
			while (outputFile.exists()){
				outputFile = new File(outputFilePath, outputFilename+"_"+num+"."+outputExtension);
				num++;
			}
			String tempOutputPath = outputFile.getPath();
			String finalOutputFilePath = tempOutputPath;

			// Plain-writer path: no YARG parameters and no Excel grouping.
			if (runParams == null && !isExcelGroupingReport) {
				// none publisher report
				String outputType = scheduleOutput.getOutputType();
				// The two-character text "\t" means a tab. Otherwise only the first character of
				// the configured delimiter is used, and the default is a comma.
				char delimiter = ',';
				if (StringUtils.isNotBlank(scheduleOutput.getDelimiter())) {
					if (scheduleOutput.getDelimiter().equalsIgnoreCase("\\t"))
						delimiter = '\t';
					else
						delimiter = scheduleOutput.getDelimiter().charAt(0);
				}
				char quoteChar = '"';
				// '\0' is the value opencsv treats as "no quote character". The default is a
				// double quote.
				if (scheduleOutput.isSuppressQuoteCharacter()) {
					quoteChar = '\0';
				} else if (StringUtils.isNotBlank(scheduleOutput.getQuoteCharacter())) {
					quoteChar = scheduleOutput.getQuoteCharacter().charAt(0);
				}

				// The default escape character is a double quote, so embedded quotes are doubled.
				// Suppressing it writes '\0', opencsv's "no escape character".
				char escapeChar = '"';
				if (scheduleOutput.isSuppressEscapeCharacter()) {
					escapeChar = '\0';
				} else if (StringUtils.isNotBlank(scheduleOutput.getEscapeCharacter())) {
					escapeChar = scheduleOutput.getEscapeCharacter().charAt(0);
				}
				String reportName = clientReport.getName()+" - "+paramColumnValue;
				ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
				// With no query, no file is written on this path.
				if(querySql != null) {
					generateOutputs(conn, reportName, querySql, params, outputType, finalOutputFilePath, clientQueryModel,
							delimiter, quoteChar, escapeChar);
				}
			} else {
				// Template path, shared by YARG and Excel grouping. The output type is looked up
				// as a YARG output type by its lower-case id.
				ReportOutputType opType = ReportOutputType
						.getOutputTypeById(scheduleOutput.getOutputType().toLowerCase());
				// publisher report
				if (runParams != null) {
					// This COL0 value fills the ${COL0} placeholder in the operational band query.
					runParams.param(paramKey, paramColumnValue);
				}
				// The file keeps the collision-free base name chosen above, but takes YARG's
				// extension for the output type.
				outputExtension = opType.getId();
				tempOutputPath = outputFilePath + FilenameUtils.removeExtension(outputFile.getName()) + "." + outputExtension;
				finalOutputFilePath = tempOutputPath;
				// Without office conversion, PDF and HTML are first rendered in the template's
				// native format into a temporary file, then converted below.
				if (!useYargOfficeConvertion && ("pdf".equals(outputExtension) || "html".equals(outputExtension))) {

					// With no stored template, the generated default template is xlsx, so the
					// intermediate format is xlsx.
					if (scheduleOutput.getTemplateId() <= 0) {
						if ("xlsx".equalsIgnoreCase(scheduleOutput.getOutputType())
								|| "pdf".equalsIgnoreCase(scheduleOutput.getOutputType())
								|| "html".equalsIgnoreCase(scheduleOutput.getOutputType())) {
							templateType = "xlsx";
						}
					}
					else {
						Template template = templateRepository.getOne(scheduleOutput.getTemplateId());
						templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
					}

					// Intermediate file in the temporary files directory. That directory path is
					// concatenated directly and must end with a separator.
					String fileName = "temp_" + PublisherUtil.generateUniqueNumericId() + "." + templateType;
					tempOutputPath = reportingProperties.getTemporaryFilesDirectory() + fileName;
				}
				if(isExcelGroupingReport) {
					ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
					excelGrouping.generateBurstingReport(querySql, params, tempOutputPath, clientQueryModel, tableName, scheduleOutput.getTemplateId());
				} else {
					if (publisherReport == null) {
						publisherReport = getPublisherReport(scheduleOutput.getOutputType(), clientReport.getReportType());
					}
					// The stream is closed by try-with-resources even if YARG fails mid-run.
					try (FileOutputStream reportStream = new FileOutputStream(tempOutputPath)) {
						publisherReport.runReport(runParams, reportStream);
					}
				}
				
				// Conversion step. Spreadsheet templates (xls, xlsx, xlsm) go through a GrapeCity
				// Workbook, which recalculates formulas before saving. Every other template type
				// goes through an Aspose Words Document.
				if (new File(tempOutputPath).exists() && !useYargOfficeConvertion
						&& ("pdf".equals(outputExtension) || "html".equals(outputExtension))) {
					logger.debug("Report Created Successfully , Now Converting the Report from {} to {}",
							templateType, outputExtension);
					if ("xls".equals(templateType) || "xlsx".equals(templateType) || "xlsm".equals(templateType)) {
						logger.info("Orbit is using GRAPECITY for convertion");
						Workbook workbook = new Workbook();
						workbook.open(tempOutputPath);
						workbook.calculate();
						// Capitalises the extension to match the SaveFileFormat constant name, for
						// example "pdf" gives "Pdf".
						String outputTypeFormat = outputExtension.substring(0, 1).toUpperCase() + outputExtension.substring(1);
						if ("html".equals(outputExtension)) {
							com.grapecity.documents.excel.drawing.HtmlSaveOptions options = new com.grapecity.documents.excel.drawing.HtmlSaveOptions();
							// Exports the active sheet, falling back to the first sheet if the
							// active sheet cannot be read.
							try {
								options.setExportSheetName(workbook.getActiveSheet().getName());
							} catch (Exception e) {
								options.setExportSheetName(workbook.getWorksheets().get(0).getName());
							}
							options.setExportImageAsBase64(true);
							options.setExportCssSeparately(false);
							options.setExportSingleTab(false);
							workbook.save(finalOutputFilePath, options);
						} else {
							workbook.save(finalOutputFilePath, SaveFileFormat.valueOf(outputTypeFormat));
						}
					} else {
						logger.info("Orbit is using ASPOSE for convertion");
						Document wpd = new Document(tempOutputPath);
						if ("html".equals(outputExtension)) {
							HtmlSaveOptions options = new HtmlSaveOptions();
							options.setExportRoundtripInformation(true);
							options.setExportFontsAsBase64(true);
							wpd.save(finalOutputFilePath, options);
						} else {
							// Aspose resolves the save format from the upper-case extension name,
							// for example "PDF".
							wpd.save(finalOutputFilePath, SaveFormat.fromName(outputExtension.toUpperCase()));
						}
					}

					// The intermediate file is deleted, and the path is pointed at the converted
					// file so that password protection reads the final format.
					if (new File(tempOutputPath).exists()) {
						Files.delete(Paths.get(tempOutputPath));
						logger.debug("Temporarily created file deleted : {}", tempOutputPath);
					}
					tempOutputPath = finalOutputFilePath;
				} else {
					logger.debug("No convertion required for report ");
				}
			}
			logger.debug("Output generated successfully. File path=>{}", finalOutputFilePath);

			// The output was written under the temporary name, so it is now protected into the
			// given name or a freshly built fallback. protectFile returns the path that becomes
			// the final output.
			if (outputFilename.equals(tempFileName)) {
				outputFilename = StringUtils.isNotBlank(givenFilename) ? givenFilename :
					clientReport.getName() +"_"+String.valueOf(paramColumnValue)+"_"+PublisherUtil.generateUniqueNumericId();
				// protecting the file with password
				String destPath = outputFilePath + outputFilename+ "." + outputExtension;
				finalOutputFilePath = burstDeliveryUtils.protectFile(tempOutputPath, destPath, isPasswordProtected);
			}

			// Zipping replaces the final path with the archive path, so delivery and the process
			// record point at the zip.
			if(isZipOuput) {
				finalOutputFilePath = Util.getZipPath(finalOutputFilePath, "zip", outputFilename);
				logger.debug("File is zipped at {}",finalOutputFilePath);
			}

			process.setOutputFilePath(finalOutputFilePath);

			// For email, COL8 of the row now carries the attachment file name passed on to
			// delivery.
			if ("EMAIL".equals(deliveryPlan.getDeliveryType()))
				delieverDataMap.put("COL8", outputFilename + "." + outputExtension);

			// FILE output is already in its target directory. Every other type gets a child
			// delivery process, created PENDING/SCHEDULED and honouring the history flag, before
			// the deliveries are applied.
			if (!"FILE".equals(deliveryPlan.getDeliveryType())) {
				logger.debug("Started {} delivery", deliveryPlan.getDeliveryType());
				// delivering output file to destiantion if type is not FILE
				com.mivirel.reporting.domain.Process deliveryProcess = null;
				deliveryProcess = processService.createDeliveryProcess(process.getId(),
						deliveryPlan.getDeliveryType());
				deliveryProcess.setPhase(OrbitProcessPhaseType.PENDING);
				deliveryProcess.setStatus(OrbitProcessStatusType.SCHEDULED);
				deliveryProcess.setOutputType(deliveryPlan.getDeliveryType());
				if (Boolean.FALSE.equals(deliveryPlan.getHistory())) {
					deliveryProcess.setSoftDelete(true);
				}
				processService.saveOrbitProcess(deliveryProcess);

				// Delivery errors are logged only, so the generation process can still end as
				// SUCCESS.
				try {
					burstDeliveryUtils.applyDeliveries(clientReport.getName(), scheduleOutput, deliveryPlan,
							finalOutputFilePath, outputFilename + "." + outputExtension, delieverDataMap, linkUrl,
							deliveryProcess,isZipOuput);
				} catch (Exception e) {
					logger.error("Delivery exception occurred", e);
				}
			}

			// updating process
			process.setStatus(OrbitProcessStatusType.SUCCESS);
			process.setPhase(OrbitProcessPhaseType.COMPLETED);
			process.setEndTime(new Date());
			// Zipped outputs are recorded with output type ZIP instead of the report format.
			if(isZipOuput) {
				process.setOutputType("ZIP");
			}
		} catch (Exception e) {
			logger.debug("ERROR=>{}", e);
			process.setStatus(OrbitProcessStatusType.FAILURE);
			process.setPhase(OrbitProcessPhaseType.COMPLETED);
			process.setEndTime(new Date());
			throw new RuntimeException("Error when generating file. Error=>" + e.toString());
		} finally {
			// updating process
			processService.saveOrbitProcess(process);
		}
	}

	/**
	 * Builds the formatted default file name from the REPORT_OUTPUT_FILE_NAME preference. The base
	 * name comes from the parent's description, and the report id from the parent when that id is
	 * positive. Without a parent, the process's own description or its existing output file name
	 * (without extension) is used. Any exception falls back to formatting with no model.
	 */
	private String getPreferenceFileName(com.mivirel.reporting.domain.Process process) {
		String preferencefileName = "";
		try {
			String reportNamePreference = OrbitPreferences.getPreference("REPORT_OUTPUT_FILE_NAME");
			Long reportId = process.getReportId();
			if(process.getParent()!=null){
				if(StringUtils.isNotBlank(process.getParent().getDescription())){
					preferencefileName=process.getParent().getDescription();
				}
				if(process.getParent().getReportId()>0) {
					reportId = process.getParent().getReportId();
				}
			}else if(StringUtils.isNotBlank(process.getDescription())){
				preferencefileName=process.getDescription();
			}else if(StringUtils.isNotBlank(process.getOutputFilePath())) {
				String fileName = process.getOutputFilePath().substring(process.getOutputFilePath().lastIndexOf(File.separator)+1);
				preferencefileName = FilenameUtils.removeExtension(fileName);
			}
			FileNameModel fileNameModel = new FileNameModel();
			fileNameModel.setReportName(preferencefileName);
			fileNameModel.setReportId(reportId);
			fileNameModel.setProcessId(process.getId());
			fileNameModel.setFormatValue(reportNamePreference);
			fileNameModel.setDownloadTimeDate(new Date());
			// The run time is the schedule time when set, otherwise the creation date.
			fileNameModel.setRunTimeDate(process.getScheduleTime()!=null?process.getScheduleTime():process.getCreatedDate());
			preferencefileName = FileNameUtils.getReportFormattedName(fileNameModel);
		} catch (Exception e) {
			preferencefileName = FileNameUtils.getReportFormattedName(null);
		}
		return preferencefileName;
	}


	/**
	 * Builds YARG run parameters for a publisher report from its stored template; a template is
	 * mandatory. Spreadsheet templates turn their named ranges into bands and skip applying
	 * formats. Other templates get the default bands. The band model is serialised to XML and read
	 * back by YARG's XML reader as the report definition. Only IOException is wrapped; other
	 * failures propagate as they are.
	 */
	private RunParams getPublisherReportParams(ClientReport clientReport,
			ScheduleOutput scheduleOutput) {
		InputStream templateStream = null;
		String templateType = null, outputType = null;

		if (scheduleOutput.getTemplateId() <= 0) {
			logger.debug("Missing template. Template is required for outputs");
			throw new RuntimeException("Missing template. Template is required to generate outputs");
		} else {
			try {
				Template template = templateRepository.getOne(scheduleOutput.getTemplateId());
				logger.debug("templateName=>{}", template.getName());
				templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
				logger.debug("Templatetype=>{}", templateType);
				templateStream = new ByteArrayInputStream(template.getFileContents());
				outputType = scheduleOutput.getOutputType();

				Map<String, Object> queryModels = new HashMap<>();
				boolean applyFormats = true;
				ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
				// Errors reading named ranges are only logged, so the report continues with
				// whatever bands the model already has.
				if ("xls".equals(templateType) || "xlsx".equals(templateType) || "xlsm".equals(templateType)) {
					try {
						List<String> bandsList = ExcelUtils.getListofRangeNames(template.getFileContents());
						YargPublisherUtils.getNameRangesAsBands(clientQueryModel,templateType, bandsList);
					} catch (Exception e) {
						logger.debug("Error occured while fetching namerange from template=>{}", e);
					}
					applyFormats = false;
				} else {
					YargPublisherUtils.setdefaultbands(clientQueryModel);
				}
				PublisherReport pubReport = new PublisherReport("PublisherReportRun");
				pubReport.setRootBand(clientQueryModel.getPublisherBand());
				queryModels = pubReport.initializeAndGetQueryModels(clientQueryModel.getExtraParams(),applyFormats);
				Map<String, Object> paramsMap = new HashMap<String, Object>();
				HashMap<String, Object> parameters = new HashMap<String, Object>();

				for (ClientConstraint condition : clientQueryModel.getConstraints()) {
					if (StringUtils.isBlank(condition.getParameterName()))
						continue;
					paramsMap.put(":" + condition.getParameterName(), condition);
					paramsMap.put("[param:" + condition.getParameterName() + "]", condition);
					if(condition.getValueType() == 3) {
						parameters.put(condition.getParameterName(), condition.getValues() != null ? condition.getValues() : condition.getValue());
					}		
				}
				logger.debug("Report document is created.");
				Map<String, Object> reportParams = new HashMap<>();
				// Value objects are evaluated only when no literal value exists. Each parameter is
				// published under ":name" and "[param:name]", with a single value preferred over a
				// list.
				for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
					if (constraint.getValueObject() != null && constraint.getValue() == null) {
						constraint.setValue(queryResultService.evaluateValue(constraint.getValueObject(), 50, null));
					} else if (CollectionUtils.isNotEmpty(constraint.getValueObjects()) && constraint.getValues() == null) {
						constraint.setValues(queryResultService.evaluateValue(constraint.getValueObjects(), null));
					}

					reportParams.put(":" + constraint.getParameterName(),
							constraint.getValue() != null ? constraint.getValue() : constraint.getValues());
					reportParams.put("[param:" + constraint.getParameterName() + "]",
							constraint.getValue() != null ? constraint.getValue() : constraint.getValues());
				}
				String xmlData = xStreamSerializationServiceImpl.getXMLString(pubReport);
			   	logger.debug("Cuba XML=>{}", xmlData);

				Report tempReportDef = new DefaultXmlReader().parseXml(xmlData);
				ReportOutputType opType = null;
				String tempOutputType = "";
				// For PDF or HTML the template is rendered in its own format and converted later,
				// so the template type becomes the YARG output type.
				if ("pdf".equals(outputType.toLowerCase()) || "html".equals(outputType.toLowerCase())) {
					tempOutputType = templateType;
				} else {
					tempOutputType = outputType;
				}

				// When the id is not a known YARG output type, xlsm is treated as xlsx and
				// anything else as custom.
				if (ReportOutputType.getOutputTypeById(tempOutputType.toLowerCase()) == null) {
					if ("xlsm".equalsIgnoreCase(tempOutputType))
						opType = ReportOutputType.xlsx;
					else
						opType = ReportOutputType.custom;
				} else {
					opType = ReportOutputType.getOutputTypeById(tempOutputType.toLowerCase());
				}
	            List<String> npchCols = new ArrayList<>();
	            try {
	            	boolean npchRootHandle = false;
	            	// An "npch" flag on the whole model marks every column. Otherwise only columns
	            	// whose own "npch" property is true are marked. Names follow selection
	            	// position, for example the second selection is "COL1". Read errors are only
	            	// logged.
	            	if(clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("npch")) {
	            		npchRootHandle = (boolean)clientQueryModel.getProperties().get("npch");
	            	}
	            	int col=0;
	            	for(ClientSelection column : clientQueryModel.getSelections()) {
	            		if(npchRootHandle) {
	            			npchCols.add("COL"+col);	
	            		} else if(column.getProperties() != null && column.getProperties().containsKey("npch")) {
							boolean scColHandler = (boolean)column.getProperties().get("npch");
							if(scColHandler) {
	            				npchCols.add("COL"+col);
	            			}
	            		}
	            	col++;
	            	}
	    	   	}catch(Exception e) {
	            	logger.error("Error when reading for special charactor handler options :{}",e);
	            }
				
				Map<String, ReportTemplate> map = new HashMap<>();
				// A single template keyed "DEFAULT". Its document name keeps the template's
				// extension.
				map.put("DEFAULT", new ReportTemplateImpl("DEFAULT", "output." + templateType, "", templateStream, opType));
				ReportImpl report = new ReportImpl(tempReportDef.getName(), map, tempReportDef.getRootBand(),
						tempReportDef.getReportParameters(), tempReportDef.getReportFieldFormats());
				// Query models, resolved parameters and the marked columns are passed to the run
				// as named parameters.
				RunParams params = new RunParams(report).param("ORBIT_QUERY_MODELS", queryModels)
			            .param("REPORT_PARAMS", reportParams).param("NPCH_INFO", npchCols);
				return params;
			} catch (IOException e) {
				logger.debug("Error occured while reporting=>{}", e);
				throw new RuntimeException("Error occured while reporting=>{}", e);
			}
		}
	}

	/**
	 * Builds YARG run parameters for an operational report over the temporary table. The default
	 * band query filters the mapping column by ${COL0}; replaceQuery overrides it, for example
	 * with the IS NULL form. With no stored template, only xlsx, pdf and html are supported, using
	 * a generated default xlsx template. Returns null when no band could be built, which sends
	 * rows to the plain-writer path.
	 */
	private RunParams getOpertionalReportBand(ClientReport clientReport, ScheduleOutput scheduleOutput,
			String replaceQuery, String tableName, String mapFieldName) {
		PublisherReport pubReport;
		PublisherBand mainBand;
		String templateType = null;
		InputStream templateStream = null, resource = null;
		ByteArrayOutputStream outputStream = null;

		String paramKey = "COL0";

		try {
			pubReport = new PublisherReport("PublisherReportRun");
			// Example: table T with mapping column COL2 gives "SELECT * FROM T WHERE
			// COL2=${COL0}". YARG fills the placeholder from the COL0 run parameter.
			String sqlQuery = "SELECT * FROM " + tableName + " WHERE " + mapFieldName + "=${" + paramKey + "}";
			mainBand = null;
			if (replaceQuery != null) {
				sqlQuery = replaceQuery;
			}

			if (scheduleOutput.getTemplateId() <= 0) {
				// default template from template directory
				if ("xlsx".equalsIgnoreCase(scheduleOutput.getOutputType())
						|| "pdf".equalsIgnoreCase(scheduleOutput.getOutputType())
						|| "html".equalsIgnoreCase(scheduleOutput.getOutputType())) {
					templateType = "xlsx";
					resourceLoader.setFilePath("templates/default_normal_excel_template.xlsx");
					resource = resourceLoader.getResource();
					// The generated template is held in memory and handed to YARG as a byte
					// stream.
					outputStream = ExcelUtils.generateDefaultYargTemplate(resource, clientReport, 3);
					templateStream = new ByteArrayInputStream(outputStream.toByteArray());
					mainBand = generateReportXml(sqlQuery, OrbitDefaultBandsKeys);
					logger.debug("Template is not attached. So default template is generated.");
				} else {
					logger.debug("Missing template. Template is required for other than excel and pdf outputs");
					throw new RuntimeException("Missing template. Template is required for other than excel and pdf outputs");
				}
			} else {
				// template from template table
				Template template = templateRepository.getOne(scheduleOutput.getTemplateId());
				logger.debug("templateName=>{}", template.getName());
				templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
				logger.debug("Templatetype=>{}", templateType);
				templateStream = new ByteArrayInputStream(template.getFileContents());
				List<String> bandsList = null;
				try {
					// Only xlsx templates supply named ranges as band names. Other types use the
					// default band names.
					if ("xlsx".equalsIgnoreCase(templateType)) {
						bandsList = ExcelUtils.getListofRangeNames(template.getFileContents());
					} 
					mainBand = generateReportXml(clientReport.getClientQueryModel(), sqlQuery, "xlsx".equalsIgnoreCase(templateType)?bandsList:OrbitDefaultBandsKeys);
				} catch (Exception e) {
					logger.error("exception occurred while fetching Rangeformulas from excel==>{}", e);
				}
			}

			if (mainBand == null) {
				return null;
			}
			pubReport.setRootBand(mainBand);

			String xmlData = xStreamSerializationServiceImpl.getXMLString(pubReport);

			logger.debug("Report Orbit XML data  :" + xmlData);

			Report tempReportDef = new DefaultXmlReader().parseXml(xmlData);
			ReportOutputType opType = null;
			String outputType = scheduleOutput.getOutputType().toLowerCase();
			String tempOutputType = "";
			if ("pdf".equals(outputType.toLowerCase()) || "html".equals(outputType.toLowerCase())) {
				tempOutputType = templateType;
			} else {
				tempOutputType = outputType;
			}

			// Same output-type mapping as for publisher reports: unknown xlsm becomes xlsx, and
			// any other unknown type becomes custom.
			if (ReportOutputType.getOutputTypeById(tempOutputType.toLowerCase()) == null) {
				if ("xlsm".equalsIgnoreCase(tempOutputType))
					opType = ReportOutputType.xlsx;
				else
					opType = ReportOutputType.custom;
			} else {
				opType = ReportOutputType.getOutputTypeById(tempOutputType.toLowerCase());
			}
			Map<String, ReportTemplate> map = new HashMap<>();
			map.put("DEFAULT",
					new ReportTemplateImpl("DEFAULT", "output." + templateType, "", templateStream, opType));
			Report report = new ReportImpl(tempReportDef.getName(), map, tempReportDef.getRootBand(),
					tempReportDef.getReportParameters(), tempReportDef.getReportFieldFormats());
			return new RunParams(report);
		} catch (IOException e) {
			logger.error("ERROR=>{}", e);
			throw new RuntimeException(e.toString());
		} finally {
			// Streams are closed quietly in every case, including the early null return.
			IOUtils.closeQuietly(resource);
			IOUtils.closeQuietly(templateStream);
			IOUtils.closeQuietly(outputStream);
		}
	}

	/**
	 * Returns the zero-based index of the first selection whose logical column id (as text) or
	 * formula equals the plan's map field. Throws when none matches. Example: a match on the first
	 * selection returns 0.
	 */
	private int getMappingFieldName(ClientReport clientReport, DeliveryPlan deliveryPlan) {
		boolean flag;
		ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
		List<ClientSelection> selections = clientQueryModel.getSelections();
		int i = 0;
		flag = false;
		for (ClientSelection clientSelection : selections) {
			if ((clientSelection.getLogicalColumnId() != null
					&& String.valueOf(clientSelection.getLogicalColumnId()).equals(deliveryPlan.getMapField()))
					|| ((clientSelection.getFormula() != null
							&& clientSelection.getFormula().equals(deliveryPlan.getMapField())))) {
				flag = true;
				break;
			}
			i++;
		}
		if (!flag) {
			throw new RuntimeException("Invalid report mapping field in delivery options.");
		}
		return i;
	}

	/**
	 * Uses the same matching as getMappingFieldName. A logical-column match returns that column's
	 * "datatype" property. A formula-only match returns null, so the caller uses a plain equality
	 * filter. Throws when none matches.
	 */
	private DataType getMappingDataType(ClientReport clientReport, DeliveryPlan deliveryPlan) {
		boolean flag;
		ClientQueryModel clientQueryModel = clientReport.getClientQueryModel();
		List<ClientSelection> selections = clientQueryModel.getSelections();
		int i = 0;
		flag = false;
		for (ClientSelection clientSelection : selections) {
			if ((clientSelection.getLogicalColumnId() != null
					&& String.valueOf(clientSelection.getLogicalColumnId()).equals(deliveryPlan.getMapField()))
					|| ((clientSelection.getFormula() != null
							&& clientSelection.getFormula().equals(deliveryPlan.getMapField())))) {
				if (clientSelection.getLogicalColumnId() != null) {
					return (DataType) clientSelection.getProperties().get("datatype");
				}
				flag = true;
				break;
			}
			i++;
		}
		if (!flag) {
			throw new RuntimeException("Invalid report mapping field in delivery options.");
		}
		return null;
	}

	/**
	 * Template-capable output types. The comparison is case-sensitive, so only upper-case names
	 * qualify.
	 */
	private boolean isValidOutputType(String outputType) {
		if ("PDF".equals(outputType) || "XLSX".equals(outputType) || "XLS".equals(outputType)
				|| "DOCX".equals(outputType) || "DOC".equals(outputType) || "HTML".equals(outputType)) {
			return true;
		}
		return false;
	}

	/**
	 * Builds a "Root" band with one sub-band per name, in list order. "ReportData", in any case,
	 * carries the SQL query. Other names come from the query model when one is given, otherwise
	 * from getBand.
	 */
	private PublisherBand generateReportXml(ClientQueryModel clientQueryModel, String sqlQuery, List<String> bandsList) {
			PublisherBand band = new PublisherBand("Root");
			List<PublisherBand> sub = new ArrayList<>();
			for (String bandname  : bandsList) {
				if("ReportData".equalsIgnoreCase(bandname)) {
					sub.add(getBand(bandname, sqlQuery));
				} else {
					if(clientQueryModel != null ) {
						sub.add(YargPublisherUtils.getBand(null, bandname, clientQueryModel));
					} else {
						sub.add(getBand(bandname, null));
					}
				}
			}

			band.setBands(sub);
			return band;
	}

	private PublisherBand generateReportXml(String sqlQuery, List<String> bandsList) {
		return this.generateReportXml(null,sqlQuery,bandsList);
	}

	/**
	 * Every band is horizontal. Only "ReportData", "GeneratedDate" and "DATE" get a query; any
	 * other name yields an empty band.
	 */
	private PublisherBand getBand(String BandName, String bandQuery) {
		PublisherBand newBand = new PublisherBand(BandName);
		newBand.setOrientation(BandOrientation.HORIZONTAL.id);
		if ("ReportData".equals(BandName)) {
			PublisherQuery query = new PublisherQuery(BandName + "_Query1");
			query.setSql(bandQuery);
			query.setType("sql");
			newBand.addQuery(query);
		} else if ("GeneratedDate".equals(BandName)) {
			PublisherQuery query = new PublisherQuery(BandName + "_Query1");
			ArrayList<String> paramData = new ArrayList<String>();
			paramData.add("['Date':'" + OrbitPreferences.getDefaultDateString(null) + "']");
			// The list's toString wraps the map literal in brackets, giving a Groovy script such
			// as "return [['Date':'<date>']]", a one-row result with a Date field.
			query.setSql("return " + paramData.toString());
			query.setType("groovy");
			newBand.addQuery(query);
		} else if ("DATE".equals(BandName)) {
			PublisherQuery query = new PublisherQuery(BandName + "_Query1");
			ArrayList<String> paramData = new ArrayList<String>();
			paramData.add("['GeneratedDate':'" + OrbitPreferences.getDefaultDateString(null) + "']");
			query.setSql("return " + paramData.toString());
			query.setType("groovy");
			newBand.addQuery(query);
		}
		return newBand;
	}

	/**
	 * Runs the filter query on the given connection with the split value as parameter, and writes
	 * the file from the result set inside the callback. CSV and TEXT share the CSV writer. For any
	 * other type the file is created but left empty. Write failures are rethrown as
	 * RuntimeException, and the writer is always closed.
	 */
	private void generateOutputs(Connection conn, final String reportName, String querySql, Map<String, Object> paramColumnValue,
			final String outputType, final String outputFilePath, final ClientQueryModel clientQueryModel,
			Character delimiter, Character quoteCharacter, Character escapeCharacter)
			throws DataSourceConnectionFailedException, SQLException {
		orbitInternalDataPopulator.getResultSet(conn, querySql, paramColumnValue,
				new ResultSetCallbackHandler() {
					@Override
					public void processResultSet(ResultSet rs) throws SQLException {
						logger.debug("Output file path is updated to =>{}", outputFilePath);
						logger.debug("Started " + outputType + " generation.");
						FileWriter fileWriter = null;
						try {
							fileWriter = new FileWriter(outputFilePath);
							if ("CSV".equals(outputType) || "TEXT".equals(outputType)) {
								writeResultToCsv(fileWriter, clientQueryModel, delimiter, quoteCharacter,
										escapeCharacter, rs);
							} else if ("HTML".equals(outputType)) {
								writeResultToHtml(reportName, fileWriter, clientQueryModel, rs);
							} else if ("XML".equals(outputType)) {
								writeResultToXml(fileWriter, clientQueryModel, rs);
							}else if ("TABULAR".equals(outputType)) {
								writeResultToJSON(fileWriter, clientQueryModel, rs);
							}
							logger.debug( outputType+ " File generated successfully. Location=>{}", outputFilePath);
						} catch (IOException e) {
							logger.error("Failed to create "+outputType+" file. Stopping further processing.", e);
							throw new RuntimeException(e);
						} catch (Exception ee) {
							logger.error("Unknown error when creating "+outputType+" file." + " Stopping further processing.", ee);
							throw new RuntimeException(ee);
						} finally {
							IOUtils.closeQuietly(fileWriter);
						}
					}
				});
	}

	/**
	 * The header row comes from selection names, and writeAll is told not to add the SQL column
	 * names, so the file shows labels instead of COLn names.
	 */
	private void writeResultToCsv(final Writer writer, final ClientQueryModel clientQueryModel, Character separator, Character quoteCharacter,
								  Character escapeCharacter, ResultSet rs) throws SQLException {

		String columns[] = new String[clientQueryModel.getSelections().size()];
		int i = 0;
		for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
			columns[i] = clientSelection.getName();
			i++;
		}
		Character sep = ',';
		if (separator != null)
			sep = separator;
		CSVWriter csvWriter = new CSVWriter(writer, sep,quoteCharacter,escapeCharacter);
		csvWriter.writeNext(columns);
		try {
			csvWriter.writeAll(rs, false);
		} catch (IOException e) {
			throw new RuntimeException("Error when generating csv file. Error=>"+e.getMessage());
		} finally {
			try {
				csvWriter.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes REPORT with a COLS section (NAME as COLn, LABEL, TYPE and an optional FORMAT per
	 * selection), then a ROWSET with one ROW per record whose cells are COL0, COL1 and so on. Each
	 * selection must carry a "datatype" property.
	 */
	public void writeResultToXml(final Writer writer, final ClientQueryModel clientQueryModel, ResultSet rs)
			throws SQLException {
		DataWriter xmlWriter = new DataWriter(writer);
		try {
			ResultSetHelperService service = new ResultSetHelperService();
			AttributesImpl attrs = new AttributesImpl();
			// start of the XML document //
			xmlWriter.startDocument();
			xmlWriter.startElement(null, "REPORT", "REPORT", attrs);
			xmlWriter.startElement(null, "COLS", "COLS", attrs);
			int j = 0;
			for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
				xmlWriter.startElement(null, "COL", "COL", attrs);
				xmlWriter.dataElement(null, "NAME", "NAME", attrs, "COL" + j++);
				xmlWriter.dataElement(null, "LABEL", "LABEL", attrs, clientSelection.getName());
				xmlWriter.dataElement(null, "TYPE", "TYPE", attrs,((DataType) clientSelection.getProperties().get("datatype")).getName());
				if(clientSelection.getProperties().containsKey("fmt") && clientSelection.getProperties().get("fmt")!=null) {
					xmlWriter.dataElement(null, "FORMAT", "FORMAT", attrs,(String) clientSelection.getProperties().get("fmt"));
				}
				xmlWriter.endElement(null, "COL", "COL");
			}
			xmlWriter.endElement(null, "COLS", "COLS");
			xmlWriter.startElement(null, "ROWSET", "ROWSET", attrs);
			// Loop through the data and write it out
			while (rs.next()) {
				// Values are read untrimmed, with dates as "yyyy-MM-dd" and timestamps as
				// "yyyy-MM-dd kk:mm:ss".
				String values[] = ((ResultSetHelper) service).getColumnValues(rs, false, "yyyy-MM-dd",
						"yyyy-MM-dd kk:mm:ss");
				xmlWriter.startElement(null, "ROW", "ROW", attrs);
				for (int i = 0; i < values.length; i++) {
					xmlWriter.dataElement(null, "COL" + i, "COL" + i, attrs, values[i]);
				}
				xmlWriter.endElement(null, "ROW", "ROW");
			}

			// finish the document //
			xmlWriter.endElement(null, "ROWSET", "ROWSET");
			xmlWriter.endElement(null, "REPORT", "REPORT");
			xmlWriter.endDocument();

		} catch (IOException e) {
			throw new RuntimeException("Error when generating xml file. Error=>"+e.getMessage());
		} catch (SAXException e) {
			throw new RuntimeException("Error when generating xml file. Error=>"+e.getMessage());
		}
	}

	/**
	 * Writes a standalone HTML page with inline CSS, a title div holding the report name, and a
	 * table whose header uses selection names.
	 */
	public void writeResultToHtml(String reportName,final Writer writer, final ClientQueryModel clientQueryModel, ResultSet rs)
			throws SQLException {
		DataWriter xmlWriter = new DataWriter(writer);
		try {
			String css = "body"+ "{"+
					" background-color: #EDF1F5"+ 
					"}"+ "\r\n"+
					".report-output-table"+ "{"+
					" max-width: 1300px;"+ 
					" background-color: #fff;"+ 
					" padding: 30px;"+ 
					" width: 100%;"+ 
					" overflow: scroll;"+ 
					" margin: 0px auto"+ 
					"}"+ "\r\n"+
					".report-name-clm"+ "{"+
				    "font-weight: bold; "+ 
				    "font-size: 14pt; "+ 
				    "font-family: Calibri; "+ 
				    " padding: 10px; "+ 
				    "width: max-content; "+  
				    " max-width: -moz-max-content;"+ "\r\n"+ 
				     " max-width: -webkit-max-content;"+ 
				    "margin: 0px auto; "+ 
				    "border-bottom: 2px solid #3B3955; "+ 
				    "margin-bottom: 20px;"+ 
				    "}"+
				    ".rpt-gnt-date"+ "{"+
				    "font-family: \"Helvetica Neue\", \"Helvetica Neue Bold\", \"Helvetica Neue Medium\", \"Helvetica Neue Light\", Helvetica, Arial; "+ 
				    "font-size: 14px; "+ 
				    "font-weight: 500; "+ 
				    "color: #676971; "+ 
				    "text-align: right; "+ 
				    "margin-bottom: 20px;"+ 
				    "}"+ "\r\n"+
						".report-output-table table "+ "{"+
						" width: 100%;"+ 
						" font-family: \"Helvetica Neue\", \"Helvetica Neue Bold\", \"Helvetica Neue Medium\", \"Helvetica Neue Light\", Helvetica, Arial;"+ 
						"}"+ "\r\n"+
						".report-output-table table th"+ "{"+
						" background-color: #F5F6FA;"+ 
						" padding-top: 15px;"+ 
						" padding-bottom: 15px ;"+
						" font-size: 13px;"+
						" color: #676971;"+ 
						" }"+ "\r\n"+
						".report-output-table table th:first-child"+ "{"+
						" border-radius: 5px 0px 0px 5px;"+ 
						"}"+ "\r\n"+
						".report-output-table table th:last-child"+ "{"+
						" border-radius: 0px 5px 5px 0px;"+ 
						"}"+ "\r\n"+
						".report-output-table table td"+ "{"+
						"border-bottom: 1px solid #F1F1F3; " + "color: #4D4F5C; " + "padding-top: 12px; "
						+ "padding-bottom: 12px; " + "text-align: center; " + "font-size: 13px;" + "}" + "\r\n"
						+ " .report-output-table table tr:last-child"+ " "+ " td{ " + " border-bottom: none;"
						+ "}";
			AttributesImpl defAttrs = new AttributesImpl();
			xmlWriter.startElement(null, "html", "html", defAttrs);
			xmlWriter.startElement(null, "head", "head", defAttrs);
			AttributesImpl linAttrs = new AttributesImpl();
			linAttrs.addAttribute(null, "type", "type", null, "text/css");
			xmlWriter.startElement(null, "style", "style", linAttrs);
			xmlWriter.characters(css);
			xmlWriter.endElement(null, "style", "style");
			xmlWriter.endElement(null, "head", "head");
			xmlWriter.startElement(null, "body", "body", defAttrs);
			ResultSetHelperService service = new ResultSetHelperService();
			AttributesImpl classattr = new AttributesImpl();
			classattr.addAttribute(null, "class", "class", null, "report-name-clm");
			xmlWriter.startElement(null, "div", "div", classattr);
			xmlWriter.characters(reportName!=null?reportName:"");
			xmlWriter.endElement(null, "div", "div");
			AttributesImpl attrs = new AttributesImpl();
			attrs.addAttribute(null, "class", "class", null, "report-output-table");
			xmlWriter.startElement(null, "div", "div", attrs);
			List<String> dataypes = new ArrayList<>();
			// header row
			xmlWriter.startElement(null, "table", "table", defAttrs);
			xmlWriter.startElement(null, "tr", "tr", defAttrs);
			for (ClientSelection clientSelection : clientQueryModel.getSelections()) {
				xmlWriter.dataElement(null, "th", "th", defAttrs, clientSelection.getName());
				dataypes.add(((DataType) clientSelection.getProperties().get("datatype")).getName());
			}
			xmlWriter.endElement(null, "tr", "tr");

			// Loop through the data and write it out
			while (rs.next()) {
				// Dates and timestamps both use "dd-MMM-yyyy", so the time part of timestamps is
				// not shown. Null cells become empty.
				String values[] = ((ResultSetHelper) service).getColumnValues(rs, false, "dd-MMM-yyyy",
						"dd-MMM-yyyy");
				xmlWriter.startElement(null, "tr", "tr", defAttrs);
				for (int i = 0; i < values.length; i++) {
					xmlWriter.dataElement(null, "td", "td", defAttrs, values[i]!=null?values[i]:"");
				}
				xmlWriter.endElement(null, "tr", "tr");
			}

			// finish the document //
			xmlWriter.endElement(null, "table", "table");
			xmlWriter.endElement(null, "div", "div");
			xmlWriter.endElement(null, "body", "body");
			xmlWriter.endElement(null, "html", "html");
			xmlWriter.endDocument();

		} catch (IOException e) {
			throw new RuntimeException("Error when generating html file. Error=>"+e.getMessage());
		} catch (SAXException e) {
			throw new RuntimeException("Error when generating html file. Error=>"+e.getMessage());
		}
	}

	/**
	 * Writes one JSON array with an object per row, keyed by the result set's column names (the
	 * COLn names, not labels). The writer is closed here as well, and any failure becomes a
	 * RuntimeException.
	 */
	public void writeResultToJSON(final Writer writer, final ClientQueryModel clientQueryModel, ResultSet rs) throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException{
		try {
			JSONArray json = new JSONArray();
			ResultSetMetaData rsmd = rs.getMetaData();
			while (rs.next()) {
				int numColumns = rsmd.getColumnCount();
				JSONObject obj = new JSONObject();
				for (int i = 1; i <= numColumns; i++) {
					String column_name = rsmd.getColumnName(i);
					obj.put(column_name, rs.getObject(column_name));
				}
				json.add(obj);
			}
			writer.write(json.toJSONString());
		} catch (Exception e) {
			throw new RuntimeException("Error when generating JSON file. Error=>"+e.getMessage());
		}
		finally{
			IOUtils.closeQuietly(writer);
		}
	}

}
