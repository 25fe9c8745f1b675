/*
 * Runs a query already built into a MappedQuery on a JDBC connection from the caller and returns
 * an OrbitQueryResult. getResults takes the SQL text and builds the positional bind list with
 * populateSqlParams from the inherited parameter values and model parameter definitions. It then
 * prepares a read-only statement, binds the values (typed NULLs where a value is missing), applies
 * fetch size, row limit and timeout through setStatementLimitations, and executes. The rows are
 * either handed to a ResultSetCallbackHandler, with only the count and timing kept, or loaded into
 * the OrbitQueryResult itself; in both cases printExecutionTimes adds processing time to execution
 * time. The bean is prototype-scoped, so state such as the query text is held per instance.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Functionality to execute the SQL statement built using a MappedQuery object.
 */

@Component("default")
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class DefaultQueryExecutor extends BaseMetadataQueryExec {

    private static final Logger logger = LoggerFactory.getLogger(DefaultQueryExecutor.class);

    /**
     * Get results from a pre generated query.
     */
    @Override
    public OrbitQueryResult getResults(MappedQuery sr, Connection sqlConnection,
            Map<String, Object> extraParams, ResultSetCallbackHandler rch) throws OrbitMetadataException, OrbitQueryExecutionException {
        setQueryGenerator(iSqlQueryGenerator);
        try {
            logger.trace("Query built on {} dialect", sr.getDatabaseMeta()
                    .getDialect().getDatabaseType());
            logger.trace("Executing on {} dialect", dialectName);

            // Stored in the instance field so the catch blocks and the returned result can report
            // the SQL text.
            query = sr.getQuery();
            // When query logging is on, the SQL is also printed to standard output as well as
            // logged.
            if (getDoQueryLog()) {
                logger.info("SQL Query");
                logger.info("-----------------------------------------------");
                logger.info("");
                logger.info(query);
                logger.info("");
                logger.info("-----------------------------------------------");
                System.out.println("Query=>" + query);
            }
            // Null when the mapped query has no parameter list; binding below is then skipped
            // entirely.
            List<TypeValue> sqlParams = populateSqlParams(sr);
            int resultSetType = ResultSet.TYPE_FORWARD_ONLY;
            // Scrollable results are requested only when the executor is not forward-only; the
            // callback branch needs this to call rs.last() for a row count.
            if (!isForwardOnly()) {
                resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
            }
            
            
            // Try-with-resources closes the statement; the connection is closed separately by the
            // finally block further down.
            try (PreparedStatement pstmt = sqlConnection.prepareStatement(query,
                    resultSetType, ResultSet.CONCUR_READ_ONLY)) {

                logger.info("Initializing query parameters");
                if (sqlParams != null) {
                    logger.info("--------------------------------");
                    for (int i = 0; i < sqlParams.size(); i++) {
                        if (sqlParams.get(i).getValue() != null) {
                            // JDBC positions are 1-based, so list index i binds placeholder i + 1;
                            // e.g. the third entry binds position 3.
                            pstmt.setObject(i + 1, sqlParams.get(i).getValue());
                        }
                        else {
                            // A null value is bound as a typed NULL, with VARCHAR as the fallback
                            // for any data type not listed here.
                            int jdbcType = Types.VARCHAR;
                            if (sqlParams.get(i).getDataType() == DataType.DATE) {
                                jdbcType = Types.DATE;
                            }
                            else if (sqlParams.get(i).getDataType() == DataType.DATETIME) {
                                jdbcType = Types.TIMESTAMP;
                            }
                            else if (sqlParams.get(i).getDataType() == DataType.DECIMAL) {
                                jdbcType = Types.DECIMAL;
                            }
                            else if (sqlParams.get(i).getDataType() == DataType.INTEGER) {
                                jdbcType = Types.BIGINT;
                            }
                            else if (sqlParams.get(i).getDataType() == DataType.BOOLEAN) {
                                jdbcType = Types.BOOLEAN;
                            }
                            else if (sqlParams.get(i).getDataType() == DataType.UNKNOWN) {
                                jdbcType = Types.OTHER;
                            }
                            // UNKNOWN maps to Types.OTHER, and in that case setObject with null is
                            // used instead of setNull.
                            if (jdbcType != Types.OTHER) {
                                pstmt.setNull(i + 1, jdbcType);
                            }
                            else
                                pstmt.setObject(i + 1, null);
                        }
                        logger.info("Index({})=>{}", i + 1,
                                sqlParams.get(i).getValue() + "->"
                                        + sqlParams.get(i).getDataType());
                    }
                    logger.info("--------------------------------");
                }

                logger.info("Query parameters are set.");

                // Applies fetch size, row limit and timeout before execution; an
                // UnsupportedOperationException thrown from here reaches the outer catch and
                // becomes an OrbitMetadataException.
                setStatementLimitations(pstmt);
                logger.info("Query config parameters");
                logger.info("--------------------------------");
                logger.info("Query Timeout=>{}(sec)", getQueryTimeout());
                // Read back from the statement, so this shows the configured limit plus one, as
                // set in setStatementLimitations.
                logger.info("Max Rows=>{}", pstmt.getMaxRows());
                logger.info("Fetch size=>{}", getFetchSize());
                logger.info("Start Row=>{}", getStartRow());
                logger.info("Query execution started.");
                long startTime = System.nanoTime();
                // The timing here covers only executeQuery; startTime is reset afterwards so that
                // result processing is measured separately.
                try (ResultSet rs = pstmt.executeQuery()) {
                    boolean dateMode = false;
                    // dateMode is passed only to the row-loading constructor below, and it is true
                    // only when the inherited inputs map has "mode" equal to "default".
                    if( this.inputs != null && this.inputs.containsKey("mode") && "default".equals((String) this.inputs.get("mode"))){
                        dateMode = true;
                    }
                    OrbitQueryResult orbitQueryResult;
                    long endTime = System.nanoTime();
                    long executionTimeInMillis = TimeUnit.MILLISECONDS.convert(
                            endTime - startTime,
                            TimeUnit.NANOSECONDS);
                    logger.info(
                            "Query executed successfully. Execution time=>{}(ms)",
                            executionTimeInMillis);
                    startTime = System.nanoTime();
                    logger.info("Resulted data processing in progress");
                    // With a callback, the handler consumes the rows and the result keeps only the
                    // SQL, the total time and the row count, not the data.
                    if (rch != null) {
                        processResult(rs, rch);
                        // On a scrollable set the cursor moves to the last row so that getRow()
                        // yields the count; on a forward-only set getRow() depends on where the
                        // handler left the cursor.
                        if (!isForwardOnly())
                            rs.last();

                        long processingTimeInMillis = printExecutionTimes(startTime,
                                executionTimeInMillis);
                        // The time argument is the total returned by printExecutionTimes, that is,
                        // execution plus processing.
                        orbitQueryResult = new OrbitQueryResult(query,
                                processingTimeInMillis, rs.getRow());
                        logger.info("Total number of rows returned => {}",
                                rs.getRow());
                        if (extraParams != null) {
                            orbitQueryResult.setDataRefreshDate((String) extraParams
                                    .get("DATA_LAST_REFRESH_DATE"));
                        }
                        return orbitQueryResult;
                    }
                    // Without a callback, the result is built from rs itself, together with the
                    // start row and the row limit.
                    orbitQueryResult =
                            new OrbitQueryResult(
                                    rs,
                                    getStartRow(),
                                    getMaxRows(),
                                    query,
                                    executionTimeInMillis,
                                    dateMode);

                    logger.info(
                            "Total number of rows returned => {}",
                            orbitQueryResult
                                    .getRowCount());
                    long processingTimeInMillis = printExecutionTimes(startTime,
                            executionTimeInMillis);
                    // Replaces the execution-only time given to the constructor with the total;
                    // e.g. 120 ms of execution plus 30 ms of loading stores 150.
                    orbitQueryResult
                            .setExecutionTime(processingTimeInMillis);
                    // The refresh date is copied only when extra parameters were given; if the key
                    // is absent, null is passed.
                    if (extraParams != null) {
                        orbitQueryResult
                                .setDataRefreshDate((String) extraParams
                                        .get("DATA_LAST_REFRESH_DATE"));
                    }
                    return orbitQueryResult;
                } catch (SQLTimeoutException ste) {
                    // A timeout gets its own message naming the configured limit in seconds.
                    throw new OrbitQueryExecutionException("Query timeout(" + getQueryTimeout() + ") exceeds", query);
                } catch (Exception qee) {
                    // Any other failure while executing or reading rows, including one thrown from
                    // the callback, is wrapped with the SQL text.
                    throw new OrbitQueryExecutionException(qee, query);
                } finally {
                    // Runs once execution has been attempted, whether or not it succeeded, so the
                    // caller's connection is closed here and cannot be used after this call.
                    DbUtils.closeQuietly(sqlConnection);
                }
            }
        } catch (OrbitQueryExecutionException ee) {
            // Rethrown as is, so the general catch below does not wrap it a second time.
            throw ee;
        } catch (Exception ee) {
            // Failures before execution, such as preparing the statement, binding parameters or
            // applying limits, surface here with the original exception as cause.
            throw new OrbitMetadataException(ee.toString(), ee);
        }
    }

    /**
     * Measures processing time from startTime to now, logs it, and returns execution plus
     * processing in milliseconds; e.g. executionTimeInMillis 120 with 30 ms elapsed returns 150.
     */
    protected long printExecutionTimes(long startTime, long executionTimeInMillis) {
        long endTime = System.nanoTime();
        long processingTimeInMillis = TimeUnit.MILLISECONDS.convert(endTime - startTime,
                TimeUnit.NANOSECONDS);
        logger.info(
                "Resulted data processing completed. Processing time=>{}(ms)",
                processingTimeInMillis);
        long totalTime = executionTimeInMillis + processingTimeInMillis;
        logger.info("Total time spent executing query and loading records. Time=>{}(ms)",
			totalTime);
		return totalTime;
	}

    /**
     * Builds the positional bind list in the order of the mapped query's parameter names and
     * returns null when it has no list. Values come from the inherited parameters map and types
     * from modelParams; a name that appears twice yields two entries.
     */
    protected List<TypeValue> populateSqlParams(MappedQuery mappedQuery) {
        List<TypeValue> sqlParams = null;
        if (mappedQuery.getParamList() != null) {
            sqlParams = new ArrayList<TypeValue>();
            Object sqlParam;
            for (String param : mappedQuery.getParamList()) {
                sqlParam = this.parameters.get(param);
                Parameter paramObj = modelParams.get(param);
                // A name with no model definition still takes a slot, as an UNKNOWN null, so the
                // positions after it stay aligned.
                if (paramObj == null) {
                	sqlParams.add(new TypeValue(DataType.UNKNOWN, null));
                	logger.warn("SHOULD_NOT_HAPPEN - Parameter Object is missing for key [{}]", param);
                } else {
	                // An array value expands into one entry per element and fills that many
	                // consecutive positions; e.g. {"A","B"} adds two entries of the parameter's
	                // type.
	                if (sqlParam instanceof Object[]) {
	                    Object[] multivaluedParamValues = (Object[]) sqlParam;
	                    for (Object p : multivaluedParamValues) {
	                        // A nested array contributes only its first element; e.g. {{"A","x"}}
	                        // binds "A".
	                        if (p instanceof Object[]) {
	                            sqlParams.add(new TypeValue(paramObj.getType(), ((Object[])p)[0]));
	                        } else {
	                            sqlParams.add(new TypeValue(paramObj.getType(), p));
	                        }
	                    }
	                } else {
	                    // A single value fills one position; so does null when the parameters map
	                    // has no entry for the name.
	                    sqlParams.add(new TypeValue(paramObj.getType(), sqlParam));
	                }
                }
            }
        }
        return sqlParams;
    }

    @Override
    public boolean isLive() {
        return true;
    }

    /**
     * True when the inherited inputs hold "forcedbdialect" either as Boolean true or as the string
     * "true" in any letter case; an absent key or any other value gives false.
     */
    public boolean getForceDbDialect() {
        Object obj = inputs.get("forcedbdialect");
        if (obj instanceof String && "true".equalsIgnoreCase((String) obj)) {
            return true;
        } else if (obj instanceof Boolean && ((Boolean) obj).booleanValue()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each limit is applied only when its configured value is zero or more, so a negative value
     * leaves the driver default in place. An SQLException passes through unchanged; any other
     * exception from the driver call becomes an UnsupportedOperationException with a localized
     * message that carries the value.
     */
    protected void setStatementLimitations(Statement stmt) throws SQLException {
        // Set the fetch size if one exists
        if (getFetchSize().intValue() >= 0)
        {
            try
            {
                stmt.setFetchSize(getFetchSize().intValue());
            }
            catch (SQLException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                throw new UnsupportedOperationException(
                        Messages.getErrorString(
                            "SQLConnection.ERROR_0003_FETCHSIZE_NOT_SET",
                            Integer.toString(getFetchSize().intValue())),
                        ex);
            }
        }

        // Check for any row limit

        if (getMaxRows().intValue() >= 0)
        {
            try
            {
                // The statement limit is one more than the configured maximum; e.g. 100 sets 101,
                // and 0 sets 1 rather than JDBC's unlimited 0.
                stmt.setMaxRows(getMaxRows().intValue() + 1);
            }
            catch (SQLException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                throw new UnsupportedOperationException(Messages.getErrorString("SQLConnection.ERROR_0002_ROWLIMIT_NOT_SET",
                        Integer.toString(getMaxRows().intValue())), ex);
            }
        }

        // Check to see if the query timeout was set.

        if (getQueryTimeout().intValue() >= 0)
        {
            try
            {

                // JDBC takes the timeout in seconds.
                stmt.setQueryTimeout(getQueryTimeout().intValue());

            }
            catch (SQLException e)
            {

                throw e;
            }
            catch (Exception e)
            {
                throw new UnsupportedOperationException(Messages.getErrorString("SQLConnection.ERROR_0001_TIMEOUT_NOT_SET",
                        Integer.toString(getQueryTimeout().intValue())), e);
            }
        }

    }

    /**
     * Hands the whole result set to the callback; overriding this changes how rows are consumed in
     * the callback branch of getResults.
     */
    protected void processResult(ResultSet rs,
            ResultSetCallbackHandler rch) throws SQLException {
        rch.processResultSet(rs);
    }

    /**
     * Uses USER_NAME from the extra parameters and falls back to the current login from
     * SecurityUtils when the key is absent or its value is null, empty or blank.
     */
    protected String getUserName(Map<String, Object> extraParams) {
        String userName = "";
        if (extraParams.containsKey("USER_NAME")) {
            userName = (String) extraParams.get("USER_NAME");
        }
        if (StringUtils.isBlank(userName)) {
            userName = SecurityUtils.getCurrentLogin();
        }
        return userName;
    }

    /**
     * Returns the LOCALE entry cast to String, or null when it is absent.
     */
    protected String getLocale(Map<String, Object> extraParams) {
        return (String) extraParams.get("LOCALE");
    }
}
