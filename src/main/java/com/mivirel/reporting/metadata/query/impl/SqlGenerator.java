package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.dialect.JoinType;
import com.mivirel.reporting.metadata.query.dialect.SQLQueryModel;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.Constraint;
import com.mivirel.reporting.metadata.query.model.ISqlQueryGenerator;
import com.mivirel.reporting.metadata.query.model.Order;
import com.mivirel.reporting.metadata.query.model.Parameter;
import com.mivirel.reporting.metadata.query.model.Query;
import com.mivirel.reporting.metadata.query.model.Selection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes the SQL of a query on a logical model ("basic" generator of SqlQueryGeneratorFactory).
 * <p>
 * Selections, constraints and orders are formulas (a column selection is [table.column] with its
 * aggregation) written by AliasAwareSqlOpenFormula. The tables they read are joined along the
 * model's relationships by the shortest path; constraints with aggregates go to HAVING, and when
 * anything aggregates, the other selections are grouped. The row-level security of the model is
 * added to WHERE. A query with a MAPPED_QUERY input runs on that query's result instead of the
 * tables.
 * <p>
 * Parameters end as '?' placeholders, listed in placeholder order in the MappedQuery; a parameter
 * with an Object[] value gets one placeholder per value.
 */
@Component("basic")
public class SqlGenerator implements ISqlQueryGenerator {

	private static final Logger logger = LoggerFactory.getLogger(SqlGenerator.class);

	public static final String MAPPED_QUERY_INPUT = "MAPPED_QUERY"; //$NON-NLS-1$
	public static final String TARGET_TABLE_INPUT = ".TARGET_TABLE"; //$NON-NLS-1$
	private static final Pattern PARAM_MARKER = Pattern.compile(Pattern.quote(AliasAwareSqlOpenFormula.PARAM_MARKER_START)
			+ "(.*?)" + Pattern.quote(AliasAwareSqlOpenFormula.PARAM_MARKER_END)); //$NON-NLS-1$
	private static final Pattern INLINE_PARAM = Pattern.compile("\\[param:(.+?)\\]"); //$NON-NLS-1$

	@Override
	public MappedQuery generateSql(Query query, String locale, IMetadataDomainRepository iMetadataDomainRepository,
			DatabaseMeta databaseMeta) throws OrbitMetadataException {
		return generateSql(query, locale, iMetadataDomainRepository, databaseMeta, null, true);
	}

	/**
	 * @param parameterData parameter values by name, over the defaults of the query's parameters
	 * @param useAutoIrm    true for placeholders; false writes the known parameter values as
	 *                      literals
	 */
	@Override
	public MappedQuery generateSql(Query query, String locale, IMetadataDomainRepository iMetadataDomainRepository,
			DatabaseMeta databaseMeta, Map<String, Object> parameterData, boolean useAutoIrm)
			throws OrbitMetadataException {
		Generation generation = new Generation(query, locale, databaseMeta, parameterData, useAutoIrm);
		return generation.run(iMetadataDomainRepository);
	}

	/** The state of writing one query. */
	private static final class Generation {
		private final Query query;
		private final String locale;
		private final DatabaseMeta databaseMeta;
		private final boolean prepared;
		private final LogicalModel model;
		private final Map<String, Object> values = new HashMap<String, Object>();
		private final Map<String, DataType> types = new HashMap<String, DataType>();
		private final Map<String, LogicalTable> tables = new LinkedHashMap<String, LogicalTable>();
		private final SQLQueryModel sqlModel = new SQLQueryModel();

		Generation(Query query, String locale, DatabaseMeta databaseMeta, Map<String, Object> parameterData,
				boolean prepared) {
			this.query = query;
			this.locale = locale;
			this.databaseMeta = databaseMeta;
			this.prepared = prepared;
			this.model = query.getLogicalModel();
			for (Parameter parameter : query.getParameters()) {
				types.put(parameter.getName(), parameter.getType());
				values.put(parameter.getName(), parameter.getDefaultValue());
			}
			if (parameterData != null) {
				values.putAll(parameterData);
			}
		}

		MappedQuery run(IMetadataDomainRepository repository) throws OrbitMetadataException {
			Object input = query.getInputs().get(MAPPED_QUERY_INPUT);
			MappedQuery baseQuery = input instanceof MappedQuery ? (MappedQuery) input : null;
			sqlModel.setDistinct(!query.isDisableDistinct());
			sqlModel.setLimit(query.getLimit());

			Map<String, String> columnsMap = new LinkedHashMap<String, String>();
			List<String> groupBys = new ArrayList<String>();
			boolean grouped = false;
			int index = 0;
			for (Selection selection : query.getSelections()) {
				AliasAwareSqlOpenFormula formula = formula(formulaOf(selection), aliasOf(selection),
						selection.getBaseReportColumnsMap(), true);
				String sql = generate(formula);
				String alias = databaseMeta.generateColumnAlias(index++, null);
				sqlModel.addSelection(sql, alias);
				columnsMap.put(alias, keyOf(selection));
				if (formula.hasAggregate()) {
					grouped = true;
				} else if (!formula.getUsedTables().isEmpty() || baseQuery != null) {
					groupBys.add(sql);
				}
			}

			List<String[]> where = new ArrayList<String[]>();
			List<String[]> having = new ArrayList<String[]>();
			for (Constraint constraint : query.getConstraints()) {
				AliasAwareSqlOpenFormula formula = formula(constraint.getFormula(), null,
						constraint.getBaseReportColumnsMap(), true);
				String sql = generate(formula);
				String operator = constraint.getCombinationType() != null ? constraint.getCombinationType().getSql() : "AND"; //$NON-NLS-1$
				(formula.hasAggregate() ? having : where).add(new String[] { sql, operator });
			}
			if (!where.isEmpty()) {
				sqlModel.addWhereFormula(combine(where), "AND"); //$NON-NLS-1$
			}
			if (baseQuery == null && repository != null) {
				// the user's constraints are one bracketed condition, so an OR cannot pass rows by the security
				String security = repository.generateRowLevelSecurityConstraint(model);
				if (StringUtils.isNotBlank(security)) {
					sqlModel.addWhereFormula(generate(formula(security, null, null, false)), "AND"); //$NON-NLS-1$
				}
			}
			if (!having.isEmpty()) {
				sqlModel.addHavingFormula(combine(having), "AND"); //$NON-NLS-1$
				grouped = true;
			}

			for (Order order : query.getOrders()) {
				Selection selection = order.getSelection();
				AliasAwareSqlOpenFormula formula = formula(formulaOf(selection), aliasOf(selection),
						selection.getBaseReportColumnsMap(), true);
				String sql = generate(formula);
				sqlModel.addOrderBy(sql, null,
						order.getType() == Order.Type.DESC ? SQLQueryModel.OrderType.DESCENDING
								: SQLQueryModel.OrderType.ASCENDING,
						order.getNullsOrder());
				if (!formula.hasAggregate() && !groupBys.contains(sql)
						&& (!formula.getUsedTables().isEmpty() || baseQuery != null)) {
					groupBys.add(sql);
				}
			}
			if (grouped) {
				for (String groupBy : groupBys) {
					sqlModel.addGroupBy(groupBy, null);
				}
			}

			if (baseQuery != null) {
				sqlModel.addTable("(" + baseQuery.getQuery() + ")", AliasAwareSqlOpenFormula.BASE_QUERY_ALIAS); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				generateFromAndJoins();
			}

			String sql = databaseMeta.getDialect().generateSelectStatement(sqlModel);
			List<String> paramList = new ArrayList<String>();
			String executable = replaceMarkers(sql, paramList, false);
			String display = replaceMarkers(sql, null, true);
			logger.debug("Generated SQL=>{}", executable);
			return new MappedQuery(executable, columnsMap, query.getSelections(), databaseMeta,
					paramList.isEmpty() ? null : paramList, display);
		}

		private AliasAwareSqlOpenFormula formula(String text, String alias, Map<String, String> baseColumns,
				boolean allowAggregates) throws OrbitMetadataException {
			AliasAwareSqlOpenFormula formula = new AliasAwareSqlOpenFormula(model, databaseMeta, text, null,
					alias != null ? alias : AliasAwareSqlOpenFormula.DEFAULT_ALIAS, values, prepared);
			formula.setAllowAggregateFunctions(allowAggregates);
			formula.setBaseReportColumnsMap(baseColumns);
			formula.setParameterTypes(types);
			formula.parseAndValidate();
			return formula;
		}

		/** The formula's SQL; the tables it reads join the query's tables. */
		private String generate(AliasAwareSqlOpenFormula formula) throws OrbitMetadataException {
			String sql = formula.generateSQL(locale);
			for (LogicalTable table : formula.getUsedTables()) {
				tables.putIfAbsent(table.getObjectKey(), table);
			}
			return sql;
		}

		/**
		 * The tables written into FROM and JOIN: the first used table, then along the shortest
		 * relationship paths to each other used table.
		 */
		private void generateFromAndJoins() throws OrbitMetadataException {
			// the join conditions may add no tables, but the selections did already
			List<String> needed = new ArrayList<String>(tables.keySet());
			if (needed.isEmpty()) {
				return;
			}
			LogicalTable first = tables.get(needed.get(0));
			sqlModel.addTable(tableSQL(first), alias(first));
			List<String> connected = new ArrayList<String>(Collections.singletonList(first.getObjectKey()));
			for (String key : needed) {
				if (connected.contains(key)) {
					continue;
				}
				List<LogicalRelationship> path = shortestPath(connected, key);
				if (path == null) {
					throw new OrbitMetadataException(Messages.getErrorString("SqlGenerator.ERROR_0001_NO_JOIN_PATH", key)); //$NON-NLS-1$
				}
				for (LogicalRelationship relationship : path) {
					boolean fromConnected = connected.contains(relationship.getFromTable().getObjectKey());
					LogicalTable added = fromConnected ? relationship.getToTable() : relationship.getFromTable();
					sqlModel.addJoin(tableSQL(added), alias(added), joinCondition(relationship),
							joinType(relationship, !fromConnected));
					connected.add(added.getObjectKey());
				}
			}
		}

		/** Breadth-first over the relationships from the connected tables to the target table. */
		private List<LogicalRelationship> shortestPath(List<String> connected, String target) {
			Map<String, LogicalRelationship> reachedBy = new HashMap<String, LogicalRelationship>();
			Map<String, String> previous = new HashMap<String, String>();
			Deque<String> queue = new ArrayDeque<String>(connected);
			List<String> visited = new ArrayList<String>(connected);
			while (!queue.isEmpty()) {
				String key = queue.poll();
				if (key.equals(target)) {
					List<LogicalRelationship> path = new ArrayList<LogicalRelationship>();
					for (String k = key; reachedBy.containsKey(k); k = previous.get(k)) {
						path.add(0, reachedBy.get(k));
					}
					return path;
				}
				for (LogicalRelationship relationship : model.getLogicalRelationships()) {
					if (relationship.getFromTable() == null || relationship.getToTable() == null) {
						continue;
					}
					String from = relationship.getFromTable().getObjectKey();
					String to = relationship.getToTable().getObjectKey();
					String other = key.equals(from) ? to : key.equals(to) ? from : null;
					if (other != null && !visited.contains(other)) {
						visited.add(other);
						previous.put(other, key);
						reachedBy.put(other, relationship);
						queue.add(other);
					}
				}
			}
			return null;
		}

		private String joinCondition(LogicalRelationship relationship) throws OrbitMetadataException {
			String condition;
			if (relationship.isComplex() && StringUtils.isNotBlank(relationship.getComplexJoin())) {
				condition = relationship.getComplexJoin();
			} else {
				condition = "[" + relationship.getFromTable().getObjectKey() + "." //$NON-NLS-1$ //$NON-NLS-2$
						+ relationship.getFromColumn().getObjectKey() + "] = [" //$NON-NLS-1$
						+ relationship.getToTable().getObjectKey() + "." + relationship.getToColumn().getObjectKey() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			return generate(formula(condition, null, null, false));
		}

		/** The relationship's join; when its to-table comes first, left and right trade places. */
		private static JoinType joinType(LogicalRelationship relationship, boolean reversed) {
			if (relationship.getJoinType() == null) {
				return JoinType.INNER_JOIN;
			}
			switch (relationship.getJoinType()) {
			case LEFT_OUTER:
				return reversed ? JoinType.RIGHT_OUTER_JOIN : JoinType.LEFT_OUTER_JOIN;
			case RIGHT_OUTER:
				return reversed ? JoinType.LEFT_OUTER_JOIN : JoinType.RIGHT_OUTER_JOIN;
			case FULL_OUTER:
				return JoinType.FULL_OUTER_JOIN;
			default:
				return JoinType.INNER_JOIN;
			}
		}

		/**
		 * The table's SQL: a TARGET_TABLE input or inline SQL in brackets (its [param:name] become
		 * parameters), else the quoted schema and table name.
		 */
		private String tableSQL(LogicalTable table) throws OrbitMetadataException {
			Object target = query.getInputs().get(table.getObjectKey() + TARGET_TABLE_INPUT);
			if (target instanceof String && StringUtils.isNotBlank((String) target)) {
				return "(" + target + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
			IPhysicalTable physicalTable = table.getPhysicalTable();
			if (!(physicalTable instanceof SqlPhysicalTable)) {
				throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0005_FIELD_NOT_FOUND", //$NON-NLS-1$
						table.getObjectKey()));
			}
			SqlPhysicalTable sqlTable = (SqlPhysicalTable) physicalTable;
			if (sqlTable.getTargetTableType() == TargetTableType.INLINE_SQL) {
				Matcher matcher = INLINE_PARAM.matcher(sqlTable.getTargetTable());
				StringBuffer sql = new StringBuffer("("); //$NON-NLS-1$
				while (matcher.find()) {
					matcher.appendReplacement(sql, Matcher.quoteReplacement(AliasAwareSqlOpenFormula.PARAM_MARKER_START
							+ matcher.group(1) + AliasAwareSqlOpenFormula.PARAM_MARKER_END));
				}
				matcher.appendTail(sql);
				return sql.append(")").toString(); //$NON-NLS-1$
			}
			return databaseMeta.getQuotedSchemaTableCombination(sqlTable.getTargetSchema(), sqlTable.getTargetTable());
		}

		private String alias(LogicalTable table) {
			return databaseMeta.quoteField(table.getObjectKey());
		}

		/**
		 * Turns the parameter markers into placeholders ('?' per value, names into paramList), or,
		 * where the value is known and literals are asked for, into the value.
		 */
		private String replaceMarkers(String sql, List<String> paramList, boolean display) {
			Matcher matcher = PARAM_MARKER.matcher(sql);
			StringBuffer result = new StringBuffer();
			while (matcher.find()) {
				String name = matcher.group(1);
				Object value = values.get(name);
				String replacement;
				if ((display || !prepared) && values.containsKey(name)) {
					replacement = literals(name, value);
				} else if (value instanceof Object[] && ((Object[]) value).length == 0) {
					replacement = "NULL"; //$NON-NLS-1$
				} else {
					int count = value instanceof Object[] ? ((Object[]) value).length : 1;
					replacement = StringUtils.repeat("?", ", ", count); //$NON-NLS-1$ //$NON-NLS-2$
					if (paramList != null) {
						paramList.add(name);
					}
				}
				matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
			}
			matcher.appendTail(result);
			return result.toString();
		}

		private String literals(String name, Object value) {
			Object[] items = value instanceof Object[] ? (Object[]) value : new Object[] { value };
			if (items.length == 0) {
				return "NULL"; //$NON-NLS-1$
			}
			StringBuilder sb = new StringBuilder();
			for (Object item : items) {
				sb.append(sb.length() > 0 ? ", " : "") //$NON-NLS-1$ //$NON-NLS-2$
						.append(databaseMeta.getDialect().getParamReplacementString(new TypeValue(types.get(name), item)));
			}
			return sb.toString();
		}
	}

	/** "( c1 ) AND ( c2 ) OR NOT ( c3 )": conditions with their combinations, as one condition. */
	private static String combine(List<String[]> conditions) {
		if (conditions.size() == 1 && !conditions.get(0)[1].endsWith("NOT")) { //$NON-NLS-1$
			return conditions.get(0)[0];
		}
		StringBuilder sb = new StringBuilder();
		for (String[] condition : conditions) {
			if (sb.length() > 0) {
				sb.append(" ").append(condition[1]).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			} else if (condition[1].endsWith("NOT")) { //$NON-NLS-1$
				sb.append("NOT "); //$NON-NLS-1$
			}
			sb.append("( ").append(condition[0]).append(" )"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return sb.toString();
	}

	/** A formula selection's formula, else [table.column] or [table.column.AGGREGATION]. */
	private static String formulaOf(Selection selection) {
		if (selection instanceof AliasedSelection && ((AliasedSelection) selection).hasFormula()) {
			return ((AliasedSelection) selection).getFormula();
		}
		return "[" + keyOf(selection) + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The key MappedQuery.getMap() holds for a selection (see there). */
	private static String keyOf(Selection selection) {
		if (selection instanceof AliasedSelection && ((AliasedSelection) selection).hasFormula()) {
			return ((AliasedSelection) selection).getFormula();
		}
		LogicalColumn column = selection.getLogicalColumn();
		AggregationType aggregation = selection.getActiveAggregationType();
		return column.getLogicalTable().getObjectKey() + "." + column.getObjectKey() //$NON-NLS-1$
				+ (aggregation == AggregationType.NONE ? "" : "." + aggregation.name()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static String aliasOf(Selection selection) {
		return selection instanceof AliasedSelection ? ((AliasedSelection) selection).getAlias() : null;
	}
}
