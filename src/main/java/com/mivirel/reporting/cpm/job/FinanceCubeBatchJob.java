/*
 * Runs as a Quartz job that marks a process as running, records its log path through the process
 * service, and reads cubeId and batchId from a nested "cubeBatchJobParams" map. With a batch id it
 * processes that single batch. Without one, it loads the cube's batches in status "UNPROCESSED"
 * and processes each in list order. Each batch is first stamped with the process id and saved,
 * then handed to the batch data service. A FinanceCubeBatchException stops the remaining batches
 * and marks the process FAILURE. The annotations make it a Spring bean, stop Quartz from running
 * two instances of the same job detail at once, and persist its data map after each run.
 */
package com.mivirel.reporting.cpm.job;

import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;
import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;
import com.mivirel.reporting.cpm.repository.FinanceCubeBatchRepository;
import com.mivirel.reporting.cpm.service.ICubeBatchJobDataService;
import com.mivirel.reporting.job.OrbitInterruptableQuartzJob;
import com.mivirel.reporting.schedule.service.ProcessService;
import com.mivirel.reporting.schedule.vo.OrbitProcess;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
@Component
public class FinanceCubeBatchJob extends OrbitInterruptableQuartzJob {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeBatchJob.class);
	
	@Autowired
	private FinanceCubeBatchRepository financeCubeBatchRepository;
	
	@Autowired
	private ICubeBatchJobDataService cubeBatcJobDataService;

	@Autowired
	private ProcessService processService;
	
	@SuppressWarnings("unchecked")
	@Override
	public void executeJob(JobExecutionContext context) throws JobExecutionException {

		String logFilePath = null;
		
		Long cubeId = null;
		Long batchId = null;
		Long processId = null;		
		
		List<CubeBatchDto> batchList = null;

		try {
			
			LOGGER.info("Begins Finance Cube Batch Job");
			
			JobDataMap dataMap = context.getMergedJobDataMap();
			processId = dataMap.getLongValue("processId");
			
			LOGGER.info("Started FinanceCubeBatchJob. Job key=>{}, processId=>{}", context.getJobDetail().getKey(),
					processId);
			
			this.processService.setToRunningState(processId);

			LOGGER.info("Job status is changed to RUNNING state");
			
			OrbitProcess orbitProcess = (OrbitProcess) dataMap.get("orbitProcess");

			Map<String, Object> jobParams = orbitProcess.getJobParams();
						
			logFilePath = this.processService.setLogFilePath(processId);
			
			LOGGER.info("Log file path is updated to =>{}", logFilePath);

			// The ids sit one level down, under "cubeBatchJobParams", not directly in the job
			// parameters.
			Map<String, Object> loadJobParams = (Map<String, Object>)jobParams.get("cubeBatchJobParams");

			Object jobParamObj = loadJobParams.get("cubeId");

			// Only Integer or Long values are read; any other type, such as a String "5" or a
			// Double, leaves the id null.
			if( jobParamObj instanceof Integer ) {
				cubeId = ((Integer) jobParamObj).longValue();
			} else if( jobParamObj instanceof Long ) {
				cubeId = (Long) jobParamObj ;
			}

			LOGGER.info("cube Id  => {}", cubeId);

			// The same Integer-or-Long rule applies here; a batch id of 7 arriving as an Integer
			// becomes 7L.
			jobParamObj = loadJobParams.get("batchId");

			if( jobParamObj instanceof Integer ) {
				batchId = ((Integer) jobParamObj).longValue();
			} else if( jobParamObj instanceof Long ) {
				batchId = (Long) jobParamObj ;
			}

			LOGGER.info("batchId => {}", batchId);

			//The batch Id is not passed; batch to be picked from Cube
			try {

				// A null batchId, whether absent or of an unread type, switches to processing
				// every unprocessed batch of the cube.
				if (batchId != null) {
					processBatchByBatchId(batchId, processId);
				} else {

					// This passes the cube id together with the status string "UNPROCESSED".
					batchList = this.financeCubeBatchRepository.findAllByStatusAndFinanceCubeId(cubeId,
							"UNPROCESSED");

					if (CollectionUtils.isEmpty(batchList)) {
						LOGGER.info("No UNPROCESSED batch loads exist for the cube ");
					} else {
						// Batches run one after another, so an exception in one leaves the earlier
						// ones already saved with the process id and processed.
						for (CubeBatchDto batchDto : batchList) {
							processBatchByBatchId(batchDto.getId(), processId);
						}
						// The count logged is the list size, and it is reached only when every
						// batch finished without throwing.
						LOGGER.info("Number of cube batches processed : {}", batchList.size());
					}
				}
			} catch (FinanceCubeBatchException e) {
				// This is wrapped so that the outer catch below sets the FAILURE state before
				// rethrowing.
				throw new JobExecutionException(e);
			}

			LOGGER.info("Ends Finance Cube Batch Job");

		} catch (JobExecutionException e) {
			this.processService.setToCompletedState(processId, "FAILURE");
			throw new JobExecutionException(e);
		}
		
	}
	
	/**
	 * Looks up the batch by id with getOne, sets the process id on it and saves it before
	 * processCubeBatch runs, so the save has already been called if processing throws.
	 */
	private void processBatchByBatchId( Long batchId, Long processId ) throws FinanceCubeBatchException {
		LOGGER.info( "Processing for batchId : {}", batchId );
		FinanceCubeBatch financeCubeBatch = this.financeCubeBatchRepository.getOne(batchId);
		financeCubeBatch.setProcessId(processId);
		this.financeCubeBatchRepository.save(financeCubeBatch);
		this.cubeBatcJobDataService.processCubeBatch( batchId );
		
	}

}
