/*
 * Fetches GL daily currency rates from a Fusion BI report for a configured cloud data source, and
 * passes journal and sub-ledger drill-downs to FusionDrillDown. getGLDailyRates runs a fixed
 * sequence: load the connection's Fusion config, build a FusionUser, validate the user, check the
 * report at GL_DAILY_RATES_REPORT, then run it with four currency parameters and parse the CSV
 * reply. A stage that fails returns early, so later calls are not made against a user or report
 * that did not pass its check. Outcomes are reported through a map with status, msg and records
 * keys.
 */
package com.mivirel.reporting.cpm.cube.impl;

import com.mivirel.reporting.cpm.cube.ICubeSourceData;
import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.finance.drilldown.FusionDrillDown;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.integration.fusion.exception.OrbitFusionBIReportException;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.model.Report;
import com.mivirel.reporting.integration.fusion.service.BIReportService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean named FUSIONSOURCE; the Netsuite implementation of the same
 * interface uses NETSUITESOURCE.
 */
@Component("FUSIONSOURCE")
public class FusionCubeSourceData implements ICubeSourceData {

	private static final Logger LOGGER = LoggerFactory.getLogger(FusionCubeSourceData.class);

	/**
	 * Absolute path of the BI report that produces the daily-rate CSV; isConfigureComplete and
	 * getReportData both receive it through the Report object.
	 */
	public static final String GL_DAILY_RATES_REPORT =  "/Custom/Orbit/GLDailyRates/GLDailyRatesRpt.xdo";

	@Autowired
	private BIReportService biReportService;

	@Autowired
	private CloudDataSourceRepository cloudDataSourceRepository;

	@Autowired
	private FusionDrillDown fusionDrillDown;

	/**
	 * Keys and values of the result map; on failure records holds the string default, and on
	 * success msg does.
	 */
	static final String STATUS = "status";
	static final String FAILED = "failed";
	static final String MSG = "msg";
	static final String SUCCESS = "success";
	static final String RECORDS = "records";
	static final String DEFAULT = "default";

	@Override
	public Map<String, Object> getGLDailyRates(MetaObject sourceDataConnection, GLDailyRateDTO glDailyrateDTO) {
		
		Map<String, Object> result = new HashMap<>();
		
		LOGGER.info("Begins fetching fusion GL daily rates data");

		// Get Fusion data source object
		CloudDataSource cloudDataSource = cloudDataSourceRepository.getOne(sourceDataConnection.getId());
		// The cast assumes the stored config is a Fusion config; a data source with another config
		// type fails here with a ClassCastException.
		FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig) cloudDataSource
				.getCloudDataSourceConfig();

		// Create a User Object
		FusionUser fusionUser = new FusionUser(fusionCloudDataSourceConfig.getFusionUserName(),
				fusionCloudDataSourceConfig.getFusionPassword(), fusionCloudDataSourceConfig.getFusionUrl());
		// The report and schedule endpoints travel on the user object, so every later
		// biReportService call receives them through fusionUser.
		fusionUser.setReportServiceEndpoint(fusionCloudDataSourceConfig.getReportServiceEndpoint());
		fusionUser.setScheduleServiceEndpoint(fusionCloudDataSourceConfig.getScheduleServiceEndpoint());

		boolean isValid = false;

		// Validate the Fusion User
		try {
			isValid = biReportService.isValidUser(fusionUser);
		} 
		catch (Exception e) {
			LOGGER.error("Error while validating User : {}", e.getMessage());
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, DEFAULT);
		}

		// Reached with isValid false both when the service rejects the user and when it threw;
		// either way the method stops before building the report.
		if (!isValid) {
			result.put(STATUS, FAILED);
			result.put(MSG, "Fusion datasource connection is not valid !!!!!!");
			result.put(RECORDS, DEFAULT);
			return result;
		}

		LOGGER.info("User Validation done successfully");

		// Create a Report object
		Report biReport = new Report();
		biReport.setReportAbsolutePath(GL_DAILY_RATES_REPORT);

		// Validate the report configuration
		try {
			// isValid is reused for the second check; the report path must already be set on
			// biReport before this call.
			isValid = biReportService.isConfigureComplete(fusionUser, biReport);
		} 
		catch (OrbitFusionBIReportException e) {
			isValid = false;
			LOGGER.error("Error while validating report configuration : {}", e.getMessage());
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, DEFAULT);
		}

		if (!isValid) {
			result.put(STATUS, FAILED);
			result.put(MSG, "Report Configuration is incomplete !!!!!!");
			result.put(RECORDS, DEFAULT);
			return result;
		}

		LOGGER.info("Report validation done !!!!!");

		// Create a parameters Map for inputs
		Map<String, String> reportParams = new HashMap<>();
		LOGGER.info("P_FROM_CURRENCY: {}, P_TO_CURRENCY:{}",glDailyrateDTO.getFromCurrency(),glDailyrateDTO.getToCurrency());
		LOGGER.info("P_CONVERSION_TYPE:{}, P_CONVERSION_DATE:{}",glDailyrateDTO.getConversionType(),glDailyrateDTO.getConversionDate());
		// Values pass straight from the DTO as strings; the P_ names are the parameter names the
		// BI report receives.
		reportParams.put("P_FROM_CURRENCY", glDailyrateDTO.getFromCurrency());
		reportParams.put("P_TO_CURRENCY", glDailyrateDTO.getToCurrency());
		reportParams.put("P_CONVERSION_TYPE", glDailyrateDTO.getConversionType());
		reportParams.put("P_CONVERSION_DATE", glDailyrateDTO.getConversionDate());

		// Fetch the report data
		try {
			String data = biReportService.getReportData(fusionUser, biReport, reportParams);

			// Convert the fusion data to datalist
			List<Object> datalist = CpmHelper.convertCsvToList(data.trim());

			result.put(STATUS, SUCCESS);
			result.put(RECORDS, datalist);
			result.put(MSG, DEFAULT);
		} 
		catch (OrbitFusionBIReportException e) {
			LOGGER.error("Error fetching GL daily rates data : {}",e.getMessage());
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, DEFAULT);
		}
		
		return result;
	}

	@Override
	public Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection,
			List<JournalDrillDownDto> journalDrillDownDto, Long cubeId) {
		// Both drill-down methods delegate entirely to FusionDrillDown, passing the connection,
		// DTO list and cube id through unchanged.
		return fusionDrillDown.processJournalDrillDown(sourceDataConnection, journalDrillDownDto, cubeId);
	}

	@Override
	public Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection,
			List<SubLedgerDrillDownDto> subLedgerDownDto, Long cubeId) {
		return fusionDrillDown.processSubLedgerDrillDown(sourceDataConnection, subLedgerDownDto, cubeId);
	}

	@Override
	public Map<String, Object> getJournalAttachmentFiles(JournalAttachmentDto journalAttachmentDto) {		
		return null;
	}

	@Override
	public Map<String, Object> getJournalAttachments(JournalAttachmentDownloadDto journalAttachmentDownloadDto) {
		return null;
	}

}
