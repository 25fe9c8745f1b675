package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.dialect.DefaultSQLDialect;
import com.mivirel.reporting.metadata.query.dialect.FormulaTraversalInterface;
import com.mivirel.reporting.metadata.query.dialect.SQLDialectInterface;
import com.mivirel.reporting.metadata.query.dialect.SQLFunctionGeneratorInterface;
import com.mivirel.reporting.metadata.query.dialect.SQLOperatorGeneratorInterface;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.Selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.reporting.libraries.formula.Formula;
import org.pentaho.reporting.libraries.formula.lvalues.ContextLookup;
import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;
import org.pentaho.reporting.libraries.formula.lvalues.LValue;
import org.pentaho.reporting.libraries.formula.lvalues.PostfixTerm;
import org.pentaho.reporting.libraries.formula.lvalues.PrefixTerm;
import org.pentaho.reporting.libraries.formula.lvalues.StaticValue;
import org.pentaho.reporting.libraries.formula.lvalues.Term;
import org.pentaho.reporting.libraries.formula.operators.InfixOperator;

/**
 * Turns an OpenFormula expression over a logical model into SQL of one dialect, for example
 * SUM([orders.amount]) &gt; [param:min] into (SUM(orders.AMOUNT) &gt; ?).
 * <p>
 * References: [table key.column key] and [table key.column key.AGGREGATION] name logical columns
 * (a category key may stand for the table key); inside the formula of a physical column, [name]
 * names a column of the same table; [param:name] is a parameter. A column whose target is a
 * formula is written as that formula. With a base report columns map, references are read from
 * the base report's result (alias BASE_QUERY) instead of the tables.
 * <p>
 * Parameters are written as ___PARAM[name]___ markers, which the SQL generator turns into '?'
 * placeholders; when the SQL is not for a prepared statement, the values of known parameters are
 * written as literals through the dialect instead. A function that does not take several values at
 * once is written once per value of a multi-valued parameter, joined by OR, with the values as
 * literals.
 */
public class AliasAwareSqlOpenFormula implements FormulaTraversalInterface {

	public static final String DEFAULT_ALIAS = "__DEFAULT__"; //$NON-NLS-1$
	/** Alias of the base report's SQL in a query that runs on a base report. */
	public static final String BASE_QUERY_ALIAS = "BASE_QUERY"; //$NON-NLS-1$
	public static final String PARAM_MARKER_START = "___PARAM["; //$NON-NLS-1$
	public static final String PARAM_MARKER_END = "]___"; //$NON-NLS-1$
	private static final String PARAM_PREFIX = "param:"; //$NON-NLS-1$

	private final LogicalModel model;
	private final DatabaseMeta databaseMeta;
	private final SQLDialectInterface dialect;
	private final String formulaString;
	private final List<Selection> selections;
	private final String aliasName;
	private final Map<String, Object> parameters;
	private final boolean genAsPreparedStatement;
	private boolean allowAggregateFunctions;
	private Map<String, String> baseReportColumnsMap;
	private Map<String, DataType> parameterTypes = new HashMap<String, DataType>();

	private LValue root;
	/** The table whose physical column formula is being written, for one-part references. */
	private LogicalTable contextTable;
	private final Map<String, LogicalTable> usedTables = new LinkedHashMap<String, LogicalTable>();
	private final Set<LogicalColumn> columnsInProgress = new HashSet<LogicalColumn>();
	/** One value of a multi-valued parameter, while a function is written once per value. */
	private final Map<String, Object> singleValues = new HashMap<String, Object>();
	private boolean aggregate;

	/**
	 * @param selections             collects a selection for each column the formula references; may
	 *                               be null
	 * @param aliasName              the alias the tables are known under; DEFAULT_ALIAS (or null)
	 *                               writes each table under its key
	 * @param parameters             parameter values by name; may be null
	 * @param genAsPreparedStatement whether parameters stay markers for placeholders
	 */
	public AliasAwareSqlOpenFormula(LogicalModel model, DatabaseMeta databaseMeta, String formulaString,
			List<Selection> selections, String aliasName, Map<String, Object> parameters,
			boolean genAsPreparedStatement) {
		this.model = model;
		this.databaseMeta = databaseMeta;
		this.dialect = databaseMeta.getDialect();
		this.formulaString = formulaString;
		this.selections = selections;
		this.aliasName = aliasName;
		this.parameters = parameters != null ? parameters : new HashMap<String, Object>();
		this.genAsPreparedStatement = genAsPreparedStatement;
	}

	public void setAllowAggregateFunctions(boolean allowAggregateFunctions) {
		this.allowAggregateFunctions = allowAggregateFunctions;
	}

	public void setBaseReportColumnsMap(Map<String, String> baseReportColumnsMap) {
		this.baseReportColumnsMap = baseReportColumnsMap;
	}

	/** Data types of the parameters, used when their values are written as literals. */
	public void setParameterTypes(Map<String, DataType> parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	/** The tables the formula reads, in the order first referenced. */
	public List<LogicalTable> getUsedTables() {
		return new ArrayList<LogicalTable>(usedTables.values());
	}

	/** Whether the SQL written so far aggregates rows. */
	public boolean hasAggregate() {
		return aggregate;
	}

	/**
	 * Parses the formula and checks its functions, operators and references.
	 */
	public void parseAndValidate() throws OrbitMetadataException {
		if (baseReportColumnsMap != null && baseReportColumnsMap.containsKey(formulaString)) {
			return;
		}
		root = parse(formulaString);
		validate(root);
	}

	/**
	 * The SQL of the formula; parses it first when parseAndValidate was not called.
	 */
	public String generateSQL(String locale) throws OrbitMetadataException {
		if (baseReportColumnsMap != null && baseReportColumnsMap.containsKey(formulaString)) {
			return BASE_QUERY_ALIAS + "." + databaseMeta.quoteField(baseReportColumnsMap.get(formulaString)); //$NON-NLS-1$
		}
		if (root == null) {
			parseAndValidate();
		}
		StringBuffer sb = new StringBuffer();
		generateSQL(null, root, sb, locale);
		return sb.toString();
	}

	private LValue parse(String text) throws OrbitMetadataException {
		try {
			return new Formula(text).getRootReference();
		} catch (Exception e) {
			throw new OrbitMetadataException(
					Messages.getErrorString("PMSFormulaContext.ERROR_0006_FAILED_TO_PARSE_FORMULA", text), e); //$NON-NLS-1$
		}
	}

	private void validate(LValue value) throws OrbitMetadataException {
		if (value instanceof FormulaFunction) {
			FormulaFunction f = (FormulaFunction) value;
			String name = f.getFunctionName().toUpperCase();
			SQLFunctionGeneratorInterface generator = dialect.getFunctionSQLGenerator(name);
			if (generator == null) {
				throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0001_INVALID_FUNCTION", //$NON-NLS-1$
						f.getFunctionName(), dialect.getDatabaseType()));
			}
			if (dialect.isAggregateFunction(name) && !allowAggregateFunctions) {
				throw new OrbitMetadataException(Messages.getErrorString(
						"PMSFormulaContext.ERROR_0003_AGGREGATE_NOT_ALLOWED", f.getFunctionName())); //$NON-NLS-1$
			}
			generator.validateFunction(f);
		} else if (value instanceof Term) {
			Term term = (Term) value;
			for (InfixOperator operator : term.getOperators()) {
				if (!dialect.isSupportedInfixOperator(operator.toString()) && !isConcatenation(term)) {
					throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0004_INVALID_OPERATOR", //$NON-NLS-1$
							operator.toString(), dialect.getDatabaseType()));
				}
			}
			validate(term.getHeadValue());
			for (LValue operand : term.getOperands()) {
				validate(operand);
			}
			return;
		} else if (value instanceof ContextLookup) {
			String name = ((ContextLookup) value).getName();
			if (!name.startsWith(PARAM_PREFIX) && baseReportColumnsMap == null) {
				resolveColumn(name);
			}
		}
		if (value != null && value.getChildValues() != null) {
			for (LValue child : value.getChildValues()) {
				validate(child);
			}
		}
	}

	/** A term of string concatenations only (a &amp; b &amp; c), written through the dialect's concat. */
	private boolean isConcatenation(Term term) {
		if (term.getOperators().length == 0 || !(dialect instanceof DefaultSQLDialect)) {
			return false;
		}
		for (InfixOperator operator : term.getOperators()) {
			if (!"&".equals(operator.toString())) { //$NON-NLS-1$
				return false;
			}
		}
		return true;
	}

	// ------------------------------------------------------------------ FormulaTraversalInterface

	@Override
	public Object getParameterValue(ContextLookup lookup) throws OrbitMetadataException {
		String name = lookup.getName().substring(PARAM_PREFIX.length());
		return singleValues.containsKey(name) ? singleValues.get(name) : parameters.get(name);
	}

	@Override
	public void generateSQL(Object parent, Object formula, StringBuffer sb, String locale) throws OrbitMetadataException {
		if (formula instanceof Term) {
			generateTerm((Term) formula, sb, locale);
		} else if (formula instanceof PrefixTerm) {
			PrefixTerm term = (PrefixTerm) formula;
			sb.append("(").append("-".equals(term.getOperator().toString()) ? "-" : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			generateSQL(term, term.getValue(), sb, locale);
			sb.append(")"); //$NON-NLS-1$
		} else if (formula instanceof PostfixTerm) {
			PostfixTerm term = (PostfixTerm) formula;
			sb.append("("); //$NON-NLS-1$
			generateSQL(term, term.getValue(), sb, locale);
			sb.append(" / 100)"); //$NON-NLS-1$
		} else if (formula instanceof FormulaFunction) {
			generateFunction((FormulaFunction) formula, sb, locale);
		} else if (formula instanceof ContextLookup) {
			String name = ((ContextLookup) formula).getName();
			if (name.startsWith(PARAM_PREFIX)) {
				generateParameter(name.substring(PARAM_PREFIX.length()), sb);
			} else {
				generateReference(name, sb, locale);
			}
		} else if (formula instanceof StaticValue) {
			sb.append(dialect.getParamReplacementString(new TypeValue(null, ((StaticValue) formula).getValue())));
		} else {
			throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0007_INVALID_FORMULA_ELEMENT", //$NON-NLS-1$
					String.valueOf(formula)));
		}
	}

	private void generateTerm(Term term, StringBuffer sb, String locale) throws OrbitMetadataException {
		InfixOperator[] operators = term.getOperators();
		LValue[] operands = term.getOperands();
		if (isConcatenation(term)) {
			String[] parts = new String[operands.length + 1];
			for (int i = 0; i < parts.length; i++) {
				StringBuffer part = new StringBuffer();
				generateSQL(term, i == 0 ? term.getHeadValue() : operands[i - 1], part, locale);
				parts[i] = part.toString();
			}
			sb.append("(").append(((DefaultSQLDialect) dialect).generateStringConcat(parts)).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		sb.append("("); //$NON-NLS-1$
		generateSQL(term, term.getHeadValue(), sb, locale);
		for (int i = 0; i < operators.length; i++) {
			SQLOperatorGeneratorInterface operator = dialect.getInfixOperatorSQLGenerator(operators[i].toString());
			if (operator == null) {
				throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0004_INVALID_OPERATOR", //$NON-NLS-1$
						operators[i].toString(), dialect.getDatabaseType()));
			}
			sb.append(" ").append(operator.getOperatorSQL()).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			generateSQL(term, operands[i], sb, locale);
		}
		sb.append(")"); //$NON-NLS-1$
	}

	private void generateFunction(FormulaFunction f, StringBuffer sb, String locale) throws OrbitMetadataException {
		String name = f.getFunctionName().toUpperCase();
		SQLFunctionGeneratorInterface generator = dialect.getFunctionSQLGenerator(name);
		if (generator == null) {
			throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0001_INVALID_FUNCTION", //$NON-NLS-1$
					f.getFunctionName(), dialect.getDatabaseType()));
		}
		if (dialect.isAggregateFunction(name)) {
			aggregate = true;
		}
		String multiValued = generator.isMultiValuedParamAware() ? null : findMultiValuedParameter(f);
		if (multiValued == null) {
			generator.generateFunctionSQL(this, sb, locale, f);
			return;
		}
		Object[] values = toArray(parameters.get(multiValued));
		sb.append("("); //$NON-NLS-1$
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(" OR "); //$NON-NLS-1$
			}
			singleValues.put(multiValued, values[i]);
			try {
				generator.generateFunctionSQL(this, sb, locale, f);
			} finally {
				singleValues.remove(multiValued);
			}
		}
		sb.append(")"); //$NON-NLS-1$
	}

	/** The first parameter argument of f that holds more than one value, or null. */
	private String findMultiValuedParameter(FormulaFunction f) {
		if (f.getChildValues() != null) {
			for (LValue child : f.getChildValues()) {
				if (child instanceof ContextLookup && ((ContextLookup) child).getName().startsWith(PARAM_PREFIX)) {
					String name = ((ContextLookup) child).getName().substring(PARAM_PREFIX.length());
					if (!singleValues.containsKey(name) && toArray(parameters.get(name)).length > 1) {
						return name;
					}
				}
			}
		}
		return null;
	}

	private static Object[] toArray(Object value) {
		if (value instanceof Object[]) {
			return (Object[]) value;
		}
		if (value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		return new Object[] { value };
	}

	private void generateParameter(String name, StringBuffer sb) {
		if (singleValues.containsKey(name)) {
			sb.append(literal(name, singleValues.get(name)));
		} else if (genAsPreparedStatement || !parameters.containsKey(name)) {
			sb.append(PARAM_MARKER_START).append(name).append(PARAM_MARKER_END);
		} else {
			Object[] values = toArray(parameters.get(name));
			if (values.length == 0) {
				sb.append("NULL"); //$NON-NLS-1$
			}
			for (int i = 0; i < values.length; i++) {
				sb.append(i > 0 ? ", " : "").append(literal(name, values[i])); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	private String literal(String name, Object value) {
		return dialect.getParamReplacementString(new TypeValue(parameterTypes.get(name), value));
	}

	// ------------------------------------------------------------------ column references

	private void generateReference(String name, StringBuffer sb, String locale) throws OrbitMetadataException {
		if (baseReportColumnsMap != null) {
			generateBaseReference(name, sb, locale);
			return;
		}
		Object[] resolved = resolveColumn(name);
		LogicalColumn column = (LogicalColumn) resolved[0];
		LogicalTable table = (LogicalTable) resolved[1];
		if (column == null) {
			// a physical column of the table whose formula this is
			addUsedTable(table);
			sb.append(tableAlias(table)).append(".").append(databaseMeta.quoteField(name)); //$NON-NLS-1$
			return;
		}
		AggregationType aggregation = (AggregationType) resolved[2];
		if (selections != null) {
			selections.add(new Selection(null, column, aggregation));
		}
		StringBuffer columnSQL = new StringBuffer();
		generateColumn(table, column, columnSQL, locale);
		sb.append(aggregation == null || aggregation == AggregationType.NONE ? columnSQL.toString()
				: aggregateSQL(aggregation, columnSQL.toString(), locale));
	}

	/**
	 * A column of the base report's result. [table.column.AGGREGATION] reads the base report's
	 * aggregated column, or else aggregates its plain column.
	 */
	private void generateBaseReference(String name, StringBuffer sb, String locale) throws OrbitMetadataException {
		String alias = baseReportColumnsMap.get(name);
		if (alias != null) {
			sb.append(BASE_QUERY_ALIAS).append(".").append(databaseMeta.quoteField(alias)); //$NON-NLS-1$
			return;
		}
		int last = name.lastIndexOf('.');
		String plain = last > 0 ? baseReportColumnsMap.get(name.substring(0, last)) : null;
		if (plain != null && name.split("\\.").length == 3) { //$NON-NLS-1$
			try {
				AggregationType aggregation = AggregationType.valueOf(name.substring(last + 1).toUpperCase());
				sb.append(aggregateSQL(aggregation, BASE_QUERY_ALIAS + "." + databaseMeta.quoteField(plain), locale)); //$NON-NLS-1$
				return;
			} catch (IllegalArgumentException e) {
				// not an aggregation: the field is unknown
			}
		}
		throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0005_FIELD_NOT_FOUND", name)); //$NON-NLS-1$
	}

	/** The column SQL inside the dialect's aggregate function, e.g. SUM(t.AMOUNT). */
	private String aggregateSQL(AggregationType aggregation, String columnSQL, String locale)
			throws OrbitMetadataException {
		if (aggregation == AggregationType.NONE) {
			return columnSQL;
		}
		String function = aggregation.name();
		if (!allowAggregateFunctions || !dialect.isAggregateFunction(function)) {
			throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0003_AGGREGATE_NOT_ALLOWED", //$NON-NLS-1$
					function));
		}
		aggregate = true;
		FormulaFunction call = new FormulaFunction(function, new LValue[] { new StaticValue(columnSQL) });
		StringBuffer written = new StringBuffer();
		dialect.getFunctionSQLGenerator(function).generateFunctionSQL(new ColumnWriter(columnSQL), written, locale, call);
		return written.toString();
	}

	/** Hands the already written column SQL to an aggregate generator. */
	private static final class ColumnWriter implements FormulaTraversalInterface {
		private final String sql;

		ColumnWriter(String sql) {
			this.sql = sql;
		}

		@Override
		public Object getParameterValue(ContextLookup lookup) {
			return null;
		}

		@Override
		public void generateSQL(Object parent, Object formula, StringBuffer queryBuffer, String locale) {
			queryBuffer.append(sql);
		}
	}

	/**
	 * Finds the column a reference names: { column, table, aggregation }. For a one-part name inside
	 * a physical column formula that names no logical column, the column is null and the table is
	 * the formula's table.
	 */
	private Object[] resolveColumn(String name) throws OrbitMetadataException {
		String[] parts = name.split("\\."); //$NON-NLS-1$
		LogicalTable table = null;
		LogicalColumn column = null;
		AggregationType aggregation = null;
		if (parts.length >= 2 && parts.length <= 3) {
			table = findTable(parts[0]);
			column = table != null ? findColumn(table, parts[1]) : null;
			if (column == null) {
				column = findCategoryColumn(parts[0], parts[1]);
				table = column != null ? column.getLogicalTable() : null;
			}
			if (column != null && parts.length == 3) {
				try {
					aggregation = AggregationType.valueOf(parts[2].toUpperCase());
				} catch (IllegalArgumentException e) {
					column = null;
				}
			}
		} else if (parts.length == 1) {
			if (contextTable != null) {
				column = findColumn(contextTable, name);
				if (column == null) {
					return new Object[] { null, contextTable, null };
				}
				table = contextTable;
			} else {
				for (LogicalTable candidate : model.getLogicalTables()) {
					column = findColumn(candidate, name);
					if (column != null) {
						table = candidate;
						break;
					}
				}
			}
		}
		if (column == null) {
			throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0005_FIELD_NOT_FOUND", name)); //$NON-NLS-1$
		}
		return new Object[] { column, table, aggregation };
	}

	private LogicalTable findTable(String key) {
		for (LogicalTable table : model.getLogicalTables()) {
			if (key.equals(table.getObjectKey())) {
				return table;
			}
		}
		return null;
	}

	private static LogicalColumn findColumn(LogicalTable table, String key) {
		for (LogicalColumn column : table.getLogicalColumns()) {
			if (key.equals(column.getObjectKey())) {
				return column;
			}
		}
		return null;
	}

	private LogicalColumn findCategoryColumn(String categoryKey, String columnKey) {
		if (model.getCategories() == null) {
			return null;
		}
		for (Category category : model.getCategories()) {
			Category found = categoryKey.equals(category.getObjectKey()) ? category : category.findCategory(categoryKey);
			if (found != null) {
				return found.findLogicalColumn(columnKey);
			}
		}
		return null;
	}

	/**
	 * A column of a table: table alias and target column, or, for a formula column, its formula in
	 * brackets (its one-part references name columns of the same table).
	 */
	private void generateColumn(LogicalTable table, LogicalColumn column, StringBuffer sb, String locale)
			throws OrbitMetadataException {
		Object type = columnProperty(column, "tct"); //$NON-NLS-1$
		String target = (String) columnProperty(column, "tc"); //$NON-NLS-1$
		boolean formula = type == TargetColumnType.FORMULA || "formula".equalsIgnoreCase(String.valueOf(type)); //$NON-NLS-1$
		if (!formula || target == null) {
			addUsedTable(table);
			sb.append(tableAlias(table)).append(".") //$NON-NLS-1$
					.append(databaseMeta.quoteField(target != null ? target : column.getObjectKey()));
			return;
		}
		if (!columnsInProgress.add(column)) {
			throw new OrbitMetadataException(Messages.getErrorString("PMSFormulaContext.ERROR_0006_FAILED_TO_PARSE_FORMULA", //$NON-NLS-1$
					target));
		}
		LogicalTable outer = contextTable;
		contextTable = table;
		try {
			LValue value = parse(target);
			validate(value);
			addUsedTable(table);
			sb.append("("); //$NON-NLS-1$
			generateSQL(null, value, sb, locale);
			sb.append(")"); //$NON-NLS-1$
		} finally {
			contextTable = outer;
			columnsInProgress.remove(column);
		}
	}

	/** A property of the logical column, else of its physical column. */
	private static Object columnProperty(LogicalColumn column, String name) {
		Object value = column.getProperty(name);
		if (value == null) {
			IPhysicalColumn physicalColumn = column.getPhysicalColumn();
			value = physicalColumn != null ? physicalColumn.getProperty(name) : null;
		}
		return value;
	}

	private void addUsedTable(LogicalTable table) {
		usedTables.putIfAbsent(table.getObjectKey(), table);
	}

	/** The SQL alias of a table: its key, prefixed by the alias name unless that is the default. */
	String tableAlias(LogicalTable table) {
		String alias = aliasName == null || DEFAULT_ALIAS.equals(aliasName) ? table.getObjectKey()
				: aliasName + "_" + table.getObjectKey(); //$NON-NLS-1$
		return databaseMeta.quoteField(alias);
	}
}
