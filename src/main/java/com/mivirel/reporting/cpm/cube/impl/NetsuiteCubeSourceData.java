/*
 * Reads GL daily exchange rates from a Netsuite SQL data source and passes journal and sub-ledger
 * drill-downs to NetsuiteDrillDown. getGLDailyRates loads the SqlDataSource by connection id,
 * tests the connection through UserDataSourceManager, obtains a DataSource, and runs
 * GL_DAILY_RATES_QUERY with from currency, to currency and conversion date as positional
 * parameters. Results come back in the same status, msg and records map used by the Fusion source,
 * with the three caught exception types turned into a failed status.
 */
package com.mivirel.reporting.cpm.cube.impl;

import com.mivirel.reporting.cpm.cube.ICubeSourceData;
import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.finance.drilldown.NetsuiteDrillDown;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NETSUITESOURCE")
public class NetsuiteCubeSourceData implements ICubeSourceData {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(NetsuiteCubeSourceData.class);
	
	/**
	 * Resolves both currency symbols to ids, then picks the rate row whose date_effective is the
	 * latest on or before the conversion date. For example, with rates effective on the 1st and
	 * the 15th of a month and a conversion date of the 10th, the subquery's max is the 1st, so
	 * that row's exchange_rate is returned. The date must be text in DD-MON-YYYY form for TO_DATE.
	 */
	public static final String GL_DAILY_RATES_QUERY = "select cr.exchange_rate as conversion_rate from currencyrates cr where 1=1 AND cr.base_currency_id= (select currency_id from currencies where symbol=?) \r\n" + 
			"AND cr.currency_id =(select currency_id from currencies where symbol=?) AND cr.date_effective = (select max(c2.date_effective) from currencyrates c2 \r\n" +
			"where c2.base_currency_id = cr.base_currency_id AND c2.currency_id = cr.currency_id AND c2.date_effective<=TO_DATE(?, 'DD-MON-YYYY'))";
  
	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;
	
	@Autowired
	private UserDataSourceManager userDataSourceManager;
	
	@Autowired
	private NetsuiteDrillDown netsuiteDrilldown;
	
	static final String STATUS = "status";
	static final String FAILED = "failed";
	static final String MSG = "msg";
	static final String SUCCESS = "success";
	static final String RECORDS = "records";

	@Override
	public Map<String, Object> getGLDailyRates(MetaObject sourceDataConnection, GLDailyRateDTO glDailyrateDTO) {
		
		Map<String, Object> result = new HashMap<String, Object>();
		
		LOGGER.info("Begins fetching Netsuite GL Daily rates");

		SqlDataSource netsuiteDataSource = sqlDataSourceRepository.getOne(sourceDataConnection.getId());

		boolean isValidConnection = false;
		try {
			isValidConnection = userDataSourceManager.testConnection(netsuiteDataSource);

			// A failed test returns before any DataSource is obtained or any query is run.
			if (!isValidConnection) {
				result.put(STATUS, FAILED);
				result.put(MSG, "Source Datasource connection is not valid !!!!!!");
				result.put(RECORDS, null);
				return result;
			}

			LOGGER.info("Source data connection is valid !!!");
			DataSource ds = userDataSourceManager.getDataSource(netsuiteDataSource);
	
			// Initialize the cube data source manager
			CubeJdbcDatasourceManager cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);
			
			// Order matters: the three entries bind to the query's three placeholders in turn, so
			// the from currency is matched against base_currency_id and the to currency against
			// currency_id.
			Object[] parameters = new Object[3];
			
			parameters[0] = glDailyrateDTO.getFromCurrency();
			parameters[1] = glDailyrateDTO.getToCurrency();
			parameters[2] = glDailyrateDTO.getConversionDate();


			List<Map<String, Object>> dailyRates = cubeDataSourceManager.executeQuery(GL_DAILY_RATES_QUERY, parameters);
			
			// An empty list still counts as success; no matching rate gives zero records rather
			// than a failed status.
			LOGGER.info("records count : {}",dailyRates.size());
			result.put(STATUS, SUCCESS);
			result.put(RECORDS, dailyRates);
			result.put(MSG, "default");
			
		} 
		catch (DataSourceConnectionFailedException | OrbitConnectionPoolCreationException | CubeDataSourceManagerException e) {
			result.put(STATUS, FAILED);
			result.put(MSG, e.getMessage());
			result.put(RECORDS, "default");
		}
		
		return result;

	}

	@Override
	public Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection,
			List<JournalDrillDownDto> journalDrillDownDto, Long cubeId) {
		
		return netsuiteDrilldown.processJournalDrillDown(sourceDataConnection, journalDrillDownDto, cubeId);
	}

	@Override
	public Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection,
			List<SubLedgerDrillDownDto> subLedgerDownDto, Long cubeId) {

		return netsuiteDrilldown.processSubLedgerDrillDown(sourceDataConnection, subLedgerDownDto, cubeId);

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
