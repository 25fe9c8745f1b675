/*
 * Runs a mapped query on an Oracle ERP connection only after first calling a
 * security-initialization procedure on that same connection. getResults requires extraParams to
 * hold ORACLE_RESP_ID, loads the Role with that id and reads its responsibility, application and
 * security-group ids from the role's additional info, then flattens ORBIT_REPORT_PARAMS into one
 * delimited string. These values, the logged-in user's authority id, the user name, the locale and
 * two pre-execute blocks are bound to the nine-argument procedure call. When that call succeeds,
 * the inherited getResults runs on the same connection.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.repositories.RoleRepository;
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
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope means each lookup of the "oracle_erp" bean gets a new executor instance.
 */
@Component("oracle_erp")
@Scope("prototype")
public class OracleErpQueryExecutor extends DefaultQueryExecutor
{

	private static final Logger logger = LoggerFactory.getLogger(OracleErpQueryExecutor.class);

	/**
	 * Resolves the ORACLE_RESP_ID value to the Role whose additional info supplies procedure
	 * arguments 2 to 4.
	 */
	@Autowired
	private RoleRepository roleRepository;

	@Override
	public OrbitQueryResult getResults(MappedQuery mappedQuery, Connection sqlConnection,
			Map<String, Object> extraParams, ResultSetCallbackHandler rch) throws OrbitMetadataException, OrbitQueryExecutionException
	{
		logger.debug("Started oracle erp query executor.");
		// A null or empty map and a missing ORACLE_RESP_ID are both rejected before any database
		// work is done.
		if (extraParams == null || extraParams.size() == 0)
		{
			logger.error("Need to supply extra parameters for oracle erp secured query");
			throw new OrbitQueryExecutionException(
					"Need to supply extra parameters to execute oracle erp secured query");
		}
		else if (!extraParams.containsKey("ORACLE_RESP_ID"))
		{
			logger.error("Missing  ORACLE_RESP_ID parameter to execute oracle erp secured query");
			throw new OrbitQueryExecutionException(
					"Missing  ORACLE_RESP_ID parameter to execute oracle erp secured query");
		}
		else
		{
			CallableStatement cstmt = null;
			try
			{
				// The id is parsed from the value's string form, so a Long or a numeric String
				// both work; a non-numeric value throws NumberFormatException, which the catch
				// below wraps.
				Role role = roleRepository.getOne(new Long(extraParams.get("ORACLE_RESP_ID").toString()));
				// The additional info must be a HashMap; any other Map type throws
				// ClassCastException here, which is then wrapped.
				HashMap<String, Object> additionalInfo = (HashMap<String, Object>) role.getAdditionalInfo();
				String nlsLanguage = getLocale(extraParams);
				String userName = getUserName(extraParams);
				// If there is no ORBIT_REPORT_PARAMS entry, params is null and the report
				// parameters string stays empty.
				Map<String, String> params = (HashMap) extraParams.get("ORBIT_REPORT_PARAMS");
				// report parameters string
				StringBuilder builder = new StringBuilder();
				if (params != null && params.size() > 0)
				{
					logger.info("Preparing report parameters string for initialize apps security");
					logger.info("-----------------------------------");
					Set<String> keys = params.keySet();
					int i = 0;
					for (String key : keys)
					{
						// Entries are joined as key~~~~~value and separated by five backticks, in
						// the map's iteration order, so {A=1, B=null} gives "A~~~~~1`````B~~~~~",
						// with a null value becoming an empty string.
						if (i > 0)
							builder.append("`````");
						builder.append(key).append("~~~~~").append(params.get(key) == null ? "" : params.get(key));
						logger.info("{}-{}", key, params.get(key));
						++i;
					}
					logger.info("-----------------------------------");
				}
				String reportParametersStr = builder.toString();
				logger.info("Oracle Erp secured query parameters");
				logger.info("-----------------------------------");
				logger.info("1. USER_ID(AUTHORITY_ID)=>{}", SecurityUtils.loggedInUser().getAuthUserId());
				logger.info("2. RESPONSIBILITY_ID=>{}", additionalInfo.get("RESPONSIBILITY_ID"));
				logger.info("3. APPLICATION_ID=>{}", additionalInfo.get("APPLICATION_ID"));
				logger.info("4. SECURITY_GROUP_ID=>{}", additionalInfo.get("SECURITY_GROUP_ID"));
				logger.info("5. REPORT_PARAMS=>{}", reportParametersStr);
				logger.info("6. USER_NAME=>{}", userName);
				logger.info("7. PRE_EXECUTE_BLOCK={}", extraParams.get("PRE_EXECUTE_BLOCK"));
				logger.info("8. LM_PRE_EXECUTE_BLOCK={}", extraParams.get("LM_PRE_EXECUTE_BLOCK"));
				logger.info("9. USER_LANG=>{}", nlsLanguage);
				logger.info("-----------------------------------");
				logger.info("Started executing oracle apps initialize procedure");
				cstmt = sqlConnection
						.prepareCall("{call apps.orbit_security_pkg.intialize_apps_security(?,?,?,?,?,?,?,?,?) }");
				// A null authority id is bound as a typed SQL NULL, because passing it to setLong
				// would fail on unboxing.
				if (SecurityUtils.loggedInUser().getAuthUserId() != null)
				{
					cstmt.setLong(1, SecurityUtils.loggedInUser().getAuthUserId());
				}
				else
				{
					cstmt.setNull(1, Types.BIGINT);
				}
				// These three entries must be Long values; a missing entry fails on unboxing and
				// an Integer fails the cast, and both are wrapped by the catch.
				cstmt.setLong(2, (Long) additionalInfo.get("RESPONSIBILITY_ID"));
				cstmt.setLong(3, (Long) additionalInfo.get("APPLICATION_ID"));
				cstmt.setLong(4, (Long) additionalInfo.get("SECURITY_GROUP_ID"));
				cstmt.setString(5, reportParametersStr);
				cstmt.setString(6, userName);
				cstmt.setString(7, (String) extraParams.get("PRE_EXECUTE_BLOCK"));
				cstmt.setString(8, (String) extraParams.get("LM_PRE_EXECUTE_BLOCK"));
				cstmt.setString(9, nlsLanguage);
				cstmt.execute();
				logger.info("Oracle apps initialize procedure executed successfully.");
			}
			catch (Exception e)
			{
				logger.error("Failed apps initialization for oracle erp secured query", e);
				throw new OrbitQueryExecutionException(
						"Failed apps initialization to execute oracle erp secured query", e);
			}
			finally
			{
				// The statement is closed whether or not the call succeeded; the connection stays
				// open because the delegated query still needs it.
				DbUtils.closeQuietly(cstmt);
			}
			logger.debug("Before returning result for oracle erp secured query.");
			// Runs the query on the connection the procedure just initialized, passing null in
			// place of extraParams.
			return super.getResults(mappedQuery, sqlConnection, null, rch);
		}
	}

}
