package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.query.model.Selection;

import java.util.List;
import java.util.Map;

/**
 * The SQL generated for a query: the statement with a '?' for each parameter value, the names of
 * the parameters in placeholder order, and which selection each column alias holds.
 */
public class MappedQuery implements SqlQuery {

	private final String query;
	private final String displayQuery;
	private final Map<String, String> map;
	private final List<? extends Selection> selections;
	private final DatabaseMeta databaseMeta;
	private List<String> paramList;

	/**
	 * @param query        the statement to execute
	 * @param map          column alias (COL0, COL1, ...) to the key of the selection it holds: the
	 *                     formula of a formula selection, else "table key.column key" with
	 *                     ".AGGREGATION" when aggregated
	 * @param selections   the selections, in column order
	 * @param databaseMeta the database the SQL was written for
	 * @param paramList    parameter names in placeholder order; an Object[] value fills one '?'
	 *                     per element
	 * @param displayQuery the statement with the known parameter values written in
	 */
	public MappedQuery(String query, Map<String, String> map, List<? extends Selection> selections,
			DatabaseMeta databaseMeta, List<String> paramList, String displayQuery) {
		this.query = query;
		this.map = map;
		this.selections = selections;
		this.databaseMeta = databaseMeta;
		this.paramList = paramList;
		this.displayQuery = displayQuery;
	}

	@Override
	public String getQuery() {
		return query;
	}

	public String getDisplayQuery() {
		return displayQuery;
	}

	public Map<String, String> getMap() {
		return map;
	}

	public List<? extends Selection> getSelections() {
		return selections;
	}

	public DatabaseMeta getDatabaseMeta() {
		return databaseMeta;
	}

	public List<String> getParamList() {
		return paramList;
	}

	public void setParamList(List<String> paramList) {
		this.paramList = paramList;
	}
}
