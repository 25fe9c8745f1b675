/*
 * Runs a mapped query after calling a six-argument report-parameter initialization procedure on
 * the same connection. Unlike the ERP executor, it needs no role lookup. It builds the same
 * delimited report parameters string from ORBIT_REPORT_PARAMS and binds that string together with
 * the logged-in user's authority id, the user name, the two pre-execute blocks and the locale. The
 * inherited getResults is called only if the procedure call succeeds.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.dbutils.DbUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("default_with_param_init")
@Scope("prototype")
public class OracleParameterInitializationQueryExecutor extends DefaultQueryExecutor
{
	private static final Logger logger = LoggerFactory.getLogger(OracleParameterInitializationQueryExecutor.class);

	@Override
	public OrbitQueryResult getResults(MappedQuery mappedQuery, Connection sqlConnection,
			Map<String, Object> extraParams, ResultSetCallbackHandler rch) throws OrbitMetadataException, OrbitQueryExecutionException
	{
		logger.debug("Started default with parameter initlaization query executor");
		// Only an empty or null map is rejected; no particular key is required, so absent entries
		// give an empty parameters string or unset values.
		if (extraParams == null || extraParams.size() == 0)
		{
			logger.debug("Need to supply extra parameters for default with parameter initlaization secured query");
			throw new OrbitQueryExecutionException(
					"Need to supply extra parameters for default with parameter initlaization secured query");
		}
		else
		{
			CallableStatement cstmt = null;
			try
			{

				String nlsLanguage = getLocale(extraParams);
				String userName = getUserName(extraParams);
				// The raw cast accepts only a HashMap; any other map type fails here and is
				// wrapped as a query execution exception.
				Map<String, String> params = (HashMap) extraParams.get("ORBIT_REPORT_PARAMS");
				// report parameters string
				StringBuilder builder = new StringBuilder();
				if (params != null && params.size() > 0)
				{
					logger.info("Preparing report parameters string for Initialize Report Parameters");
					logger.info("-----------------------------------");
					Set<String> keys = params.keySet();
					int i = 0;
					for (String key : keys)
					{
						// The format is key~~~~~value with five-backtick separators, for example
						// {X=5} gives "X~~~~~5", and a null value becomes an empty string.
						if (i > 0)
							builder.append("`````");
						builder.append(key).append("~~~~~").append(params.get(key) == null ? "" : params.get(key));
						logger.info("{}-{}", key, params.get(key));
						++i;
					}
					logger.info("-----------------------------------");
				}
				String reportParametersStr = builder.toString();
				logger.info("Oracle initialize query parameters");
				logger.info("-----------------------------------");
				logger.info("1. USER_ID(AUTHORITY_ID)=>{}", SecurityUtils.loggedInUser().getAuthUserId());
				logger.info("2. REPORT_PARAMS=>{}", reportParametersStr);
				logger.info("3. USER_NAME=>{}", userName);
				logger.info("4. PRE_EXECUTE_BLOCK={}", extraParams.get("PRE_EXECUTE_BLOCK"));
				logger.info("5. LM_PRE_EXECUTE_BLOCK={}", extraParams.get("LM_PRE_EXECUTE_BLOCK"));
				logger.info("6. USER_LANG=>{}", nlsLanguage);
				logger.info("-----------------------------------");
				logger.info("Started executing Initialize Report Parameters procedure");
				cstmt = sqlConnection.prepareCall("{call orbit_security_init_pkg.intialize_report_parameters(?,?,?,?,?,?) }");
				// A missing authority id is bound as a BIGINT NULL instead of being unboxed.
				if (SecurityUtils.loggedInUser().getAuthUserId() != null)
				{
					cstmt.setLong(1, SecurityUtils.loggedInUser().getAuthUserId());
				}
				else
				{
					cstmt.setNull(1, Types.BIGINT);
				}

				cstmt.setString(2, reportParametersStr);
				cstmt.setString(3, userName);
				// Both pre-execute blocks must be String values; any other type fails the cast
				// inside the try block and is wrapped.
				cstmt.setString(4, (String) extraParams.get("PRE_EXECUTE_BLOCK"));
				cstmt.setString(5, (String) extraParams.get("LM_PRE_EXECUTE_BLOCK"));
				cstmt.setString(6, nlsLanguage);
				cstmt.execute();
				logger.info("Initialize Report Parameters procedure executed successfully.");
			}
			catch (Exception e)
			{
				logger.error("Failed parameter initialization for intialize secured query", e);
				throw new OrbitQueryExecutionException(
						"Failed paramter initialization to execute initialize parameters secured query", e);
			}
			finally
			{
				// Only the callable statement is closed here; the caller still owns the
				// connection.
				DbUtils.closeQuietly(cstmt);
			}
			logger.debug("Before returning result for initialize parameters secured query.");
			// Delegates on the same connection with extraParams set to null, after initialization
			// has completed.
			return super.getResults(mappedQuery, sqlConnection, null, rch);

		}
	}

}
