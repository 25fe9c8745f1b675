package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectFactory;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.metadata.query.model.IMetadataQueryExec;
import com.mivirel.reporting.metadata.query.model.ISqlQueryGenerator;
import com.mivirel.reporting.metadata.query.model.Parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * The settings shared by the query executors: limits, parameters and inputs of one run. A negative
 * limit leaves the driver's setting in place.
 */
public abstract class BaseMetadataQueryExec implements IMetadataQueryExec {

	/** The SQL of the last run, as executed. */
	protected String query;
	protected ISqlQueryGenerator iSqlQueryGenerator;
	protected IMetadataDomainRepository iMetadataDomainRepository;
	/** The dialect of the database the query runs on (may differ from the one it was written for). */
	protected String dialectName;
	protected Map<String, Object> inputs = new HashMap<String, Object>();
	/** Parameter values by name, as bound to the placeholders. */
	protected Map<String, Object> parameters = new HashMap<String, Object>();
	/** The parameter definitions by name; their data types bind null values. */
	protected Map<String, Parameter> modelParams = new HashMap<String, Parameter>();
	protected IPhysicalModel physicalModel;

	private boolean doQueryLog;
	private boolean readOnly;
	private boolean forwardOnly;
	private Integer maxRows = -1;
	private Integer queryTimeout = -1;
	private Integer fetchSize = -1;
	private Integer startRow = 0;

	@Override
	public void setDoQueryLog(boolean logQueries) {
		this.doQueryLog = logQueries;
	}

	public boolean getDoQueryLog() {
		return doQueryLog;
	}

	@Override
	public void setMaxRows(Integer maxRows) {
		this.maxRows = maxRows != null ? maxRows : -1;
	}

	public Integer getMaxRows() {
		return maxRows;
	}

	@Override
	public void setQueryTimeout(Integer queryTimeout) {
		this.queryTimeout = queryTimeout != null ? queryTimeout : -1;
	}

	public Integer getQueryTimeout() {
		return queryTimeout;
	}

	public Integer getFetchSize() {
		return fetchSize;
	}

	@Override
	public void setStartRow(Integer startRow) {
		this.startRow = startRow != null ? startRow : 0;
	}

	public Integer getStartRow() {
		return startRow;
	}

	@Override
	public void setMetadataDomainRepository(IMetadataDomainRepository iMetadataDomainRepository) {
		this.iMetadataDomainRepository = iMetadataDomainRepository;
	}

	@Override
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	@Override
	public void setForwardOnly(boolean forwardOnly) {
		this.forwardOnly = forwardOnly;
	}

	/**
	 * True when set, or when the dialect of the database the query runs on only gives forward-only
	 * result sets (Athena, Redshift).
	 */
	public boolean isForwardOnly() {
		if (forwardOnly || dialectName == null) {
			return forwardOnly;
		}
		SQLDialectInterface dialect = SQLDialectFactory.getSQLDialect(dialectName);
		return dialect != null && dialect.isForwardOnly();
	}

	@Override
	public void setPhysicalModel(IPhysicalModel physicalModel) {
		this.physicalModel = physicalModel;
	}

	/**
	 * Binds the value to the parameter's name; a null value binds the parameter's default value.
	 */
	@Override
	public void setParameter(Parameter parameter, Object value) {
		modelParams.put(parameter.getName(), parameter);
		parameters.put(parameter.getName(), value != null ? value : parameter.getDefaultValue());
	}

	@Override
	public void setInputs(Map<String, Object> inputs) {
		this.inputs = inputs;
	}

	@Override
	public void setQueryGenerator(ISqlQueryGenerator generator) {
		this.iSqlQueryGenerator = generator;
	}

	@Override
	public String getExecutedQuery() {
		return query;
	}

	@Override
	public void setDialectName(String dialectName) {
		this.dialectName = dialectName;
	}
}
