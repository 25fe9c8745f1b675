/*
 * Runs a mapped query after calling a thirteen-argument content-security procedure on the same
 * connection. getResults requires ORACLE_RESP_ID and ORBITSESSIONID. It resolves the Role for the
 * responsibility id to obtain the responsibility, application and security-group ids, and flattens
 * ORBIT_REPORT_PARAMS into a delimited string. GL segment values come from extraParams, while the
 * set of books and summary account come from the inherited parameters map; any of these three that
 * is absent is bound as a VARCHAR NULL. Only after the procedure succeeds does it delegate to the
 * inherited getResults.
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
 * Prototype scope gives every lookup of "orbit_content" its own executor instance.
 */
@Component("orbit_content")
@Scope("prototype")
public class OrbitContentQueryExecutor extends DefaultQueryExecutor
{
	@Autowired
	private RoleRepository roleRepository;

	private static final Logger logger = LoggerFactory.getLogger(OrbitContentQueryExecutor.class);

	@Override
	public OrbitQueryResult getResults(MappedQuery mappedQuery, Connection sqlConnection,
			Map<String, Object> extraParams, ResultSetCallbackHandler rch) throws OrbitMetadataException, OrbitQueryExecutionException
	{
		logger.debug("Started orbit content query executor");
		// The checks run in order: empty map, then ORACLE_RESP_ID, then ORBITSESSIONID, and each
		// failure throws before any database work is done.
		if (extraParams == null || extraParams.size() == 0)
		{
			logger.error("Need to supply extra parameters for orbit content secured query");
			throw new OrbitQueryExecutionException(
					"Need to supply extra parameters to execute orbit content secured query");
		}
		else if (!extraParams.containsKey("ORACLE_RESP_ID"))
		{
			logger.error("Missing ORACLE_RESP_ID parameter to execute orbit content secured query");
			throw new OrbitQueryExecutionException(
					"Missing  ORACLE_RESP_ID parameter to execute orbit content secured query");
		}
		else if (!extraParams.containsKey("ORBITSESSIONID"))
		{
			logger.error("Missing ORBITSESSIONID parameter to execute orbit content secured query");
			throw new OrbitQueryExecutionException(
					"Missing  ORBITSESSIONID parameter to execute orbit content secured query");
		}
		else
		{
			CallableStatement cstmt = null;
			try
			{
				String username = getUserName(extraParams);
				String nlsLanguage = getLocale(extraParams);
				// The responsibility id is parsed from the value's string form, so both numeric
				// strings and Long values are accepted.
				Role role = roleRepository.getOne(new Long(extraParams.get("ORACLE_RESP_ID").toString()));
				HashMap<String, Object> additionalInfo = (HashMap<String, Object>) role.getAdditionalInfo();
				// A missing ORBIT_REPORT_PARAMS entry leaves the report parameters string empty,
				// which is bound as argument 9.
				Map<String, String> params = (HashMap) extraParams.get("ORBIT_REPORT_PARAMS");
				StringBuilder builder = new StringBuilder();
				if (params != null && params.size() > 0)
				{
					logger.info("Preparing report parameters string for orbit content query initialize security");
					logger.info("-----------------------------------");
					Set<String> keys = params.keySet();
					int i = 0;
					for (String key : keys)
					{
						// Uses the same encoding as the other executors, for example {P=a, Q=b}
						// gives "P~~~~~a`````Q~~~~~b".
						if (i > 0)
							builder.append("`````");
						builder.append(key).append("~~~~~").append(params.get(key) == null ? "" : params.get(key));
						logger.info("{}-{}", key, params.get(key));
						++i;
					}
					logger.info("-----------------------------------");
				}
				String reportParametersStr = builder.toString();
				logger.info("Orbit content query executor parameters");
				logger.info("-----------------------------------");
				logger.info("1. USER_ID(AUTHORITY_ID)=>{}", SecurityUtils.loggedInUser().getAuthUserId());
				logger.info("2. RESPONSIBILITY_ID=>{}", additionalInfo.get("RESPONSIBILITY_ID"));
				logger.info("3. APPLICATION_ID=>{}", additionalInfo.get("APPLICATION_ID"));
				logger.info("4. SECURITY_GROUP_ID=>{}", additionalInfo.get("SECURITY_GROUP_ID"));
				logger.info("5. SESSION_ID=>{}", extraParams.get("ORBITSESSIONID"));
				logger.info("6. ORACLE_GL_SEGMENT_VALUES=>{}", extraParams.get("ORACLE_GL_SEGMENT_VALUES"));
				// These two values are read from the inherited parameters map, not from
				// extraParams.
				logger.info("7. GLSETOFBOOKS=>{}", parameters.get("GLSETOFBOOKS"));
				logger.info("8. GLSUMMARYACCOUNT=>{}", parameters.get("GLSUMMARYACCOUNT"));
				logger.info("9. REPORT_PARAMS=>{}", reportParametersStr);
				logger.info("10. USER_NAME=>{}", username);
				logger.info("11. PRE_EXECUTE_BLOCK={}", extraParams.get("PRE_EXECUTE_BLOCK"));
				logger.info("12. LM_PRE_EXECUTE_BLOCK={}", extraParams.get("LM_PRE_EXECUTE_BLOCK"));
				logger.info("13. USER_LANG=>{}", nlsLanguage);
				logger.info("-----------------------------------");
				logger.info("Started executing orbit content query initialize security package");
				cstmt = sqlConnection
						.prepareCall("{call apps.orbit_security_pkg.intialize_rwb_security(?,?,?,?,?,?,?,?,?,?,?,?,?) }");
				// A null authority id is bound as a BIGINT NULL rather than being passed to
				// setLong.
				if (SecurityUtils.loggedInUser().getAuthUserId() != null)
				{
					cstmt.setLong(1, SecurityUtils.loggedInUser().getAuthUserId());
				}
				else
				{
					cstmt.setNull(1, Types.BIGINT);
				}
				// The role's additional info must hold Long values under these keys; a missing key
				// or a different numeric type throws, and the exception is wrapped.
				cstmt.setLong(2, (Long) additionalInfo.get("RESPONSIBILITY_ID"));
				cstmt.setLong(3, (Long) additionalInfo.get("APPLICATION_ID"));
				cstmt.setLong(4, (Long) additionalInfo.get("SECURITY_GROUP_ID"));
				// ORBITSESSIONID is cast directly, unlike ORACLE_RESP_ID, so it must already be a
				// Long; a numeric String throws ClassCastException, which is then wrapped.
				cstmt.setLong(5, (Long) extraParams.get("ORBITSESSIONID"));

				// Argument 6 is set from extraParams only when the parameters map is non-null and
				// extraParams holds the key; otherwise it is a typed VARCHAR NULL, so the position
				// is always bound.
				if (parameters != null && extraParams.containsKey("ORACLE_GL_SEGMENT_VALUES"))
					cstmt.setString(6, (String) extraParams.get("ORACLE_GL_SEGMENT_VALUES"));
				else
					cstmt.setNull(6, Types.VARCHAR);
				// The set of books and the summary account come from the parameters map and each
				// becomes a VARCHAR NULL when its key is absent; a value that is present must be a
				// String.
				if (parameters != null && parameters.containsKey("GLSETOFBOOKS"))
					cstmt.setString(7, (String) parameters.get("GLSETOFBOOKS"));
				else
					cstmt.setNull(7, Types.VARCHAR);
				if (parameters != null && parameters.containsKey("GLSUMMARYACCOUNT"))
					cstmt.setString(8, (String) parameters.get("GLSUMMARYACCOUNT"));
				else
					cstmt.setNull(8, Types.VARCHAR);
				cstmt.setString(9, reportParametersStr);
				cstmt.setString(10, username);
				cstmt.setString(11, (String) extraParams.get("PRE_EXECUTE_BLOCK"));
				cstmt.setString(12, (String) extraParams.get("LM_PRE_EXECUTE_BLOCK"));
				cstmt.setString(13, nlsLanguage);

				cstmt.execute();
				logger.info("Orbit content query initialize security package procedure executed successfully.");

			}
			catch (Exception e)
			{
				logger.error("Failed apps intialization for orbit content secured query", e);
				throw new OrbitQueryExecutionException(
						"Failed apps intialization to execute orbit content secured query", e);
			}
			finally
			{
				// The statement is closed on both the success and failure paths, while the
				// connection is left for the delegated query.
				DbUtils.closeQuietly(cstmt);
			}
			logger.debug("Before returning result for orbit content secured query.");
			// Delegates on the same connection with extraParams set to null, after the security
			// procedure has run.
			return super.getResults(mappedQuery, sqlConnection, null, rch);

		}
	}
}
