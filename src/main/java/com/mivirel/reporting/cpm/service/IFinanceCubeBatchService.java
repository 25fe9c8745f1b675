package com.mivirel.reporting.cpm.service;

import com.mivirel.reporting.cpm.dto.CubeBatchDto;
import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;

import java.util.List;

/**
 * saveCubeBatch returns a Long batch id, the same type processCubeBatch takes. Batches are listed
 * per cube id.
 */
public interface IFinanceCubeBatchService {
	
	/**
	 * Save Cube Batch.
	 *
	 * @param cubeBatchDto the cube batch dto
	 * @return the cube batch id
	 * @throws FinanceCubeBatchException the finance cube batch exception
	 */
	Long saveCubeBatch(CubeBatchDto cubeBatchDto) throws FinanceCubeBatchException;
	
	/**
	 * Fetch Cube Batches.
	 *
	 * @param cubeId the cube id
	 * @return the cube batch dtos
	 * @throws FinanceCubeBatchException the finance cube batch exception
	 */
	List<CubeBatchDto> fetchCubeBatches(Long cubeId) throws FinanceCubeBatchException; 
	
	
	

}
