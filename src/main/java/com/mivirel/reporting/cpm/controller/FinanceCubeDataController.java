package com.mivirel.reporting.cpm.controller;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeDataService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller("FinanceCubeDataController")
public class FinanceCubeDataController extends AbstractCpmController {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeDataController.class);

	@Autowired
	private FinanceCubeRepository financeCubeRepository;

	@Autowired
	private IFinanceCubeDataService financeCubeDataService;

	/*
	 * Fetches the ledgers of the finance cube with the given id and returns
	 * them as an ExtDirectStoreResult. If the service throws a
	 * FinanceCubeDataException, a failed store result is returned.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<LedgerDto> getCubeLedgers(Long cubeId) {

		List<LedgerDto> ledgerList = null;
		try {
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
			ledgerList = financeCubeDataService.fetchCubeLedgers(financeCube);
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while fetching Cube Ledgers : {}", e.getMessage());
			ExtDirectStoreResult<LedgerDto> failedResult = new ExtDirectStoreResult<>(ledgerList);
			failedResult.setSuccess(Boolean.FALSE);
			return failedResult;
		}
		return new ExtDirectStoreResult<LedgerDto>(ledgerList);
	}

	/*
	 * Fetches the periods of the given ledger in the finance cube with the
	 * given id and returns them as an ExtDirectStoreResult. If the service
	 * throws a FinanceCubeDataException, a failed store result is returned.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<PeriodDto> getLedgerPeriods(Long cubeId, LedgerDto ledgerDto) {

		List<PeriodDto> periodList = null;
		try {
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
			periodList = financeCubeDataService.fetchLedgerPeriods(financeCube, ledgerDto);
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while fetching Ledger periods : {}", e.getMessage());
			ExtDirectStoreResult<PeriodDto> failedResult = new ExtDirectStoreResult<>(periodList);
			failedResult.setSuccess(Boolean.FALSE);
			return failedResult;
		}
		return new ExtDirectStoreResult<PeriodDto>(periodList);
	}

	/*
	 * Fetches the currencies of the finance cube with the given id and returns
	 * them as an ExtDirectStoreResult. If the service throws a
	 * FinanceCubeDataException, a failed store result is returned.
	 */
	@ExtDirectMethod(ExtDirectMethodType.STORE_READ)
	public ExtDirectStoreResult<Object> getLedgerCurrencies(Long cubeId) {

		List<Object> currencyList = null;
		try {
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
			currencyList = financeCubeDataService.fetchCubeCurrencies(financeCube);
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while fetching Cube Currencies : {}", e.getMessage());
			ExtDirectStoreResult<Object> failedResult = new ExtDirectStoreResult<>(currencyList);
			failedResult.setSuccess(Boolean.FALSE);
			return failedResult;
		}
		return new ExtDirectStoreResult<Object>(currencyList);
	}

	/*
	 * Loads the segments for the given cube and ledger through the service and
	 * returns them as a map. If the service throws a FinanceCubeDataException,
	 * null is returned.
	 */
	@ExtDirectMethod
	public Map<String, Object> loadSegments(Long cubeId, Long ledgerId) {

		Map<String, Object> segments = null;
		LOGGER.info("Begins loadSegments with parameters cube id : {} and ledger id : {} ", cubeId, ledgerId);
		try {
			segments = financeCubeDataService.loadSegments(cubeId, ledgerId);
		} catch (FinanceCubeDataException e) {
			LOGGER.error("Error while fetching segments for segment override : {}", e.getMessage());
		}
		return segments;
	}

}
