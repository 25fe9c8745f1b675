package com.mivirel.reporting.cpm.service;

import com.mivirel.reporting.cpm.dto.CubeDimensionDto;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.exception.FinanceCubeException;

import java.util.List;

public interface IFinanceCubeService {
	
	/**
	 * Creates the finance cube.
	 *
	 * @param financeCubeDto the finance cube dto
	 * @return the finance cube id
	 * @throws FinanceCubeException the finance cube exception
	 */
	Long createFinanceCube(FinanceCubeDto financeCubeDto) throws FinanceCubeException;
	
	/**
	 * Update cube.
	 *
	 * @param cube the cube
	 * @return the cube id
	 * @throws FinanceCubeException the finance cube exception
	 */
	Long updateFinanceCube(FinanceCubeDto cube) throws FinanceCubeException;
	
	/**
	 * Delete cube.
	 *
	 * @param cubeId the cube id
	 * @throws FinanceCubeException the finance cube exception
	 */
	void deleteFinanceCube(Long cubeId) throws FinanceCubeException;
	
	/**
	 * Fetch all cubes by login user.
	 *
	 * @return the list
	 * @throws FinanceCubeException the finance cube exception
	 */
	List<FinanceCubeDto> fetchAllCubesbyLoginUser(Long userId) throws FinanceCubeException;
	
	/**
	 * Fetch all cubes.
	 *
	 * @return the list
	 * @throws FinanceCubeException the finance cube exception
	 */
	List<FinanceCubeDto> fetchAllCubes() throws FinanceCubeException;
	
	/**
	 * Fetch all shared cubes.
	 *
	 * @param userId the user id
	 * @return the list
	 * @throws FinanceCubeException the finance cube exception
	 */
	List<FinanceCubeDto> fetchAllSharedCubes(Long userId) throws FinanceCubeException;
	
	/**
	 * Returns Object, so callers must cast the result. The refresh type selects which refresh's
	 * date is read.
	 */
	Object getCubeLastRefreshedDateByCubeId(Long cubeId, String refreshType) throws FinanceCubeException;
	
	/**
	 * Same lookup as the one above, but keyed by cube name instead of cube id.
	 */
	Object getCubeLastRefreshedDateByCubeName(String cubeName, String refreshType) throws FinanceCubeException;
	
	/**
	 * Unlike the other methods here, this one declares no checked exception.
	 */
	List<CubeDimensionDto> fetchFinanceCubeDimensions(Long cubeId);

	/**
	 * Takes the user id like the per-user fetch, but also narrows the result by ERP type.
	 */
	List<FinanceCubeDto> fetchAllCubesByErpType(Long userId, String erpType) throws FinanceCubeException ;
	
}
