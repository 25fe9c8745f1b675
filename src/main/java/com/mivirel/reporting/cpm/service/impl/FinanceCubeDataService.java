/*
 * Serves a finance cube's ledgers, periods, segments, segment values, segment hierarchies and
 * balances by reading the cube's mapped source tables. Each method first looks up physical table
 * names in the cube's "cubeDimensions" property, puts them into SQL loaded from
 * cpm_dim_fetch_queries.properties, and runs the SQL through
 * CpmHelper.getCubeDimensionQueryResults. Row maps from that call are turned into DTOs or plain
 * maps. Single balances and drill-downs go through the shared BalanceQueryModel, whose setters
 * must all be called before buildBalanceQuery. Batch balances are first copied into an in-memory
 * H2 database and then computed by H2Thread tasks on a fixed pool of ten threads.
 */
package com.mivirel.reporting.cpm.service.impl;

import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.FinanceCubeDto;
import com.mivirel.reporting.cpm.dto.LedgerDto;
import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.dto.SegmentOverrideDto;
import com.mivirel.reporting.cpm.dto.SegmentValueRulesDto;
import com.mivirel.reporting.cpm.dto.SegmentValuesDto;
import com.mivirel.reporting.cpm.dto.SegmentsDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.enums.CubeDimensionEnum;
import com.mivirel.reporting.cpm.exception.BalanceProcessException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.cpm.h2.H2Thread;
import com.mivirel.reporting.cpm.h2.InMemoryH2Db;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.cpm.querymodel.BalanceQueryModel;
import com.mivirel.reporting.cpm.querymodel.BatchBalanceQueryModel;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.cpm.service.IFinanceCubeDataService;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.repositories.MetaObjectSecurityRepository;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@PropertySource(value = { "classpath:/cpm/queries/cpm_dim_fetch_queries.properties" })
public class FinanceCubeDataService extends AbstractCpmService implements IFinanceCubeDataService {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeDataService.class);

	@Autowired
	public FinanceCubeRepository financeCubeRepository;

	@Autowired
	public MetaObjectSecurityRepository metaObjectSecurityRepository;

	@Autowired
	private CpmHelper cpmHelper;

	@Autowired
	private BalanceQueryModel balanceQueryModel;

	@Autowired
	private BatchBalanceQueryModel batchBalanceQueryModel;

	// Each SQL string below is injected from the properties file named in @PropertySource; the
	// dimension queries hold the TNAME token or ORB_CPM_* table names that the methods replace
	// before running them.
	@Value("${LEDGER_DETAILS_Q}")
	private String ledgerDetailSql;

	@Value("${ROLE_LEDGER_ASS_DETAILS_Q}")
	private String roleLedgerAssSql;

	@Value("${PERIOD_DETAILS_Q}")
	private String periodDetailSql;

	@Value("${ENCUMBRANCE_DETAILS_Q}")
	private String encumbranceDetailsSql;

	@Value("${CURRENCY_DETAILS_Q}")
	private String currencyDetailsSql;

	@Value("${JOURNAL_SOURCES_DETAILS_Q}")
	private String journalSourceSql;

	@Value("${JOURNAL_CATEGORIES_DETAILS_Q}")
	private String journalCategorySql;

	@Value("${SEGMENTS_DETAILS_Q}")
	private String segmentDetailSql;

	@Value("${SEGMENT_VALUES_Q}")
	private String segmentValueSql;

	@Value("${BUDGETS_DETAILS_Q}")
	private String budgetSql;

	@Value("${SEGMENT_VALUE_RULES_Q}")
	private String segmentValueRuleSql;

	@Value("${SEG_HIER_PARENT_VAL_Q}")
	private String segHierParentValSql;

	@Value("${SEG_HIER_SUMMARY_VAL_Q}")
	private String segHierSummValSql;

	@Value("${BALANCE_Q}")
	private String balanceSql;

	@Value("${SEGMENT_HIER_Q}")
	private String segmentHierSql;

	// DDL for the in-memory H2 copy, run in this order by initializeH2Tables on every batch
	// balance request.
	@Value("${CREATE_H2_SEGEMENT_VALUES}")
	private String createH2SegmentValuesSql;

	@Value("${CREATE_INDEX_H2_SEGMENT_VALUES}")
	private String createH2IndexSegmentValuesSql;

	@Value("${CREATE_H2_SEGMENT_HIER}")
	private String createH2SegmentHierSql;

	@Value("${CREATE_INDEX_H2_SEGMENT_HIER}")
	private String createH2IndexSegmentHierSql;

	@Value("${CREATE_H2_BUDGET_VERSIONS}")
	private String createH2BudgetVersionSql;

	@Value("${CREATE_H2_ENCUMBRANCE_TYPES}")
	private String createH2EncumbranceTypesSql;

	@Value("${CREATE_H2_BALANCE_TEMP}")
	private String createH2BalanceTempSql;

	// Each SELECT_ORBIT_* query reads one source table of the cube, and its INSERT_H2_* partner
	// writes those rows into the matching H2 table through populateH2Table.
	@Value("${SELECT_ORBIT_SEGMENT_VALUES}")
	private String selectOrbitSegmentValuesSql;

	@Value("${INSERT_H2_SEGEMENT_VALUES}")
	private String insertH2SegmentValuesSql;

	@Value("${SELECT_ORBIT_SEGMENT_HIER}")
	private String selectOrbitSegmentHierSql;

	@Value("${INSERT_H2_SEGMENT_HIER}")
	private String insertH2SegmentHierSql;

	@Value("${SELECT_ORBIT_BUDGET_VERSIONS}")
	private String selectOrbitBudgetVersionSql;

	@Value("${INSERT_H2_BUDGET_VERSIONS}")
	private String insertH2BudgetVersionSql;

	@Value("${SELECT_ORBIT_ENCUMBRANCE_TYPES}")
	private String selectOrbitEncumbranceTypesql;

	@Value("${INSERT_H2_ENCUMBRANCE_TYPES}")
	private String insertH2EncumbranceTypeSql;

	@Value("${TRUNCATE_H2_BALANCE_TEMP}")
	private String truncateH2BalanceTempSql;

	@Value("${INSERT_H2_BALANCE_TEMP}")
	private String insertH2BalanceTempSql;

	// Query run by every H2Thread task against the H2 copy, while BALANCE_Q is run directly
	// against the cube's source tables by calculateBalance.
	@Value("${SELECT_H2_BALANCE_Q}")
	private String h2BalanceSql;
	
	// Drill-down query for MYSQL and POSTGRESQL sources; ORACLE sources use the next field, and
	// processBalanceDrillDown picks between them by dialect.
	@Value("${BALANCE_DRILL_QUERY}")
	private String balanceDrilldownSql;
	
	@Value("${ORACLE_BALANCE_DRILL_QUERY}")
	private String oracleBalanceDrilldownSql;
	
	// Token in the dimension queries that String.replace swaps for the mapped table name; replace
	// swaps every occurrence, so the token must not appear anywhere else in the query text.
	static final String TNAME = "TNAME";

	// Key of the cube property that maps CubeDimensionEnum names, such as LEDGERS or
	// SEGMENTVALUES, to physical table names.
	static final String CUBEDIMENSIONS = "cubeDimensions";

	static final String LEDGERID = "ledger_id";

	static final String COAID = "coaid";

	static final String PERIODSETNAME ="period_set_name";

	static final String PERIODTYPE="period_type";

	static final String CURRENCYCODE="currency_code";

	static final String RESPID= "RESPONSIBILITY_ID";

	static final String RECORDS = "records";

	static final String SEGVALSETID = "segment_value_set_id";

	static final String SEGMENTVALUE = "segmentValue";

	// Table names written into the balance and hierarchy SQL; they are replaced with the cube's
	// own mapped tables before each query runs.
	static final String ORBCPMBALANCES = "ORB_CPM_BALANCES";

	static final String ORBCPMCODECOMBINATIONS = "ORB_CPM_CODE_COMBINATIONS";

	static final String ORBCPMSEGMENTVALUES = "ORB_CPM_SEGMENT_VALUES";

	static final String ORBCPMSEGVALUEHIERS = "ORB_CPM_SEGMENT_VALUE_HIER";
	
	static final String DESCRIPTION = "description";
	
	static final String SEGMENT_VALUE = "segment_value";
	
	// Returns every ledger in the cube's LEDGERS table as a LedgerDto with an empty ledgerData
	// string. With no rows it returns null, not an empty list, so callers have to check for null.
	@Override
	@Transactional(rollbackFor = FinanceCubeDataException.class)
	public List<LedgerDto> fetchCubeLedgers(FinanceCube financeCube) throws FinanceCubeDataException {

		List<LedgerDto> ledgers = null;
		List<Map<String, Object>> rows = null;
		String tableName = null;
		// The column list is fixed here rather than taken from the properties file, so the LEDGERS
		// table must have these six columns.
		String query = "SELECT ledger_id, name, coaid, period_set_name, period_type,currency_code FROM TNAME ";

		@SuppressWarnings("unchecked")
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);
		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.LEDGERS.name());
		LOGGER.info("Dimension table name : {}",tableName);
		query = query.replace(TNAME, tableName);

		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, query);
		if(CollectionUtils.isEmpty(rows)){
			LOGGER.info("No ledgers exists for the cube");
			return ledgers;
		}
		LOGGER.info("ledgers count in the finance cube : {}",rows.size());
		// Id columns go through convertToLong because drivers may return different numeric types
		// for the same column; names, period set, period type and currency are cast straight to
		// String.
		ledgers = rows.stream()
				.map(ledRow -> {
					Long ledgerId = CpmHelper.convertToLong(ledRow.get(LEDGERID));
					Long coaid = CpmHelper.convertToLong(ledRow.get(COAID));
					final LedgerDto ledgerDto = new LedgerDto();
					ledgerDto.setLedgerId(ledgerId);
					ledgerDto.setLedgerName((String) ledRow.get("name"));			
					ledgerDto.setLedgerData("");
					ledgerDto.setPeriodSetName((String)ledRow.get(PERIODSETNAME));
					ledgerDto.setCoaid(coaid);
					ledgerDto.setPeriodType((String)ledRow.get(PERIODTYPE));
					ledgerDto.setCurrencyCode((String)ledRow.get(CURRENCYCODE));
					return ledgerDto;
				}).collect(Collectors.toList());

		return ledgers;
	}

	// Lists the finance cubes that a role may see by filtering its MetaObjectSecurity rows down to
	// objects whose type code equals FINANCE_CUBE. It returns null when the role has no security
	// rows, but an empty list when it has rows and none of them is a cube.
	@SuppressWarnings("unchecked")
	@Override
	@Transactional(rollbackFor = FinanceCubeDataException.class)
	public List<FinanceCubeDto> getFinanceCubesByRole(Role role) throws FinanceCubeDataException {
		List<FinanceCubeDto> financeCubes = null;
		
		List<MetaObjectSecurity> metaObjSecList = metaObjectSecurityRepository.findByRole(role);
		if(CollectionUtils.isNotEmpty(metaObjSecList)) {
			financeCubes = 
					metaObjSecList.stream()
					.filter(sec -> sec.getMetaObject().getObjType() == MetaObjectType.FINANCE_CUBE.getCode())
					.map(secObj -> {
						FinanceCubeDto financeCubeDto = new FinanceCubeDto();
						MetaObject financeCube= secObj.getMetaObject();
						financeCubeDto.setId(financeCube.getId());
						financeCubeDto.setName(financeCube.getName().getDefaultLocaleString());
						return financeCubeDto;
					}).collect(Collectors.toList());			
			
		}
		return financeCubes;
	}

	// Returns the ledger ids tied to a role through the cube's ROLELEDGERASS table. Each LedgerDto
	// carries only its id, and the result is an empty list rather than null when nothing matches.
	@SuppressWarnings("unchecked")
	@Override
	@Transactional(rollbackFor = FinanceCubeDataException.class)
	public List<LedgerDto> fetchRoleLedgers(FinanceCube financeCube, Role role) throws FinanceCubeDataException{

		List<LedgerDto> ledgers = new ArrayList<>();
		List<Map<String, Object>> rows = null;
		String tableName = null;
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.ROLELEDGERASS.name());
		LOGGER.info("Dimension table name : {}",tableName);
		String roleLedgerAssQuery = roleLedgerAssSql.replace(TNAME, tableName);
		// The role's RESPONSIBILITY_ID entry in additionalInfo must hold a Long, because the cast
		// fails on any other boxed type; it becomes the only query parameter.
		Long roleId = (Long) role.getAdditionalInfo().get(RESPID);
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, roleLedgerAssQuery, roleId);
		if(CollectionUtils.isEmpty(rows)){
			LOGGER.info("Role ledger security is not availalbe  for cube ");
			return ledgers;
		}	
		LOGGER.info("Role ledger security count in the finance cube : {}",rows.size());

		ledgers = rows.stream()
				.map(row -> {
					Long ledgerId = CpmHelper.convertToLong(row.get(LEDGERID));
					LedgerDto ledgerDto = new LedgerDto();
					ledgerDto.setLedgerId(ledgerId);
					return ledgerDto;
				}).collect(Collectors.toList());

		return ledgers;
	}

	// Runs the configured ledger detail query with ledgerId as its only parameter. If several rows
	// come back, each becomes its own LedgerDto in query order.
	@SuppressWarnings("unchecked")
	@Override
	public List<LedgerDto> fetchCubeLedgerByLedgerId(FinanceCube financeCube, Long ledgerId) throws FinanceCubeDataException {

		List<LedgerDto> ledgerList = null;
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);
		
		String tableName =  cubeDimensionsMap.get(CubeDimensionEnum.LEDGERS.name());
		LOGGER.info("Ledgers table name : {}",tableName);
		String selectDetailsSql = ledgerDetailSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);

		List<Map<String, Object>> rows =  cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql, ledgerId);
		ledgerList = rows.stream()
				.map(row -> {
					LedgerDto ledger = new LedgerDto();
					ledger.setLedgerId(CpmHelper.convertToLong(row.get(LEDGERID)));
					ledger.setLedgerName((String)row.get("name"));
					ledger.setCoaid(CpmHelper.convertToLong(row.get(COAID)));
					ledger.setPeriodSetName((String)row.get(PERIODSETNAME));
					ledger.setPeriodType((String)row.get(PERIODTYPE));
					ledger.setCurrencyCode((String)row.get(CURRENCYCODE));
					return ledger;
				}).collect(Collectors.toList());


		return ledgerList;

	}

	// Builds the setup payload for one ledger: result holds "records", which maps to ledgers,
	// encumbrances, currencies, journalsources and journalcategories. Any FinanceCubeDataException
	// rolls back the transaction, including the one thrown when the ledger has no periods.
	@SuppressWarnings("unchecked")
	@Override
	@Transactional(rollbackFor = FinanceCubeDataException.class)
	public Map<String, Object> loadLedgerSetupData(Long cubeId, Long ledgerId) throws FinanceCubeDataException {
		
		Map<String,Object> result = new HashMap<>();
		Map<String,Object> innerresult = new HashMap<>();
		List<Map<String, Object>> rows = null;
		List<LedgerDto> ledgerList = null;
		List<Object> columnList = null;
		String tableName = null;
		String selectDetailsSql = null;
		
		// getOne gives a repository reference whose state is read when getProperty is first
		// called.
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		
		ledgerList = fetchCubeLedgerByLedgerId(financeCube,ledgerId);
		LOGGER.debug("Ledgers count : {}",ledgerList!=null?ledgerList.size():0);
		if(!( ledgerList == null || ledgerList.isEmpty() )) {
			
			// Each ledger gets its periods, budgets and segments loaded, but every pass writes the
			// same "ledgers" key, so with two matching rows only the second LedgerDto is left in
			// the result.
			for(LedgerDto ledgerDTO : ledgerList){
				ledgerDTO.setLedgerData(loadLedgerData(ledgerDTO,financeCube));
				
				innerresult.put("ledgers", ledgerDTO);
			}
			
			// The four lookups below are independent of the ledger: encumbrances, currencies,
			// journal sources and journal categories are read for the whole cube.
			Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

			tableName =  cubeDimensionsMap.get(CubeDimensionEnum.ENCUMBRANCES.name());
			LOGGER.info("Encumbrances table name : {}",tableName);
			selectDetailsSql = encumbranceDetailsSql;
			selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql);

			// Encumbrance rows become maps keyed "encumbrancTypeId" and "encumbranceType", and
			// those key names are what the caller receives.
			columnList = rows.stream()
					.map(row -> {
						Map<String,Object> encumbranceRow = new HashMap<>();
						encumbranceRow.put("encumbrancTypeId",CpmHelper.convertToLong(row.get("encumbrance_type_id")));
						encumbranceRow.put("encumbranceType", row.get("encumbrance_type"));
						return encumbranceRow;
					}).collect(Collectors.toList());

			innerresult.put("encumbrances", columnList);
			
			tableName =  cubeDimensionsMap.get(CubeDimensionEnum.CURRENCIES.name());
			LOGGER.info("Currencies table name : {}",tableName);
			selectDetailsSql = currencyDetailsSql;
			selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql);

			// Currencies, journal sources and journal categories are sent as flat lists of one
			// column's values, not as maps.
			columnList = rows.stream()
					.map(row -> row.get(CURRENCYCODE)).collect(Collectors.toList());

			innerresult.put("currencies", columnList);


			tableName =  cubeDimensionsMap.get(CubeDimensionEnum.JOURNALSOURCES.name());
			LOGGER.info("Journal Sources table name : {}",tableName);
			selectDetailsSql = journalSourceSql;
			selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql);

			columnList = rows.stream()
					.map(row -> row.get("source_name")).collect(Collectors.toList());

			innerresult.put("journalsources", columnList);


			tableName =  cubeDimensionsMap.get(CubeDimensionEnum.JOURNALCATEGORIES.name());
			LOGGER.info("Journal Categories table name : {}",tableName);
			selectDetailsSql = journalCategorySql;
			selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql);

			columnList = rows.stream()
					.map(row -> row.get("category_name")).collect(Collectors.toList());

			innerresult.put("journalcategories", columnList);
			
			result.put(RECORDS, innerresult);

			return result;
		}
		// Reached only when the ledger query returned no rows, so an unknown ledger id is reported
		// as an error instead of an empty payload.
		throw new FinanceCubeDataException("No Ledgers exists for the ledger id : "+ledgerId);
	}

	// Gathers periods, budget names and segments for one ledger into a map keyed "periods",
	// "budgets" and "segments". Periods are required: with none it throws, and budgets and
	// segments are not queried at all.
	@SuppressWarnings("unchecked")
	private Map<String, Object> loadLedgerData(LedgerDto ledgerDto,FinanceCube financeCube) throws FinanceCubeDataException {

		Map<String,Object> result = new HashMap<>();
		List<Map<String, Object>> rows = null;
		List<PeriodDto> periodList = null;
		List<SegmentsDto> segmentList = null;
		List<String> columnList = null;
		String tableName = null;
		String selectDetailsSql = null;
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		periodList = fetchLedgerPeriods(financeCube,ledgerDto);
		result.put("periods", periodList);
		LOGGER.info("Periods count : {}",periodList!=null?periodList.size():0);
		if(!( periodList == null || periodList.isEmpty() )) {		

			tableName =  cubeDimensionsMap.get(CubeDimensionEnum.BUDGETS.name());
			LOGGER.info("Budgets table name : {}",tableName);
			selectDetailsSql = budgetSql;
			selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
			// Budgets are filtered by the ledger id, while the segments below are chosen by the
			// ledger's chart-of-accounts id.
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,ledgerDto.getLedgerId());

			columnList = rows.stream()
					.map(row -> (String)row.get("budget_name")).collect(Collectors.toList());

			result.put("budgets", columnList);

			segmentList = fetchCubeSegments(financeCube,ledgerDto.getCoaid());
			result.put("segments", segmentList);
			return result;
		}
		throw new FinanceCubeDataException("No periods exists for the ledger : "+ledgerDto.getLedgerName());
	}

	// Returns the segments of one chart of accounts, each filled with its allowed values. The
	// segment value rules are pooled from every role that has security on this cube, not only from
	// the caller's role.
	@SuppressWarnings("unchecked")
	@Override
	public List<SegmentsDto> fetchCubeSegments(FinanceCube financeCube,Long coaid) throws FinanceCubeDataException {

		List<SegmentsDto> segmentList = null;
		Set<SegmentValueRulesDto> segmentValueRulesSet = new HashSet<>();
		String tableName = null;
		String selectDetailsSql = null;		
		List<Map<String, Object>> rows = null;
		// Only roles whose additionalInfo APPLICATION_ID equals Long 101 add rules.
		// Long.valueOf(101).equals is false for an Integer 101, so the map must store that id as a
		// Long.
		List<MetaObjectSecurity> metaObjSecList = metaObjectSecurityRepository.findByMetaObject(financeCube);
		if(CollectionUtils.isNotEmpty(metaObjSecList)) {
			Role role = null;
			Long roleId = null;
			for (MetaObjectSecurity metaObjSec : metaObjSecList) {
				role = metaObjSec.getRole();		
				if(role.getAdditionalInfo()!=null && Long.valueOf(101).equals(role.getAdditionalInfo().get("APPLICATION_ID")) ) {
					roleId = (Long) role.getAdditionalInfo().get("RESPONSIBILITY_ID");
					segmentValueRulesSet.addAll(getSegmentValueRules(roleId,financeCube));
				}
			}
		}
		LOGGER.info("Segment Value Rules count : {}",segmentValueRulesSet!=null?segmentValueRulesSet.size():0);

		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTS.name());
		LOGGER.info("Segment table name : {}",tableName);
		selectDetailsSql = segmentDetailSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
		// The segment query is bound with coaid, and each returned row becomes one SegmentsDto in
		// query order.
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,coaid);

		segmentList = new ArrayList<SegmentsDto>();
		// Each segment issues its own segment value query, so a chart with eight segments runs
		// eight more queries.
		for(Map<String, Object>row : rows) {
			SegmentsDto segmentDto = new SegmentsDto();
			segmentDto.setCoaid(CpmHelper.convertToLong(row.get(COAID)));
			segmentDto.setSegmentValueSetId(CpmHelper.convertToLong(row.get(SEGVALSETID)));
			segmentDto.setSegmentName((String)row.get("segment_name"));
			segmentDto.setSecurityEnabledFlag((String)row.get("security_enabled_flag"));
			// Null default_type and default_value become empty strings, so callers never get null
			// for these two fields.
			segmentDto.setDefaultType(row.get("default_type")!=null?(String)row.get("default_type"):"");
			segmentDto.setDefaultValue(row.get("default_value")!=null?(String)row.get("default_value"):"");
			segmentDto.setDisplaySize(CpmHelper.convertToInteger(row.get("display_size")));
			segmentDto.setSegmentDelimiter((String)row.get("segment_delimiter"));
			segmentDto.setApplicationColumnName((String)row.get("application_column_name"));
			segmentDto.setSegmentValues(getSegmentValues(segmentValueRulesSet,segmentDto.getSegmentValueSetId(),financeCube));
			segmentList.add(segmentDto);
		}
		return segmentList;
	}

	// Reads the values of one value set, narrowed by every pooled rule for that same set, and
	// sorted by segment_value.
	@SuppressWarnings("unchecked")
	private List<SegmentValuesDto>getSegmentValues(Set<SegmentValueRulesDto> segmentValueRules,Long segmentValueSetId,FinanceCube financeCube) throws FinanceCubeDataException {

		List<SegmentValuesDto> segmentValuesList =null;
		List<Map<String, Object>> rows = null;
		String tableName = null;
		String selectDetailsSql = null;
		
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		LOGGER.info("SegmentValues table name : {}",tableName);
		selectDetailsSql = segmentValueSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);

		// Placeholders and parameters must stay in step: the base query takes the value set id
		// first, and each matching rule adds its own two placeholders and two values in the same
		// order.
		List<Object> queryParams = new ArrayList<>();
		queryParams.add(segmentValueSetId);
		if(CollectionUtils.isNotEmpty(segmentValueRules)) {
			for (SegmentValueRulesDto rule : segmentValueRules) {
				if(rule.getSegmentValueSetId().equals(segmentValueSetId)) {
					// Only "I" gives BETWEEN and any other indicator gives NOT BETWEEN. For set 7
					// with rules I 1000–1999 and X 1500–1599, the SQL gains "AND segment_value
					// BETWEEN ? AND ? AND segment_value NOT BETWEEN ? AND ?" with params
					// [7,"1000","1999","1500","1599"]. Because the clauses are joined with AND, a
					// value must pass every rule.
					selectDetailsSql = selectDetailsSql+" AND segment_value "+( rule.getIncludeExcludeIndicator().equals("I") ? " BETWEEN " : "NOT BETWEEN ")+" ? "
							+ " AND "+" ? ";
					queryParams.add(rule.getSegmentValueLow());
					queryParams.add(rule.getSegmentValueHigh());
				} 
			}
		}
		// The ORDER BY goes after all rule clauses, since any AND appended later would fall after
		// it and break the SQL.
		selectDetailsSql = selectDetailsSql+ "  order by segment_value ";
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,queryParams.toArray());

		segmentValuesList = rows.stream()
				.map(row -> {
					SegmentValuesDto segmentValueDto = new SegmentValuesDto();
					segmentValueDto.setSegmentValue((String)row.get(SEGMENT_VALUE));
					segmentValueDto.setDescription((String)row.get(DESCRIPTION));
					segmentValueDto.setEnabledFlag((String)row.get("enabled_flag"));
					segmentValueDto.setSummaryFlag((String)row.get("summary_flag"));
					segmentValueDto.setSegmentValueSetId(CpmHelper.convertToLong(row.get(SEGVALSETID)));
					return segmentValueDto;
				}).collect(Collectors.toList());
		return segmentValuesList;
	}

	// Loads the include/exclude ranges of one role, given by its responsibility id, from the
	// cube's SEGMENTVALUERULES table, one DTO per row.
	@SuppressWarnings("unchecked")
	private List<SegmentValueRulesDto>getSegmentValueRules(Long roleId,FinanceCube financeCube) throws FinanceCubeDataException {

		List<SegmentValueRulesDto> segmentValueRulesList = null;
		List<Map<String, Object>> rows = null;
		String tableName = null;
		String selectDetailsSql = null;		
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUERULES.name());
		LOGGER.info("Segment Value Rules table name : {}",tableName);
		selectDetailsSql = segmentValueRuleSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,roleId);	

		segmentValueRulesList = rows.stream()
				.map(row -> {
					SegmentValueRulesDto segmentValueRuleDto = new SegmentValueRulesDto();
					segmentValueRuleDto.setSegmentValueSetId(CpmHelper.convertToLong(row.get(SEGVALSETID)));
					segmentValueRuleDto.setIncludeExcludeIndicator((String)row.get("include_exclude_indicator"));
					segmentValueRuleDto.setSegmentValueLow((String)row.get("segment_value_low"));
					segmentValueRuleDto.setSegmentValueHigh((String)row.get("segment_value_high"));

					return segmentValueRuleDto;
				}).collect(Collectors.toList());
		return segmentValueRulesList;
	}

	// Computes one balance straight against the cube's source tables. It first checks that at
	// least one requested ledger exists in the cube, then builds the query through
	// BalanceQueryModel and returns "balance" as a Double, or an empty map when no first row comes
	// back.
	@SuppressWarnings({ "unchecked"})
	@Override
	public Map<String, Object> calculateBalance(Long cubeId, BalanceDto balance) throws BalanceProcessException {

		Map<String, Object> result = new HashMap<>();
		String table1 = null;
		String table2=null;
		List<Map<String, Object>> rows = null;
		String balanceQuery = balanceSql;
		String segmentHierQuery = segmentHierSql;
		
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		// %s is filled later with one placeholder per ledger, so the ledger ids are bound as
		// parameters rather than pasted into the SQL.
		String isLedgerInCubeQuery = "SELECT LEDGER_ID FROM "+cubeDimensionsMap.get(CubeDimensionEnum.LEDGERS.name())+" WHERE 1=1 AND LEDGER_ID IN "
				+ " (%s) ";
		// For three ledger ids this gives "?,?,?", and the same string later fills the %s in the
		// built balance query.
		String ledgerInSql =String.join(",", Collections.nCopies(balance.getLedgerIdList().size(), "?"));
		
		try {
			isLedgerInCubeQuery=String.format(isLedgerInCubeQuery, ledgerInSql);
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, isLedgerInCubeQuery, balance.getLedgerIdList().toArray());
			// The check passes as long as one requested ledger exists in the cube; it does not
			// require all of them. A null result from the helper also passes.
			if(rows!=null && rows.isEmpty()) {
				throw new BalanceProcessException("Invalid Ledger passed. Ledger not available in the Cube !!!");			
			}
		} catch (FinanceCubeDataException e) {
			throw new BalanceProcessException(e.getMessage());
		}

		table1 = cubeDimensionsMap.get(CubeDimensionEnum.BALANCES.name());
		table2 = cubeDimensionsMap.get(CubeDimensionEnum.CODECOMBINATIONS.name());
		LOGGER.info("Balances table name : {}, CC Table Name: {}",table1,table2);
		balanceQuery = balanceQuery.replace(ORBCPMBALANCES, table1);
		balanceQuery = balanceQuery.replace(ORBCPMCODECOMBINATIONS, table2);
		LOGGER.info("After replacing with tables, balanceQuery  : {} ",balanceQuery);

		table1 = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		table2 = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALHIERS.name());
		LOGGER.info("Segment Values table name : {}, Segment Hierarchy Table Name: {}",table1,table2);
		segmentHierQuery = segmentHierQuery.replace(ORBCPMSEGMENTVALUES, table1);
		segmentHierQuery = segmentHierQuery.replace(ORBCPMSEGVALUEHIERS, table2);
		LOGGER.info("After replacing with tables, segmentHierQuery  : {} ",segmentHierQuery);
		
		table1 = cubeDimensionsMap.get(CubeDimensionEnum.BUDGETVERSIONS.name());
		table2 = cubeDimensionsMap.get(CubeDimensionEnum.ENCUMBRANCES.name());
		LOGGER.info("Budget Versions table name : {}, Encumbrances Table Name: {}",table1,table2);
		
		// The model is an injected bean that holds state, so all six setters must run before
		// buildBalanceQuery, and getBalanceQuery must be read after it. Batch mode is switched off
		// for this single-balance path.
		balanceQueryModel.setBatchMode(false);
		balanceQueryModel.setSegmentHierQuery(segmentHierQuery);
		balanceQueryModel.setBalanceQuery(balanceQuery);
		balanceQueryModel.setBalanceDto(balance);
		balanceQueryModel.setEncumbranceTableName(table2);
		balanceQueryModel.setBudgetVersionTableName(table1);
		balanceQueryModel.buildBalanceQuery();

		balanceQuery = balanceQueryModel.getBalanceQuery();
		LOGGER.info("Balance Query : {}",balanceQuery);
		try {
			
			// Parameter order must match the placeholders in the built query: every ledger id
			// first, then actual flag, period name, currency code and coaid. With two ledgers that
			// makes six parameters.
			ArrayList<Object> balanceParams = new ArrayList<>();
			balanceParams.addAll(balance.getLedgerIdList());
			balanceParams.add(balance.getActualFlag());
			balanceParams.add(balance.getPeriodName());
			balanceParams.add(balance.getCurrencyCode());
			balanceParams.add(balance.getCoaid());
			balanceQuery=String.format(balanceQuery, ledgerInSql);
			
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, balanceQuery, balanceParams.toArray());
			
			if(rows!=null && !rows.isEmpty() && rows.get(0)!=null) {
				result.put("balance", CpmHelper.convertToDouble(rows.get(0).get("BALANCE")));
			}
			return result;
			
		} catch (FinanceCubeDataException e) {
			throw new BalanceProcessException(e.getMessage());
		}
	}
	
	// Computes many balances in one request. It loads the segment values, hierarchy, budget
	// versions, encumbrance types and the requested balances into a new in-memory H2 database,
	// then splits the requests into batches run as H2Thread tasks, and returns every task's
	// results under "records".
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> processBalances(Long cubeId, List<BalanceDto> balances) throws BalanceProcessException {

		Map<String, Object> result = new HashMap<>();
		List<BalanceDto> processedBalances = new ArrayList<>();
		List<H2Thread> balanceCalculationTaskList = new ArrayList<>();
		List<Future<List<BalanceDto>>> balanceCalculationResultList = new ArrayList<>();
		ExecutorService executorService = null;
		
		try {
			LOGGER.info("Begins with balance query count : {}",balances.size());
			
			FinanceCube financeCube = financeCubeRepository.getOne(cubeId);

			InMemoryH2Db h2db = new InMemoryH2Db();
			initializeH2Tables(financeCube,h2db);
			batchBalanceQueryModel.setBalanceDtoList(balances);
			// The model builds one query covering all requested balances, and its output fills the
			// H2 balance temp table.
			String query = batchBalanceQueryModel.prepareTempLoadBalanceQuery();
			LOGGER.info("Temp Balance query : {}",query);

			//Truncate  temp balance table
			h2db.executeH2DML(truncateH2BalanceTempSql);
			LOGGER.info("Truncated H2 Temp table");

			//replace with actual tables
			Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);
			String tableName = cubeDimensionsMap.get(CubeDimensionEnum.BALANCES.name());
			LOGGER.info("Balances table : {}",tableName);
			query = query.replace(ORBCPMBALANCES, tableName);
			tableName = cubeDimensionsMap.get(CubeDimensionEnum.CODECOMBINATIONS.name());
			LOGGER.info("Code Combinations table : {}",tableName);
			query = query.replace(ORBCPMCODECOMBINATIONS, tableName);
			tableName = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
			LOGGER.info("Segment Values table : {}",tableName);
			query = query.replace(ORBCPMSEGMENTVALUES, tableName);
			tableName = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALHIERS.name());
			LOGGER.info("Segment Hier Values table : {}",tableName);
			query = query.replace(ORBCPMSEGVALUEHIERS, tableName);
			LOGGER.info("Temp Balance query after replacing with actual table names: {}",query);
			
			// The temp table was just truncated, so its count is zero and populateH2Table always
			// reloads it for this request. Without the truncate, rows already in the table would
			// make the load be skipped.
			populateH2Table(h2db,"SELECT COUNT(*) FROM ORB_CPM_BALANCE_TEMP",query,insertH2BalanceTempSql,financeCube);
			LOGGER.info("Populated H2 temp table");
			
			// Tasks run on ten threads, and batchSize decides how many balances each task gets.
			// For 25 balances, batchSize is 25/10 = 2 and leftOver is 5, which gives twelve tasks
			// of two and one task of one.
			int noOfThreads = 10;
			int balanceCount =balances.size();
			// Fewer than ten balances gives batches of one, so seven balances become seven tasks.
			int batchSize = balanceCount < noOfThreads ? 1 : balanceCount / noOfThreads;
			int leftOver = balanceCount % noOfThreads;
			int t = 1;
			List<BalanceDto> balanceBatchList = new ArrayList<>();
			
			executorService = Executors.newFixedThreadPool(noOfThreads);
			
			LOGGER.info("Thread batch size : {}",batchSize);
			if(balanceCount>0){
				for(BalanceDto balanceDto : balances) {
					balanceBatchList.add(balanceDto);
					
					// This swap happens only when 100–109 balances give a batch size of exactly
					// ten. 103 balances switch to batches of leftOver 3 (thirty-four tasks of
					// three and one of one), while 100 balances switch to batches of one.
					if(noOfThreads==batchSize)
						batchSize = leftOver== 0 ? 1: leftOver;

					// t counts items in the open batch; reset to 0 and then incremented, it starts
					// the next batch at 1, so a batch closes on every batchSize-th item.
					if(t%batchSize==0) {
						// Every task gets the same InMemoryH2Db instance and the same two queries,
						// and only its slice of balances differs.
						H2Thread balanceCalculationTask = new H2Thread(balanceBatchList, h2db, h2BalanceSql, segmentHierSql);
						
						balanceCalculationTaskList.add(balanceCalculationTask);

						balanceBatchList = new ArrayList<>();
						t=0;
					}
					t++;
				}

				// A trailing partial batch, such as the single leftover in the 25-balance case,
				// becomes its own task so that no request is dropped.
				if(!balanceBatchList.isEmpty()) {
					H2Thread balanceCalculationTask = new H2Thread(balanceBatchList, h2db, h2BalanceSql, segmentHierSql);
					balanceCalculationTaskList.add(balanceCalculationTask);
				}
			}
			// invokeAll blocks until every task has finished or thrown, so the futures read below
			// are already complete. An empty task list returns no futures and leaves "records"
			// empty.
			balanceCalculationResultList = executorService.invokeAll(balanceCalculationTaskList);

			// shutdown only stops new submissions; the finally block calls shutdownNow if the pool
			// has not yet reported itself terminated.
			executorService.shutdown();
			LOGGER.info("All threads terminated successfully!!!!!!");

			for(Future<List<BalanceDto>> balanceResult : balanceCalculationResultList) {
				
				// A batch whose task threw fails the whole request, so no balances are silently
				// missing from records.
				try {
					processedBalances.addAll(balanceResult.get());
				} catch (ExecutionException e1) {
					LOGGER.warn("Balance calculation task failed while copying balances to the list");
					throw new BalanceProcessException(e1.getMessage());
				}
			}
			LOGGER.info("Processed completed with process batch size : {}",processedBalances.size());
			result.put(RECORDS, processedBalances);
		
		} catch (FinanceCubeDataException|SQLException|ClassNotFoundException e) {
			throw new BalanceProcessException(e.getMessage());
			
		}catch(InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new BalanceProcessException(e.getMessage());
		}finally {
			// Runs on success and on every failure, so the pool threads are released even when
			// loading H2 or a task throws.
			balanceCalculationTaskList.clear();
			balanceCalculationResultList.clear();
			if (executorService != null && !executorService.isTerminated()) {
			    executorService.shutdownNow(); 
			}
		}
		return result;
	}

	// Creates the H2 tables and indexes, then loads four reference tables from the cube's source.
	// The CREATE statements run first because populateH2Table counts rows in these tables.
	@SuppressWarnings("unchecked")
	private void initializeH2Tables(FinanceCube financeCube,InMemoryH2Db h2db) throws SQLException, FinanceCubeDataException {

		LOGGER.info("initializeH2Tables begins for cube : {}",financeCube.getName());
		h2db.executeH2DML(createH2SegmentValuesSql);
		h2db.executeH2DML(createH2IndexSegmentValuesSql);
		h2db.executeH2DML(createH2SegmentHierSql);
		h2db.executeH2DML(createH2IndexSegmentHierSql);
		h2db.executeH2DML(createH2EncumbranceTypesSql);
		h2db.executeH2DML(createH2BudgetVersionSql);
		h2db.executeH2DML(createH2BalanceTempSql);

		LOGGER.info("H2 tables created");

		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);
		String tableName = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		LOGGER.info("Segment values table : {}",tableName);
		String selectSql = selectOrbitSegmentValuesSql;
		selectSql = selectSql.replace(ORBCPMSEGMENTVALUES, tableName);
		// Each table keeps its own name inside the H2 count query, while only the source SELECT
		// gets the cube's mapped table name.
		populateH2Table(h2db,"SELECT COUNT(*) FROM orb_cpm_segment_values",selectSql,insertH2SegmentValuesSql,financeCube);
		
		tableName = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALHIERS.name());
		LOGGER.info("Segment Hier values table : {}",tableName);
		selectSql = selectOrbitSegmentHierSql;
		selectSql = selectSql.replace(ORBCPMSEGVALUEHIERS, tableName);
		populateH2Table(h2db,"SELECT COUNT(*) FROM ORB_CPM_SEGMENT_VALUE_HIER",selectSql,insertH2SegmentHierSql,financeCube);
		
		tableName = cubeDimensionsMap.get(CubeDimensionEnum.BUDGETVERSIONS.name());
		LOGGER.info("Budget Version table : {}",tableName);
		selectSql = selectOrbitBudgetVersionSql;
		selectSql = selectSql.replace("ORB_CPM_BUDGET_VERSIONS", tableName);
		populateH2Table(h2db,"SELECT COUNT(*) FROM ORB_CPM_BUDGET_VERSIONS",selectSql,insertH2BudgetVersionSql,financeCube);
		
		tableName = cubeDimensionsMap.get(CubeDimensionEnum.ENCUMBRANCES.name());
		LOGGER.info("Encumbrances table : {}",tableName);
		selectSql = selectOrbitEncumbranceTypesql;
		selectSql = selectSql.replace("ORB_CPM_ENCUMBRANCE_TYPES", tableName);
		populateH2Table(h2db,"SELECT COUNT(*) FROM ORB_CPM_ENCUMBRANCE_TYPES",selectSql,insertH2EncumbranceTypeSql,financeCube);
		
		LOGGER.info("initializeH2Tables ends for cube : {}",financeCube.getName());
	}

	// Copies source rows into an H2 table only when the H2 count query returns zero or less. A
	// table that already holds rows is left as it is, and an empty source result inserts nothing.
	private void populateH2Table(InMemoryH2Db h2db, String h2SelectQuery, String orbitSelectQuery, String h2InsertQuery,
			FinanceCube financeCube) throws SQLException, FinanceCubeDataException {
		
		ResultSet rs = null;
		PreparedStatement pstmt= null;
		
		try {
			List<Map<String, Object>> rows = null;
				pstmt = h2db.getConn().prepareStatement(h2SelectQuery);
				rs = h2db.executeQuery(pstmt,null);
	
				// A COUNT(*) query returns one row, so the body runs once per call.
				while(rs.next()) {
					if(rs.getInt(1)<=0) {
						rows = cpmHelper.getCubeDimensionQueryResults(financeCube, orbitSelectQuery);
						LOGGER.info("orbit query row count : {}  ",rows!=null?rows.size():0);
						if(CollectionUtils.isNotEmpty(rows))
							h2db.insertTableRecords(rows, h2InsertQuery);
					}
				}
		}finally {
			// Closing the statement closes its ResultSet as well under JDBC, which is why only
			// pstmt is closed here.
			if(pstmt!=null)
				pstmt.close();
		}
	}

	// Builds a flat, ordered hierarchy of segment values under parentSegmentValue. Rows from the
	// parent query are level 0 with an empty "parent", and every descendant carries its level and
	// parent value, all under "records".
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> fetchSegmentHierarchies(Long cubeId, Long segmentValueSetId, String parentSegmentValue)
			throws FinanceCubeDataException {

		Map<String,Object> result = new HashMap<>();
		List<Map<String, Object>> rows = null;
		List<Map<String, Object>> columnList = new LinkedList<>();
		List<Map<String,Object>> outputList = new LinkedList<>();
		String tableName = null;
		String selectDetailsSql= null;		
		LOGGER.info("Fetch Segment Hierarchies begins with cubeId : {}",cubeId);
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);

		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);
		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		LOGGER.info("Segment Values table name : {}",tableName);
		selectDetailsSql = segHierParentValSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
		
		LOGGER.info("Segment Hier parent sql : {}",selectDetailsSql);
		// The parent query binds the value set id before the parent value, while the summary query
		// used in getSegmentRecords binds the segment value first.
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,segmentValueSetId,parentSegmentValue);
		LOGGER.info("Segment Hier parent row count : {}",rows!=null?rows.size():0);
		int level = 0;
		
		// Each level-0 row goes into both lists: columnList seeds the recursion, and outputList is
		// the result, whose first entries are therefore all the level-0 rows in query order.
		for(Map<String, Object> row : rows) {
			Map<String,Object> segmentHierRow = new HashMap<>();
			segmentHierRow.put(SEGMENTVALUE, row.get(SEGMENT_VALUE));
			segmentHierRow.put(DESCRIPTION, row.get(DESCRIPTION));
			segmentHierRow.put("parent", "");
			segmentHierRow.put("lvl", level);

			columnList.add(segmentHierRow);
			outputList.add(segmentHierRow);
		}
		
		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		selectDetailsSql = segHierSummValSql;
		selectDetailsSql = selectDetailsSql.replace(ORBCPMSEGMENTVALUES, tableName);
		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALHIERS.name());
		selectDetailsSql = selectDetailsSql.replace(ORBCPMSEGVALUEHIERS, tableName);
		LOGGER.info("Segment Hier Summary sql : {}",selectDetailsSql);
		
		// getSegmentRecords appends descendants to outputList as it walks the tree, so this call
		// fills the result in place.
		getSegmentRecords(columnList,level,segmentValueSetId,outputList,selectDetailsSql,financeCube);
		
		//Filter out the duplicates records from the segment list..
		filterSegmentRecords(outputList);
		result.put(RECORDS, outputList);
		LOGGER.info("Fetch Segment Hierarchies ends !!!! ");
	
		return result;
	}

	// For each value that occurs n times, the first n-1 occurrences are collected for removal.
	// Exactly those collected entries are then removed, so the last occurrence of each value stays.
	private void filterSegmentRecords(List<Map<String, Object>> outputList) {

		List<Map<String, Object>> segmentList = new LinkedList<>();
		List<Map<String, Object>> filterList = null;

		// Each row scans the whole list for its value, so the work grows with the square of the
		// list length.
		for(Map<String, Object> segRow : outputList) {
			final String segValue = (String)segRow.get(SEGMENTVALUE);
			
			filterList = outputList.stream()
					.filter(sRow ->(segValue.equals(sRow.get(SEGMENTVALUE))))
					.collect(Collectors.toList());
			if(filterList.size()>1) {
				for(int i=0; i<filterList.size()-1; i++) {
					segmentList.add(filterList.get(i));
				}
			}
		}
		
		// Removal compares by reference, so a distinct map with equal contents that was not
		// collected stays in the list.
		if(!segmentList.isEmpty())
			outputList.removeIf(row -> segmentList.stream().anyMatch(seg -> seg == row));
	}

	// Walks the hierarchy depth first. Each child is added to outputList and then followed by its
	// own subtree, so roots A and X, with B under A and D under B, come out as A, X, B, D.
	private void getSegmentRecords(List<Map<String, Object>> segmentVals, int level,Long segmentValueSetId,
			List<Map<String, Object>> outputList, String query,FinanceCube financeCube) throws FinanceCubeDataException {
				
		List<Map<String, Object>> rows= null;
		
		if(CollectionUtils.isNotEmpty(segmentVals)) {
			// level is local and raised once per call, so every child found in this call shares
			// one level, and the recursive call passes it on to go one deeper: roots 0, children
			// 1, grandchildren 2.
			level++;
			
			for(Map<String,Object> segHier : segmentVals) {
				// One query runs per parent value, and rows is reassigned on each pass of the
				// loop.
				rows =  cpmHelper.getCubeDimensionQueryResults(financeCube, query,segHier.get(SEGMENTVALUE),segmentValueSetId);
				
				for(Map<String,Object>row : rows) {
					Map<String,Object> segmentHierRow = new HashMap<>();
					segmentHierRow.put(SEGMENTVALUE, row.get(SEGMENT_VALUE));
					segmentHierRow.put(DESCRIPTION, row.get(DESCRIPTION));
					segmentHierRow.put("parent", row.get("parent_segment_value"));
					segmentHierRow.put("lvl", level);

					// A value already in outputList, whether a root or an earlier descendant, is
					// skipped and not followed. This keeps each value once and stops the walk from
					// looping when the hierarchy data contains a cycle.
					if(outputList.stream().anyMatch(hrow -> segmentHierRow.get(SEGMENTVALUE).equals(hrow.get(SEGMENTVALUE)))) {
						continue;
					}
					
					List<Map<String, Object>> columnList = new ArrayList<>();
					columnList.add(segmentHierRow);
					outputList.add(segmentHierRow);
					getSegmentRecords(columnList,level,segmentValueSetId,outputList,query,financeCube);
				}
			}
		}
	}

	// Returns the raw drill-down rows for one balance under "records". The SQL is picked by the
	// source dialect, table names and the segment delimiter are filled in, and the same
	// BalanceQueryModel steps as in calculateBalance follow.
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> processBalanceDrillDown(Long cubeId, BalanceDto balance) throws BalanceProcessException {

		Map<String, Object> result = new HashMap<>();
		String table1 = null;
		String table2=null;
		String table3= null;
		String table4 = null;
		List<Map<String, Object>> rows = null;
		String segmentHierQuery = segmentHierSql;
		String balanceDrillDownQuery = null;
		
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		
		String dataBaseType = financeCube.getDataSource().getDialectType();
		// Only ORACLE, MYSQL and POSTGRESQL select a query; any other dialect leaves it null, and
		// the method then returns an empty map below.
		switch(dataBaseType){
			case "ORACLE":
				balanceDrillDownQuery = oracleBalanceDrilldownSql;
				break;
			case "MYSQL":
			case "POSTGRESQL":
				balanceDrillDownQuery = balanceDrilldownSql;
				break;
			default:
				break;
		}
		
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		table1 = cubeDimensionsMap.get(CubeDimensionEnum.BALANCES.name());
		table2 = cubeDimensionsMap.get(CubeDimensionEnum.CODECOMBINATIONS.name());
		table3 = cubeDimensionsMap.get(CubeDimensionEnum.LEDGERS.name());
		table4 = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTS.name());
		
		LOGGER.info("Balances table name : {}, CC Table Name: {}",table1,table2);
		LOGGER.info("Ledger table name : {}",table3);
		
		if(balanceDrillDownQuery==null) {
			LOGGER.error("Invalid database type of source connection. Please check source connection datasource");
			return result;
		}
		
		balanceDrillDownQuery = balanceDrillDownQuery.replace(ORBCPMBALANCES, table1);
		balanceDrillDownQuery = balanceDrillDownQuery.replace(ORBCPMCODECOMBINATIONS, table2);
		balanceDrillDownQuery = balanceDrillDownQuery.replace("ORB_CPM_LEDGERS", table3);
		
		// MAX returns one row holding a single delimiter value across all rows of the segments
		// table.
		String delimiterSql="SELECT MAX(segment_delimiter)  as segment_delimiter from "+table4;
		try {
		
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, delimiterSql);
			// The value is read under the upper-case key "SEGMENT_DELIMITER" while the alias is
			// lower case, so this depends on the key case the helper returns.
			String delimiter = (String)rows.get(0).get("SEGMENT_DELIMITER");
			LOGGER.info("Segment delimiter : {}",delimiter);
			// The delimiter is written into the SQL as a quoted literal; a delimiter that itself
			// contains a single quote would change the statement text.
			balanceDrillDownQuery = balanceDrillDownQuery.replace("ORB_SEGMENT_DELIMITER", "'"+delimiter+"'");
			
			} catch (FinanceCubeDataException e1) {
				throw new BalanceProcessException(e1.getMessage());
			}
	
		LOGGER.info("After replacing with tables, balanceQuery  : {} ",balanceDrillDownQuery);

		table1 = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		table2 = cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALHIERS.name());
		LOGGER.info("Segment Values table name : {}, Segment Hierarchy Table Name: {}",table1,table2);
		segmentHierQuery = segmentHierQuery.replace(ORBCPMSEGMENTVALUES, table1);
		segmentHierQuery = segmentHierQuery.replace(ORBCPMSEGVALUEHIERS, table2);
		LOGGER.info("After replacing with tables, segmentHierQuery  : {} ",segmentHierQuery);
		
		table1 = cubeDimensionsMap.get(CubeDimensionEnum.BUDGETVERSIONS.name());
		table2 = cubeDimensionsMap.get(CubeDimensionEnum.ENCUMBRANCES.name());
		LOGGER.info("Budget Versions table name : {}, Encumbrances Table Name: {}",table1,table2);
		
		// Same model order as in calculateBalance: every setter first, then buildBalanceQuery,
		// then getBalanceQuery.
		balanceQueryModel.setBatchMode(false);
		balanceQueryModel.setSegmentHierQuery(segmentHierQuery);
		balanceQueryModel.setBalanceQuery(balanceDrillDownQuery);
		balanceQueryModel.setBalanceDto(balance);
		balanceQueryModel.setEncumbranceTableName(table2);
		balanceQueryModel.setBudgetVersionTableName(table1);
		balanceQueryModel.buildBalanceQuery();

		balanceDrillDownQuery = balanceQueryModel.getBalanceQuery();
		LOGGER.info("Balance Query : {}",balanceDrillDownQuery);
		try {
			
			// The ledger ids go in as one comma-joined string parameter, so [1, 2] becomes "1,2",
			// followed by actual flag, period name, currency code and coaid.
			rows = cpmHelper.getCubeDimensionQueryResults(financeCube, balanceDrillDownQuery, StringUtils.join(balance.getLedgerIdList(),","),
					balance.getActualFlag(),balance.getPeriodName(),balance.getCurrencyCode(),balance.getCoaid());
			
				result.put(RECORDS, rows);
			return result;
			
		} catch (FinanceCubeDataException e) {
			throw new BalanceProcessException(e.getMessage());
		}
	}

	// Lists the periods matching the ledger's period set name and period type, each mapped to a
	// PeriodDto whose numeric columns go through convertToLong.
	@SuppressWarnings("unchecked")
	@Override
	public List<PeriodDto> fetchLedgerPeriods(FinanceCube financeCube, LedgerDto ledgerDto) throws FinanceCubeDataException {

		String selectDetailsSql=null;
		List<PeriodDto> periodList = null;
		List<Map<String, Object>> rows = null;
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		String tableName =  cubeDimensionsMap.get(CubeDimensionEnum.PERIODS.name());
		LOGGER.info("Periods table name : {}",tableName);
		selectDetailsSql = periodDetailSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,ledgerDto.getPeriodSetName(),ledgerDto.getPeriodType());

		periodList = rows.stream()
				.map(row -> {
					PeriodDto periodDto = new PeriodDto();
					periodDto.setPeriodName((String)row.get("period_name"));
					periodDto.setPeriodNum(CpmHelper.convertToLong(row.get("period_num")));
					periodDto.setPeriodYear(CpmHelper.convertToLong(row.get("period_year")));
					periodDto.setQuarterNum(CpmHelper.convertToLong(row.get("quarter_num")));
					periodDto.setPeriodSetName((String)row.get("period_set_name"));
					periodDto.setPeriodType((String)row.get("period_type"));
					return periodDto;
				}).collect(Collectors.toList());
		return periodList;
	}

	// Returns each currency code wrapped in its own single-entry map under "code".
	@SuppressWarnings("unchecked")
	@Override
	public List<Object> fetchCubeCurrencies(FinanceCube financeCube) throws FinanceCubeDataException {
		
		List<Map<String, Object>> rows = null;
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);
		
		String tableName =  cubeDimensionsMap.get(CubeDimensionEnum.CURRENCIES.name());
		LOGGER.info("Currencies table name : {}",tableName);
		String selectDetailsSql = currencyDetailsSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);

		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql);

		return rows.stream()
				.map(row ->{
					Map<String,String> currencies = new HashMap<String,String>();
					currencies.put("code", (String)row.get(CURRENCYCODE));
					return currencies;}).collect(Collectors.toList());
	}

	// Returns the segment delimiter under "SEGMENT_SEPERATOR" and, under "SEGMENTS", each
	// segment's name with its allowed values, using the same rule pooling as fetchCubeSegments.
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> loadSegments(Long cubeId, Long ledgerId) throws FinanceCubeDataException {

		Map<String,Object> segments = new HashMap<>();
		String tableName = null;
		String selectDetailsSql=null;
		List<Map<String, Object>> rows = null;
		Long coaid = null;
		String segDelimiter = null;
		Set<SegmentValueRulesDto> segmentValueRulesSet = new HashSet<>();
		
		FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.LEDGERS.name());
		LOGGER.info("Ledgers table name : {}",tableName);
		selectDetailsSql = ledgerDetailSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql, ledgerId);
		// coaid comes from the last row with a non-null coaid. If the ledger is not found it stays
		// null and is bound as null to the segment query.
		for(Map<String,Object> row : rows) {
			 if(row.get(COAID)!=null)
				coaid = CpmHelper.convertToLong(row.get(COAID));
		}

		//Fetch segment value rules...
		List<MetaObjectSecurity> metaObjSecList = metaObjectSecurityRepository.findByMetaObject(financeCube);
		if(CollectionUtils.isNotEmpty(metaObjSecList)) {
			Role role = null;
			Long roleId = null;
			for (MetaObjectSecurity metaObjSec : metaObjSecList) {
				role = metaObjSec.getRole();		
				if(role.getAdditionalInfo()!=null && Long.valueOf(101).equals(role.getAdditionalInfo().get("APPLICATION_ID")) ) {
					roleId = (Long) role.getAdditionalInfo().get("RESPONSIBILITY_ID");
					segmentValueRulesSet.addAll(getSegmentValueRules(roleId,financeCube));
				}
			}
		}
		LOGGER.info("Segment Value Rules count : {}",segmentValueRulesSet!=null?segmentValueRulesSet.size():0);
		
		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTS.name());
		LOGGER.info("Segment table name : {}",tableName);
		selectDetailsSql = segmentDetailSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,coaid);

		List<SegmentOverrideDto> segmentList = new ArrayList<>();
		for(Map<String, Object>row : rows) {
			SegmentOverrideDto segmentDto = new SegmentOverrideDto();
			segmentDto.setSegmentName((String)row.get("segment_name"));
			// Every segment row overwrites segDelimiter, so the value returned is the last row's,
			// or null when there are no segments.
			segDelimiter = (String)row.get("segment_delimiter");
			segmentDto.setFlexValues(getFlexValues(segmentValueRulesSet,CpmHelper.convertToLong(row.get(SEGVALSETID)),financeCube));
			segmentList.add(segmentDto);
		}
		
		segments.put("SEGMENT_SEPERATOR", segDelimiter);
		segments.put("SEGMENTS", segmentList);
		
		return segments;
	}

	// Builds the same value-set query and rule clauses as getSegmentValues, but returns only the
	// segment_value strings and adds no ORDER BY, so the order is whatever the database returns.
	@SuppressWarnings("unchecked")
	private List<String> getFlexValues(Set<SegmentValueRulesDto> segmentValueRules, Long segmentValueSetId,
			FinanceCube financeCube) throws FinanceCubeDataException {
		
		List<String> lowVals=null;
		List<Map<String, Object>> rows = null;
		String tableName = null;
		String selectDetailsSql = null;
		
		Map<String,String>  cubeDimensionsMap = (Map<String,String>)financeCube.getProperty(CUBEDIMENSIONS);

		tableName =  cubeDimensionsMap.get(CubeDimensionEnum.SEGMENTVALUES.name());
		LOGGER.info("SegmentValues table name : {}",tableName);
		selectDetailsSql = segmentValueSql;
		selectDetailsSql = selectDetailsSql.replace(TNAME, tableName);

		List<Object> queryParams = new ArrayList<>();
		queryParams.add(segmentValueSetId);
		if(CollectionUtils.isNotEmpty(segmentValueRules)) {
			for (SegmentValueRulesDto rule : segmentValueRules) {
				if(rule.getSegmentValueSetId().equals(segmentValueSetId)) {
					selectDetailsSql = selectDetailsSql+" AND segment_value "+( rule.getIncludeExcludeIndicator().equals("I") ? " BETWEEN " : "NOT BETWEEN ")+" ? "
							+ " AND "+" ? ";
					queryParams.add(rule.getSegmentValueLow());
					queryParams.add(rule.getSegmentValueHigh());
				} 
			}
		}
		
		// The parameter array is the value set id followed by a low and high pair for each
		// matching rule, in the order the rules came out of the set.
		rows = cpmHelper.getCubeDimensionQueryResults(financeCube, selectDetailsSql,queryParams.toArray());

		lowVals = rows.stream().map(row -> (String)row.get(SEGMENT_VALUE)).collect(Collectors.toList());
		
		return lowVals;
	}

}
