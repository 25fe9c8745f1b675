package com.mivirel.reporting.metadata.query.model;

import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A query on a logical model: selections, constraints, orders and parameters, from which an
 * ISqlQueryGenerator writes the SQL.
 * <p>
 * Inputs the generator reads: "MAPPED_QUERY" (a MappedQuery the query runs on instead of the
 * model's tables) and "&lt;logical table key&gt;.TARGET_TABLE" (SQL that replaces that table).
 */
public class Query {

	private Domain domain;
	private LogicalModel logicalModel;
	private List<Selection> selections = new ArrayList<Selection>();
	private List<Constraint> constraints = new ArrayList<Constraint>();
	private List<Order> orders = new ArrayList<Order>();
	private List<Parameter> parameters = new ArrayList<Parameter>();
	private Map<String, Object> inputs = new HashMap<String, Object>();
	/** Row limit; negative means none. */
	private int limit = -1;
	private boolean disableDistinct;

	public Query(Domain domain, LogicalModel logicalModel) {
		this.domain = domain;
		this.logicalModel = logicalModel;
	}

	public Domain getDomain() {
		return domain;
	}

	public LogicalModel getLogicalModel() {
		return logicalModel;
	}

	public List<Selection> getSelections() {
		return selections;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public List<Parameter> getParameters() {
		return parameters;
	}

	public Map<String, Object> getInputs() {
		return inputs;
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	public boolean isDisableDistinct() {
		return disableDistinct;
	}

	public void setDisableDistinct(boolean disableDistinct) {
		this.disableDistinct = disableDistinct;
	}
}
