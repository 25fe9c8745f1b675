/*
 * Pairs a generated SQL fragment with the logical tables and selections that it uses, so callers
 * can carry all three together.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.metadata.query.model.Selection;

import java.util.ArrayList;
import java.util.List;

public class SqlAndTables
{
	private String sql;
	private List<LogicalTable> usedTables;
	private List<Selection> usedColumns;

	/**
	 * Stores the given lists by reference, so later changes to them are visible through the
	 * getters.
	 */
	public SqlAndTables(String sql, List<LogicalTable> usedTables, List<Selection> usedColumns)
	{
		this.sql = sql;
		this.usedTables = usedTables;
		this.usedColumns = usedColumns;
	}

	/**
	 * Wraps a single table and a single column in new mutable one-element lists, so items can
	 * still be added later; null arguments are stored as list elements.
	 */
	public SqlAndTables(String sql, LogicalTable usedTable, Selection usedColumn)
	{
		this.sql = sql;
		this.usedTables = new ArrayList<LogicalTable>();
		this.usedTables.add(usedTable);
		this.usedColumns = new ArrayList<Selection>();
		this.usedColumns.add(usedColumn);
	}

	public String getSql()
	{
		return sql;
	}

	public void setSql(String sql)
	{
		this.sql = sql;
	}

	public List<LogicalTable> getUsedTables()
	{
		return usedTables;
	}

	public void setUsedTables(List<LogicalTable> usedTables)
	{
		this.usedTables = usedTables;
	}

	public List<Selection> getUsedColumns()
	{
		return usedColumns;
	}

	public void setUsedColumns(List<Selection> usedColumns)
	{
		this.usedColumns = usedColumns;
	}
}
