package com.mivirel.reporting.cpm.service;

import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.dto.SegmentsDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.BalanceProcessException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.domain.security.Role;

import java.util.List;
import java.util.Map;

/**
 * The Interface IFinanceCubeDataService.
 */
public interface IFinanceCubeDataService {
	
	/**
	 * Fetch cube ledgers.
	 *
	 * @param financeCube the finance cube
	 * @return the list
	 * @throws FinanceCubeDataException the exception
	 */
	List<LedgerDto> fetchCubeLedgers(FinanceCube financeCube) throws FinanceCubeDataException;
	
	/**
	 * Gets the finance cubes by role.
	 *
	 * @param userRole the user role
	 * @return the finance cubes by role
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	List<FinanceCubeDto> getFinanceCubesByRole(Role userRole) throws FinanceCubeDataException;

	/**
	 * Fetch Role ledgers.
	 *
	 * @param financeCube the finance cube
	 * @param role the role
	 * @return the list
	 * @throws FinanceCubeDataException the exception
	 */
	List<LedgerDto> fetchRoleLedgers(FinanceCube financeCube, Role role) throws FinanceCubeDataException;

	/**
	 * Load ledger setup data.
	 *
	 * @param cubeId the cube id
	 * @param ledgerId the ledger id
	 * @return the map< string, object>
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	Map<String, Object> loadLedgerSetupData(Long cubeId, Long ledgerId) throws FinanceCubeDataException;

	/**
	 * Calculate cube balance.
	 *
	 * @param cubeId the cube id
	 * @param balanceDto the balance dto
	 * @return the map
	 * @throws BalanceProcessException the balance process exception
	 */
	Map<String, Object> calculateBalance(Long cubeId, BalanceDto balanceDto) throws BalanceProcessException;

	/**
	 * Process Balance drill down.
	 *
	 * @param cubeId the cube id
	 * @param balanceDto the balance dto
	 * @return the map
	 * @throws BalanceProcessException the balance process exception
	 */
	Map<String, Object> processBalanceDrillDown(Long cubeId, BalanceDto balanceDto) throws BalanceProcessException;

	/**
	 * Process balances.
	 *
	 * @param cubeId the cube id
	 * @param balanceDtos the balance dtos
	 * @return the map
	 * @throws BalanceProcessException the balance process exception
	 */
	Map<String, Object> processBalances(Long cubeId, List<BalanceDto> balanceDtos) throws BalanceProcessException;

	/**
	 * Fetch segment hierarchies.
	 *
	 * @param segmentId the segment id
	 * @param ledgerId the ledger id
	 * @param ledgerName the ledger name
	 * @return the map
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	Map<String, Object> fetchSegmentHierarchies(Long segmentId, Long ledgerId, String ledgerName) throws FinanceCubeDataException;

	/**
	 * Fetch cube ledger periods.
	 *
	 * @param financeCube the finance cube
	 * @param ledgerDto the ledger dto
	 * @return the list
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	List<PeriodDto> fetchLedgerPeriods(FinanceCube financeCube, LedgerDto ledgerDto) throws FinanceCubeDataException;

	/**
	 * Fetch cube currencies.
	 *
	 * @param financeCube the finance cube
	 * @return the list
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	List<Object> fetchCubeCurrencies(FinanceCube financeCube) throws FinanceCubeDataException;

	/**
	 * Load segments.
	 *
	 * @param cubeId the cube id
	 * @param ledgerId the ledger id
	 * @return the map
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	Map<String, Object> loadSegments(Long cubeId, Long ledgerId) throws FinanceCubeDataException;

	/**
	 * Fetch cube segments.
	 *
	 * @param financeCube the finance cube
	 * @param ledgerId the ledger id
	 * @return the list
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	List<SegmentsDto> fetchCubeSegments(FinanceCube financeCube, Long ledgerId) throws FinanceCubeDataException;

	/**
	 * Fetch Cube Ledger by LedgerId.
	 *
	 * @param financeCube the finance cube
	 * @param ledgerId the ledger id
	 * @return the list
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	List<LedgerDto> fetchCubeLedgerByLedgerId(FinanceCube financeCube, Long ledgerId) throws FinanceCubeDataException;

	
}
