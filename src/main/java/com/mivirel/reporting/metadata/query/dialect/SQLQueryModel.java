package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.query.model.Order;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A SELECT statement in parts, already written as SQL fragments of one dialect: the select list,
 * the tables and their joins, WHERE, GROUP BY, HAVING, ORDER BY and the row limit. A dialect turns
 * it into text with SQLDialectInterface.generateSelectStatement.
 */
public class SQLQueryModel {

	public enum OrderType {
		ASCENDING, DESCENDING
	}

	/** A select list entry: an SQL expression and its column alias. */
	public static class SQLSelection {
		private final String formula;
		private final String alias;

		public SQLSelection(String formula, String alias) {
			this.formula = formula;
			this.alias = alias;
		}

		public String getFormula() {
			return formula;
		}

		public String getAlias() {
			return alias;
		}
	}

	/** A table (or a sub-query in brackets) under its alias. */
	public static class SQLTable {
		private final String tableName;
		private final String alias;

		public SQLTable(String tableName, String alias) {
			this.tableName = tableName;
			this.alias = alias;
		}

		public String getTableName() {
			return tableName;
		}

		public String getAlias() {
			return alias;
		}
	}

	/** A table joined to the tables before it, on an SQL condition. */
	public static class SQLJoin {
		private final SQLTable table;
		private final String condition;
		private final JoinType joinType;

		public SQLJoin(SQLTable table, String condition, JoinType joinType) {
			this.table = table;
			this.condition = condition;
			this.joinType = joinType;
		}

		public SQLTable getTable() {
			return table;
		}

		public String getCondition() {
			return condition;
		}

		public JoinType getJoinType() {
			return joinType;
		}
	}

	/**
	 * A WHERE or HAVING condition and how it joins the conditions before it ("AND", "OR",
	 * "AND NOT", "OR NOT"; for the first condition only a NOT counts).
	 */
	public static class SQLWhereFormula {
		private final String formula;
		private final String operator;

		public SQLWhereFormula(String formula, String operator) {
			this.formula = formula;
			this.operator = operator;
		}

		public String getFormula() {
			return formula;
		}

		public String getOperator() {
			return operator;
		}
	}

	public static class SQLOrderBy {
		private final SQLSelection selection;
		private final OrderType order;
		private final Order.OrderNulls nullsOrder;

		public SQLOrderBy(SQLSelection selection, OrderType order, Order.OrderNulls nullsOrder) {
			this.selection = selection;
			this.order = order;
			this.nullsOrder = nullsOrder;
		}

		public SQLSelection getSelection() {
			return selection;
		}

		public OrderType getOrder() {
			return order;
		}

		public Order.OrderNulls getNullsOrder() {
			return nullsOrder;
		}
	}

	private final List<SQLSelection> selections = new ArrayList<SQLSelection>();
	private final List<SQLTable> tables = new ArrayList<SQLTable>();
	private final List<SQLJoin> joins = new ArrayList<SQLJoin>();
	private final List<SQLWhereFormula> whereFormulas = new ArrayList<SQLWhereFormula>();
	private final List<SQLSelection> groupBys = new ArrayList<SQLSelection>();
	private final List<SQLWhereFormula> havingFormulas = new ArrayList<SQLWhereFormula>();
	private final List<SQLOrderBy> orderBys = new ArrayList<SQLOrderBy>();
	private boolean distinct;
	private int limit = -1;

	public void addSelection(String formula, String alias) {
		selections.add(new SQLSelection(formula, alias));
	}

	/** The select list, unmodifiable. */
	public List<SQLSelection> getUlSelections() {
		return Collections.unmodifiableList(selections);
	}

	/** A table of the FROM clause; the first one is the one the joins start from. */
	public void addTable(String tableName, String alias) {
		tables.add(new SQLTable(tableName, alias));
	}

	public List<SQLTable> getTables() {
		return tables;
	}

	public void addJoin(String tableName, String alias, String condition, JoinType joinType) {
		joins.add(new SQLJoin(new SQLTable(tableName, alias), condition, joinType));
	}

	public List<SQLJoin> getJoins() {
		return joins;
	}

	public void addWhereFormula(String formula, String operator) {
		whereFormulas.add(new SQLWhereFormula(formula, operator));
	}

	public List<SQLWhereFormula> getWhereFormulas() {
		return whereFormulas;
	}

	public void addGroupBy(String formula, String alias) {
		groupBys.add(new SQLSelection(formula, alias));
	}

	public List<SQLSelection> getGroupBys() {
		return groupBys;
	}

	public void addHavingFormula(String formula, String operator) {
		havingFormulas.add(new SQLWhereFormula(formula, operator));
	}

	public List<SQLWhereFormula> getHavingFormulas() {
		return havingFormulas;
	}

	public void addOrderBy(String formula, String alias, OrderType order, Order.OrderNulls nullsOrder) {
		orderBys.add(new SQLOrderBy(new SQLSelection(formula, alias), order, nullsOrder));
	}

	public List<SQLOrderBy> getOrderBys() {
		return orderBys;
	}

	public boolean getDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	/** The row limit; negative means none. */
	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
