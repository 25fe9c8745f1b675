/*
 * Runs as a Quartz job that sends an existing output file to a remote server through the scheduler
 * delivery service. It marks the process running and saves a log path built from the log location.
 * It then resolves the delivery option from the job data: a ready option first, then an id, then
 * the default FTP option. The option's name is recorded on the process details, and a secured FTP
 * option is switched to SFTP. The path, type and optional delivery config are then passed to
 * transferFile. Any failure after the log path is saved comes out as one JobExecutionException.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.schedule.enums.DeliveryType;
import com.mivirel.reporting.schedule.service.OrbitSchedulerDeliveryService;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.service.delivery.exception.DeliveryException;
import com.mivirel.reporting.schedule.vo.DeliveryConfig;
import com.mivirel.reporting.services.util.ReportingProperties;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FTPFileTransferJob extends OrbitInterruptableQuartzJob {
	private final Logger logger = LoggerFactory.getLogger(FTPFileTransferJob.class);
	
	@Autowired
	private ProcessService processService;

	@Autowired
	private ReportingProperties reportingProperties;
	
	@Autowired
	private OrbitSchedulerDeliveryService orbitSchedulerDeliveryService;

	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {
		JobDataMap dataMap = context.getMergedJobDataMap();
		Long processId = dataMap.getLongValue("processId");
		logger.info("Started FTPFileTransferJob. Job key=>{} and processId=>{}",context.getJobDetail().getKey(), processId);
		com.mivirel.reporting.domain.Process process = processService.setToRunningState(processId);
		
		logger.info("Job status changed to RUNNING.");
		// The path is built here rather than through processService; with a log location of
		// "/logs/" and process 42 it becomes "/logs/42.log".
		String logFilePath = reportingProperties.getOrbLogLocation() + processId.toString() + ".log";
		process.setLogFilePath(logFilePath);
		processService.saveOrbitProcess(process);
		logger.info("Log file path is updated to =>{}", logFilePath);
		
		try {
			String outputFilePath = dataMap.getString("outputFilePath");
			String outputType = dataMap.getString("outputType");
			DeliveryOption deliveryOption = null;
			// Precedence is a ready option object, then a numeric id, then the default FTP option;
			// a null value under a key falls through to the next choice.
			if (dataMap.containsKey("deliveryOption") && dataMap.get("deliveryOption")!= null) {
				deliveryOption = (DeliveryOption) dataMap.get("deliveryOption");
			} else if (dataMap.containsKey("deliveryId") && dataMap.get("deliveryId")!= null) {
				Object deliveryId = dataMap.get("deliveryId");
				// An id of any type other than Integer or Long leaves -1 for the lookup; an
				// Integer 7 becomes 7L.
				Long id = -1L;
				if (deliveryId instanceof Integer) {
					id = (long) ((Integer) deliveryId).intValue();
				} else if (deliveryId instanceof Long) {
					id = (Long) deliveryId;
				}
				deliveryOption = orbitSchedulerDeliveryService.getOne(id);
			} else {
				deliveryOption = orbitSchedulerDeliveryService.findByDeliveryTypeAndDefault(DeliveryType.FTP);
			}

			// Thrown inside the try, so it reaches the caller wrapped by the catch below.
			if (deliveryOption == null) {
				throw new DeliveryException("No delivery option was selected!");
			}

			// The delivery name is stored only when the process has details with a data map;
			// otherwise the process is not saved again here.
			if(process.getDetails()!= null && process.getDetails().getDataMap()!= null) {
				process.getDetails().getDataMap().put("deliveryName", deliveryOption.getName());
				processService.saveOrbitProcess(process);
			}

			// Boolean.parseBoolean is true only for "true" in any case, so a null or other value
			// keeps plain FTP.
			if (deliveryOption.getDeliveryType().equals(DeliveryType.FTP) && Boolean.parseBoolean(deliveryOption.getSecured())) {
				deliveryOption.setDeliveryType(DeliveryType.SFTP);
			}

			DeliveryConfig deliveryConfig = null;
			// A value of any other type is ignored and transferFile receives a null config.
			if(dataMap.containsKey("deliveryConfig") && dataMap.get("deliveryConfig")!= null && dataMap.get("deliveryConfig") instanceof DeliveryConfig) {
				deliveryConfig = (DeliveryConfig) dataMap.get("deliveryConfig");
			}
			orbitSchedulerDeliveryService.transferFile(deliveryOption,outputFilePath,outputType,deliveryConfig);
		} catch (Exception e) {
			// Every exception, including the missing-option case, is wrapped with the same message
			// and the original as cause.
			throw new JobExecutionException("Error when transfering ftp file.", e);
		}
	}
}
