/*
 * Loads an uploaded finance cube batch into the cube's database: each batch file is checked, read
 * as delimited text, converted row by row, and written first to a staging table and then to its
 * dimension table. processCubeBatch drives the run. It stores the batch id, process id, file map,
 * table-name map and a JDBC manager in instance fields that every later helper reads, so those
 * helpers work only after it has set them. Every file is validated before any table is touched.
 * Then, for each file, an optional truncate, the row conversion chosen by dimension name, the SQL
 * template token replacement and the chunked loading follow in that order. Finally the extract
 * history row is written and the batch is saved as PROCESSED.
 */
package com.mivirel.reporting.cpm.service.impl;

import com.mivirel.reporting.cpm.cube.ICubeDataSourceManager;
import com.mivirel.reporting.cpm.cube.impl.CubeJdbcDatasourceManager;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.entity.FinanceCubeBatch;
import com.mivirel.reporting.cpm.enums.CubeDimensionEnum;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.CubeDimensionDataValidationException;
import com.mivirel.reporting.cpm.exception.FinanceCubeBatchException;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.cpm.helper.CsvHelper;
import com.mivirel.reporting.cpm.repository.FinanceCubeBatchRepository;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.ICubeBatchJobDataService;
import com.mivirel.reporting.cpm.validator.ICubeDimensionDataValidator;
import com.mivirel.reporting.metadata.util.DataReader;
import com.mivirel.reporting.services.FileColumnDTO;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;
import com.mivirel.reporting.services.util.ReportingProperties;
import com.mivirel.reporting.services.util.Util;

import java.io.File;
import java.io.IOException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;

/**
 * The property source supplies the CLEAR_* and LOAD_* SQL templates injected into the String
 * fields below.
 */
@Service
@PropertySource("classpath:/cpm/queries/cpm_dim_load_queries.properties")
public class CubeBatchJobDataService extends AbstractCpmService implements ICubeBatchJobDataService {
	private static final Logger LOGGER = LoggerFactory.getLogger(CubeBatchJobDataService.class);

	@Autowired
	private FinanceCubeRepository financeCubeRepository;

	@Autowired
	private FinanceCubeBatchRepository financeCubeBatchRepository;

	@Autowired
	ICubeDimensionDataValidator cubeDimensionDataValidator;

	@Autowired
	private CpmHelper cpmHelper;
	
	@Autowired
	private ReportingProperties reportingProperties;

	/**
	 * Rows per chunk. It sizes both the sublists inserted into a staging table and the row-number
	 * ranges copied into the main table, which keeps both loops in populateCubeDimensionData in
	 * step.
	 */
	int batchSize = 100000;

	/**
	 * Parsed rows of the file being loaded. It is replaced for each dimension and cleared once
	 * that dimension's staging load is done.
	 */
	List<List<FileColumnDTO>> fileContentAsList;

	/**
	 * Converted rows ready for JDBC binding: one Object[] per file row, with the process id and a
	 * 1-based row number appended. populateCubeDimensionData empties it chunk by chunk.
	 */
	List<Object[]> typeCastContentList;

	/**
	 * Created in processCubeBatch from the cube's data source. Every statement in this class runs
	 * through it, so the helpers are only called after it is set.
	 */
	ICubeDataSourceManager cubeDataSourceManager = null;

	/**
	 * Taken from the batch record and written into every converted row and into the extract
	 * history parameters.
	 */
	Long processId = null;
	
	/**
	 * Set from the argument of processCubeBatch before validation, because validateDimensionData
	 * and processCubeDimensionData build zip paths from this field.
	 */
	Long batchId = null;

	/**
	 * Cube dimensions vs database table names map
	 */
	Map<String, String> cubeDimensionsMap;
	
	/**
	 * Cube dimensions vs uploaded file names map
	 */
	Map<String, String> batchFiles;
	
	/**
	 * Four templates per dimension: clear and load for the staging table, and clear and load for
	 * the main table. prepareDimensionSql replaces any occurrence of the dimension tokens in them
	 * with the table names from cubeDimensionsMap.
	 */
	@Value("${CLEAR_STLEDGERS}")
	private String clearLedgersStSql;
	
	@Value("${LOAD_STLEDGERS}")
	private String loadLedgersStSql;
	
	@Value("${CLEAR_LEDGERS}")
	private String clearLedgersSql;
	
	@Value("${LOAD_LEDGERS}")
	private String loadLedgersSql;
	
	@Value("${CLEAR_STPERIODS}")
	private String clearPeriodsStSql;
	
	@Value("${LOAD_STPERIODS}")
	private String loadPeriodsStSql;
	
	@Value("${CLEAR_PERIODS}")
	private String clearPeriodsSql;
	
	@Value("${LOAD_PERIODS}")
	private String loadPeriodsSql;
	
	@Value("${CLEAR_STBUDGETS}")
	private String clearBudgetsStSql;
	
	@Value("${LOAD_STBUDGETS}")
	private String loadBudgetsStSql;
	
	@Value("${CLEAR_BUDGETS}")
	private String clearBudgetsSql;
	
	@Value("${LOAD_BUDGETS}")
	private String loadBudgetsSql;
	
	@Value("${CLEAR_STCURRENCIES}")
	private String clearCurrenciesStSql;
	
	@Value("${LOAD_STCURRENCIES}")
	private String loadCurrenciesStSql;
	
	@Value("${CLEAR_CURRENCIES}")
	private String clearCurrenciesSql;
	
	@Value("${LOAD_CURRENCIES}")
	private String loadCurrenciesSql;
	
	@Value("${CLEAR_STJOURNALSOURCES}")
	private String clearJournalSourcesStSql;
	
	@Value("${LOAD_STJOURNALSOURCES}")
	private String loadJournalSourcesStSql;
	
	@Value("${CLEAR_JOURNALSOURCES}")
	private String clearJournalSourcesSql;
	
	@Value("${LOAD_JOURNALSOURCES}")
	private String loadJournalSourcesSql;
	
	@Value("${CLEAR_STJOURNALCATEGORIES}")
	private String clearJournalCategoriesStSql;
	
	@Value("${LOAD_STJOURNALCATEGORIES}")
	private String loadJournalCategoriesStSql;
	
	@Value("${CLEAR_JOURNALCATEGORIES}")
	private String clearJournalCategoriesSql;
	
	@Value("${LOAD_JOURNALCATEGORIES}")
	private String loadJournalCategoriesSql;
	
	@Value("${CLEAR_STENCUMBRANCES}")
	private String clearEncumbranceTypesStSql;
	
	@Value("${LOAD_STENCUMBRANCES}")
	private String loadEncumbranceTypesStSql;
	
	@Value("${CLEAR_ENCUMBRANCES}")
	private String clearEncumbranceTypesSql;
	
	@Value("${LOAD_ENCUMBRANCES}")
	private String loadEncumbranceTypesSql;

	@Value("${CLEAR_STSEGMENTS}")
	private String clearSegmentsStSql;
	
	@Value("${LOAD_STSEGMENTS}")
	private String loadSegmentsStSql;
	
	@Value("${CLEAR_SEGMENTS}")
	private String clearSegmentsSql;
	
	@Value("${LOAD_SEGMENTS}")
	private String loadSegmentsSql;
	
	@Value("${CLEAR_STSEGMENTVALUES}")
	private String clearSegmentValuesStSql;
	
	@Value("${LOAD_STSEGMENTVALUES}")
	private String loadSegmentValuesStSql;
	
	@Value("${CLEAR_SEGMENTVALUES}")
	private String clearSegmentValuesSql;
	
	@Value("${LOAD_SEGMENTVALUES}")
	private String loadSegmentValuesSql;

	@Value("${CLEAR_STCODECOMBINATIONS}")
	private String clearCodeCombinationsStSql;
	
	@Value("${LOAD_STCODECOMBINATIONS}")
	private String loadCodeCombinationsStSql;

	@Value("${CLEAR_CODECOMBINATIONS}")
	private String clearCodeCombinationsSql;
	
	@Value("${LOAD_CODECOMBINATIONS}")
	private String loadCodeCombinationsSql;
	
	@Value("${CLEAR_STBALANCES}")
	private String clearBalancesStSql;
	
	@Value("${LOAD_STBALANCES}")
	private String loadBalancesStSql;

	@Value("${CLEAR_BALANCES}")
	private String clearBalancesSql;
	
	@Value("${LOAD_BALANCES}")
	private String loadBalancesSql;

	@Value("${CLEAR_STSEGMENTVALUERULES}")
	private String clearSegmentValueRulesStSql;
	
	@Value("${LOAD_STSEGMENTVALUERULES}")
	private String loadSegmentValueRulesStSql;

	@Value("${CLEAR_SEGMENTVALUERULES}")
	private String clearSegmentValueRulesSql;
	
	@Value("${LOAD_SEGMENTVALUERULES}")
	private String loadSegmentValueRulesSql;

	@Value("${CLEAR_STROLELEDGERASS}")
	private String clearRoleLedgersStSql;
	
	@Value("${LOAD_STROLELEDGERASS}")
	private String loadRoleLedgersStSql;

	@Value("${CLEAR_ROLELEDGERASS}")
	private String clearRoleLedgersSql;
	
	@Value("${LOAD_ROLELEDGERASS}")
	private String loadRoleLedgersSql;

	@Value("${CLEAR_STBUDGETVERSIONS}")
	private String clearBudgetVersionsStSql;
	
	@Value("${LOAD_STBUDGETVERSIONS}")
	private String loadBudgetVersionsStSql;

	@Value("${CLEAR_BUDGETVERSIONS}")
	private String clearBudgetVersionsSql;
	
	@Value("${LOAD_BUDGETVERSIONS}")
	private String loadBudgetVersionsSql;

	@Value("${CLEAR_STSEGMENTVALHIERS}")
	private String clearSegmentValueHierStSql;
	
	@Value("${LOAD_STSEGMENTVALHIERS}")
	private String loadSegmentValueHierStSql;

	@Value("${CLEAR_SEGMENTVALHIERS}")
	private String clearSegmentValueHierSql;
	
	@Value("${LOAD_SEGMENTVALHIERS}")
	private String loadSegmentValueHierSql;
	
	/**
	 * updateExtractHistory replaces the EXTRACTHISTORY token in this template and binds the
	 * process id and batch id to it.
	 */
	@Value("${UPDATE_EXTRACTHISTORY}")
	private String updateExtractHistorySql;

	/**
	 * Runs one batch end to end. Any failure ends in a FinanceCubeBatchException before the status
	 * change, so the batch record is saved as PROCESSED only after every file and the extract
	 * history have been written.
	 */
	@Override
	public void processCubeBatch(Long batchId) throws FinanceCubeBatchException {

		// getOne returns a lazy reference, so an unknown id surfaces only when the first property
		// is read.
		FinanceCubeBatch financeCubeBatch = financeCubeBatchRepository.getOne(batchId);
		Integer clearBatch = financeCubeBatch.getClearBatch();

		// Keys are dimension names that must match both the switch in processCubeDimensionData and
		// the keys of cubeDimensionsMap. Values are file names inside the batch folder. This field
		// must be set before validateBatchFiles, which reads it.
		batchFiles = (Map<String, String>) financeCubeBatch.getProperty("batchFiles");
		
		this.batchId = batchId;
		// All files are checked before any truncate or load, so a missing or invalid file stops
		// the run while the cube tables are still untouched.
		validateBatchFiles(batchId);
		LOGGER.info("Cube Batch files validation succeeds.");

		processId = financeCubeBatch.getProcessId();

		FinanceCube financeCube = financeCubeRepository.getOne(financeCubeBatch.getFinanceCube().getId());
		// Maps dimension and staging tokens such as LEDGERS, STLEDGERS and EXTRACTHISTORY to the
		// real table names used in every statement.
		cubeDimensionsMap = (Map<String, String>) financeCube.getProperty("cubeDimensions");

		DataSource ds;
		try {
			ds = cpmHelper.getCubeDataSource(financeCube);
		} catch (OrbitConnectionPoolCreationException e) {
			// The pool-creation failure is kept as the cause of the batch exception.
			throw new FinanceCubeBatchException("Error while getting finance cube datasource connection pool", e);
		}

		cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);

		try {
			//Populate cube dimension data table
			for (Map.Entry<String, String> bFile : batchFiles.entrySet()) {

				//Delete previous batch data, if clear batch option is enabled
				if (clearBatch == 1) {
					// Uses the main table mapped to this file's key. The file's own load later
					// runs the clear templates as well.
					truncateDimension(bFile.getKey());
				}
				
				// Files are loaded in the map's iteration order. Each one fully replaces the
				// shared row lists before the next file starts.
				processCubeDimensionData(bFile.getKey(), bFile.getValue());
			}

			// Runs once, after every dimension file has loaded.
			updateExtractHistory();

		} catch (CubeDataSourceManagerException e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new FinanceCubeBatchException(e.getMessage());
		}

		//Update cube batch header status as processed, after successfully processing dimensions data
		financeCubeBatch.setStatus("PROCESSED");
		// Reached only when no exception was thrown above.
		financeCubeBatchRepository.save(financeCubeBatch);
	}

	/**
	 * Builds the statement by plain concatenation of the table name mapped to the dimension key. A
	 * key missing from the map yields the text TRUNCATE TABLE null.
	 */
	private void truncateDimension(String dimName) throws CubeDataSourceManagerException {

		LOGGER.info("truncate dimension : {}", dimName);
		String dimTableName = cubeDimensionsMap.get(dimName);
		String truncateSql = "TRUNCATE TABLE " + dimTableName;
		cubeDataSourceManager.executeDML(truncateSql);

	}

	private void updateExtractHistory() throws CubeDataSourceManagerException {

		String extractTableName = cubeDimensionsMap.get(CubeDimensionEnum.EXTRACTHISTORY.toString());

		String extractLoadQuery = updateExtractHistorySql;
		LOGGER.debug("extract history table name : {}", extractTableName);
		LOGGER.debug("extract history load query : {}", extractLoadQuery);
		// replaceAll treats the token as a regular expression and the table name as a replacement
		// pattern, so a '$' or '\' in the table name is interpreted rather than copied.
		extractLoadQuery = extractLoadQuery.replaceAll(CubeDimensionEnum.EXTRACTHISTORY.toString(), extractTableName);
		LOGGER.debug("extract history load query, with table name : {}", extractLoadQuery);

		List<Object[]> argsList = new ArrayList<>();
		// Bound as a single parameter row, process id first and then batch id, so the template's
		// placeholders must follow that order.
		Object[] colValues = { processId, batchId };
		argsList.add(colValues);

		cubeDataSourceManager.executeDML(extractLoadQuery, argsList);

	}
	
	private void processCubeDimensionData(String dimensionName, String uploadedFileName) throws FinanceCubeBatchException, CubeDataSourceManagerException {
		String enclosure = "\"";
		
		String uploadedFilePath = reportingProperties.getCPMRepositoryLocation()+File.separator+this.batchId+File.separator+uploadedFileName;
		// The extension starts after the last dot. For "gl.data.zip" it is "zip", so that
		// file is unzipped.
		String fileExtn = uploadedFileName.substring(uploadedFileName.lastIndexOf(".")+1);
		// When the name has no dot, lastIndexOf returns -1 and the whole name is compared, so only
		// names ending in .zip, or exactly zip, are unzipped.
		if(fileExtn.equalsIgnoreCase("zip")) {
			try {
				uploadedFilePath = reportingProperties.getCPMRepositoryLocation()+File.separator+this.batchId+File.separator+uploadedFileName;
				// The path returned by Util.getUnZipPath replaces the archive path for reading. An
				// IOException keeps only its message.
				uploadedFilePath = Util.getUnZipPath(uploadedFilePath);
				LOGGER.info("After unzip, the file path : {}", uploadedFilePath);
			} catch (IOException e) {
				throw new FinanceCubeBatchException(e.getMessage());
			}
		}
		// Unlike the reader in validateDimensionData, this one loads every row rather than a
		// sample.
		DataReader dataReader = new CsvHelper(uploadedFilePath, null, true, null, enclosure, 5);
		
		if(fileContentAsList != null) {
			fileContentAsList.clear();
		}
		this.fileContentAsList = dataReader.loadAllData();
		LOGGER.info("{} file data read", uploadedFilePath);
		
		// A fresh list for each file. populateCubeDimensionData relies on it holding exactly one
		// converted row per entry of fileContentAsList, in the same order.
		typeCastContentList = new ArrayList<Object[]>();
		
		// Names must match the batch file keys exactly. A name with no case here reads the file
		// but loads nothing and raises no error.
		switch(dimensionName) {
			case "LEDGERS" : {
				typeCastLedgers();
				// Each case pairs a conversion method with the four templates and the staging and
				// main token names of the same dimension.
				prepareDimensionSql(clearLedgersStSql, loadLedgersStSql, clearLedgersSql, loadLedgersSql, 
										CubeDimensionEnum.STLEDGERS.name(), CubeDimensionEnum.LEDGERS.name());
				break;
			}
			case "PERIODS" : {
				typeCastPeriods();
				prepareDimensionSql(clearPeriodsStSql, loadPeriodsStSql, clearPeriodsSql, loadPeriodsSql, 
										CubeDimensionEnum.STPERIODS.name(), CubeDimensionEnum.PERIODS.name());
				break;
			}
			case "BUDGETS" : {
				typeCastBudgets();
				prepareDimensionSql(clearBudgetsStSql, loadBudgetsStSql, clearBudgetsSql, loadBudgetsSql, 
										CubeDimensionEnum.STBUDGETS.name(), CubeDimensionEnum.BUDGETS.name());
				break;
			}
			case "CURRENCIES" : {
				typeCastCurrencies();
				prepareDimensionSql(clearCurrenciesStSql, loadCurrenciesStSql, clearCurrenciesSql, loadCurrenciesSql, 
										CubeDimensionEnum.STCURRENCIES.name(), CubeDimensionEnum.CURRENCIES.name());
				break;
			}
			case "JOURNALSOURCES" : {
				typeCastJournalSources();				
				prepareDimensionSql(clearJournalSourcesStSql, loadJournalSourcesStSql, clearJournalSourcesSql, loadJournalSourcesSql, 
										CubeDimensionEnum.STJOURNALSOURCES.name(), CubeDimensionEnum.JOURNALSOURCES.name());
				break;
			}
			case "JOURNALCATEGORIES" : {
				typeCastJournalCategories();		
				prepareDimensionSql(clearJournalCategoriesStSql, loadJournalCategoriesStSql, clearJournalCategoriesSql, loadJournalCategoriesSql, 
										CubeDimensionEnum.STJOURNALCATEGORIES.name(), CubeDimensionEnum.JOURNALCATEGORIES.name());
				break;
			}
			case "ENCUMBRANCES" : {
				typeCasteEncumbrances();					
				prepareDimensionSql(clearEncumbranceTypesStSql, loadEncumbranceTypesStSql, clearEncumbranceTypesSql, loadEncumbranceTypesSql, 
										CubeDimensionEnum.STENCUMBRANCES.name(), CubeDimensionEnum.ENCUMBRANCES.name());
				break;
			}
			case "SEGMENTS" : {
				typeCastSegments();
				prepareDimensionSql(clearSegmentsStSql, loadSegmentsStSql, clearSegmentsSql, loadSegmentsSql, 
								CubeDimensionEnum.STSEGMENTS.name(), CubeDimensionEnum.SEGMENTS.name());
				break;
			}
			case "SEGMENTVALUES" : {
				typeCastSegmentValues();
				prepareDimensionSql(clearSegmentValuesStSql, loadSegmentValuesStSql, clearSegmentValuesSql, loadSegmentValuesSql, 
						CubeDimensionEnum.STSEGMENTVALUES.name(), CubeDimensionEnum.SEGMENTVALUES.name());
				break;
			}
			case "CODECOMBINATIONS" : {
				typeCastCC();
				prepareDimensionSql(clearCodeCombinationsStSql, loadCodeCombinationsStSql, clearCodeCombinationsSql, loadCodeCombinationsSql, 
						CubeDimensionEnum.STCODECOMBINATIONS.name(), CubeDimensionEnum.CODECOMBINATIONS.name());
				break;
			}
			case "BALANCES" : {
				typeCastBalances();
				prepareDimensionSql(clearBalancesStSql, loadBalancesStSql, clearBalancesSql, loadBalancesSql, 
						CubeDimensionEnum.STBALANCES.name(), CubeDimensionEnum.BALANCES.name());
				break;
			}
			case "SEGMENTVALUERULES" : {
				typeCastSegmentValRules();
				prepareDimensionSql(clearSegmentValueRulesStSql, loadSegmentValueRulesStSql, clearSegmentValueRulesSql, loadSegmentValueRulesSql, 
						CubeDimensionEnum.STSEGMENTVALUERULES.name(), CubeDimensionEnum.SEGMENTVALUERULES.name());
				break;
			}
			case "ROLELEDGERASS" : {
				typeCastRoleLedAss();
				prepareDimensionSql(clearRoleLedgersStSql, loadRoleLedgersStSql, clearRoleLedgersSql, loadRoleLedgersSql, 
						CubeDimensionEnum.STROLELEDGERASS.name(), CubeDimensionEnum.ROLELEDGERASS.name());
				break;
			}
			case "SEGMENTVALHIERS" : {
				typeCastSegmentValHierarchy();
				prepareDimensionSql(clearSegmentValueHierStSql, loadSegmentValueHierStSql, clearSegmentValueHierSql, loadSegmentValueHierSql, 
						CubeDimensionEnum.STSEGMENTVALHIERS.name(), CubeDimensionEnum.SEGMENTVALHIERS.name());
				break;
			}
			case "BUDGETVERSIONS" : {
				typeCastBudgetVersions();
				prepareDimensionSql(clearBudgetVersionsStSql, loadBudgetVersionsStSql, clearBudgetVersionsSql, loadBudgetVersionsSql, 
						CubeDimensionEnum.STBUDGETVERSIONS.name(), CubeDimensionEnum.BUDGETVERSIONS.name());
				break;
			}
		}
	}

	/**
	 * Looks up the staging and main table names, swaps them into the four templates, then starts
	 * the load. Staging tokens are replaced first because each staging token contains its main
	 * token: in STLEDGERS, replacing LEDGERS first would leave ST followed by the main table name.
	 */
	private void prepareDimensionSql(String clearStSql, String loadStSql, String clearSql, String loadSql, String stDimName, String dimName) throws CubeDataSourceManagerException {

		String stTableName = cubeDimensionsMap.get(stDimName);
		String dimTableName = cubeDimensionsMap.get(dimName);
		
		// The two staging templates have only the staging token replaced.
		clearStSql = clearStSql.replaceAll(stDimName, stTableName);
		loadStSql = loadStSql.replaceAll(stDimName, stTableName);
		
		// The main-table templates get both replacements, so they can refer to the staging table
		// as well.
		clearSql = clearSql.replaceAll(stDimName, stTableName);
		clearSql = clearSql.replaceAll(dimName, dimTableName);

		loadSql = loadSql.replaceAll(stDimName, stTableName);
		loadSql = loadSql.replaceAll(dimName, dimTableName);
		
		LOGGER.debug("clearStSql : {} , loadStSql : {}", clearStSql, loadStSql);
		LOGGER.debug("clearSql : {} , loadSql : {}", clearSql, loadSql);
		
		populateCubeDimensionData(dimName, clearStSql, loadStSql, clearSql, loadSql);
	}
	
	/**
	 * Copies 9 file columns and turns columns 3 and 4 into Long. NumberUtils.toLong gives 0 for
	 * blank or non-numeric text. Index 9 holds the process id and index 10 the row number.
	 */
	private void typeCastBudgetVersions() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			// The array is sized from the row. A row of exactly 9 columns gives 11 slots. A
			// shorter row makes row.get throw, and a longer one leaves extra null slots after the
			// row number.
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = NumberUtils.toLong(row.get(3).getColumnValue());
			colValues[4] = NumberUtils.toLong(row.get(4).getColumnValue());
			colValues[5] = row.get(5).getColumnValue();
			colValues[6] = row.get(6).getColumnValue();
			colValues[7] = row.get(7).getColumnValue();
			colValues[8] = row.get(8).getColumnValue();
			colValues[9] = processId;
			// Row numbers run 1..n in file order and line up with the start and end ranges that
			// populateCubeDimensionData binds for the main-table load.
			colValues[10] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 5 file columns, with column 0 as Long. The process id goes at index 5 and the row
	 * number at index 6.
	 */
	private void typeCastSegmentValHierarchy() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = row.get(3).getColumnValue();
			colValues[4] = row.get(4).getColumnValue();
			colValues[5] = processId;
			colValues[6] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 3 file columns, with columns 0 and 2 as Long. The process id goes at index 3 and the
	 * row number at index 4.
	 */
	private void typeCastRoleLedAss() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = NumberUtils.toLong(row.get(2).getColumnValue());
			colValues[3] = processId;
			colValues[4] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 5 file columns, with columns 0 and 1 as Long. The process id goes at index 5 and the
	 * row number at index 6.
	 */
	private void typeCastSegmentValRules() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = NumberUtils.toLong(row.get(1).getColumnValue());
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = row.get(3).getColumnValue();
			colValues[4] = row.get(4).getColumnValue();
			colValues[5] = processId;
			colValues[6] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 19 file columns. Columns 0, 1, 5, 6, 9 and 10 become Long, and columns 11 to 18
	 * become Double. NumberUtils gives 0 or 0.0 for blank or unparsable text, so a bad amount
	 * loads as zero instead of failing. The process id goes at index 19 and the row number at
	 * index 20.
	 */
	private void typeCastBalances() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = NumberUtils.toLong(row.get(1).getColumnValue());
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = row.get(3).getColumnValue();
			colValues[4] = row.get(4).getColumnValue();
			colValues[5] = NumberUtils.toLong(row.get(5).getColumnValue());
			colValues[6] = NumberUtils.toLong(row.get(6).getColumnValue());
			colValues[7] = row.get(7).getColumnValue();
			colValues[8] = row.get(8).getColumnValue();
			colValues[9] = NumberUtils.toLong(row.get(9).getColumnValue());
			colValues[10] = NumberUtils.toLong(row.get(10).getColumnValue());
			colValues[11] = NumberUtils.toDouble(row.get(11).getColumnValue());
			colValues[12] = NumberUtils.toDouble(row.get(12).getColumnValue());
			colValues[13] = NumberUtils.toDouble(row.get(13).getColumnValue());
			colValues[14] = NumberUtils.toDouble(row.get(14).getColumnValue());
			colValues[15] = NumberUtils.toDouble(row.get(15).getColumnValue());
			colValues[16] = NumberUtils.toDouble(row.get(16).getColumnValue());
			colValues[17] = NumberUtils.toDouble(row.get(17).getColumnValue());
			colValues[18] = NumberUtils.toDouble(row.get(18).getColumnValue());
			colValues[19] = processId;
			colValues[20] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 27 file columns, with columns 0 and 1 as Long and the rest as text. The process id
	 * goes at index 27 and the row number at index 28.
	 */
	private void typeCastCC() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = NumberUtils.toLong(row.get(1).getColumnValue());
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = row.get(3).getColumnValue();
			colValues[4] = row.get(4).getColumnValue();
			colValues[5] = row.get(5).getColumnValue();
			colValues[6] = row.get(6).getColumnValue();
			colValues[7] = row.get(7).getColumnValue();
			colValues[8] = row.get(8).getColumnValue();
			colValues[9] = row.get(9).getColumnValue();
			colValues[10] = row.get(10).getColumnValue();
			colValues[11] = row.get(11).getColumnValue();
			colValues[12] = row.get(12).getColumnValue();
			colValues[13] = row.get(13).getColumnValue();
			colValues[14] = row.get(14).getColumnValue();
			colValues[15] = row.get(15).getColumnValue();
			colValues[16] = row.get(16).getColumnValue();
			colValues[17] = row.get(17).getColumnValue();
			colValues[18] = row.get(18).getColumnValue();
			colValues[19] = row.get(19).getColumnValue();
			colValues[20] = row.get(20).getColumnValue();
			colValues[21] = row.get(21).getColumnValue();
			colValues[22] = row.get(22).getColumnValue();
			colValues[23] = row.get(23).getColumnValue();
			colValues[24] = row.get(24).getColumnValue();
			colValues[25] = row.get(25).getColumnValue();
			colValues[26] = row.get(26).getColumnValue();
			colValues[27] = processId;
			colValues[28] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 11 file columns, with columns 0, 3 and 4 as Long. The process id goes at index 11 and
	 * the row number at index 12.
	 */
	private void typeCastSegments() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = NumberUtils.toLong(row.get(3).getColumnValue());
			colValues[4] = NumberUtils.toLong(row.get(4).getColumnValue());
			colValues[5] = row.get(5).getColumnValue();
			colValues[6] = row.get(6).getColumnValue();
			colValues[7] = row.get(7).getColumnValue();
			colValues[8] = row.get(8).getColumnValue();
			colValues[9] = row.get(9).getColumnValue();
			colValues[10] = row.get(10).getColumnValue();
			colValues[11] = processId;
			colValues[12] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 5 file columns, with column 4 as Long. The process id goes at index 5 and the row
	 * number at index 6.
	 */
	private void typeCastSegmentValues() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = row.get(3).getColumnValue();
			colValues[4] = NumberUtils.toLong(row.get(4).getColumnValue());
			colValues[5] = processId;
			colValues[6] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 8 file columns, with columns 0 and 4 as Long. For example, an 8-value row gives a
	 * 10-slot array with the process id at index 8 and row number i+1 at index 9.
	 */
	private void typeCastLedgers() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = row.get(3).getColumnValue();
			colValues[4] = NumberUtils.toLong(row.get(4).getColumnValue());
			colValues[5] = row.get(5).getColumnValue();
			colValues[6] = row.get(6).getColumnValue();
			colValues[7] = row.get(7).getColumnValue();
			colValues[8] = processId;
			colValues[9] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 3 file columns, with column 0 as Long. The process id goes at index 3 and the row
	 * number at index 4.
	 */
	private void typeCasteEncumbrances() {
		
		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = NumberUtils.toLong(row.get(0).getColumnValue());
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = processId;
			colValues[4] = i+1;
			typeCastContentList.add(colValues);
		}
		
	}

	/**
	 * Copies 6 file columns, with columns 1, 2 and 3 as Long. The process id goes at index 6 and
	 * the row number at index 7.
	 */
	private void typeCastPeriods() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = NumberUtils.toLong(row.get(1).getColumnValue());
			colValues[2] = NumberUtils.toLong(row.get(2).getColumnValue());
			colValues[3] = NumberUtils.toLong(row.get(3).getColumnValue());
			colValues[4] = row.get(4).getColumnValue();
			colValues[5] = row.get(5).getColumnValue();
			colValues[6] = processId;
			colValues[7] = i+1;
			typeCastContentList.add(colValues);
		}
		
	}

	/**
	 * Copies 9 file columns, with columns 3 and 4 as Long. The process id goes at index 9 and the
	 * row number at index 10.
	 */
	private void typeCastBudgets() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = row.get(2).getColumnValue();
			colValues[3] = NumberUtils.toLong(row.get(3).getColumnValue());
			colValues[4] = NumberUtils.toLong(row.get(4).getColumnValue());
			colValues[5] = row.get(5).getColumnValue();
			colValues[6] = row.get(6).getColumnValue();
			colValues[7] = row.get(7).getColumnValue();
			colValues[8] = row.get(8).getColumnValue();
			colValues[9] = processId;
			colValues[10] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies only column 0 as text. The process id goes at index 1 and the row number at index 2,
	 * and any further slots from a wider row stay null.
	 */
	private void typeCastCurrencies() {

		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = processId;
			colValues[2] = i+1;
			typeCastContentList.add(colValues);
		}
	
	}

	/**
	 * Copies 2 text columns. The process id goes at index 2 and the row number at index 3.
	 */
	private void typeCastJournalSources() {
		
		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = processId;
			colValues[3] = i+1;
			typeCastContentList.add(colValues);
		}
		
	}

	/**
	 * Copies 2 text columns. The process id goes at index 2 and the row number at index 3.
	 */
	private void typeCastJournalCategories() {
		
		int columnsCount = 0;
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;

		for( int i = 0; i<rowCount; i++) {
			List<FileColumnDTO> row = this.fileContentAsList.get(i);
			columnsCount = row.size();
			Object[] colValues = new Object[columnsCount+2];
			colValues[0] = row.get(0).getColumnValue();
			colValues[1] = row.get(1).getColumnValue();
			colValues[2] = processId;
			colValues[3] = i+1;
			typeCastContentList.add(colValues);
		}
		
	}

	/**
	 * Refills the staging table in chunks of batchSize converted rows, then clears the main table
	 * and fills it from staging, one row-number range per chunk. The same chunk count drives both
	 * loops.
	 */
	private void populateCubeDimensionData(String dimensionName, String clearStagingSql, String loadStagingSql, 
    String clearTableSql, String loadTableSql) throws CubeDataSourceManagerException {

		// Taken once, so every main-table row of this dimension gets the same UTC timestamp.
		OffsetDateTime date = OffsetDateTime.now(ZoneOffset.UTC);
		String loggedInUser = getLoggedInUserLogin();
		
		LOGGER.info("Begins poulating data for dimension {} ", dimensionName);
		//Clear the staging table
		cubeDataSourceManager.executeDML(clearStagingSql);
		LOGGER.info("Cleared {} staging table", dimensionName);

		// Equals the size of typeCastContentList, since the conversion methods add one entry per
		// file row.
		int rowCount = this.fileContentAsList != null ? this.fileContentAsList.size() : 0;
		int toIndex = 0;
		LOGGER.info("Rows count of {} : {} ", dimensionName, rowCount);
		
		List<Object[]> argsList = new ArrayList<>();

		//Populate staging table
		//Split data into chunks of n, denoted by batchSize
		int batchNum = (rowCount / batchSize);
		batchNum = batchNum + 1;

		for(int k = 1; k <= batchNum; k++) {
			toIndex = rowCount > batchSize ? batchSize : rowCount;
			// subList is a view, so the clear() below removes the sent rows from
			// typeCastContentList itself. The next pass therefore takes from index 0 again, which
			// is now the first unsent row.
			argsList = typeCastContentList.subList(0, toIndex);
			//Load data to staging
			cubeDataSourceManager.executeDML(loadStagingSql, argsList);
			
			argsList.clear();
			
			// Tracks the rows still unsent; for 250000 rows it goes 250000, 150000, 50000, 0.
			rowCount = rowCount - toIndex;
		}
		
		if(!argsList.isEmpty()) {
			//Load data to staging
			cubeDataSourceManager.executeDML(loadStagingSql, argsList);
			argsList.clear();
		}
		
		LOGGER.info("{} Staging table loaded", dimensionName);
		
		// Both lists are emptied before the main table is touched. typeCastContentList is already
		// empty after the chunk loop, because every row was removed through the subList views.
		if(this.fileContentAsList != null) {
			this.fileContentAsList.clear();
		}
		this.typeCastContentList.clear();
		
		//Clear the table data
		cubeDataSourceManager.executeDML(clearTableSql);
		// The main table is cleared only after staging has loaded, so a staging failure leaves the
		// main table as it was, apart from any truncate done earlier for clearBatch.
		LOGGER.info("Cleared {} table", dimensionName);
		
		int rowbatchSize = 0;
		argsList = new ArrayList<>();
		//Populate data table by retrieving the data from staging by querying on start rowid and end rowid
		for(int k = 1; k <= batchNum; k++) {
			
			LOGGER.info("startbatch  : {}, end batch : {}", (rowbatchSize+1), (rowbatchSize+batchSize));
			// Binds one parameter row per pass: the timestamp and user, each twice, then the start
			// and end row numbers. With batchSize 100000, pass 1 binds 1 and 100000 and pass 2
			// binds 100001 and 200000. The last range can extend past the final row.
			argsList.add(new Object[] {date.toLocalDateTime(), loggedInUser, date.toLocalDateTime(), loggedInUser,
					(rowbatchSize+1), (rowbatchSize+batchSize)});
			
			cubeDataSourceManager.executeDML(loadTableSql, argsList);
			
			argsList.clear();
			
			rowbatchSize = rowbatchSize + batchSize;
		}
		
		LOGGER.info("Ends populating {}", dimensionName);
	}
	
	/**
	 * Reads the batchFiles field, which processCubeBatch sets first. An empty map stops the batch.
	 * Each file path is built the same way processCubeDimensionData builds it.
	 */
	private void validateBatchFiles(Long batchId) throws FinanceCubeBatchException {
		
		
		//Validate cube batch details				
		String fileName = null;
		String filePath = null;
		String repositoryLocation = null;
		
		if(batchFiles.isEmpty()) {
			LOGGER.error("Batch {} contains no batch files.", batchId);
			throw new FinanceCubeBatchException("Batch is empty and do not contains any batch files to process it");
		}
		
		repositoryLocation = reportingProperties.getCPMRepositoryLocation();
		
		for(Map.Entry<String, String> bFileRow : batchFiles.entrySet()) {
			fileName = bFileRow.getValue();
			filePath = repositoryLocation+File.separator+batchId+File.separator+fileName;
			validateDimensionData(bFileRow.getKey(), fileName, filePath);
		}
	}

	/**
	 * Checks that the file exists (for a zip, the archive itself), unzips it if needed, and passes
	 * a sample of its parsed rows to the dimension validator.
	 */
	private void validateDimensionData(String dimensionName, String fileName, String filePath) throws FinanceCubeBatchException {
		String enclosure = "\"";
		String fileExtn = null;
		
		File file = new File(filePath);
		if(!file.exists()) {
			LOGGER.error("File {} do not exists in the repository. Please check with administrator .", filePath);
			throw new FinanceCubeBatchException("File "+filePath+" do not exists in the repository.");
		}
		
		fileExtn = fileName.substring(fileName.lastIndexOf(".")+1);
		if(fileExtn.equalsIgnoreCase("zip")) {
			try {
				// Rebuilds the path from this.batchId rather than from the argument. Both hold the
				// same value because processCubeBatch sets the field before validating.
				filePath = reportingProperties.getCPMRepositoryLocation()+File.separator+this.batchId+File.separator+fileName;
				filePath = Util.getUnZipPath(filePath);
			} catch (IOException e) {
				throw new FinanceCubeBatchException(e.getMessage());
			}
		}
		
		LOGGER.info("filePath : {}", filePath);
		
		LOGGER.info("Validating for dimension name:{} ", dimensionName);
		// This reader supplies only a sample, so rows outside the sample are first met during the
		// full read in processCubeDimensionData.
		DataReader dataReader = new CsvHelper(filePath, null, false, ",", enclosure, 2);
		
		try {
			cubeDimensionDataValidator.valiateCubeDimensionData(dimensionName, dataReader.loadSampleData());
		} catch (CubeDimensionDataValidationException e) {
			// Only the validator's message is carried into the batch exception.
			throw new FinanceCubeBatchException(e.getMessage());
		}
		
	}
	
}
