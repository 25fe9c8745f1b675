/*
 * Runs a user-supplied Python or R script as a report. Query models become CSV files, and their
 * paths, a JSON metadata block and generated output file paths replace `${...}` placeholders in
 * the script text. The script is then written to the publication location and run as an external
 * process. Each public entry point calls the five-argument runReport. Scheduled runs also create
 * one child process record for each output placeholder; those records are marked successful or
 * failed after the script exits and are saved at the end.
 */
package com.mivirel.reporting.services;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.domain.metaobjects.report.CustomWidget;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptBean;
import com.mivirel.reporting.domain.metaobjects.report.script.ScriptQuery;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.publisher.util.PublisherUtil;
import com.mivirel.reporting.repositories.CustomWidgetRepository;
import com.mivirel.reporting.schedule.enums.OrbitProcessPhaseType;
import com.mivirel.reporting.schedule.enums.OrbitProcessStatusType;
import com.mivirel.reporting.schedule.enums.OrbitProcessType;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class ScriptReportService {

	private static final Logger logger = LoggerFactory.getLogger(ScriptReportService.class);

	/**
	 * Each tag T is looked for as `${T}` in the script, and its lowercase form becomes the output
	 * file extension, so `${PNG}` yields a `.png` path.
	 */
	private static final String OutputTags[] = { "PDF", "XLS", "XLSX", "DOC", "DOCX", "JPG", "JPEG", "PNG", "HTML" };

	@Value("${orbit.python.binary.path}")
	private String pythonBinaryPath;

	@Value("${orbit.r.binary.path}")
	private String rBinaryPath;

	@Autowired
	private ReportingProperties reportingProperties;

	@Autowired
	private QueryResultService queryResultService;

	@Autowired
	private ProcessService processService;

	@Autowired
	private CustomWidgetRepository customWidgetRepository;

	@Autowired
	private ObjectMapper mapper;

	/**
	 * Marks the scheduled process as running before the script starts, and passes no widget. The
	 * returned map is discarded, so results reach callers only through the saved process records.
	 */
	public void scheduleReport(Long processId, ClientQueryModel clientQueryModel, OrbitProcess orbitProcess) {
		logger.debug("Script Report schedular has started");
		com.mivirel.reporting.domain.Process process = this.processService.setToRunningState(processId);
		runReport(clientQueryModel, null, processId, process, orbitProcess);
		logger.debug("Script Report schedular has Completed");
	}

	public Map<String, Object> runReport(ClientQueryModel clientQueryModel) {
		return this.runReport(clientQueryModel, null, null, null, null);
	}

	public Map<String, Object> runWidgetScriptReport(ClientQueryModel clientQueryModel, Long customWidgetId,
			String reportName) {
		CustomWidget customWidget = null;
		try {
			// getOne may hand back a lazy reference, so the getter call forces a load and a
			// missing row throws EntityNotFoundException inside this try.
			customWidget = this.customWidgetRepository.getOne(customWidgetId);
			customWidget.getChartSourceCode();
		} catch (EntityNotFoundException e) {
			logger.debug("Cannot find Custom widget, Name=>{}", reportName);
			throw new RuntimeException("Cannot find Custom widget, Name=" + reportName, e);
		}
		clientQueryModel.setReportName(reportName);
		ScriptQuery query = new ScriptQuery();
		query.setClientQueryModel(clientQueryModel);
		// The widget's source code refers to this data as `${DATA}`, which runReport replaces with
		// the generated CSV path.
		query.setName("DATA");
		// the widget's data comes from its query model, as a CSV file
		query.setType("orbitqe");

		ScriptBean bean = new ScriptBean();
		bean.setScriptLogic(customWidget.getChartSourceCode());
		bean.getQueries().add(query);
		bean.setScriptType(customWidget.getSourceLanguage());
		clientQueryModel.setScriptBean(bean);

		return this.runReport(clientQueryModel, customWidget, null, null, null);
	}

	/**
	 * Returns an empty map when clientQueryModel is null. Metadata and output placeholders are
	 * substituted only inside the queries block, so a bean with no queries runs its script text
	 * with those placeholders untouched. A non-null process marks a scheduled run, which needs
	 * processId and orbitProcess to create child records.
	 */
	public Map<String, Object> runReport(ClientQueryModel clientQueryModel, CustomWidget customWidget, Long processId,
			com.mivirel.reporting.domain.Process process, OrbitProcess orbitProcess) {
		List<com.mivirel.reporting.domain.Process> childProcesses = new ArrayList<com.mivirel.reporting.domain.Process>();
		String reportName = "";
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> OutPuts = new HashMap<String, String>();
		StringBuffer processlog = new StringBuffer();
		processlog.append("Script execution is started");
		logger.debug("Script execution is started");
		String ScriptId = PublisherUtil.generateUniqueNumericId();
		processlog.append("Script Report execution ID=> " + ScriptId);
		logger.debug("Script Report execution ID=>{}", ScriptId);
		String cmd[] = null;
		String scriptCode = null;
		String scriptType = null;
		Map<String, String> querycsvList = new HashMap<String, String>();
		if (clientQueryModel != null) {
			ScriptBean model = clientQueryModel.getScriptBean();

			scriptCode = model.getScriptLogic();
			scriptType = model.getScriptType().toLowerCase();

			// The trailing underscore separates this prefix from the unique id in unscheduled
			// output file names.
			if (StringUtils.isNotBlank(model.getName()))
				reportName = model.getName() + "_";

			if (model.getQueries() != null && model.getQueries().size() > 0) {

				logger.debug("Script Report with Queries=>{}", model.getQueries().size());
				processlog.append("Found Report with Queries : " + model.getQueries().size());

				for (ScriptQuery query : model.getQueries()) {
					String name = query.getName();
					String csvPath = null;
					// orbitqe queries are executed into a CSV file; for any other type the value
					// of getSql is used directly as the path substituted into the script.
					if ("orbitqe".equals(query.getType())) {
						csvPath = generateCsvOutput(query.getName(), query.getClientQueryModel());
					} else {
						csvPath = query.getSql();
					}
					// Queries with the same name overwrite each other here, so only the last path
					// is substituted.
					querycsvList.put(name, csvPath);
					logger.debug("Script Report Query Name=>{} convert to CSV=>{}", name, csvPath);
				}

				for (Map.Entry<String, String> entry : querycsvList.entrySet()) {
					// Every occurrence of `${name}` is replaced, so a script may read the same CSV
					// several times.
					scriptCode = replace(scriptCode, "${" + entry.getKey() + "}", entry.getValue());
					logger.debug("Script Report : Finding and Replace Query Name =>{} with path =>{}", entry.getKey(),
							entry.getValue());
				}

				// Only the first `${METADATA}` is replaced; later occurrences stay in the script
				// text.
				if (scriptCode.indexOf("${METADATA}") >= 0) {

					// The copy keeps the NON_EMPTY setting off the shared injected mapper, and it
					// drops nulls and empty collections from the JSON.
					ObjectMapper metadataMapper = this.mapper.copy()
							.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

					try {
						// A trimmed copy of the query model carries only report name, selections
						// and properties. The three fields nulled below are then left out by
						// NON_EMPTY.
						ClientQueryModel cqmodel = new ClientQueryModel();
						cqmodel.setReportName(clientQueryModel.getReportName());

						List<ClientSelection> selections = new ArrayList<ClientSelection>();
						for (ClientSelection selection : clientQueryModel.getSelections()) {
							ClientSelection newSelect = new ClientSelection();
							newSelect.setAggregation(selection.getAggregation());
							newSelect.setDimension(selection.getDimension());
							newSelect.setFormula(selection.getFormula());
							newSelect.setName(selection.getName());
							newSelect.setDescription(selection.getDescription());
							newSelect.setProperties(selection.getProperties());
							selections.add(newSelect);
						}
						// With no selections the field is left unset rather than an empty list, so
						// it is omitted from the JSON.
						if (selections.size() > 0)
							cqmodel.setSelections(selections);


						cqmodel.setQueryGenerator(null);
						cqmodel.setOutputType(null);
						cqmodel.setMode(null);

						cqmodel.setProperties(clientQueryModel.getProperties());

						ScriptWidgetData widget = new ScriptWidgetData();
						widget.setReport(cqmodel);

						// The widget section appears only for widget runs and holds just axis,
						// created date, properties and name.
						if (customWidget != null) {
							CustomWidget cWidget = new CustomWidget();
							cWidget.setAxis(customWidget.getAxis());
							cWidget.setCreatedDate(customWidget.getCreatedDate());
							cWidget.setWidgetProperties(customWidget.getWidgetProperties());
							cWidget.setName(customWidget.getName());
							widget.setWidget(cWidget);
						}

						String jsonStr = metadataMapper.writeValueAsString(widget);
						logger.debug("Script Report Query Name=>{}", jsonStr);
						scriptCode = replaceFirstOccurrence(scriptCode, "${METADATA}", jsonStr);
					} catch (JsonProcessingException e) {
						logger.error("Script Report JsonProcessingException {}", e);
					}
				}

				// Each occurrence of a tag gets its own file. For example, with two `${PNG}`
				// markers, the first is found at index i and replaced by a path, and the search
				// resumes at i+3 inside that path, which finds the second marker. OutPuts keeps
				// only the last file name per type.
				for (String outputType : OutputTags) {

					int lastIndex = 0;
					if (scriptCode.indexOf("${" + outputType + "}") >= 0) {
						while (lastIndex != -1) {

							lastIndex = scriptCode.indexOf("${" + outputType + "}", lastIndex);

							if (lastIndex != -1) {
								String Path = null;
								String fname = null;
								logger.debug("Script Report Result Output Type  : {}", outputType);
								// Scheduled runs name the file after a new child process id (for
								// example 42.pdf) and record path and type on that child. Ad hoc
								// runs use reportName plus a unique id.
								if (process != null) {
									Long nextRunProcessId = processService.createOrbitProcess(processId,
											OrbitProcessType.OUTPUT, null, orbitProcess);
									fname = nextRunProcessId + "." + outputType.toLowerCase();
									Path = this.reportingProperties.getPubLocation() + fname;
									com.mivirel.reporting.domain.Process childProcess = processService.setToRunningState(nextRunProcessId);
									childProcess.setOutputFilePath(Path);
									childProcess.setOutputType(outputType);
									childProcesses.add(childProcess);
									logger.debug("Script Report schedular, Created Next process Id=>{}",
											nextRunProcessId);
									logger.debug("Script Report schedular, Process Output=>{} with OutputPath=>{}",
											outputType, Path);

								} else {
									fname = reportName + PublisherUtil.generateUniqueNumericId() + "."
											+ outputType.toLowerCase();
									Path = this.reportingProperties.getPubLocation() + fname;
									logger.debug("Script Report ,Found OutputType =>{}, assigned Path=>{}", outputType,
											Path);
								}

								// The path is joined to the publication location with no separator
								// added, so the location value must end with one.
								scriptCode = replaceFirstOccurrence(scriptCode, "${" + outputType + "}", Path);
								lastIndex += outputType.length();
								OutPuts.put(outputType, fname);
							}
						}
					}
				}
			}

			// Stores the query-to-path map as its toString text, not as a nested map.
			result.put("files", querycsvList.toString());

			if (OutPuts.size() > 0) {
				result.put("outputs", OutPuts);
			}

			// The try/except wrapper appears only in the returned "code" entry. The file written
			// below and executed holds the unwrapped scriptCode.
			StringBuffer finalCode = new StringBuffer();
			finalCode.append("try:\n");
			finalCode.append(scriptCode + "\n");
			finalCode.append("except ModuleNotFoundError:\nprint('ERROR: One of the modules is not present in"
					+ scriptType + ")");
			result.put("code", finalCode.toString());

			// The file name is the execution id, with `.R` for R and `.py` for every other type.
			String FinalCodePath = writeScriptCodetoFile(scriptCode, this.reportingProperties.getPubLocation(),
					ScriptId, "." + ("r".equalsIgnoreCase(scriptType) ? "R" : "py"));

			logger.debug("Script Report : Source path  : " + FinalCodePath);

			// Any script type other than python or r leaves cmd null.
			if ("python".equalsIgnoreCase(scriptType)) {
				cmd = new String[] { this.pythonBinaryPath, FinalCodePath };
			} else if ("r".equalsIgnoreCase(scriptType)) {
				cmd = new String[] { this.rBinaryPath, FinalCodePath };
			}
			result.put("cmd", Arrays.toString(cmd));
			result.put("log", executeScript(cmd, processlog, childProcesses));

			// Children are marked completed whether the script succeeded or not; success or
			// failure was already set on them by executeScript.
			for (com.mivirel.reporting.domain.Process childProcess : childProcesses) {
				childProcess.setPhase(OrbitProcessPhaseType.COMPLETED);
				childProcess.setEndTime(new Date());
				processService.saveOrbitProcess(childProcess);
			}
		}

		return result;
	}

	/**
	 * Merges stderr into stdout and appends every output line to the log with a `<br>` prefix.
	 * Reading the stream to its end before waitFor keeps the child from stalling on a full pipe. A
	 * nonzero exit code is turned into an IOException, so every failure ends in the catch block.
	 * Both paths set the child statuses, which the caller saves, and the accumulated log is
	 * returned either way.
	 */
	private String executeScript(String cmd[], StringBuffer processlog, List<com.mivirel.reporting.domain.Process> childProcesses) {
		Process process = null;
		try {
			processlog.append("Script Process started");
			ProcessBuilder processBuilder = new ProcessBuilder(cmd);
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
			try (BufferedReader processOutputReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));) {

				String readLine;
				while ((readLine = processOutputReader.readLine()) != null) {
					processlog.append("<br>" + readLine);
				}
				if (process.waitFor() != 0)
					throw new IOException("Script exited with status " + process.exitValue());
			}

			logger.debug("Process completed. Command output=>{}", processlog.toString());
			logger.debug("Script executed successfully : {}", Arrays.toString(cmd));

			processlog.append("<br>Script executed successfully : ");
			for (com.mivirel.reporting.domain.Process childProcess : childProcesses)
				childProcess.setStatus(OrbitProcessStatusType.SUCCESS);

		} catch (Exception e) {
			logger.error("Error while executing script : {}", e);
			processlog.append("\nError while executing script=>" + Arrays.toString(cmd));
			processlog.append("Error=>" + e);
			for (com.mivirel.reporting.domain.Process childProcess : childProcesses)
				childProcess.setStatus(OrbitProcessStatusType.FAILURE);
		} finally {
			// The process has normally exited by now; destroy covers the case where an exception
			// left it running.
			if (process != null)
				process.destroy();
			process = null;
		}
		return processlog.toString();
	}

	/**
	 * Writes the query result as UTF-8 CSV to pubLocation + name + "_" + epoch millis + ".csv",
	 * with comma as separator and `"` as both quote and escape character. Any failure becomes a
	 * RuntimeException, which aborts runReport before the script is written or run.
	 */
	private String generateCsvOutput(String QueryName, ClientQueryModel clientQueryModel) {
		boolean success = false;
		String outputFilePath = this.reportingProperties.getPubLocation() + QueryName + "_"
				+ new Date().getTime() + ".csv";
		logger.debug("Output file path is updated to =>{}", outputFilePath);
		logger.debug("Started CSV generation.");
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(outputFilePath);
			queryResultService.writeResultToCsv(
					new OutputStreamWriter(fileOutputStream, StandardCharsets.UTF_8),
					clientQueryModel,
					',',
					'"',
					'"');
			success = true;
			logger.debug("CSV File generated successfully. Location=>{}", outputFilePath);
		} catch (OrbitMetadataException | QueryExecutorCreationException | OrbitQueryExecutionException
				| DataSourceConnectionFailedException | IOException e) {
			logger.error("Failed to create CSV file. Stopping further processing.", e);
			throw new RuntimeException("Failed to create CSV file. Stopping further processing." + e.getMessage());
		} catch (Exception ee) {
			logger.error("Unknown error when creating CSV file. Stopping further processing.", ee);
			throw new RuntimeException("Failed to create CSV file. Stopping further processing." + ee.getMessage());
		} finally {
			// Closes the stream whether or not writing succeeded, without masking an exception
			// already being thrown.
			IOUtils.closeQuietly(fileOutputStream);
		}

		return outputFilePath;
	}

	/**
	 * For example, ("a${X}b", "${X}", "P") finds the marker at index 1 and returns "aPb".
	 */
	public static String replaceFirstOccurrence(String inputString, String stringToReplace, String stringToReplaceWith) {
		int length = stringToReplace.length();
		int inputLength = inputString.length();
		int startingIndexofTheStringToReplace = inputString.indexOf(stringToReplace);
		String finalString=null;
		// When the pattern is absent, substring fails and the input is returned unchanged
		try {
			finalString = inputString.substring(0, startingIndexofTheStringToReplace) + 
			stringToReplaceWith+ inputString.substring(startingIndexofTheStringToReplace + length, inputLength);
			return finalString;
		} catch (Exception e) {
			return inputString;
		}
	}

	/**
	 * Replaces all non-overlapping matches from left to right. The search always resumes in the
	 * original text after the matched pattern, so replacement text is never rescanned. For
	 * example, "x${D}y${D}" with "/p.csv" gives "x/p.csvy/p.csv".
	 */
	private String replace(String MainCode, String pattern, String replace) {
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		while ((e = MainCode.indexOf(pattern, s)) >= 0) {
			result.append(MainCode.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		result.append(MainCode.substring(s));
		return result.toString();
	}

	/**
	 * FileWriter uses the platform default charset, and the returned path is what runReport passes
	 * to the interpreter. A write failure becomes a RuntimeException that stops the run.
	 */
	private String writeScriptCodetoFile(String Code, String path, String FileName, String FileExtension) {
		BufferedWriter writer = null;
		String res = "";
		try {
			res = path + FileName + FileExtension;
			writer = new BufferedWriter(new FileWriter(res));
			writer.write(Code);
			writer.close();

		} catch (IOException e) {
			logger.error("Failed to write script file=>{}", res, e);
			throw new RuntimeException("Failed to write script file " + res, e);
		} finally {
			// Close the writer regardless of what happens...
			IOUtils.closeQuietly(writer);
		}
		return res;
	}

	/**
	 * Holder serialized into the `${METADATA}` JSON; its getters produce the top-level "widget"
	 * and "report" properties.
	 */
	class ScriptWidgetData {

		private CustomWidget widget;

		private ClientQueryModel report;

		public CustomWidget getWidget() {
			return widget;
		}

		public void setWidget(CustomWidget widget) {
			this.widget = widget;
		}

		public ClientQueryModel getReport() {
			return report;
		}

		public void setReport(ClientQueryModel report) {
			this.report = report;
		}

	}
}
