/*
 * Runs a query with each parameter value written directly into the SQL text in place of its ?
 * marker, using the dialect's replacement string, and then executes it as a prepared statement
 * with nothing bound. getResults chooses between the substituted and the original text, prepares a
 * forward-only or scrollable statement, and applies the inherited limits. It then either feeds the
 * rows to the callback or wraps them in an OrbitQueryResult. Failures during execution become
 * OrbitQueryExecutionException; other failures become OrbitMetadataException.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLTimeoutException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each lookup its own instance, because getResults stores the query text in
 * the inherited query field.
 */
@Component("inline_param")
@Scope("prototype")

public class InlineParamQueryExecutor extends DefaultQueryExecutor {
	
	private static final Logger logger = LoggerFactory.getLogger(InlineParamQueryExecutor.class);
	
	@Override
	public OrbitQueryResult getResults(MappedQuery mappedQuery, Connection sqlConnection, Map<String, Object> extraParams, ResultSetCallbackHandler rch) throws OrbitMetadataException, OrbitQueryExecutionException {
		super.setQueryGenerator(this.iSqlQueryGenerator);
		logger.debug("Query before replacing params: {}",mappedQuery.getQuery());
		try {
			
			// With a null param list the query text is used unchanged, so any ? markers stay in
			// it.
			if(mappedQuery.getParamList() !=null){
				this.query = replaceParams(mappedQuery);
			}else{
				this.query = mappedQuery.getQuery();
			}
			
			logger.trace("Query built on {} dialect", mappedQuery.getDatabaseMeta().getDialect().getDatabaseType());
			logger.trace("Executing on {} dialect", dialectName);
			
			if(super.getDoQueryLog() == true){
				logger.info("SQL Query");
				logger.info("-----------------------------------------------");
				logger.info("");
				logger.info(this.query);
				logger.info("");
				logger.info("-----------------------------------------------");
			}
			
			int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
			// Scroll-insensitive is needed when not forward-only, so that rs.last() can later
			// count the rows.
			if(super.isForwardOnly() == false){
				resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
			}
			
			try (PreparedStatement pstmt = sqlConnection.prepareStatement(query, resultSetType, 
									ResultSet.CONCUR_READ_ONLY);) {
				
				super.setStatementLimitations(pstmt);
				
				logger.info("Query config parameters");
				logger.info("--------------------------------");
				logger.info("Query Timeout=>{}(sec)", super.getQueryTimeout());
				logger.info("Max Rows=>{}", pstmt.getMaxRows());
				logger.info("Fetch size=>{}", super.getFetchSize());
				logger.info("Start Row=>{}", super.getStartRow());
				
				logger.debug("Query execution started.");
				long startTime = System.nanoTime();
			// startTime marks only the executeQuery call; it is reset below so the next interval
			// covers result processing, and printExecutionTimes's return value becomes the
			// reported time.
			try (ResultSet rs = pstmt.executeQuery();) {
				String finalQuery = this.query;
				boolean dateMode = false;
				if(super.inputs != null && super.inputs.containsKey("mode")) {
					if("default".equals((String)super.inputs.get("mode")))
						dateMode = true;
				}
				long endTime = System.nanoTime();
				long executionTimeInMillis = TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);
				logger.info("Query executed successfully. Execution time=>{}(ms)", executionTimeInMillis);
				startTime = System.nanoTime();
				logger.info("Resulted data processing in progress");
				if(rch != null){
					super.processResult(rs, rch);
					// On a scrollable set, rs.last() makes rs.getRow() the total row count sent
					// back with the result.
					if(super.isForwardOnly() == false){
						rs.last();
					}
					long totalTime = printExecutionTimes(startTime, executionTimeInMillis);
					return new OrbitQueryResult(finalQuery, totalTime, rs.getRow());
				}else{
					//Create the resultset based on configured maxrecords and startIndex
					OrbitQueryResult result = new OrbitQueryResult(rs, super.getStartRow().intValue(), super.getMaxRows().intValue(), this.query, executionTimeInMillis, dateMode);
					long totalTime = printExecutionTimes(startTime, executionTimeInMillis);
					result.setExecutionTime(totalTime);
					return result;
				}
			} catch (SQLTimeoutException timeoutException) {
                throw new OrbitQueryExecutionException("Query timeout(" + super.getQueryTimeout() + ") exceeds", this.query);
			} catch (Exception  qee) {
               throw new OrbitQueryExecutionException(qee, this.query);
			}
			} catch (Exception exception) {
                throw exception;
			}finally{
				// The connection is closed on every path once the statement stage is reached.
				DbUtils.closeQuietly(sqlConnection);
			}
		} catch (OrbitQueryExecutionException ee) {
			throw ee;
		} catch (Exception ee) {
			throw new OrbitMetadataException(ee.toString(), ee);
		}
	}
	/**
	 * Replaces markers in order, one per parameter. Each search starts after the last inserted
	 * value, so a ? inside a value is never treated as a marker. For a=? AND b=? with values 'x?'
	 * and 5, the first ? at index 2 becomes 'x?'. The search then resumes at 6 and finds the next
	 * ? at 13. A ? inside a literal or comment of the original text counts as a marker. Values
	 * left over after all markers are used are skipped, and markers left without a value stay in
	 * the text.
	 */
	private String replaceParams(MappedQuery mappedQuery) {
		String query = mappedQuery.getQuery();
		List<TypeValue> sqlParams = populateSqlParams(mappedQuery);	
		if(sqlParams !=null){
			int searchFrom = 0;
			for (int i = 0; i < sqlParams.size(); i++) {
				// the value is inserted literally, and the next placeholder is searched after it
				String paramValue = getparamValue(mappedQuery.getDatabaseMeta().getDialect(), sqlParams.get(i));
				int markIndex = query.indexOf('?', searchFrom);
				if (markIndex >= 0) {
					query = query.substring(0, markIndex) + paramValue + query.substring(markIndex + 1);
					searchFrom = markIndex + paramValue.length();
				}
				logger.info("Index({})=>{}", i +1, sqlParams.get(i).getValue() + "->"+ sqlParams.get(i).getDataType());
			  }
			
		}
		return query;
		
		}
	
	private String getparamValue(SQLDialectInterface sqlDialectInterface, TypeValue typeValue) {
		
		return sqlDialectInterface.getParamReplacementString(typeValue);
	}


}
