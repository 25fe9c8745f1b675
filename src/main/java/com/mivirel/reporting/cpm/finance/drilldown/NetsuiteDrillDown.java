/*
 * Fetches drill-down detail rows from a NetSuite source database for finance cube cells: journal
 * lines for a code combination and period, and sub-ledger transaction lines for a journal header.
 * Both entry points read their base SQL from a metadata tree, going from the domain to the
 * NETSUITE physical model to a named drill-down object and its stt property. They then append
 * filter clauses and bind parameters for each request item, run each query through a
 * CubeJdbcDatasourceManager on the source DataSource, and concatenate all rows. Results come back
 * as a map with status, msg and records keys, and the caught exceptions become a failed status
 * carrying the exception message.
 */
package com.mivirel.reporting.cpm.finance.drilldown;

import com.mivirel.reporting.cpm.cube.impl.CubeJdbcDatasourceManager;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.enums.CubeDimensionEnum;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDataException;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.cpm.repository.FinanceCubeRepository;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("NETSUITEDRILLDOWN")
public class NetsuiteDrillDown implements IFinanceDrillDown {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetsuiteDrillDown.class);

    /**
     * TNAME is a literal placeholder that processJournalDrillDown replaces with the cube's
     * code-combination table name before the query is run; the single ? is bound to the ccid.
     */
    public static final String SEGMENTS_QUERY =
            "SELECT segment1, segment2, segment3, segment4, segment5 from TNAME WHERE ccid =?";
    /**
     * Run against the source database to turn a SEGMENT5 account number into the account_id used
     * in the journal filter.
     */
    public static final String ACCOUNTID_QUERY = "select account_id from accounts where accountnumber=?";
    /**
     * Text of the physical-object node whose stt property holds the journal base query.
     */
    public static final String JOURNAL_DD_OBJECT_NAME = "JOURNAL_DRILLDOWN";
    /**
     * Text of the physical-object node whose stt property holds the sub-ledger base query.
     */
    public static final String SUBLEDGER_DD_OBJECT_NAME = "SUBLEDGER_DRILLDOWN";
    @Autowired
    private SqlDataSourceRepository sqlDataSourceRepository;
    @Autowired
    private UserDataSourceManager userDataSourceManager;
    @Autowired
    private FinanceCubeRepository financeCubeRepository;
    @Autowired
    private CpmHelper cpmHelper;
    @Autowired
    private MetaObjectRepository metaObjectRepository;

    /**
     * Keys and values of the result map returned by both drill-down methods.
     */
    static final String SUCCESS = "success";
    static final String FAILED = "failed";
    static final String RECORDS = "records";
    static final String DEFAULT = "default";
    static final String STATUS = "status";
    static final String MSG = "msg";
    /**
     * Column keys read from each code-combination row; SEGMENT1 to SEGMENT4 become the subsidiary,
     * class, location and department filters, in that order.
     */
    static final String SEGMENT1 = "SEGMENT1";
    static final String SEGMENT2 = "SEGMENT2";
    static final String SEGMENT3 = "SEGMENT3";
    static final String SEGMENT4 = "SEGMENT4";

    /**
     * This function gets the journal details from the netsuite
     *
     * @param sourceDataConnection
     * @param journalDrillDownDtoList
     * @param cubeId
     * @return
     */
    @Override
    public Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection,
                                                       List<JournalDrillDownDto> journalDrillDownDtoList, Long cubeId) {
        // The result map keeps RECORDS as null when the connection test fails, but as the string
        // DEFAULT when an exception is caught.
        Map<String, Object> result = new HashMap<>();
        LOGGER.info("Begins fetching Netsuite transactions data.....");
        try {
            List<INode> physicalObjects = getPhysicalObjects();

            FinanceCube financeCube = financeCubeRepository.getOne(cubeId);
            SqlDataSource netsuiteDataSource = sqlDataSourceRepository.getOne(sourceDataConnection.getId());

            // Test the datasource connect
            boolean isValidConnection = false;

            // The connection is tested before any query; a failed test returns early without
            // throwing.
            isValidConnection = userDataSourceManager.testConnection(netsuiteDataSource);
            if (!isValidConnection) {
                result.put(STATUS, FAILED);
                result.put(MSG, "Source Datasource connection is not valid !!!!!!");
                result.put(RECORDS, null);
                return result;
            }
            LOGGER.info("Source data connection is valid !!!");

            DataSource ds = userDataSourceManager.getDataSource(netsuiteDataSource);
            CubeJdbcDatasourceManager cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);


            String segmentQuery = SEGMENTS_QUERY;
            // The cube must carry a cubeDimensions map of strings with a CODECOMBINATIONS entry,
            // since its value names the table substituted into SEGMENTS_QUERY.
            Map<String, String> cubeDimensionsMap = (Map<String, String>) financeCube.getProperty("cubeDimensions");
            String tableName = cubeDimensionsMap.get(CubeDimensionEnum.CODECOMBINATIONS.name());
            LOGGER.info("Dimension Code combination table name : {}", tableName);
            segmentQuery = segmentQuery.replace("TNAME", tableName);
            LOGGER.info("Segments query : {}", segmentQuery);

            List<Object> jrnDrillDownList = new ArrayList<>();
            List<Map<String, Object>> journalDDlist = null;


            // Base statement for the journal drill-down, read once and shared by every DTO in the
            // list.
            String query = getPhysicalObjectQuery(physicalObjects, JOURNAL_DD_OBJECT_NAME);

            // append JOURNAL_DRILL_DOWN Query with period query based on PTD and YTD
            if ("PTD".equals(journalDrillDownDtoList.get(0).getBalanceType())) {
                // The period clause is chosen from the first DTO's balance type only, while
                // parameters are added per DTO below. PTD adds one placeholder for the period
                // name.
                query = query + "  AND period.name=? ";
            } else if ("YTD".equals(journalDrillDownDtoList.get(0).getBalanceType())) {
                // YTD adds two placeholders, both bound to the same period name. Lines match when
                // their period name belongs to an accounting period in the same year whose
                // parent_id is below the selected period's accounting_period_id.
                query = query + "  AND EXISTS( select name from accounting_periods where parent_id< ( select accounting_period_id from " +
                        "accounting_periods where name = ?)\r\n" +
                        "and year_id = (select year_id from accounting_periods where name = ?) and name = period.name )";
            }

            // executing journal drill down dto list one by one
            for (JournalDrillDownDto journalDrillDownDto : journalDrillDownDtoList) {
                // A fresh builder for each DTO keeps one item's segment filters out of the next
                // item's query.
                StringBuilder journalDrillQuery = new StringBuilder(query);
                Long ccid = journalDrillDownDto.getCodeCombinationId();


                // Parameters must be added in the same order as the placeholders appended to the
                // query: period first, then the segment filters, then the account.
                List<Object> parameterList = new ArrayList<>();
                if ("PTD".equals(journalDrillDownDto.getBalanceType())) {
                    parameterList.add(journalDrillDownDto.getPeriodName());
                } else if ("YTD".equals(journalDrillDownDto.getBalanceType())) {
                    parameterList.add(journalDrillDownDto.getPeriodName());
                    parameterList.add(journalDrillDownDto.getPeriodName());
                }

                LOGGER.info("ccid : {}", ccid);
//              results from cube query
                List<Map<String, Object>> rows = cpmHelper.getCubeDimensionQueryResults(financeCube, segmentQuery, ccid);
                // Worked case: a PTD item whose row has SEGMENT1=1, an empty SEGMENT3 and SEGMENT5
                // "4000" gets subsidiary_id and account_id clauses, with parameters [period, 1, id
                // looked up for 4000].
                for (Map<String, Object> row : rows) {
                    // Null and empty-string segments are skipped, so they add neither a clause nor
                    // a parameter.
                    if (row.get(SEGMENT1) != null && !"".equals(row.get(SEGMENT1))) {
                        journalDrillQuery.append(" AND line.subsidiary_id = ?");
                        parameterList.add(row.get(SEGMENT1));
                    }
                    if (row.get(SEGMENT2) != null && !"".equals(row.get(SEGMENT2))) {
                        journalDrillQuery.append(" AND line.class_id = ?");
                        parameterList.add(row.get(SEGMENT2));
                    }
                    if (row.get(SEGMENT3) != null && !"".equals(row.get(SEGMENT3))) {
                        journalDrillQuery.append(" AND line.location_id = ?");
                        parameterList.add(row.get(SEGMENT3));
                    }
                    if (row.get(SEGMENT4) != null && !"".equals(row.get(SEGMENT4))) {
                        journalDrillQuery.append(" AND line.department_id = ?");
                        parameterList.add(row.get(SEGMENT4));
                    }

                    // A blank or whitespace-only account number adds no account filter.
                    final String accountNumber = (String) row.get("SEGMENT5");
                    if (accountNumber != null && accountNumber.trim().length() > 0) {
                        journalDrillQuery.append(" AND line.account_id = ?");
                        // Getting account id from accounts  based on accountnumber
                        List<Map<String, Object>> accountRow = cubeDataSourceManager.executeQuery(ACCOUNTID_QUERY, accountNumber);
                        if (CollectionUtils.isEmpty(accountRow)) {
                            // A missing account aborts the whole request; the catch below turns it
                            // into a failed status, and rows already gathered for earlier items
                            // are not returned.
                            throw new FinanceDrillDownException("Account number " + accountNumber + " is missing in the source accounts !!!");
                        }
                        // Only the first matching account row is used.
                        Object accountId = accountRow.get(0).get("ACCOUNT_ID");
                        parameterList.add(accountId);
                    }

                }
                // The ordering clause goes last, after all AND filters.
                journalDrillQuery.append("  order by transaction_date ");
                LOGGER.debug("PTD Journal drill down query : {}", journalDrillQuery);

                // DataBase call for journal drill down data
                journalDDlist = getJournallDrillDownData(parameterList.toArray(), cubeDataSourceManager,
                        journalDrillQuery.toString());
                // adding journal drilldown records
                jrnDrillDownList.addAll(journalDDlist);
            }

            LOGGER.info("journal query records count : {}", jrnDrillDownList.size());
            result.put(STATUS, SUCCESS);
            result.put(RECORDS, jrnDrillDownList);
            result.put(MSG, DEFAULT);
        } catch (DataSourceConnectionFailedException | OrbitConnectionPoolCreationException |
                CubeDataSourceManagerException | FinanceCubeDataException | FinanceDrillDownException e) {
            // Any of these exceptions, from any item, replaces the whole result with a failed
            // status and the exception's message.
            result.put(STATUS, FAILED);
            result.put(MSG, e.getMessage());
            result.put(RECORDS, DEFAULT);
        }

        LOGGER.info("Ends fetching Netsuite journal drill down details !!!!!");
        return result;
    }

    /**
     * This function gets the transaction details from the netsuite
     *
     * @param sourceDataConnection
     * @param subLedgerDownDtoList
     * @param cubeId
     * @return
     */
    @Override
    public Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection,
                                                         List<SubLedgerDrillDownDto> subLedgerDownDtoList, Long cubeId) {

        // Unlike the journal path, no connection test is run here, and records stay empty if the
        // DTO list is empty.
        Map<String, Object> result = new HashMap<>();
        List<Object> subLedgerDrillDownList = new ArrayList<>();
        List<Map<String, Object>> ddList = null;
        LOGGER.info("Begins fetching Netsuite transction details data.....");

        try {
            List<INode> physicalObjects = null;
            String subledgerQuery = null;
            physicalObjects = getPhysicalObjects();

            subledgerQuery = getPhysicalObjectQuery(physicalObjects, SUBLEDGER_DD_OBJECT_NAME);

            // The %s is filled in by String.format for each item; only this suffix is formatted, so
            // a % in the stored statement is kept as it is. The parameters bind in this
            // order: view name for period.name, header id for transaction_number, then the line
            // numbers.
            String inClauseSuffix = " AND period.name =? AND header.transaction_number= ? " +
                    " AND line.transaction_line_id IN (%s) ";

            SqlDataSource netsuiteDataSource = sqlDataSourceRepository.getOne(sourceDataConnection.getId());
            DataSource ds = userDataSourceManager.getDataSource(netsuiteDataSource);
            CubeJdbcDatasourceManager cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);

            for (SubLedgerDrillDownDto subledgerDrillDownDto : subLedgerDownDtoList) {

                // building the inclause paramters
                String inClauseParams = String.join(",", Collections.nCopies(subledgerDrillDownDto.getJounalLineNumberList().size(), "?"));
                // building the subledger query  with inclause paramters
                String formattedQuery = subledgerQuery + String.format(inClauseSuffix, inClauseParams);

                List<Object> parameterList = new ArrayList<>();
                parameterList.add(subledgerDrillDownDto.getSubledgerViewName());
                parameterList.add(subledgerDrillDownDto.getJournalHeaderId());
                parameterList.addAll(subledgerDrillDownDto.getJounalLineNumberList());

                // DataBase call for transaction drill down data
                ddList = getJournallDrillDownData(parameterList.toArray(), cubeDataSourceManager, formattedQuery);

                // setting the transaction drill down data
                subLedgerDrillDownList.addAll(ddList);
            }

            LOGGER.info("transaction details records count : {}", subLedgerDrillDownList.size());
            result.put(STATUS, SUCCESS);
            result.put(RECORDS, subLedgerDrillDownList);
            result.put(MSG, DEFAULT);
        } catch (OrbitConnectionPoolCreationException | CubeDataSourceManagerException | FinanceDrillDownException e) {
            result.put(STATUS, FAILED);
            result.put(MSG, e.getMessage());
            result.put(RECORDS, DEFAULT);
        }
        LOGGER.info("Ends fetching Netsuite transaction details !!!!!");

        return result;
    }

    /**
     * This method gets the journal drill down Data
     *
     * @param parameterList
     * @param cubeDataSourceManager
     * @param journalDrillQuery
     * @return
     * @throws CubeDataSourceManagerException
     */
    private List<Map<String, Object>> getJournallDrillDownData(Object[] parameterList,
                                                               CubeJdbcDatasourceManager cubeDataSourceManager, String
                                                                       journalDrillQuery) throws CubeDataSourceManagerException {
        // Shared by both drill-down paths; the parameter array must match the query's placeholders
        // in count and order.
        List<Map<String, Object>> journalDDlist;
        journalDDlist = cubeDataSourceManager.executeQuery(journalDrillQuery, parameterList);
        for (Map<String, Object> colMap : journalDDlist) {
            // Each null column value is set to a single space through entry.setValue. The
            // collected map is not kept, so the change reaches callers only through the row map's
            // own entries.
            colMap.entrySet().stream().map(entry -> {
                if (entry.getValue() == null) {
                    entry.setValue(" ");
                }
                return entry;
            }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
        return journalDDlist;
    }

    /**
     * This method gets the drill down physical objects
     *
     * @return
     * @throws FinanceDrillDownException
     */
    private List<INode> getPhysicalObjects() throws FinanceDrillDownException {

        // Asks the repository for all Domain meta objects, then keeps those named
        // ORBIT_GLSENSE_NETSUITE_DD.
        List<Class> classTypes = new ArrayList<>();
        classTypes.add(Domain.class);
        List<MetaObjectDTO> domains = metaObjectRepository.findAllDomains(classTypes);
        List<MetaObjectDTO> glSenseDomains = domains.stream()
                .filter(metaObjectDto -> metaObjectDto.getName().equals("ORBIT_GLSENSE_NETSUITE_DD")).collect(Collectors.toList());

        // Each missing level of the domain tree throws FinanceDrillDownException, which the
        // callers report as a failed status.
        if (CollectionUtils.isEmpty(glSenseDomains)) {
            throw new FinanceDrillDownException("Domain ORBIT_GLSENSE_NETSUITE_DD is missing !!!");
        } else {
            LOGGER.info("Found the domain ORBIT_GLSENSE_NETSUITE_DD");
        }
        LOGGER.info("Orbit GLSense Drilldown domain count : {}", glSenseDomains.size());

        // getting the orbit glsense drill down domain
        MetaObjectDTO glSenseDomain = glSenseDomains.get(0);
        // If several domains share the name, only the first is used. Of its children, only the
        // first is checked, and its text must be exactly NETSUITE.
        List<INode> physicalModels = metaObjectRepository.getNodeChildren(glSenseDomain.getId(), 2);
        if (CollectionUtils.isEmpty(physicalModels)) {
            throw new FinanceDrillDownException("Physical models are missing in the domain. Please check the domain " +
                    "ORBIT_GLSENSE_NETSUITE_DD with physical object NETSUITE !!!");
        }
        Node physicalModelNode = (Node) physicalModels.get(0);
        if (!physicalModelNode.getText().equals("NETSUITE")) {
            throw new FinanceDrillDownException("Physical models NETSUITE is missing in the domain. Please check the domain ORBIT_GLSENSE_NETSUITE_DD !!!");
        }
        LOGGER.info("Physical model NETSUITE found in the domain Orbit GLSense Drilldown");

        // Children of the NETSUITE model are the drill-down objects searched by name in
        // getPhysicalObjectQuery.
        List<INode> physicalObjects = metaObjectRepository.getNodeChildren(Long.valueOf(physicalModelNode.getId()),
                null);
        if (CollectionUtils.isEmpty(physicalObjects)) {
            throw new FinanceDrillDownException("Drilldonw objects are missing in the physical model NETSUITE. Please check the domain ORBIT_GLSENSE_NETSUITE_DD !!!");
        }

        return physicalObjects;
    }

    /**
     * Finds the first physical object whose node text equals the given name exactly, loads its
     * MetaObject by node id, and returns its stt property as the base SQL. The result is null if
     * that property is absent.
     */
    private String getPhysicalObjectQuery(List<INode> physicalObjects, String physicalObjectName)
            throws FinanceDrillDownException {

        // getting the ptd journal drill down physical object
        List<INode> journalObject = physicalObjects.stream()
                .filter(physicalObject -> ((Node) physicalObject).getText().equals(physicalObjectName))
                .collect(Collectors.toList());
        // A name with no matching node throws rather than returning an empty query.
        if (CollectionUtils.isEmpty(journalObject)) {
            throw new FinanceDrillDownException("DrillDownObject " + physicalObjectName + " is missing in the physical model NETSUITE."
                    + "  Please check the domain ORBIT_GLSENSE_NETSUITE_DD !!!");
        }
        Node ptdJournalNode = (Node) journalObject.get(0);
        LOGGER.info("Journal Drilldown object {} with id {} found", ptdJournalNode.getText(), ptdJournalNode.getId());

        //        getting the ptd journal drill down query
        MetaObject ptdJournalMetaObject = metaObjectRepository.getOne(Long.valueOf(ptdJournalNode.getId()));
        Map<String, Object> properties = ptdJournalMetaObject.getProperties();

        return (String) properties.get("stt");
    }

}
