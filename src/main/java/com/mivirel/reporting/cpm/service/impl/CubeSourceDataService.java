/*
 * Sends cube source requests for GL daily rates, journal attachment files and journal attachments
 * to the ICubeSourceData implementation that matches the cloud data source type. Each public
 * method first resolves the implementation through getCubeSourceData, which asks the injected
 * CubeSourceDataFactory. It then passes its other arguments through unchanged and returns that
 * implementation's map. No state is kept between calls except the factory.
 */
package com.mivirel.reporting.cpm.service.impl;

import com.mivirel.reporting.cpm.cube.CubeSourceDataFactory;
import com.mivirel.reporting.cpm.cube.ICubeSourceData;
import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.enums.CubeSourceType;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.cpm.service.ICubeSourceDataService;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The Class CubeSourceDataService.
 */
@Service
public class CubeSourceDataService implements ICubeSourceDataService {

	/** The cube source data factory. */
	@Autowired
	private CubeSourceDataFactory cubeSourceDataFactory;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivirel.reporting.cpm.service.ICubeSourceDataService#fetchGLDailyRates(
	 * com.mivirel.reporting.domain.metaobjects.business.MetaObject,
	 * com.mivirel.reporting.cpm.dto.GLDailyRateDTO,
	 * com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType)
	 */
	@Override
	public Map<String, Object> fetchGLDailyRates(MetaObject sourceDataConnection, GLDailyRateDTO glDailyrateDTO,
			CloudDataSourceType cloudDataSourceType) throws FinanceCubeDataException {
		// The connection MetaObject only goes to the chosen implementation; the choice rests on
		// cloudDataSourceType alone.
		ICubeSourceData cubeSourceData = getCubeSourceData(cloudDataSourceType);
		return cubeSourceData.getGLDailyRates(sourceDataConnection, glDailyrateDTO);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mivirel.reporting.cpm.service.ICubeSourceDataService#
	 * getJournalAttachmentFiles(com.mivirel.reporting.cpm.dto.JournalAttachmentDto,
	 * com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType)
	 */
	@Override
	public Map<String, Object> getJournalAttachmentFiles(JournalAttachmentDto journalAttachmentDto,
			CloudDataSourceType cloudDataSourceType) throws FinanceCubeDataException {
		// Exceptions from the implementation are not caught here and propagate to the caller.
		ICubeSourceData cubeSourceData = getCubeSourceData(cloudDataSourceType);
		return cubeSourceData.getJournalAttachmentFiles(journalAttachmentDto);
	}

	/**
	 * Gets the cube source data.
	 *
	 * @param cloudDataSourceType the cloud data source type
	 * @return the cube source data
	 */
	private ICubeSourceData getCubeSourceData(CloudDataSourceType cloudDataSourceType) {
		// EBSSOURCE is looked up first as the fallback, so a type without its own case still gets
		// an implementation through default. For example, FUSION gives FUSIONSOURCE, NETSUITE
		// gives NETSUITESOURCE, and NONE or any other type gives EBSSOURCE. A null type throws
		// NullPointerException at the switch, after this first lookup.
		ICubeSourceData cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.EBSSOURCE);
		switch (cloudDataSourceType) {
		case FUSION:
			cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.FUSIONSOURCE);
			break;
		case NETSUITE:
			cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.NETSUITESOURCE);
			break;
		case NONE:
			cubeSourceData = cubeSourceDataFactory.getCubeSourceData(CubeSourceType.EBSSOURCE);
			break;
		default:
			break;
		}
		return cubeSourceData;
	}

	@Override
	public Map<String, Object> getJournalAttachments(JournalAttachmentDownloadDto journalAttachmentDownloadDto,
			CloudDataSourceType cloudDataSourceType) throws FinanceCubeDataException {
		// This uses the same resolution as the other two methods but takes the download DTO, and
		// forwards the result map unchanged.
		ICubeSourceData cubeSourceData = getCubeSourceData(cloudDataSourceType);
		return cubeSourceData.getJournalAttachments(journalAttachmentDownloadDto);
	}

}
