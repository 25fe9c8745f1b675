package com.mivirel.reporting.cpm.service;

import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;

/**
 * Processes one cube batch by its id. Failures surface as FinanceCubeBatchException.
 */
public interface ICubeBatchJobDataService {
	
	/**
	 * Process cube Batch.
	 *
	 * @param cubeBatchId the cube batch id
	 * @throws FinanceCubeBatchException the finance cube batch exception
	 */
	void processCubeBatch(Long cubeBatchId) throws FinanceCubeBatchException; 

}
