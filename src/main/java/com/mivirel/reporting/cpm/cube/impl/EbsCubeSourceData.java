/*
 * Serves the EBSSOURCE cube source by resolving a JDBC data source from a source connection,
 * running SQL against it and packing the outcome into a map with status, msg and records keys.
 * Rate lookups take the connection directly, while both attachment calls first load the
 * FinanceCube by id and use its source connection. Drill-down calls are handed unchanged to
 * OracleEbsDrillDown. Pool and query failures are caught and reported as status failed with the
 * exception message instead of being thrown.
 */
package com.mivirel.reporting.cpm.cube.impl;

import com.mivirel.reporting.cpm.cube.ICubeSourceData;
import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.finance.drilldown.OracleEbsDrillDown;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name EBSSOURCE.
 */
@Component("EBSSOURCE")
public class EbsCubeSourceData implements ICubeSourceData {

	private static final Logger LOGGER = LoggerFactory.getLogger(EbsCubeSourceData.class);

	/**
	 * Binds four values in order: from currency, to currency, the user conversion type name
	 * (matched through the conversion types table) and a date string parsed with the DD-MON-YYYY
	 * mask; only conversion_rate is returned.
	 */
	public static final String GL_DAILY_RATES_QUERY = "SELECT rat.conversion_rate FROM apps.gl_daily_conversion_types typ,apps.gl_daily_rates rat\r\n" + 
			"WHERE 1=1 AND rat.conversion_type = typ.conversion_type AND rat.from_currency=? AND rat.to_currency=?\r\n" + 
			"AND typ.user_conversion_type=? AND rat.conversion_date=TO_DATE(?, 'DD-MON-YYYY')";

	/**
	 * Lists file_id and file_name of documents attached to a journal header, with the single
	 * placeholder bound to fad.pk2_value; rows without a file name are left out.
	 */
	private static final String JOURNAL_ATTACHMENT_QUERY = "SELECT   flb.file_id , flb.file_name \r\n" + 
			"    FROM    fnd_lobs flb, \r\n" + 
			" fnd_attached_documents fad,\r\n" + 
			" fnd_documents fd\r\n" + 
			" WHERE 1=1\r\n" + 
			" AND fad.entity_name = 'GL_JE_HEADERS' \r\n" + 
			" AND fad.pk2_value = ?\r\n" + 
			" AND fad.document_id = fd.document_id\r\n" + 
			" AND fd.media_id = flb.file_id\r\n" + 
			" AND flb.file_name is not null";

	/**
	 * The %s is replaced with a comma list of placeholders, one per requested file id, before the
	 * query runs.
	 */
	private static final String JOURNAL_ATTACHMENT_FILES_QUERY = "SELECT file_name,file_data, file_content_type FROM fnd_lobs WHERE 1=1 AND file_id IN (%s)";

	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private OracleEbsDrillDown oracleEbsDrilldown;

	@Autowired
	private FinanceCubeRepository financeCubeRepository;

	/**
	 * Keys and values shared by every result map: status is success or failed, and msg is default
	 * or a message. On success records holds the rows, but on failure it holds the string default,
	 * so callers must check status before treating records as a list.
	 */
	private static final String STATUS = "status";

	private static final String FAILED = "failed";

	private static final String MSG = "msg";

	private static final String SUCCESS = "success";

	private static final String RECORDS = "records";

	private static final String DEFAULT = "default";

	/**
	 * Returns all matching rate rows, and an empty list still counts as success. Only
	 * pool-creation and data-source-manager exceptions become a failed map; anything else, such as
	 * a null DTO, propagates.
	 */
	@Override
	public Map<String, Object> getGLDailyRates(MetaObject sourceDataConnection, GLDailyRateDTO glDailyrateDTO) {
			Map<String, Object> result = new HashMap<>();
			LOGGER.info("Begins fetching GL Daily rates");
			try {
				CubeJdbcDatasourceManager cubeDataSourceManager = getCubeDatasourceManager(sourceDataConnection);
					
					// Order must match the placeholders in GL_DAILY_RATES_QUERY.
					Object[] parameters = { glDailyrateDTO.getFromCurrency(), glDailyrateDTO.getToCurrency(), 
							glDailyrateDTO.getConversionType(), glDailyrateDTO.getConversionDate() };

					List<Map<String, Object>> dailyRates = cubeDataSourceManager.executeQuery(GL_DAILY_RATES_QUERY,parameters );
					LOGGER.info("records count : {}",dailyRates.size());
					result.put(STATUS, SUCCESS);
					result.put(RECORDS, dailyRates);
					result.put(MSG, DEFAULT);
			} catch (OrbitConnectionPoolCreationException |  CubeDataSourceManagerException e) {
				result.put(STATUS, FAILED);
				result.put(MSG, e.getMessage());
				result.put(RECORDS, DEFAULT);
			} 

			return result;
	}

	/**
	 * Both drill-down methods pass their arguments straight to OracleEbsDrillDown and return its
	 * map unchanged.
	 */
	@Override
	public Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection,
			List<JournalDrillDownDto> journalDrillDownDto, Long cubeId) {
		return oracleEbsDrilldown.processJournalDrillDown(sourceDataConnection, journalDrillDownDto, cubeId);
	}

	@Override
	public Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection,
			List<SubLedgerDrillDownDto> subLedgerDownDto, Long cubeId) {
		return oracleEbsDrilldown.processSubLedgerDrillDown(sourceDataConnection, subLedgerDownDto, cubeId);
	}
	
	/**
	 * Finds the cube by id to get its source connection, then lists the journal's attachment ids
	 * and names. An empty or null result is still reported as success, with a msg naming the
	 * journal header id and records holding that result.
	 */
	@Override
	public Map<String, Object> getJournalAttachmentFiles(JournalAttachmentDto journalAttachmentDto) {
		Map<String, Object> result = new HashMap<>();
		LOGGER.info("Begins fetching EBS journal attachment files with parameters : {}", journalAttachmentDto);
		try {
			FinanceCube financeCube = financeCubeRepository.getOne(journalAttachmentDto.getCubeId());
			MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
			CubeJdbcDatasourceManager cubeDatasourceManager = getCubeDatasourceManager(sourceDataConnection);
			List<Map<String,Object>> journalAttachments = cubeDatasourceManager.executeQuery(JOURNAL_ATTACHMENT_QUERY, journalAttachmentDto.getJournalHeaderId());
			LOGGER.info("journal attachments size :{}",
					journalAttachments != null ? journalAttachments.size() : 0);
			if  (CollectionUtils.isEmpty(journalAttachments)) {
				result.put(MSG, "No attachments found for the journal "+journalAttachmentDto.getJournalHeaderId());
			} else {
				result.put(MSG, DEFAULT);
			}
			result.put(STATUS, SUCCESS);
			result.put(RECORDS, journalAttachments);
		} catch(OrbitConnectionPoolCreationException | CubeDataSourceManagerException e) {
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, DEFAULT);
		}
		LOGGER.info("Ends fetching EBS journal attachment files !!!!!!!");
		return result;
	}

	/**
	 * Builds a new CubeJdbcDatasourceManager on each call. The connection's id picks the stored
	 * SqlDataSource, and UserDataSourceManager supplies its DataSource or throws
	 * OrbitConnectionPoolCreationException.
	 */
	private CubeJdbcDatasourceManager getCubeDatasourceManager(MetaObject sourceConnection) throws OrbitConnectionPoolCreationException {
		SqlDataSource ebsDataSource = sqlDataSourceRepository.getOne(sourceConnection.getId());
		DataSource ds = userDataSourceManager.getDataSource(ebsDataSource);
		return new CubeJdbcDatasourceManager(ds);
	}

	/**
	 * Loads the requested attachment files as maps with FILE_NAME and FILE_DATA, where FILE_DATA
	 * is the whole file as a byte array, so every file is held in memory. It uses the JdbcTemplate
	 * directly, so query failures arrive as DataAccessException rather than
	 * CubeDataSourceManagerException.
	 */
	@Override
	public Map<String, Object> getJournalAttachments(JournalAttachmentDownloadDto journalAttachmentDownloadDto) {
		Map<String, Object> result = new HashMap<>();
		try {
			LOGGER.info("Begins fetching EBS journal attachments with parameters : {}", journalAttachmentDownloadDto);
			FinanceCube financeCube = financeCubeRepository.getOne(journalAttachmentDownloadDto.getCubeId());
			MetaObject sourceDataConnection = financeCube.getSourceDataConnection();
			CubeJdbcDatasourceManager cubeDatasourceManager = getCubeDatasourceManager(sourceDataConnection);
			String attachmentQuery = JOURNAL_ATTACHMENT_FILES_QUERY;
			// One placeholder per file id: three ids give ?,?,? and the query ends in file_id IN
			// (?,?,?).
			String inClauseParams = String.join(",", Collections.nCopies(journalAttachmentDownloadDto.getFileIds().size(), "?"));				
			attachmentQuery = String.format(attachmentQuery, inClauseParams);
			LOGGER.debug("Journal attachment file fetching query : {}",attachmentQuery);
			JdbcTemplate jdbcTemplate = cubeDatasourceManager.getJdbcTemplate();
			List<Map<String, Object>> rows = new ArrayList<>();
			// The file ids are bound positionally to those placeholders. The mapper adds each row
			// to rows itself, so the list JdbcTemplate returns is not used.
			jdbcTemplate.query(attachmentQuery, journalAttachmentDownloadDto.getFileIds().toArray(), new RowMapper<Object>() {

				@Override
				public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
					try {
						Map<String, Object> columns = new HashMap<>();
						columns.put("FILE_NAME", rs.getString("FILE_NAME"));
						// Reads the whole LOB stream into a byte array.
						columns.put("FILE_DATA", IOUtils.toByteArray(rs.getBinaryStream("FILE_DATA")));
						rows.add(columns);
					} catch (IOException e) {
						LOGGER.error("Error while getting file attachment : ", e);
						// Rethrown as SQLException so JdbcTemplate translates it into a
						// DataAccessException, which the outer catch reports as failed.
						throw new SQLException("Error while getting file attachment", e);
					}
					return rows;
				}
				});
			LOGGER.info("journal attachments size :{}",
				rows.size());
			result.put(STATUS, SUCCESS);
			result.put(RECORDS, rows);
			result.put(MSG, DEFAULT);
		} catch(OrbitConnectionPoolCreationException | DataAccessException e) {
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, DEFAULT);
		}
		return result;
	}

}
