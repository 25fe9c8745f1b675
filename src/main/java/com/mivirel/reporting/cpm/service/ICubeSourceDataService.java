package com.mivirel.reporting.cpm.service;

import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;

import java.util.Map;

/**
 * The Interface ICubeSourceDataService.
 */
public interface ICubeSourceDataService {

	/**
	 * Fetch GL daily rates.
	 *
	 * @param financeCube the source data connection
	 * @param glDailyrateDTO the GL daily rate dto
	 * @return the map
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	Map<String, Object> fetchGLDailyRates(MetaObject financeCube, GLDailyRateDTO glDailyrateDTO, CloudDataSourceType cloudDataSourceType) throws FinanceCubeDataException;

	/**
	 * Gets the journal attachment files.
	 *
	 * @param journalAttachmentDto the journal attachment dto
	 * @return the journal attachment files
	 */
	Map<String, Object> getJournalAttachmentFiles(JournalAttachmentDto journalAttachmentDto, CloudDataSourceType cloudDataSourceType) throws FinanceCubeDataException;
	
	/**
	 * Gets the journal attachments.
	 *
	 * @param journalAttachmentDownloadDto the journal attachment download dto
	 * @return the journal attachments
	 * @throws FinanceCubeDataException the finance cube data exception
	 */
	Map<String, Object> getJournalAttachments(JournalAttachmentDownloadDto journalAttachmentDownloadDto, CloudDataSourceType cloudDataSourceType) throws FinanceCubeDataException;
	
}
