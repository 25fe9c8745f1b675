/*
 * Gives a running job its process record, output file, parameters and services, all taken from the
 * Quartz execution context. The two-argument constructor calls initialSetup. That method reads
 * processId and orbitProcess from the merged job data map, pulls processService,
 * concurrentJobService and reportingProperties from the Spring ApplicationContext held in the
 * scheduler context, marks the process RUNNING, stores the log and output paths on it and opens
 * the output file. setOutputType later renames that file to its final extension and reopens it for
 * appending. getJobParams and getParameterType read the reportParams list carried by orbitProcess.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;
import com.mivirel.reporting.schedule.service.ConcurrentJobService;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;
import com.mivirel.reporting.services.util.ReportingProperties;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class OrbitJobContext {

	private ReportingProperties reportingProperties;
	private final Logger logger = LoggerFactory.getLogger(OrbitJobContext.class);
	private JobExecutionContext context;
	private Class<? extends Object> classFile;
	private OrbitProcess orbitProcess;
	private Long processId;
	/**
	 * Stays null until setOutputType is called, which affects the file name chosen in
	 * initialSetup.
	 */
	private String outputType;
	private JobDataMap dataMap;
	private Logger jobLogger;
	private ApplicationContext applicationContext;
	private ProcessService processService;
	private SchedulerContext schedulerContext;
	private OutputStream outputStream;
	private ConcurrentJobService concurrentJobService;
	
	/**
	 * Leaves every field at its default. initialSetup reads context, which only the other
	 * constructor sets.
	 */
	public OrbitJobContext() {
		
	}
	
	
	/**
	 * The class of obj names the job logger, so log lines appear under the job's class rather than
	 * this one.
	 */
	public OrbitJobContext(JobExecutionContext context,Object obj) {
		this.context = context;
		this.classFile = obj.getClass();
		initialSetup();
	}
	
	public void initialSetup() {
		jobLogger = LoggerFactory.getLogger(classFile);
		dataMap = context.getMergedJobDataMap();
		processId = dataMap.getLongValue("processId");
		orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");
		try {
			schedulerContext = context.getScheduler().getContext();
			// Beans are looked up by name from the ApplicationContext stored under
			// "applicationContext" in the scheduler context, so these names must match the
			// registered beans.
			applicationContext = (ApplicationContext) schedulerContext.get("applicationContext");
			processService = (ProcessService) applicationContext.getBean("processService");
			concurrentJobService =  (ConcurrentJobService) applicationContext.getBean("concurrentJobService");
			reportingProperties = (ReportingProperties) applicationContext.getBean("reportingProperties");
		} catch (SchedulerException e) {
			logger.error("Scheduler context issue : {}",e);
			logger.error(e.getLocalizedMessage());
		}
		
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		logger.debug("Job status is changed to RUNNING.");
		
		// Paths are plain concatenation, so the configured locations must end with a separator.
		// For example, "/pub/" with processId 42 and type "csv" gives "/pub/42.csv". The
		// outputType value at this moment is used; setOutputType moves the file to its own type.
		String outputFilePath = reportingProperties.getPubLocation() + processId.toString() + "."+getOutputType();
		// Example: a log location of "/logs/" and processId 42 give "/logs/42.log". When reached
		// from the constructor, outputType is still null, so the output path ends in ".null", as
		// in "/pub/42.null", until setOutputType moves the file.
		String logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
		process.setLogFilePath(logFilePath);
		process.setOutputFilePath(outputFilePath);
		processService.saveOrbitProcess(process);
		logger.debug("Log file path is updated to =>{}",logFilePath);
		
		try {
			// The stream is handed out through getOutputStream and is never closed here, except
			// when setOutputType replaces it, so the caller owns it. If the file cannot be opened,
			// it stays null.
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath));
		} catch (FileNotFoundException e) {
			logger.error(e.getLocalizedMessage());
		}
	}
	
	public Logger getJobLogger() {
		return jobLogger;
	}
	
	public OutputStream getOutputStream() {
		return outputStream;
	}
	
	/**
	 * Updates the stored output type and moves the output file opened in initialSetup, with
	 * anything already written to it, to the path with this type as its extension.
	 */
	public void setOutputType(String outputType) {
		this.outputType = outputType;
		
		// The process is re-read from processService rather than reused from initialSetup, and its
		// stored output path is the source of the move.
		com.mivirel.reporting.domain.Process process = processService.findProcess(processId);
		process.setOutputType(outputType);
		String outputFilePath = reportingProperties.getPubLocation() + processId.toString() + "."+getOutputType();
		try {
			// Closing first flushes buffered bytes into the old file and releases it before the
			// move. The new stream opens in append mode, so those bytes stay and later writes
			// follow them. A caller still holding the old stream must call getOutputStream again.
			IOUtils.close(outputStream);
			Files.move(Paths.get(process.getOutputFilePath()), Paths.get(outputFilePath), StandardCopyOption.REPLACE_EXISTING);
			outputStream = new BufferedOutputStream(new FileOutputStream(outputFilePath, true));
			process.setOutputFilePath(outputFilePath);
		} catch (IOException e) {
			// On an IOException the process keeps its old output path, but the new output type is
			// still saved below.
			logger.error(e.getLocalizedMessage());
		}
		processService.saveOrbitProcess(process);
	}
	
	private String getOutputType() {
		return outputType;
	}
	
	public Long getProcessId() {
		return processId;
	}
	
	public Long getJobId() {
		return orbitProcess.getJobId();
	}
	
	/**
	 * Returns the JOB_CONFIG property of this process's concurrent job, or an empty string when
	 * the job is not found or has no such property.
	 */
	public String getJobConfig() {
		ConcurrentJob job = concurrentJobService.findById(orbitProcess.getJobId());
		if(job != null) {
			return job.getProperties().get("JOB_CONFIG") != null ?(String)job.getProperties().get("JOB_CONFIG"):"";
		}
		return "";
	}
	
	/**
	 * Compares each "name" entry case-insensitively with paramKey and returns the "type" of the
	 * first match. With no match, or no reportParams list, the result is null.
	 */
	public String getParameterType(String paramKey){
		String dataType = null;
		List<HashMap<String, Object>> _report_params = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");
		if(_report_params != null){
			logger.debug("Parameters");
			logger.debug("**************************************");
			for (HashMap<String, Object> hashMap : _report_params) {
				String name = (String)hashMap.get("name");
				if(name.equalsIgnoreCase(paramKey)){
					dataType = (String)hashMap.get("type");
					break;
				}
			}
			logger.debug("**************************************");
		}
		return dataType;
	}
	
	
	/**
	 * Flattens parameters the same way as the Oracle job's parameter loop, but without DATE
	 * conversion. A non-null "values" or "values1" list replaces any "value" or "value1" scalar,
	 * and a repeated name keeps the last entry. Example:
	 * {"name":"REGION","value":"N","values":["N","S"]} maps REGION to [N, S].
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getJobParams(){
		List<HashMap<String, Object>> _report_params = (List<HashMap<String, Object>>) orbitProcess.getJobParams().get("reportParams");
		Map<String,Object> paramValues = new HashMap<String,Object>();
		if(_report_params != null){
			logger.debug("Parameters");
			logger.debug("**************************************");
			Iterator it;
			for (HashMap<String, Object> hashMap : _report_params) {
				it = hashMap.entrySet().iterator();
				Object value = null;
				List<Object> values = null;
				String paranName = null;
				while (it.hasNext()) {
					Map.Entry param = (Map.Entry) it.next();
					if("name".equals(param.getKey())){
						paranName = (String)param.getValue();
					}else if("values1".equals(param.getKey())){
						if(param.getValue() != null){
							values = (List)param.getValue();
						}
					}else if("values".equals(param.getKey())){
						if(param.getValue() != null){
							values = (List)param.getValue();
						}
					}else if("value1".equals(param.getKey())){
						value = param.getValue();
					}else if("value".equals(param.getKey())){
						value = param.getValue();
					}
				}
						
				if(values != null){
					value = values;
				}
				paramValues.put(paranName, value);
				logger.debug(paranName + " = " + value);
			}

			logger.debug("**************************************");
		}
		return paramValues;
	}
	
	
}
