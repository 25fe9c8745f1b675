/*
 * Runs a query against a Fusion BI report service and turns the report's CSV output back into rows
 * by running a TEXTTABLE query over that CSV on the given JDBC connection. getResults needs a
 * "sqlNode" entry in extraParams. It uses that node's data source key to load the Fusion
 * credentials and endpoints, then sends the SQL text Base64-encoded as the report's "query"
 * parameter. The CSV that comes back is bound as the single parameter of the query built by
 * getTeiidQuery. The rows are then either pushed to the callback handler or wrapped in an
 * OrbitQueryResult. The connection, statement and result set are closed before returning.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.dataset.nodes.SqlNode;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceType;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.integration.fusion.model.FusionUser;
import com.mivirel.reporting.integration.fusion.model.Report;
import com.mivirel.reporting.integration.fusion.service.BIReportService;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.metadata.query.model.Selection;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup a new instance, which matters because getResults keeps the
 * current query in the inherited query field.
 */
@Component("fusion_query")
@Scope("prototype")
public class FusionQueryExecutor extends DefaultQueryExecutor {
	private static final Logger logger = LoggerFactory.getLogger(FusionQueryExecutor.class);

	@Autowired
	private BIReportService biReportService;

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Override
	public OrbitQueryResult getResults(MappedQuery mappedQuery, Connection sqlConnection, Map<String, Object> extraParams, ResultSetCallbackHandler rch) throws OrbitMetadataException, OrbitQueryExecutionException {
		super.setQueryGenerator(this.iSqlQueryGenerator);
		String finalQuery = null;
		OrbitQueryResult result = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		// A null map, an empty map or a map without "sqlNode" all throw here, before the try, so
		// the exception is not wrapped and the finally block does not close the connection.
		if(extraParams == null || extraParams.size() == 0 || extraParams.containsKey("sqlNode") == false) {
			logger.debug("Missing SqlNode extra parameter for the fusion query executor");
			throw new RuntimeException("Missing SqlNode extra parameter for the fusion query executor");
		}
		try {
			//Convert the query to Teiid compatible text table query using fusion bi report
			this.query = mappedQuery.getQuery();
			SqlNode sqlNode = (SqlNode) extraParams.get("sqlNode");
			String teiidQuery = this.getTeiidQuery(sqlNode, mappedQuery.getSelections());
			// finalQuery carries both texts, separated by blank lines, into the result and into
			// any wrapped exception; if getTeiidQuery throws, the exception carries null.
			finalQuery = query + "\n\n\n" + teiidQuery;

			if(super.getDoQueryLog() == true){
				logger.debug("SQL Query");
				logger.debug("-----------------------------------------------");
				logger.debug("");
				logger.debug(query);

				logger.debug("TEIID Query");
				logger.debug("-----------------------------------------------");
				logger.debug("");
				logger.debug(teiidQuery);
			}
			// Timing starts before the remote report call, so the elapsed time includes the BI
			// call and the CSV transfer, not just the local parse.
			long startTime = System.nanoTime();

			//Pass the plain SQL Query to the fusion Bi report to get the data in CSV format
			CloudDataSource fusionDataSource = (CloudDataSource) metaObjectRepository.findByObjectKey(sqlNode.getDataSourceKey());
			// The key must resolve to a CloudDataSource of type FUSION; otherwise the
			// RuntimeException is wrapped by the catch below as an OrbitQueryExecutionException.
			if(fusionDataSource == null || fusionDataSource.getDataSourceType() != CloudDataSourceType.FUSION) {
				throw new RuntimeException("Invalid fusion datasource");
			}
			FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig) fusionDataSource.getCloudDataSourceConfig();
			FusionUser fUser = new FusionUser(fusionCloudDataSourceConfig.getFusionUserName(), fusionCloudDataSourceConfig.getFusionPassword(), fusionCloudDataSourceConfig.getFusionUrl());
			fUser.setReportServiceEndpoint(fusionCloudDataSourceConfig.getReportServiceEndpoint());
			fUser.setScheduleServiceEndpoint(fusionCloudDataSourceConfig.getScheduleServiceEndpoint());

			Report fReport = new Report();
			fReport.setReportAbsolutePath("/Custom/OrbitQueryService/OrbitQueryReport.xdo");

			//Encode the query as Base64 for the report's query parameter
			String sqlQuery = Base64.getEncoder().encodeToString(query.getBytes(StandardCharsets.UTF_8));
			logger.debug("sqlQuery=>{}", sqlQuery);
			Map<String, String> params = new HashMap<String, String>();
			params.put("query", sqlQuery);

			String csvString = biReportService.getReportData(fUser, fReport, params);
			logger.debug("Fusion BI report returned CSV string. Total length=>{}", csvString != null ? csvString.length() : 0);

			//Convert fusion response CSV to TEIID TEXT TABLE format and execute the query on csv using TEIID
			if(super.isForwardOnly()) {
				// A scrollable result set is needed when not forward-only, because the callback
				// path calls rs.last() to count rows.
				pstmt = sqlConnection.prepareStatement(
						teiidQuery, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			}else {
				pstmt = sqlConnection.prepareStatement(
						teiidQuery, ResultSet.TYPE_SCROLL_INSENSITIVE, 
						ResultSet.CONCUR_READ_ONLY);
			}
			super.setStatementLimitations(pstmt);
			logger.debug("Query config parameters");
			logger.debug("--------------------------------");
			logger.debug("Query Timeout=>" + super.getQueryTimeout());
			logger.debug("Max Rows=>" + pstmt.getMaxRows());
			logger.debug("Fetch size=>" + super.getFetchSize());
			logger.debug("Start Row=>" + super.getStartRow());
			logger.debug("Query execution started.");


			// The CSV fills the only ? marker, the TEXTTABLE source; the length given is the
			// character count of the string.
			pstmt.setCharacterStream(1, new StringReader(csvString), csvString.length());
			rs = pstmt.executeQuery();

			// dateMode is true only when inputs has "mode" equal to "default"; it is passed to
			// OrbitQueryResult only on the path without a callback.
			boolean dateMode = false;
			if(super.inputs != null && super.inputs.containsKey("mode")) {
				if("default".equals((String)super.inputs.get("mode")))
					dateMode = true;
			}
			long endTime = System.nanoTime();
			long elapsedTimeInMillis = TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);
			// With a callback, processResult consumes the rows; on a scrollable set, rs.last()
			// makes rs.getRow() the row count (25 rows give 25). The elapsed time is measured
			// again so that it includes processing.
			if(rch != null){
				super.processResult(rs, rch);
				if(super.isForwardOnly() == false){
					rs.last();
				}
				endTime = System.nanoTime();
				elapsedTimeInMillis = TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);
				result = new OrbitQueryResult(finalQuery, Long.valueOf(elapsedTimeInMillis), rs.getRow());
			}else{
				//Create the resultset based on configured maxrecords and startIndex
				logger.info("Query executed successfully. Execution time=>{}(ms)", elapsedTimeInMillis);
				// Without a callback, the result is built from the live result set, using the
				// configured start row and max rows.
				result = new OrbitQueryResult(rs, super.getStartRow().intValue(), super.getMaxRows().intValue(), finalQuery, Long.valueOf(elapsedTimeInMillis), dateMode);
			}
			return result;

		} catch (SQLTimeoutException timeoutException) {
			throw new OrbitQueryExecutionException("Query timeout(" + super.getQueryTimeout() + ") exceeds", finalQuery);
		} catch (Exception  qee) {
			throw new OrbitQueryExecutionException(qee, finalQuery);
		}finally {
			// The caller's connection is closed here on every path that reaches the try, so it
			// cannot be reused after this call.
			DbUtils.closeQuietly(sqlConnection, pstmt, rs);
		}
	}



	/**
	 * Builds a TEXTTABLE query with one string column per selection, named by position. For two
	 * selections on a table with key T it returns SELECT T.* FROM TEXTTABLE(? COLUMNS "COL0"
	 * string,"COL1" string HEADER) AS T. HEADER makes the first CSV line a header row, and the CSV
	 * columns must come in selection order. The alias comes from the first selection's logical
	 * table. An empty list leaves logicalTable null, and the call then throws
	 * NullPointerException.
	 */
	private String getTeiidQuery(SqlNode sqlNode, List<? extends Selection> selections) {
		int ind = 0;
		StringBuffer columns = new StringBuffer();
		LogicalTable logicalTable = null;
		for (Selection selection : selections) {
			selection.getLogicalColumn().getPhysicalColumn();
			if(logicalTable == null) {
				logicalTable = selection.getLogicalColumn().getLogicalTable();
			}
			// Every column is typed as string, so values come back as text whatever their source
			// type.
			String teiidDataType = "string";

			if(ind > 0) {
				columns.append(",");
			}
			columns.append("\"COL" + ind +  "\" " + teiidDataType);
			ind++;
		}

		String webServiceSql =  "SELECT "
								+ logicalTable.getObjectKey() + ".* "
								+ "FROM TEXTTABLE(? COLUMNS " + columns.toString() + " HEADER) AS " + logicalTable.getObjectKey();
		logger.debug("Generate fusion webServiceSql=>{}", webServiceSql);
		return webServiceSql;
	}
}
