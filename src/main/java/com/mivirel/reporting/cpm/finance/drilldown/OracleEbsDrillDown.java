/*
 * Fetches journal-line and subledger drill-down rows from an EBS ledger database for finance
 * drill-down requests. Both public methods first collect the physical objects under the physical
 * model "EBS" of the domain "Orbit GLSense Drilldown", then wrap the data source tied to the given
 * connection in a new JDBC manager. The journal path adds a period-to-date or year-to-date filter
 * with positional placeholders to a stored base query. The subledger path adds IN clauses to the
 * stored query of the object named by each request. Failures of the caught exception types are
 * reported in the returned map under status, msg and records rather than thrown.
 */
package com.mivirel.reporting.cpm.finance.drilldown;

import com.mivirel.reporting.cpm.cube.impl.CubeJdbcDatasourceManager;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.FinanceDrillDownException;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.services.UserDataSourceManager;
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

/**
 * The Class OracleEbsDrillDown.
 */
@Component("EBSDRILLDOWN")
public class OracleEbsDrillDown implements IFinanceDrillDown {

    
    /** The Constant LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(OracleEbsDrillDown.class);

    
    /** The sql data source repository. */
    @Autowired
    private SqlDataSourceRepository sqlDataSourceRepository;

    
    /** The user data source manager. */
    @Autowired
    private UserDataSourceManager userDataSourceManager;

    
    /** The meta object repository. */
    @Autowired
    private MetaObjectRepository metaObjectRepository;

    
    /** The Constant PTD_JOURNAL_SUB_QUERY. */
    private static final String PTD_JOURNAL_SUB_QUERY = "AND EXISTS (\r\n" + "SELECT 1\r\n" + "FROM (\r\n"
    		+ "SELECT JE_HEADER_ID\r\n" + "FROM GL_JE_HEADERS GJH\r\n" + "WHERE 1 = 1\r\n" + "AND GJH.Ledger_id = ?\r\n"
    		+ "AND GJH.ACTUAL_FLAG = ?\r\n" + "AND GJH.Period_name = ?\r\n" + ") ilv\r\n"
    		+ "WHERE ilv.JE_HEADER_ID = GLJH.JE_HEADER_ID\r\n" + ")\r\n" + "AND GLJL.je_header_id = eventcodes.JE_HEADER_ID(+)\r\n"
    		+ "AND GLJL.je_line_num = eventcodes.je_line_num(+)\r\n" + "AND GLJB.ACTUAL_FLAG = ?\r\n"
    		+ "AND GLJL.CODE_COMBINATION_ID = ?\r\n" + "AND GLJL.LEDGER_ID = ?\r\n" + "AND GLJH.period_name = ?\r\n"
    		+ "ORDER BY AMOUNT\r\n";

    
    /** The Constant YTD_JOURNAL_SUB_QUERY. */
    private static final String YTD_JOURNAL_SUB_QUERY ="AND EXISTS ( SELECT 1\r\n" 
	    		+ "FROM ( SELECT JE_HEADER_ID\r\n"
	    		+ "FROM GL_JE_HEADERS GJH\r\n"
	    		+ "WHERE 1 = 1\r\n"
	    		+ "AND GJH.Ledger_id = ?\r\n"
	    		+ "AND GJH.ACTUAL_FLAG = ?\r\n"
	    		+ "AND EXISTS ( SELECT 1\r\n"
	    		+ "FROM GL_PERIOD_STATUSES gpsv\r\n"
	    		+ "WHERE gpsv.application_id = 101\r\n"
	    		+ "AND gpsv.set_of_books_id = ?\r\n"
	    		+ "AND gpsv.Period_year = ( SELECT period_year\r\n"
	    		+ "FROM GL_PERIOD_STATUSES\r\n"
	    		+ "WHERE application_id = 101\r\n"
	    		+ "AND set_of_books_id = ?\r\n"
	    		+ "AND period_name = ?\r\n"
	    		+ "AND rownum = 1)\r\n"
	    		+ "AND gpsv.period_num <= ( SELECT period_num\r\n"
	    		+ "FROM GL_PERIOD_STATUSES\r\n"
	    		+ "WHERE application_id = 101\r\n"
	    		+ "AND set_of_books_id = ?\r\n"
	    		+ "AND period_name = ?)\r\n"
	    		+ "AND GJH.Period_name = gpsv.period_name)\r\n"
	    		+ ") ilv\r\n"
	    		+ "WHERE ilv.JE_HEADER_ID = GLJH.JE_HEADER_ID)\r\n"
	    		+ "AND GLJL.je_header_id = eventcodes.JE_HEADER_ID(+)\r\n"
	    		+ "AND GLJL.je_line_num = eventcodes.je_line_num(+)\r\n"
	    		+ "AND GLJB.ACTUAL_FLAG = ?\r\n"
	    		+ "AND GLJL.CODE_COMBINATION_ID = ?\r\n"
	    		+ "AND GLJL.LEDGER_ID = ?\r\n"
	    		+ "ORDER BY AMOUNT\r\n";

    
    /** The Constant STATUS. */
    private static final String STATUS = "status";

    
    /** The Constant FAILED. */
    private static final String FAILED = "failed";

    
    /** The Constant MSG. */
    private static final String MSG = "msg";

    
    /** The Constant SUCCESS. */
    private static final String SUCCESS = "success";

    
    /** The Constant RECORDS. */
    private static final String RECORDS = "records";

    
    /** The Constant DEFAULT. */
    private static final String DEFAULT = "default";

    /**
     * Fetches the PTD or YTD journal drill down records for the given journal drill down requests.
     *
     * @param sourceDataConnection the data source connection
     * @param journalDrillDownDtoList the journal ids and ledger ids
     * @param cubeId the cube id
     * @return the map
     */
    @Override
    public Map<String, Object> processJournalDrillDown(final MetaObject sourceDataConnection,
		    final List<JournalDrillDownDto> journalDrillDownDtoList, Long cubeId) {
	    	
        // Filled with status, records and msg on success or on a caught exception; an exception of
        // any other type leaves the method without a result.
        final Map<String, Object> result = new HashMap();

        LOGGER.info("Begins fetching EBS journal drill down data.....");
        
        try {
            // Holds rows from every request in request order. A request whose balance type is
            // neither PTD nor YTD adds no rows.
            final List<Object> jrnDrillDownList = new ArrayList();
            List<Map<String, Object>> journalDDlist = null;

            // Throws FinanceDrillDownException when the domain, the EBS model or its objects are
            // missing, which the catch below turns into a failed result.
            List<INode> physicalObjects = getDomainPhysicalObjects();

	        final CubeJdbcDatasourceManager cubeDataSourceManager = getCubeDatasourceManager(sourceDataConnection);
	        
	        // Matches node text exactly; if several nodes match, only the first is used.
	        List<INode> journalDrillPhysicalModelList = physicalObjects.stream()
	                .filter(physicalObject -> ((Node) physicalObject).getText().equals("JOURNAL_DRILLDOWN_QUERY")).collect(Collectors.toList());

	        if(CollectionUtils.isEmpty(journalDrillPhysicalModelList)) {
	            throw new FinanceDrillDownException("Journal drilldown query is missing in the physical model EBS. Please check the "
		            + "domain Orbit GLSense Drilldown !!!");
		}
		        
		Node journalDrillDownNode = (Node) journalDrillPhysicalModelList.get(0);
		        
		LOGGER.info("Journal drilldown object {} with id {} found", journalDrillDownNode.getText(), journalDrillDownNode.getId());
		        
		MetaObject journalDrilldownMetaObject = metaObjectRepository.getOne(Long.valueOf(journalDrillDownNode.getId()));
		        
		Map<String, Object> metobjectProperties = journalDrilldownMetaObject.getProperties();
		        
		// The "stt" property holds the base SQL. Both suffixes begin with AND and use the aliases
		// GLJH, GLJL, GLJB and eventcodes, so the stored query must end inside a WHERE clause and
		// define those aliases.
		String journalDrilldownQuery = (String) metobjectProperties.get("stt");
		        
		// The PTD filter has seven placeholders: ledger, actual flag and period for the header
		// subquery, then actual flag, code combination, ledger and period for the outer query.
		String ptdJournalDrilldownQuery = journalDrilldownQuery + PTD_JOURNAL_SUB_QUERY;
	        
		// The YTD filter keeps headers whose period falls in the same period year as the given
		// period, with a period number up to that period's number. For example, if the given
		// period is number 3, headers in periods 1 to 3 of that year qualify. It has ten
		// placeholders.
		String ytdJournalDrilldownQuery = journalDrilldownQuery + YTD_JOURNAL_SUB_QUERY;

                LOGGER.info("PTD Journal drill down query : {}", ptdJournalDrilldownQuery);
                LOGGER.info("YTD Journal drill down query : {}", ytdJournalDrilldownQuery);
		        
                // Reassigned for each request; the PTD and YTD arrays differ in length and order.
                Object[] parameters = null;
                
                for(JournalDrillDownDto journalDrillDownDto : journalDrillDownDtoList) {
                    
                    // The comparison is exact and case-sensitive, so "ptd" matches neither branch.
                    if("PTD".equals(journalDrillDownDto.getBalanceType()))
                    {
                    	// The order must match the PTD placeholders exactly: the ledger id and
                    	// period name each appear twice, once for the header subquery and once for
                    	// the outer filter.
                    	parameters = new Object[] { journalDrillDownDto.getLedgerId(), journalDrillDownDto.getActualFlag(), journalDrillDownDto.getPeriodName(), 
                    																			journalDrillDownDto.getActualFlag(), 
                    																			journalDrillDownDto.getCodeCombinationId(), journalDrillDownDto.getLedgerId(), journalDrillDownDto.getPeriodName() };
        		// Runs one query per request. Rows come back sorted by AMOUNT within that request
        		// only, and are then appended after the rows of earlier requests.
        		journalDDlist = getJournallDrillDownData(parameters, cubeDataSourceManager, ptdJournalDrilldownQuery);
        		jrnDrillDownList.addAll(journalDDlist);
                    }
                    else if ("YTD".equals(journalDrillDownDto.getBalanceType()))
                    {
                    	// The ledger id also fills the three set_of_books_id placeholders of the
                    	// period-status subqueries. The ten values line up as ledger, flag,
                    	// ledger, ledger, period, ledger, period, flag, code combination, ledger.
                    	parameters = new Object[]{journalDrillDownDto.getLedgerId(), journalDrillDownDto.getActualFlag(), journalDrillDownDto.getLedgerId(), journalDrillDownDto.getLedgerId(), 
                    													journalDrillDownDto.getPeriodName(), journalDrillDownDto.getLedgerId(), journalDrillDownDto.getPeriodName(),
                    													journalDrillDownDto.getActualFlag(), 
                    													journalDrillDownDto.getCodeCombinationId(), journalDrillDownDto.getLedgerId()};
        		journalDDlist = getJournallDrillDownData(parameters, cubeDataSourceManager, ytdJournalDrilldownQuery);
        		jrnDrillDownList.addAll(journalDDlist);
                    }
                }

                LOGGER.info("journal query records count : {}", jrnDrillDownList.size());

                // Reached only when every request has run; a caught failure in any request
                // discards the rows already gathered.
                result.put(STATUS, SUCCESS);
                result.put(RECORDS, jrnDrillDownList);
                result.put(MSG, DEFAULT);

        } catch (FinanceDrillDownException | OrbitConnectionPoolCreationException | CubeDataSourceManagerException e) {
            // On failure records holds the string "default" rather than a list, so callers must
            // check status before treating records as rows.
            result.put(STATUS, FAILED);
            result.put(MSG, e.getMessage());
            result.put(RECORDS, DEFAULT);
        }

        LOGGER.info("Ends fetching EBS journal drill down details !!!!!");

        return result;
    }

    /**
     * Gets the subledger drill down.
     *
     * @param sourceDataConnection the source data connection
     * @param subLedgerDownDtoList the sub ledger down dto list
     * @param cubeId the cube id
     * @return the subledger drill down
     */
    @Override
	public Map<String, Object> processSubLedgerDrillDown(final MetaObject sourceDataConnection,
			final List<SubLedgerDrillDownDto> subLedgerDownDtoList, Long cubeId) {

		final Map<String, Object> result = new HashMap();

		LOGGER.info("Begins fetching EBS subledger drill down data.....");

		try {

            // The domain lookup is done once and shared by all requests in the list.
            List<INode> physicalObjects = getDomainPhysicalObjects();

	        final CubeJdbcDatasourceManager cubeDataSourceManager = getCubeDatasourceManager(sourceDataConnection);

	        List<Object> subLedgerDDlist = new ArrayList();

		        
			// With an empty request list the loop never runs and the returned map stays empty,
			// with no status key.
			for (SubLedgerDrillDownDto subLedgerDownDto : subLedgerDownDtoList) {

                List<INode> subledgerObject = physicalObjects
                    .stream()
                        .filter(physicalObject -> ((Node) physicalObject).getText().equals(subLedgerDownDto.getSubledgerViewName()))
                                .collect(Collectors.toList());

	            // Returns at once with status failed and null records. Rows gathered for earlier
	            // requests are dropped, because subLedgerDDlist is never put into the result on
	            // this path.
	            if(CollectionUtils.isEmpty(subledgerObject)) {
	                result.put(STATUS, FAILED);
	                result.put(MSG, "Drilldonw object "+subLedgerDownDto.getSubledgerViewName()+" is missing in the physical model EBS. "
	                    + "Please check the domain Orbit GLSense Drilldown !!!");
	                result.put(RECORDS, null);
	                return result;
	            }

		        Node subledgerNode = (Node) subledgerObject.get(0);
		        
		        LOGGER.info("Subledger object {} with id {} found", subledgerNode.getText(), subledgerNode.getId());
		        
		        // Long.valueOf throws NumberFormatException for a non-numeric node id, which this
		        // method catches.
		        MetaObject subledgerMetaObject = metaObjectRepository.getOne(Long.valueOf(subledgerNode.getId()));
		        
		        Map<String, Object> properties = subledgerMetaObject.getProperties();
		        
		        String subledgerQuery = (String) properties.get("stt");
		        
		        // The header id takes one fixed placeholder and the %s takes the line-number
		        // placeholders. For example, line numbers [1, 2, 5] give "JE_LINE_NUM IN ( ?,?,?)"
		        // and the parameters [headerId, 1, 2, 5].
		        String inClauseSuffix = " AND JE_HEADER_ID IN ( ? ) AND JE_LINE_NUM IN ( %s)";
		        
		        // One placeholder per journal line number
		        String inClauseParams = String.join(",", Collections.nCopies(subLedgerDownDto.getJounalLineNumberList().size(), "?"));
		        
		        // Only the appended suffix is used as a format string, so any percent sign in
		        // the stored query is kept as it is.
		        subledgerQuery = subledgerQuery + String.format(inClauseSuffix, inClauseParams);
		        
		        LOGGER.debug("subledger query : {}", subledgerQuery);
		        
		        String journalHeaderId = subLedgerDownDto.getJournalHeaderId();
		        
		        LOGGER.info("journalHeader ids : {}", journalHeaderId);
		        
		        // The cast makes SLF4J treat the array as one argument rather than spreading it as
		        // varargs, so the whole list fills the single {}.
		        LOGGER.info("journal Line Numbers {}", (Object) subLedgerDownDto.getJounalLineNumberList().toArray());
		        
		        List<Object> parameters = new ArrayList<>();
		        
		        // The header id must come first and the line numbers follow in list order,
		        // matching the placeholder order built above.
		        parameters.add(journalHeaderId);
		        parameters.addAll(subLedgerDownDto.getJounalLineNumberList());
		        
		        List<Map<String, Object>> sublLedgerDD = cubeDataSourceManager.executeQuery(subledgerQuery, parameters.toArray());
		        
		        // Sets null column values to a single space in the returned row maps. The
		        // collected map is thrown away, and the collect call only drives the stream. Nulls
		        // are replaced before toMap runs, so toMap never receives a null value.
		        for(Map<String, Object> colMap : sublLedgerDD) {
			            colMap.entrySet().stream().map(entry -> {if(entry.getValue() == null) entry.setValue(" "); return entry;})
			                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
		            }
		        
		        subLedgerDDlist.addAll(sublLedgerDD);

		        // The logged count is cumulative across requests so far, not the rows of this
		        // request alone.
		        LOGGER.info("subledger query records count : {}", subLedgerDDlist.size());

		        // Rewritten on each pass, so the final success reflects all requests that
		        // completed before the loop ended.
		        result.put(STATUS, SUCCESS);
		        result.put(RECORDS, subLedgerDDlist);
		        result.put(MSG, DEFAULT);
			}

	        } catch (NumberFormatException | CubeDataSourceManagerException | OrbitConnectionPoolCreationException | FinanceDrillDownException e) {
		        // Unlike the journal path, records is null here; rows gathered for earlier
		        // requests are dropped.
		        result.put(STATUS, FAILED);
		        result.put(MSG, e.getMessage());
		        result.put(RECORDS, null);
	        }

			LOGGER.info("Ends fetching EBS subledger drill down details !!!!!");

			return result;
	}

    /**
     * Runs the query with positional parameters and returns the same list it received, with nulls
     * blanked in each row map.
     */
    private List<Map<String, Object >> getJournallDrillDownData(Object[] parameters, CubeJdbcDatasourceManager cubeDataSourceManager, String query) throws CubeDataSourceManagerException {
    	
    	List<Map<String, Object >> journalDDlist = null;
    	journalDDlist = cubeDataSourceManager.executeQuery(query, parameters);
    	// Replace null column values with a blank in place
    	for(Map<String, Object> colMap : journalDDlist) {
    		// Only the entry side effect matters; the new map built by collect is discarded, and
    		// each row stays the map returned by executeQuery.
    		colMap.entrySet().stream().map(entry -> {if(entry.getValue() == null) entry.setValue(" "); return entry;})
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    	}
		return journalDDlist;
    }
    
    /**
     * Walks three levels: domains by exact name, then the domain's first child model, then that
     * model's child objects. Any missing level raises FinanceDrillDownException with a message
     * naming it.
     */
    private List<INode> getDomainPhysicalObjects() throws FinanceDrillDownException {
        List<Class> classTypes = new ArrayList();

        classTypes.add(Domain.class);

        List<MetaObjectDTO> domains = metaObjectRepository.findAllDomains(classTypes);

        List<MetaObjectDTO> glSenseDomains = domains.stream()
            .filter(metaObjectDto -> metaObjectDto.getName().equals("Orbit GLSense Drilldown"))
                    .collect(Collectors.toList());

        if(CollectionUtils.isEmpty(glSenseDomains)) {
            throw new FinanceDrillDownException("Domain Orbit GLSense Drilldown is missing !!!");
        }

        LOGGER.info("Orbit GLSense Drilldown domain count : {}", glSenseDomains.size());

        // If several domains share the name, only the first one returned is used; the count is
        // logged above.
        MetaObjectDTO glSenseDomain = glSenseDomains.get(0);

        List<INode> physicalModels = metaObjectRepository.getNodeChildren(glSenseDomain.getId(), 2);

        if(CollectionUtils.isEmpty(physicalModels)) {
            throw new FinanceDrillDownException("Physical models are missing in the domain. "
                + "Please check the domain Orbit GLSense Drilldown !!!");
        }

        // Only the first child is checked, so an EBS model that is not first in the returned list
        // is treated as missing.
        Node physicalModelNode = (Node) physicalModels.get(0);

        if(!physicalModelNode.getText().equals("EBS")) {
            throw new FinanceDrillDownException("Physical models EBS is missing in the domain. "
                + "Please check the domain Orbit GLSense Drilldown !!!");
        }

        LOGGER.info("Physical model EBS found in the domain Orbit GLSense Drilldown");

        // Long.valueOf on the node id can throw NumberFormatException, which the journal path does
        // not catch.
        final List<INode> physicalObjects = metaObjectRepository.getNodeChildren(Long.valueOf(physicalModelNode.getId()), null);

        if(CollectionUtils.isEmpty(physicalObjects)) {
            throw new FinanceDrillDownException("Drilldonw objects are missing in the physical model EBS. Please check the domain Orbit GLSense Drilldown !!!");
        }

        return physicalObjects;
    }

    /**
     * Builds a new manager on each call, so each public method call gets its own, based on the
     * SqlDataSource that has the connection's id.
     */
    private CubeJdbcDatasourceManager getCubeDatasourceManager(final MetaObject sourceConnection)
            throws OrbitConnectionPoolCreationException {

        final SqlDataSource ebsDataSource = sqlDataSourceRepository.getOne(sourceConnection.getId());

        final DataSource ds = userDataSourceManager.getDataSource(ebsDataSource);

        return new CubeJdbcDatasourceManager(ds);
    }
}
