package com.mivirel.reporting.metadata.query.model;

import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.impl.IMetadataDomainRepository;
import com.mivirel.reporting.metadata.query.impl.MappedQuery;
import com.mivirel.reporting.services.OrbitQueryResult;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;

import java.sql.Connection;
import java.util.Map;

/**
 * This interface defines the methods which are used in query execution. Once
 * query executor object is got from the <code>MetadataQueryExecFactory</code>,
 * we need to set some properties of the Executor before executing.
 */
public interface IMetadataQueryExec {

	/**
	 * Gets the results of a query as {@code OrbitQueryResult}.
	 *
	 * @param query
	 * @param connection
	 * @param inputs
	 * @param callbackHandler
	 * @return OrbitQueryResult containing the columns, bands and rows from the
	 *         query
	 * @throws OrbitMetadataException
	 * @throws OrbitQueryExecutionException
	 */
	OrbitQueryResult getResults(MappedQuery query, Connection connection, Map<String, Object> inputs,
			ResultSetCallbackHandler callbackHandler) throws OrbitMetadataException, OrbitQueryExecutionException;

	/**
	 * Switches logging of the queries this executor runs.
	 */
	public void setDoQueryLog(boolean logQueries);

	/**
	 * Set max number of rows to return from the query
	 *
	 * @param maxRows
	 */
	void setMaxRows(Integer maxRows);

	/**
	 * Set query timeout
	 *
	 * @param queryTimeout
	 */
	void setQueryTimeout(Integer queryTimeout);

	/**
	 * Sets the <code>iMetadataDomainRepository</code> .
	 */
	void setMetadataDomainRepository(IMetadataDomainRepository iMetadataDomainRepository);

	/**
	 * Sets the read-only flag of the executor.
	 *
	 * @param datbaseonly
	 *            the read-only flag
	 */
	void setReadOnly(boolean datbaseonly);

	/**
	 * Returns if results are currently being accessed as they are executed.
	 *
	 * @return the live
	 */
	boolean isLive();

	/**
	 * Sets whether the results are to be read in a forward-only direction.
	 */
	public void setForwardOnly(boolean b);

	public void setPhysicalModel(IPhysicalModel physicalModel);

	/**
	 * Binds one value to one query parameter; setInputs supplies a whole map of values by name.
	 */
	public void setParameter(Parameter parameter, Object object);

	public void setInputs(Map<String, Object> inputs);

	public void setQueryGenerator(ISqlQueryGenerator generator);

	/**
	 * Returns the query text as the executor ran it.
	 */
	public String getExecutedQuery();

	/**
	 * Sets the row at which the returned results start; setMaxRows bounds how many follow.
	 */
	public void setStartRow(Integer startRow);

	/**
	 * Takes the same dialect name that MetadataQueryExecFactory uses to choose an executor.
	 */
	void setDialectName(String dialectName);

}
