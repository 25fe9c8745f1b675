/*
 * Produces report files from a client query model and a template, using the YARG reporting engine.
 * The public entry points pick a path from the report type, the output type and whether the
 * template id is -1 (meaning a generated default template). Charted docx templates go to the chart
 * service. Every other path reaches the core generatePublisherReport, which fills bands and
 * serializes them to XML, parses that into a YARG report, gathers constraint parameters and
 * renders to a file. That file may then be converted to pdf or html with GrapeCity (Excel
 * templates) or Aspose (others). The useYargOfficeConvertion flag decides whether YARG, backed by
 * an office process, writes pdf/html itself or the in-process libraries convert afterwards.
 */
package com.mivirel.reporting.publisher.service;

import com.aspose.words.Document;
import com.aspose.words.HtmlSaveOptions;
import com.aspose.words.SaveFormat;
import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;
import com.haulmont.yarg.formatters.impl.doc.connector.OfficeIntegration;
import com.haulmont.yarg.loaders.factory.DefaultLoaderFactory;
import com.haulmont.yarg.reporting.DataExtractorImpl;
import com.haulmont.yarg.reporting.Reporting;
import com.haulmont.yarg.reporting.RunParams;
import com.haulmont.yarg.structure.ReportOutputType;
import com.haulmont.yarg.structure.ReportTemplate;
import com.haulmont.yarg.structure.impl.ReportImpl;
import com.haulmont.yarg.structure.impl.ReportTemplateImpl;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.report.Report;
import com.mivirel.reporting.domain.metaobjects.report.Template;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherBand;
import com.mivirel.reporting.domain.metaobjects.report.publisher.PublisherReport;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.query.ClientConstraint;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientReport;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.export.ExcelUtils;
import com.mivirel.reporting.export.grapecity.CreateYargTemplate;
import com.mivirel.reporting.export.grapecity.TemplateVariableType;
import com.mivirel.reporting.export.grapecity.UtilsExcel;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.util.EscapeChars;
import com.mivirel.reporting.publisher.chart.ChartProcessorService;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.TemplateRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.serialize.XStreamSerializationServiceImpl;
import com.mivirel.reporting.services.MetaObjectService;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.web.util.ResourceLoader;
import com.mivirel.reporting.yarg.OrbitFormatterFactory;
import com.mivirel.reporting.yarg.utils.OrbitYargDefaultXmlReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ooxml.POIXMLDocumentPart;
import org.apache.poi.openxml4j.exceptions.NotOfficeXmlFileException;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * A Spring singleton, so every run shares these injected beans, including the formatter factory
 * that getReporting can reconfigure.
 */
@Service
public class YargPublisherService {

	private final Logger logger = LoggerFactory.getLogger(YargPublisherService.class);

	@Autowired
	private OrbitFormatterFactory orbitFormatterFactory;

	@Autowired
	private ChartProcessorService chartProcessorService;

	@Autowired
	private TemplateRepository templateRepository;

	/**
	 * Turns the PublisherReport band tree into the XML text that OrbitYargDefaultXmlReader parses
	 * back into a YARG report definition.
	 */
	@Autowired
	private XStreamSerializationServiceImpl xStreamSerializationServiceImpl;

	@Autowired
	private ResourceLoader resourceLoader;

	/**
	 * Used to evaluate constraint value objects, to build Oracle-formatted base parameters and to
	 * write plain (non-YARG) XLSM templates.
	 */
	@Autowired
	private QueryResultService queryResultService;

	/**
	 * Each run wraps this factory in a fresh DataExtractorImpl in getReporting, so band data is
	 * loaded through these loaders.
	 */
	@Autowired
	private DefaultLoaderFactory orbitCubaLoaderFactory;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private MetaObjectService metaObjectService;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private UtilsExcel utilsExcel;

	@Autowired
	private CreateYargTemplate yargTemplate;

	/**
	 * Defaults to false. When true, YARG writes pdf/html directly and getReporting attaches an
	 * office process. When false, pdf/html are first rendered in the template's own format and
	 * then converted in-process.
	 */
	@Value("${orbit.cuba.reporting.office.convertor:false}")
	private boolean useYargOfficeConvertion;

	/**
	 * Returns the same model only when widgetProperties.openViewMode equals "pivot" ignoring case,
	 * otherwise null. It also clears aggregations in detail mode, so callers get that side effect
	 * even when null comes back.
	 */
	public ClientQueryModel validateforPivot(ClientQueryModel clientQueryModel) {
		String viewMode = null;
		if (clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("widgetProperties")) {
			Map<String, Object> wProp = (Map<String, Object>) clientQueryModel.getProperties().get("widgetProperties");
			if (wProp.containsKey("openViewMode")) {
				viewMode = (String) wProp.get("openViewMode");
			}
	// In detail mode the selections must not be aggregated.
			if (wProp.containsKey("detail") && (Boolean) wProp.get("detail")) {
				List<ClientSelection> selecitons = clientQueryModel.getSelections();
				for (ClientSelection clientSelection : selecitons) {
					clientSelection.setAggregation(null);
				}
			}
		}
		// Unlike isPivotReport, this comparison ignores case, so "PIVOT" counts as pivot here but
		// not there.
		if (viewMode != null && "pivot".equalsIgnoreCase(viewMode)) {
			return clientQueryModel;
		}
		return null;
	}

	/**
	 * Builds a timestamped file name with the output type as extension, for example a report name
	 * plus ".pdf", and renders into the temporary directory. The directory property must end with
	 * a separator because the path is plain concatenation. Failures are only logged, so the name
	 * is returned even when no file was produced.
	 */
	public String generatePublisherReport(ClientQueryModel clientQueryModel, Long templateId, String outputType) {
		logger.debug("Entered into generatePublisherReport method...");
		logger.debug("clientQueryModel.getReportId() : {}", clientQueryModel.getReportId());
		logger.debug("Report Name : {}", clientQueryModel.getReportName());
		String fileName = EscapeChars.forFileNameWithTimeStamp(clientQueryModel.getReportName()) + "." + outputType;
		String filePath = reportingProperties.getTemporaryFilesDirectory() + fileName;
		logger.debug("File Name : {}", fileName);
		logger.debug("File Path : {}", filePath);
		logger.debug("Before processing ....Yarg Service...");
		try {
			ProcessReport(Long.valueOf(PublisherUtil.generateUniqueNumericId()), clientQueryModel, templateId, outputType, filePath);
		} catch (Exception ex) {
			logger.error("Error during generate publish report : ..");
			logger.error(ex.toString());
		}
		logger.debug("After processing ....Yarg Service...Completed..");
		return fileName;
	}

	/**
	 * Report types "pivot-grid", "grid" and "oper" (any case) take the analysis path; every other
	 * type is scheduled as a publisher report. getReportType must not be null.
	 */
	public void generateTemplateOuput(Long reportId, ClientQueryModel clientQueryModel, Long templateId, String outputType,
			String outputPath) {
		if (clientQueryModel.getReportType().equalsIgnoreCase("pivot-grid")
				|| clientQueryModel.getReportType().equalsIgnoreCase("grid") || clientQueryModel.getReportType().equalsIgnoreCase("oper")) {
			generatAnalysisReport(reportId, clientQueryModel, templateId, outputType, outputPath);
		} else {
			schedulePublisherReport(reportId, clientQueryModel, templateId, outputType, outputPath);
		}
	}

	/**
	 * "XLSM" is matched exactly, so "xlsm" falls to the else branch. Errors are logged with the
	 * full stack but rethrown carrying only their toString text.
	 */
	public void schedulePublisherReport(Long processId, ClientQueryModel clientQueryModel, Long templateId, String outputType,
			String outputPath) {
		try {
			if (outputType.equals("XLSM")) {
				Template template = templateRepository.getOne(templateId);
				// An XLSM template is either a YARG template, rendered by the core method, or a
				// plain workbook that queryResultService fills directly.
				boolean yargTemplate = ExcelUtils.DetectTemplateisYarg(template);
				if (yargTemplate) {
					logger.debug("XLSM Template found to be Publisher Report template..");
					// The template is non-null here, so the core method re-derives the template
					// type from the template's file name and the "xlsm" argument is only a
					// default.
					generatePublisherReport(clientQueryModel, template, outputType, outputPath, "xlsm",
							null);
				} else {
					logger.debug("XLSM Template found to be normal Excel template..");
					queryResultService.writeResultToExcel(template, outputPath, clientQueryModel);
				}
			} else {
				// templateId must be non-null; -1 selects the generated default analysis template
				// instead of a stored one.
				if(templateId.longValue() == -1L) {
					generatAnalysisReport(processId, clientQueryModel, templateId, outputType, outputPath);
				} else {
					ProcessReport(processId, clientQueryModel, templateId, outputType, outputPath);
				}
			}
		} catch (Exception ex) {
			logger.error("Error when scheduling publisher report.", ex);
			throw new RuntimeException(ex.toString());
		}
	}

	/**
	 * The caller's stream receives a copy of the rendered file and is left open for the caller to
	 * close; the file itself stays at outputPath.
	 */
	public void generatePublisherReportforLink(ClientQueryModel clientQueryModel, Long templateId, String outputType,
			String outputPath, OutputStream output) {
		Long processId = Long.valueOf(PublisherUtil.generateUniqueNumericId());
		if (outputPath == null) {
			// Without a path the file goes to the publish location, named processId plus the
			// output type, for example "<id>.pdf".
			outputPath = reportingProperties.getPubLocation() + processId + "." + outputType;
		}
		ProcessReport(processId, clientQueryModel, templateId, outputType, outputPath);
		// The report is written to outputPath and then copied to the caller's stream.
		try (InputStream report = new FileInputStream(outputPath)) {
			IOUtils.copy(report, output);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void ProcessReport(Long processId, ClientQueryModel clientQueryModel, Long templateId, String outputType,
			String outputPath) {
		// Delegates with no output stream.
		ProcessReport(processId, clientQueryModel, templateId, outputType, outputPath, null);
	}

	public void ProcessReport(Long processId, ClientQueryModel clientQueryModel, Long templateId, String outputType,
			String outputPath, OutputStream outputStream) {
		try {
			Template template = templateRepository.getOne(templateId);
			logger.debug("templateName=>{}", template.getName());
			// The type is the text after the last dot, so "invoice.v2.docx" gives "docx". A name
			// without a dot gives the whole name, and "DOCX" does not match the lower-case checks
			// below.
			String templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
			logger.debug("Templatetype=>{}", templateType);
			// Only Word templates whose package has a part with "chart" in its content type go to
			// the chart processor. Binary .doc files are not OOXML, so they fall through to the
			// normal path.
			if (("docx".equals(templateType) || "doc".equals(templateType))
					&& CheckforPropertyAvaliable(template.getFileContents(), "chart")) {
				chartProcessorService.process(processId, clientQueryModel, template, outputType, outputPath, outputStream);
			} else {
				generatePublisherReport(clientQueryModel, template, outputType, outputPath, templateType, null, outputStream);
			}
		} catch (Exception e) {
			logger.error("Error when running publisher report.", e);
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Builds a default template when templateId is -1; otherwise it loads the stored template.
	 * When templateId is -1 and no model is given, the model is rebuilt from the stored report
	 * with id reportId. With a stored template the model must be non-null.
	 */
	public void generatAnalysisReport(Long reportId, ClientQueryModel clientQueryModel, Long templateId, String outputType,
			String outputPath) {
		String templateType = null;
		InputStream templateStream = null;
		try { 
			ByteArrayOutputStream defaultTemplateStream = null;
			Template template = null;
			if (templateId.longValue() == -1L) {
				if (clientQueryModel == null) {
					Report orbitReport = (Report) metaObjectRepository.getOne(reportId);
					ClientReport report = metaObjectService.convertToClientReport(orbitReport);
					logger.debug("Default Template generated for Type : " + report.getReportType());
					clientQueryModel = report.getClientQueryModel();
				}
				boolean isPivotReport = isPivotReport(clientQueryModel);
				if(isPivotReport) {
					templateType = "xlsm";
					// The shared loader takes its path by setter, so setFilePath must come before
					// getResource for the right file to be opened.
					resourceLoader.setFilePath("templates/default_macro_pivot_template.xlsm");
					templateStream = resourceLoader.getResource();
					// Pivot reports use the macro-enabled workbook, which the template builder
					// fills from the model's selections; non-pivot reports use the xlsx workbook
					// via ExcelUtils.
					defaultTemplateStream = yargTemplate.generateAnalysisTemplate(templateStream, clientQueryModel);
				} 
				else {
					templateType = "xlsx";
					resourceLoader.setFilePath("templates/default_analysis_template.xlsx");
					templateStream = resourceLoader.getResource();
					defaultTemplateStream = ExcelUtils.generateAnalysisTemplate(templateStream, clientQueryModel, isPivotReport);
				}
			} else {
				template = templateRepository.getOne(templateId);
				// Called here for its side effect of clearing aggregations in detail mode; the
				// flag itself is only logged, and defaultTemplateStream stays null on this path.
				boolean isPivotReport = isPivotReport(clientQueryModel);
				logger.debug("templateName=>{}, is for pivot :> {}", template.getName(), isPivotReport);
			}
			// The core method installs this band as the report root, so a model without one gets
			// an empty band named "root".
			if (clientQueryModel.getPublisherBand() == null) {
				PublisherBand band = new PublisherBand("root");
				clientQueryModel.setPublisherBand(band);
			}
			// The output type is lower-cased here, while templateType stays null whenever a stored
			// template is used, because the core method derives it from the file name.
			generatePublisherReport(clientQueryModel, template, outputType.toLowerCase(), outputPath, templateType,
					defaultTemplateStream);
		} catch (Exception e) {
			logger.error("Error when running publisher report.", e);
			throw new RuntimeException(e.toString());
		} finally {
			// Only the default-template branch opens templateStream; closing it quietly covers the
			// null case too.
			IOUtils.closeQuietly(templateStream);
		}
	}

	/**
	 * True only when widgetProperties exists and either the report type is "pivot-grid" (any case)
	 * or openViewMode is exactly "pivot". A "pivot-grid" model without widgetProperties therefore
	 * returns false. Detail mode also clears aggregations as a side effect.
	 */
	private boolean isPivotReport(ClientQueryModel clientQueryModel) {
		String viewMode = null;
		boolean isPivotReport = false;
		if (clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("widgetProperties")) {
			Map<String, Object> wProp = (Map<String, Object>) clientQueryModel.getProperties().get("widgetProperties");
			if (wProp.containsKey("openViewMode")) {
				viewMode = (String) wProp.get("openViewMode");
			}
			if (clientQueryModel.getReportType().equalsIgnoreCase("pivot-grid")) {
				isPivotReport = true;
			}
			if (viewMode != null && "pivot".equals(viewMode)) {
				isPivotReport = true;
			}
	// In detail mode the selections must not be aggregated.
			if (wProp.containsKey("detail") && (Boolean) wProp.get("detail")) {
				List<ClientSelection> selecitons = clientQueryModel.getSelections();
				for (ClientSelection clientSelection : selecitons) {
					clientSelection.setAggregation(null);
				}
			}
		}
		return isPivotReport;
	}

	public void generatePublisherReport(ClientQueryModel clientQueryModel, Template template, String outputType,
			String outputPath, String templateType, ByteArrayOutputStream defaultTemplate) {
		// Delegates with no output stream.
		generatePublisherReport(clientQueryModel, template, outputType, outputPath, templateType, defaultTemplate, null);
	}

	public void generatePublisherReport(ClientQueryModel clientQueryModel, Template template, String outputType,
			String finalOutputPath, String templateType, ByteArrayOutputStream defaultTemplate, OutputStream outputStream) {
		// Where YARG writes: the final path, or a temporary file when pdf/html is converted
		// in-process afterwards.
		String tempOutputPath = "";
		try {
			// User settings are added only when a properties map exists and has no entry yet. A
			// failure while reading the logged-in user is logged and rendering continues without
			// them.
			if (clientQueryModel.getProperties() != null
					&& !clientQueryModel.getProperties().containsKey(TemplateVariableType.USER_INFO_SETTINGS.getValue())) {
				try {
					User loggedInuser = SecurityUtils.loggedInUser();
					if (loggedInuser != null) {
						clientQueryModel.getProperties().put(TemplateVariableType.USER_INFO_SETTINGS.getValue(),
								loggedInuser.getSettings());
					}
				} catch (Exception e) {
					logger.error("Unknown error when creating Excel file. Stopping further processing.", e);
				}
			}
			// Lower-casing lets the "pdf", "html" and "xlsm" comparisons below match any input
			// case.
			outputType = outputType.toLowerCase();
			PublisherReport pubReport = new PublisherReport("PublisherReportRun");
			InputStream templateStream = null;
			// A stored template wins and its file extension overrides the templateType argument.
			// Without one, defaultTemplate must be non-null.
			if (template != null) {
				logger.debug("templateName=>{}", template.getName());
				templateType = template.getFileName().substring(template.getFileName().lastIndexOf(".") + 1);
				logger.debug("Templatetype=>{}", templateType);
				templateStream = new ByteArrayInputStream(template.getFileContents());
			} else {
				if ("xlsm".equals(templateType)) {
					// A macro default template forces xlsm output. For example, a pivot analysis
					// requested as "pdf" is written as xlsm and is not converted.
					outputType = templateType;
				}
				templateStream = new ByteArrayInputStream(defaultTemplate.toByteArray());
			}
			boolean applyFormats = true;
			// Excel templates turn their named ranges into bands and skip field formats; other
			// templates get the default band setup.
			if ("xls".equals(templateType) || "xlsx".equals(templateType) || "xlsm".equals(templateType)) {
				YargPublisherUtils.getNameRangesAsBands(clientQueryModel, templateType,
						ExcelUtils.getListofRangeNames(template != null ? template.getFileContents() : defaultTemplate.toByteArray()));
				applyFormats = false;
			} else {
				//For non-Excel templates
				YargPublisherUtils.setdefaultbands(clientQueryModel);
			}
			pubReport.setRootBand(clientQueryModel.getPublisherBand());
			// The returned map holds one query model per band, later read back as ClientQueryModel
			// values to receive report parameters.
			Map<String, Object> allQueryModels = pubReport.initializeAndGetQueryModels(clientQueryModel.getExtraParams(),
					applyFormats);
			String xmlData = xStreamSerializationServiceImpl.getXMLString(pubReport);
			// Each percent sign gets a backslash in front of it before parsing, so "50%" becomes
			// "50\%".
			xmlData = xmlData.replaceAll("\\%", "\\\\%");
			logger.debug("Cuba XML=>{}", xmlData);
			com.haulmont.yarg.structure.Report tempReportDef = (new OrbitYargDefaultXmlReader()).parseXml(xmlData);
			ReportOutputType opType = null;
			String tempOutputType = "";
			// YARG writes straight to the final path in the requested type unless office
			// conversion is off and the output is pdf or html. In that case it writes
			// "temp_<id>.<templateType>" in the temporary directory, for example a docx that is
			// later converted to pdf.
			if (useYargOfficeConvertion 
					|| (!"pdf".equals(outputType) && !"html".equals(outputType))) {
				tempOutputPath = finalOutputPath;
				tempOutputType = outputType;
			} else {
				String fileName = "temp_" + PublisherUtil.generateUniqueNumericId() + "." + templateType;
				tempOutputPath = reportingProperties.getTemporaryFilesDirectory() + fileName;
				tempOutputType = templateType;
			}
			// Types YARG does not know are mapped: "xlsm" renders as xlsx, and anything else
			// becomes custom.
			if (ReportOutputType.getOutputTypeById(tempOutputType.toLowerCase()) == null) {
				if ("xlsm".equalsIgnoreCase(tempOutputType)) {
					opType = ReportOutputType.xlsx;
				} else {
					opType = ReportOutputType.custom;
				}
			} else {
				opType = ReportOutputType.getOutputTypeById(tempOutputType.toLowerCase());
			}
			Map<String, ReportTemplate> map = new HashMap<>();
			// The report has a single template with code "DEFAULT", read from templateStream; the
			// bands, parameters and field formats come from the parsed definition.
			map.put("DEFAULT", new ReportTemplateImpl("DEFAULT", "output." + templateType, "", templateStream, opType));
			ReportImpl report = new ReportImpl(tempReportDef.getName(), map, tempReportDef.getRootBand(),
					tempReportDef.getReportParameters(), tempReportDef.getReportFieldFormats());
			logger.debug("Report document is created.");
			Map<String, Object> reportParams = new HashMap<>();
			List<Parameter> parameters = new ArrayList<Parameter>();
			// Single values with a value object, and value lists with at least one non-null value
			// object, are re-evaluated by queryResultService before being passed on.
			for (ClientConstraint constraint : clientQueryModel.getConstraints()) {
				if ((constraint.getValueObject() != null) && (constraint.getValue() != null)) {
					constraint.setValue(queryResultService.evaluateValue(constraint.getValueObject(), 50, null));
				} else {
					if (CollectionUtils.isNotEmpty(constraint.getValueObjects()) && (constraint.getValues() != null)) {
						boolean evaluate = false;
						for (ValueObject valueObject : constraint.getValueObjects()) {
							if (valueObject != null) {
								evaluate = true;
								break;
							}
						}
						if (evaluate) {
							constraint.setValues(queryResultService.evaluateValue(constraint.getValueObjects(), null));
						}
					}
				}
				String parameterName = constraint.getParameterName();
				// Each constraint is exposed under two keys, with the single value preferred over
				// the list. For example, parameter "region" with value "EU" gives ":region" and
				// "[param:region]" both mapped to "EU".
				reportParams.put(":" + parameterName, constraint.getValue() != null ? constraint.getValue() : constraint.getValues());
				reportParams.put("[param:" + parameterName + "]",
						constraint.getValue() != null ? constraint.getValue() : constraint.getValues());
				// The data type comes from the logical column when the selection references one;
				// otherwise from the selection's datatype property, defaulting to STRING.
				LogicalColumn column = null;
				if (constraint.getClientSelection() != null && constraint.getClientSelection().getLogicalColumnId() != null) {
					column = (LogicalColumn) metaObjectRepository.getOne(constraint.getClientSelection().getLogicalColumnId());
				}
				String columndt = "STRING";
				// The datatype property is read only when the client selection and its properties
				// map exist. An unknown datatype name makes DataType.valueOf
				// throw, which aborts the whole report.
				if (constraint.getClientSelection() != null && constraint.getClientSelection().getProperties() != null
						&& constraint.getClientSelection().getProperties().containsKey("datatype")
						&& constraint.getClientSelection().getProperties().get("datatype") != null) {
					columndt = constraint.getClientSelection().getProperties().get("datatype").toString();
				}
				DataType dtype = column != null ? column.getDataType() : DataType.valueOf(columndt);
				// Constraints of value type 3 also become typed Parameters and are stored under
				// the bare name. This key prefers the value list over the single value, the
				// reverse of the two keys above.
				if (constraint.getValueType() == 3) {
					Parameter filterParam = new Parameter(constraint.getParameterName(), dtype, null);
					parameters.add(filterParam);
					reportParams.put(constraint.getParameterName(),
							constraint.getValues() != null ? constraint.getValues() : constraint.getValue());
				}
			}
			// When Oracle-formatted base parameters exist, they are merged into each band model's
			// ORBIT_REPORT_PARAMS map, created if missing, along with the typed parameter list. An
			// existing ORBIT_REPORT_PARAMS must be a HashMap. Errors here are logged and rendering
			// continues.
			try {
				Map<String, String> baseReportParamsInOracleFormat = queryResultService.getParametersInOracleFormat(clientQueryModel);
				if (baseReportParamsInOracleFormat != null && baseReportParamsInOracleFormat.size() > 0) {
					Set<String> allQueryModelKeys = allQueryModels.keySet();
					for (String queryModelKey : allQueryModelKeys) {
						ClientQueryModel childClientQueryModel = (ClientQueryModel) allQueryModels.get(queryModelKey);
						if (childClientQueryModel.getExtraParams().get("ORBIT_REPORT_PARAMS") == null) {
							childClientQueryModel.getExtraParams().put("ORBIT_REPORT_PARAMS", new HashMap<String, String>());
						}
						if (childClientQueryModel.getProperties() == null) {
							childClientQueryModel.setProperties(new HashMap<String, Object>());
						}
						childClientQueryModel.getProperties().put("PUB_QUERY_PARAMS", parameters);
						((HashMap<String, String>) childClientQueryModel.getExtraParams().get("ORBIT_REPORT_PARAMS"))
								.putAll(baseReportParamsInOracleFormat);
					}
				}
			} catch (Exception e) {
				logger.error("Error when getting oracle formatted string values {}", e);
			}
			// Columns are keyed "COL" plus their selection index, so the third selection is
			// "COL2". A model-level npch flag marks every column, otherwise each column's own npch
			// flag decides, and nd maps a column key to its text.
			List<String> npchCols =new ArrayList<String>();
			Map<String, String> ndCols = new HashMap<String,String>();
			Map<String, Object> reportConfigs = new HashMap<String, Object>();
			try {
				boolean npchRootHandle = false;
				if (clientQueryModel.getProperties() != null && clientQueryModel.getProperties().containsKey("npch")) {
					npchRootHandle = (Boolean) clientQueryModel.getProperties().get("npch");
				}
				int col =0;
				for (ClientSelection column : clientQueryModel.getSelections()) {
					if (npchRootHandle) {
						npchCols.add("COL"+col);
					} else if (column.getProperties() != null && column.getProperties().containsKey("npch")) {
						boolean scColHandler = (Boolean) column.getProperties().get("npch");
						if (scColHandler) {
							npchCols.add("COL" + col);
						}
					}
					// Column properties are read only when present. Any exception in this
					// block leaves NPCH_INFO and ND_INFO unset or partly filled, and rendering
					// still goes on.
					if (column.getProperties() != null && column.getProperties().containsKey("nd")) {
						ndCols.put("COL"+col, (String)column.getProperties().get("nd"));
					}
					col = col +1;
				}
				if(!npchCols.isEmpty()) {
					logger.debug("Special Charactors Handling over columns : {}", npchCols);
				}else {
					logger.debug("No - Special Charactors Handling");
				}
				if(!ndCols.isEmpty()) {
					logger.debug("Null Display Handling over columns : {}", ndCols);
				}else {
					logger.debug("No - Null Display Handling");
				}
				reportConfigs.put("NPCH_INFO", npchCols);
				reportConfigs.put("ND_INFO", ndCols);
			} catch (Exception e) {
				logger.error("Error when reading for special charactor handler options :{}", e);
			}
			// A fresh Reporting object is built for each run; with office conversion on and pdf
			// requested but no office path configured, it throws here.
			Reporting publisherReport = getReporting(outputType);
			outputStream = new FileOutputStream(tempOutputPath);
			// Band loaders receive the query models, the constraint parameters and the column
			// configs through these three run parameters.
			publisherReport.runReport(new RunParams(report).param("ORBIT_QUERY_MODELS", allQueryModels)
					.param("REPORT_PARAMS", reportParams).param("CONFIGS", reportConfigs), outputStream);
			if (!useYargOfficeConvertion) {
				File createdTempFile = new File(tempOutputPath);
				if (createdTempFile.exists()) {
					if ("pdf".equals(outputType) || "html".equals(outputType)) {
						logger.debug("Report Created Successfully , Now Converting the Report from {} to {}", templateType, outputType);
						// The YARG output is closed first so the temporary file is complete before
						// it is reopened for conversion, and the same variable then holds the
						// final file stream.
						outputStream.close();
						outputStream = new FileOutputStream(finalOutputPath);
						if ("xls".equals(templateType) || "xlsx".equals(templateType) || "xlsm".equals(templateType)) {
							logger.info("Orbit is using GRAPECITY for convertion");
							Workbook workbook = new Workbook();
							workbook.open(tempOutputPath);
							// Capitalizes the type to match a SaveFileFormat constant: "pdf"
							// becomes "Pdf". Only pdf reaches that branch, because html is handled
							// separately.
							String outputTypeFormat = outputType.substring(0, 1).toUpperCase() + outputType.substring(1);
							if ("html".equals(outputType)) {
								com.grapecity.documents.excel.drawing.HtmlSaveOptions options = new com.grapecity.documents.excel.drawing.HtmlSaveOptions();
								try {
									// Exports the active sheet's name, falling back to the first
									// worksheet when reading the active sheet throws.
									options.setExportSheetName(workbook.getActiveSheet().getName());
								} catch (Exception e) {
									options.setExportSheetName(workbook.getWorksheets().get(0).getName());
								}
								options.setExportImageAsBase64(true);
								options.setExportCssSeparately(false);
								options.setExportSingleTab(false);
								workbook.save(outputStream, options);
							} else {
								workbook.save(outputStream, SaveFileFormat.valueOf(outputTypeFormat));
							}
						} 
						else {
							logger.info("Orbit is using ASPOSE for convertion");
							Document wpd = new Document(tempOutputPath);
							if ("html".equals(outputType)) {
								// Aspose writes html by path with fonts embedded as Base64, and
								// writes pdf to the stream via SaveFormat.fromName("PDF").
								HtmlSaveOptions options = new HtmlSaveOptions();
								options.setExportRoundtripInformation(true);
								options.setExportFontsAsBase64(true);
								wpd.save(finalOutputPath, options);
							} else {
								wpd.save(outputStream, SaveFormat.fromName(outputType.toUpperCase()));
							}
						}
						// The temporary file is removed after conversion; a failed delete is only
						// logged.
						if (createdTempFile.exists()) {
							boolean deleted = new File(tempOutputPath).delete();
							logger.debug("Temporarily created file deleted : {} ,{}", deleted, tempOutputPath);
						}
					}
				}
			} else {
				logger.debug("No convertion required for report ");
			}
			logger.debug("Successfully Report generated ,{}", finalOutputPath);
		} catch (Exception e) {
			logger.error("Error when running publisher report.", e);
			throw new RuntimeException(e.toString());
		} finally {
			// Closes whichever file stream the variable holds last, and close errors are ignored.
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * With office conversion on and an existing office path, it builds an OfficeIntegration with
	 * the configured ports, temporary directory and timeout, plus five retries. That integration
	 * is stored on the shared formatter factory, so later runs use it too. Without a path, only
	 * pdf fails; other types render without office support.
	 */
	public Reporting getReporting(String outputType) {
		Reporting publisherReport = new Reporting();
		if (useYargOfficeConvertion) {
			if (!StringUtils.isEmpty(reportingProperties.getLibrePathLocation())
					&& new File(reportingProperties.getLibrePathLocation()).exists()) {
				logger.info("Orbit is using Libre/Open Office for convertion");
				OfficeIntegration office = new OfficeIntegration(
						new File(reportingProperties.getLibrePathLocation()).getPath(), reportingProperties.getLibrePorts());
				office.setDisplayDeviceAvailable(false);
				office.setTemporaryDirPath(reportingProperties.getTemporaryFilesDirectory());
				office.setTimeoutInSeconds(reportingProperties.getLibreTimeOut());
				office.setCountOfRetry(5);
				office.setPlatformDependProcessManagement(true);
				logger.debug("----------------------------------------------------------------");
				logger.debug("Temp Libre : {}", reportingProperties.getLibrePathLocation());
				logger.debug("Temp Ports : {}", reportingProperties.getLibrePorts());
				logger.debug("Temp Path : {}", reportingProperties.getTemporaryFilesDirectory());
				logger.debug("Temp Time : {}", reportingProperties.getLibreTimeOut());
				logger.debug("----------------------------------------------------------------");
				orbitFormatterFactory.setOfficeIntegration(office);
			} else {
				logger.debug("Info. {}", "Office Path is not configured in application.properties. Please configure the path.");
				if (outputType.toLowerCase().equals("pdf")) {
					logger.error("Error when running publisher report. {}",
							"Office Path is not configured in application.properties. Please configure the path.");
					throw new RuntimeException(
							"Office Path is not configured in application.properties. Please configure the path");
				}
			}
		}
		publisherReport.setFormatterFactory(orbitFormatterFactory);
		DataExtractorImpl dataExtractor = new DataExtractorImpl(orbitCubaLoaderFactory);
		publisherReport.setDataExtractor(dataExtractor);
		return publisherReport;
	}

	/**
	 * The bytes are parsed as an OOXML Word package. The result is true when any related part's
	 * content type contains the given text, and false when none does or there are no relations.
	 * Bytes that are not an OOXML package, such as a binary .doc, also give false.
	 */
	boolean CheckforPropertyAvaliable(byte[] fileContents, String property) throws IOException {
		// IO errors other than a non-OOXML package propagate to the caller, and ProcessReport
		// rethrows them as RuntimeException.
		InputStream filecontent = null;
		try {
			filecontent = new ByteArrayInputStream(fileContents);
			XWPFDocument templateDocument;
			try {
				templateDocument = new XWPFDocument(filecontent);
			} catch (NotOfficeXmlFileException e) {
				return false;
			}
			List<POIXMLDocumentPart> parts = templateDocument.getRelations();
			logger.debug("Checking for chart Relations in Document..");
			for (POIXMLDocumentPart po : parts) {
				// This is a substring match, so the Word chart content type
				// "application/vnd.openxmlformats-officedocument.drawingml.chart+xml" matches
				// "chart".
				if (po.getPackagePart().getContentType().contains(property)) {
					logger.debug("Found " + po.getPackagePart().getContentType() + " : " + "True");
					return true;
				} else {
					logger.debug("is this " + po.getPackagePart().getContentType() + " : " + "false");
				}
			}
			return false;
		} finally {
			IOUtils.closeQuietly(filecontent);
		}
	}
}
