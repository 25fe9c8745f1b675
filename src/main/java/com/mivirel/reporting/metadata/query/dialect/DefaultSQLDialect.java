package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.impl.TypeValue;
import com.mivirel.reporting.metadata.query.model.Order;
import com.mivirel.reporting.metadata.util.Const;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;
import org.pentaho.reporting.libraries.formula.lvalues.LValue;

/**
 * ANSI SQL as most databases read it. Subclasses change what differs: quoting, row limit, date
 * literals and the SQL of single functions.
 * <p>
 * Formula functions are written by the generators in supportedFunctions. Generators that write a
 * database function look its name up through getCustomFunctionName when they write, so a subclass
 * renames a function by putting it into customFunctions (for example INSTRING to LOCATE).
 * <p>
 * The row limit is written by getLimitClause after ORDER BY; a dialect whose limit clause is empty
 * writes "TOP n" after SELECT instead (generateSelectPredicate).
 */
public class DefaultSQLDialect implements SQLDialectInterface {

	private static final String TOP_KEYWORD = "TOP"; //$NON-NLS-1$
	protected static final String INDENT = "          "; //$NON-NLS-1$
	protected static final String NEXT_ITEM = "         ,"; //$NON-NLS-1$

	private static final int PARAM = DefaultSQLFunctionGenerator.PARAM_FUNCTION;
	private static final int INLINE = DefaultSQLFunctionGenerator.INLINE_FUNCTION;

	/** Java date pattern letters in the TO_CHAR / TO_DATE notation of Oracle, PostgreSQL and DB2. */
	protected static final Map<String, String> ORACLE_DATE_TOKENS = tokens("yyyy", "YYYY", "yy", "YY", "MMMM", "MONTH",
			"MMM", "MON", "MM", "MM", "M", "MM", "dd", "DD", "d", "DD", "HH", "HH24", "H", "HH24", "hh", "HH12", "h", "HH12",
			"mm", "MI", "m", "MI", "ss", "SS", "s", "SS", "SSS", "FF3", "a", "AM", "EEEE", "DAY", "EEE", "DY");

	private final String databaseType;

	protected Map<String, SQLFunctionGeneratorInterface> supportedFunctions = new HashMap<String, SQLFunctionGeneratorInterface>();
	protected Map<String, SQLOperatorGeneratorInterface> supportedInfixOperators = new HashMap<String, SQLOperatorGeneratorInterface>();
	protected Set<String> aggregateFunctions = new HashSet<String>();
	/** Formula function name to the name this dialect writes; unmapped names are written as they are. */
	protected Map<String, String> customFunctions = new HashMap<String, String>();
	/** Java date pattern to the pattern text this dialect writes (already escaped for a quoted string). */
	protected HashMap<String, String> customdateformat = new HashMap<String, String>();

	public DefaultSQLDialect() {
		this("GENERIC"); //$NON-NLS-1$
	}

	public DefaultSQLDialect(String databaseType) {
		this.databaseType = databaseType;

		for (String op : new String[] { "+", "-", "*", "/", "=", "<>", "<", ">", "<=", ">=" }) { //$NON-NLS-1$
			supportedInfixOperators.put(op, new DefaultSQLOperatorGenerator(op));
		}
		supportedInfixOperators.put("&", new DefaultSQLOperatorGenerator("||")); //$NON-NLS-1$ //$NON-NLS-2$

		// logic and comparisons
		supportedFunctions.put("AND", new DefaultSQLFunctionGenerator(INLINE, "AND", -1)); //$NON-NLS-1$
		supportedFunctions.put("OR", new DefaultSQLFunctionGenerator(INLINE, "OR", -1)); //$NON-NLS-1$
		supportedFunctions.put("NOT", new DefaultSQLFunctionGenerator(PARAM, "NOT", 1)); //$NON-NLS-1$
		supportedFunctions.put("TRUE", new DefaultSQLFunctionGenerator(PARAM, "1=1", 0, false)); //$NON-NLS-1$
		supportedFunctions.put("FALSE", new DefaultSQLFunctionGenerator(PARAM, "1=0", 0, false)); //$NON-NLS-1$
		supportedFunctions.put("EQUALS", new DefaultSQLFunctionGenerator(INLINE, "=", 2)); //$NON-NLS-1$
		supportedFunctions.put("LIKE", new DefaultSQLFunctionGenerator(INLINE, "LIKE", 2)); //$NON-NLS-1$
		supportedFunctions.put("ISNULL", new DefaultSQLFunctionGenerator(INLINE, "IS NULL", 1)); //$NON-NLS-1$
		supportedFunctions.put("ISNOTNULL", new DefaultSQLFunctionGenerator(INLINE, "IS NOT NULL", 1)); //$NON-NLS-1$
		supportedFunctions.put("BETWEEN", new DefaultSQLFunctionGenerator(INLINE, "BETWEEN", 3) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				sb.append("(");
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append(" BETWEEN ");
				formula.generateSQL(f, f.getChildValues()[1], sb, locale);
				sb.append(" AND ");
				formula.generateSQL(f, f.getChildValues()[2], sb, locale);
				sb.append(")");
			}
		});
		// IN(value; v1; v2 ...): a parameter with several values fills the list itself
		supportedFunctions.put("IN", new DefaultSQLFunctionGenerator(INLINE, "IN", -1) { //$NON-NLS-1$
			@Override
			public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
				if (f.getChildValues() == null || f.getChildValues().length < 2) {
					throw new OrbitMetadataException(Messages.getErrorString(
							"PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), "2")); //$NON-NLS-1$
				}
			}

			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				LValue[] args = f.getChildValues();
				sb.append("(");
				formula.generateSQL(f, args[0], sb, locale);
				sb.append(" IN (");
				for (int i = 1; i < args.length; i++) {
					if (i > 1) {
						sb.append(", ");
					}
					formula.generateSQL(f, args[i], sb, locale);
				}
				sb.append("))");
			}

			@Override
			public boolean isMultiValuedParamAware() {
				return true;
			}
		});
		// CASE(condition; value; condition; value ...; else value), as DateHierarchy writes month and day names
		supportedFunctions.put("CASE", new DefaultSQLFunctionGenerator(INLINE, "CASE", -1) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				LValue[] args = f.getChildValues();
				sb.append("CASE");
				for (int i = 0; i + 1 < args.length; i += 2) {
					sb.append(" WHEN ");
					formula.generateSQL(f, args[i], sb, locale);
					sb.append(" THEN ");
					formula.generateSQL(f, args[i + 1], sb, locale);
				}
				if (args.length % 2 == 1) {
					sb.append(" ELSE ");
					formula.generateSQL(f, args[args.length - 1], sb, locale);
				}
				sb.append(" END");
			}
		});
		supportedFunctions.put("CONTAINS", new LikeGenerator(false, true, true)); //$NON-NLS-1$
		supportedFunctions.put("BEGINSWITH", new LikeGenerator(false, false, true)); //$NON-NLS-1$
		supportedFunctions.put("ENDSWITH", new LikeGenerator(false, true, false)); //$NON-NLS-1$
		supportedFunctions.put("LIKEIGNORECASE", new LikeGenerator(true, false, false)); //$NON-NLS-1$
		supportedFunctions.put("CONTAINSIGNORECASE", new LikeGenerator(true, true, true)); //$NON-NLS-1$
		supportedFunctions.put("BEGINSWITHIGNORECASE", new LikeGenerator(true, false, true)); //$NON-NLS-1$
		supportedFunctions.put("ENDSWITHIGNORECASE", new LikeGenerator(true, true, false)); //$NON-NLS-1$

		// text and numbers, renamed through customFunctions
		String[][] calls = { { "UPPER", "1" }, { "LOWER", "1" }, { "LENGTH", "1" }, { "TRIM", "1" }, //$NON-NLS-1$
				{ "SUBSTRING", "3" }, { "REPLACE", "3" }, { "INSTRING", "2" }, { "HEX", "1" }, { "FORMAT", "2" },
				{ "COALESCE", "-1" }, { "ABS", "1" }, { "ROUND", "2" }, { "TRUNCATE", "2" }, { "POWER", "2" } };
		for (String[] call : calls) {
			supportedFunctions.put(call[0], new FunctionCall(call[0], Integer.parseInt(call[1]), true));
		}
		supportedFunctions.put("CONCAT", new DefaultSQLFunctionGenerator(PARAM, "CONCAT", -1) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				String[] parts = new String[f.getChildValues().length];
				for (int i = 0; i < parts.length; i++) {
					StringBuffer part = new StringBuffer();
					formula.generateSQL(f, f.getChildValues()[i], part, locale);
					parts[i] = part.toString();
				}
				sb.append(generateStringConcat(parts));
			}
		});
		// LOG(base; x) as a change of base, so any logarithm function of the database works
		supportedFunctions.put("LOG", new DefaultSQLFunctionGenerator(PARAM, "LOG", 2) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				sb.append("(").append(getCustomFunctionName("LOG")).append(getOpenBracket());
				formula.generateSQL(f, f.getChildValues()[1], sb, locale);
				sb.append(getCloseBracket()).append("/").append(getCustomFunctionName("LOG")).append(getOpenBracket());
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append(getCloseBracket()).append(")");
			}
		});

		// dates
		customFunctions.put("NOW", "CURRENT_TIMESTAMP"); //$NON-NLS-1$ //$NON-NLS-2$
		customFunctions.put("DATE_FORMAT", "TO_CHAR"); //$NON-NLS-1$ //$NON-NLS-2$
		supportedFunctions.put("NOW", new FunctionCall("NOW", 0, false)); //$NON-NLS-1$
		String[][] parts = { { "YEAR", "YEAR" }, { "MONTH", "MONTH" }, { "DAY", "DAY" }, { "HOUR", "HOUR" }, //$NON-NLS-1$
				{ "MINUTE", "MINUTE" }, { "SECOND", "SECOND" }, { "CALENDARQUARTER", "QUARTER" } };
		for (final String[] part : parts) {
			supportedFunctions.put(part[0], new DefaultSQLFunctionGenerator(PARAM, part[1], 1) {
				@Override
				public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
						FormulaFunction f) throws OrbitMetadataException {
					StringBuffer value = new StringBuffer();
					formula.generateSQL(f, f.getChildValues()[0], value, locale);
					sb.append(getDatePartSQL(part[1], value.toString()));
				}
			});
		}
		// TO_DATE(text; "java pattern") and DATEFORMAT(date; "java pattern"): the pattern must be a literal
		supportedFunctions.put("TO_DATE", new DatePatternCall("TO_DATE")); //$NON-NLS-1$
		supportedFunctions.put("DATEFORMAT", new DatePatternCall("DATE_FORMAT")); //$NON-NLS-1$

		// aggregates
		for (String name : new String[] { "SUM", "AVG", "COUNT", "MIN", "MAX", "STDDEV", "STDDEVP", "VARIANCE", //$NON-NLS-1$
				"VARIANCEP" }) {
			supportedFunctions.put(name, new AggregateCall(name));
			aggregateFunctions.add(name);
		}
		supportedFunctions.put("COUNT_DISTINCT", new DefaultSQLFunctionGenerator(PARAM, "COUNT", 1) { //$NON-NLS-1$
			@Override
			public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
					FormulaFunction f) throws OrbitMetadataException {
				sb.append(getFunctionCount()).append("(DISTINCT ");
				formula.generateSQL(f, f.getChildValues()[0], sb, locale);
				sb.append(")");
			}
		});
		aggregateFunctions.add("COUNT_DISTINCT"); //$NON-NLS-1$
	}

	/**
	 * Writes NAME(args) with the name looked up in customFunctions when the SQL is written.
	 */
	private class FunctionCall extends DefaultSQLFunctionGenerator {
		FunctionCall(String key, int paramCount, boolean parens) {
			super(PARAM, key, paramCount, parens);
		}

		@Override
		protected String functionSQL() {
			return getCustomFunctionName(sql);
		}
	}

	/** Writes an aggregate through getFunctionSum(), getFunctionAverage() and the others. */
	private class AggregateCall extends DefaultSQLFunctionGenerator {
		AggregateCall(String name) {
			super(PARAM, name, 1);
		}

		@Override
		protected String functionSQL() {
			switch (sql) {
			case "SUM":
				return getFunctionSum();
			case "AVG":
				return getFunctionAverage();
			case "COUNT":
				return getFunctionCount();
			case "MIN":
				return getFunctionMinimum();
			case "MAX":
				return getFunctionMaximum();
			case "STDDEV":
				return getFunctionStdDev();
			case "STDDEVP":
				return getFunctionStdDevPopulation();
			case "VARIANCE":
				return getFunctionVariance();
			default:
				return getFunctionVarianceP();
			}
		}
	}

	/** NAME(value, 'pattern'): the Java date pattern literal is written through getdateFormatQuery. */
	private class DatePatternCall extends DefaultSQLFunctionGenerator {
		DatePatternCall(String key) {
			super(PARAM, key, 2);
		}

		@Override
		public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
				FormulaFunction f) throws OrbitMetadataException {
			sb.append(getCustomFunctionName(sql)).append(getOpenBracket());
			formula.generateSQL(f, f.getChildValues()[0], sb, locale);
			sb.append(getSeparator());
			sb.append(getdateFormatQuery(f.getChildValues()[1].toString().replace("\"", ""))); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(getCloseBracket());
		}

		@Override
		public boolean isMultiValuedParamAware() {
			return true;
		}
	}

	/**
	 * value LIKE pattern, the pattern put between wildcards as the function asks; the IGNORECASE
	 * forms compare both sides in upper case.
	 */
	private class LikeGenerator extends DefaultSQLFunctionGenerator {
		private final boolean ignoreCase;
		private final boolean wildcardBefore;
		private final boolean wildcardAfter;

		LikeGenerator(boolean ignoreCase, boolean wildcardBefore, boolean wildcardAfter) {
			super(INLINE, "LIKE", 2); //$NON-NLS-1$
			this.ignoreCase = ignoreCase;
			this.wildcardBefore = wildcardBefore;
			this.wildcardAfter = wildcardAfter;
		}

		@Override
		public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale,
				FormulaFunction f) throws OrbitMetadataException {
			String wildcard = quoteStringLiteral(getStringWildCard());
			String pattern = cased(formula, f, f.getChildValues()[1], locale);
			if (wildcardBefore && wildcardAfter) {
				pattern = generateStringConcat(wildcard, pattern, wildcard);
			} else if (wildcardBefore) {
				pattern = generateStringConcat(wildcard, pattern);
			} else if (wildcardAfter) {
				pattern = generateStringConcat(pattern, wildcard);
			}
			sb.append("(").append(cased(formula, f, f.getChildValues()[0], locale));
			sb.append(" ").append(sql).append(" ").append(pattern).append(")");
		}

		private String cased(FormulaTraversalInterface formula, FormulaFunction f, LValue value, String locale)
				throws OrbitMetadataException {
			StringBuffer sb = new StringBuffer();
			formula.generateSQL(f, value, sb, locale);
			return ignoreCase ? getCustomFunctionName("UPPER") + getOpenBracket() + sb + getCloseBracket() : sb.toString(); //$NON-NLS-1$
		}
	}

	private static Map<String, String> tokens(String... pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * Rewrites a Java date pattern letter run by letter run (yyyy, MM, HH ...) through tokens; text
	 * in single quotes is kept without the quotes, other characters as they are.
	 */
	protected static String convertDatePattern(String javaPattern, Map<String, String> tokens) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < javaPattern.length()) {
			char c = javaPattern.charAt(i);
			int end = i + 1;
			if (c == '\'') {
				end = javaPattern.indexOf('\'', i + 1);
				end = end < 0 ? javaPattern.length() : end + 1;
				sb.append(javaPattern, i + 1, Math.max(i + 1, end - 1));
			} else if (Character.isLetter(c)) {
				while (end < javaPattern.length() && javaPattern.charAt(end) == c) {
					end++;
				}
				String run = javaPattern.substring(i, end);
				sb.append(tokens.containsKey(run) ? tokens.get(run) : run);
			} else {
				sb.append(c);
			}
			i = end;
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------ formula helpers

	/** The name this dialect writes for a formula function: its customFunctions entry, else the name. */
	public String getCustomFunctionName(String name) {
		String custom = customFunctions.get(name);
		return custom != null ? custom : name;
	}

	public String getOpenBracket() {
		return "("; //$NON-NLS-1$
	}

	public String getCloseBracket() {
		return ")"; //$NON-NLS-1$
	}

	public String getSeparator() {
		return ", "; //$NON-NLS-1$
	}

	public String getStringWildCard() {
		return "%"; //$NON-NLS-1$
	}

	/** Joins string expressions, e.g. a || b. */
	public String generateStringConcat(String... vals) {
		return String.join(" || ", vals); //$NON-NLS-1$
	}

	/**
	 * The quoted date pattern of this dialect for a Java date pattern: a customdateformat entry as it
	 * is, else the converted pattern quoted as a string literal.
	 */
	public String getdateFormatQuery(String javaFormat) {
		if (customdateformat.containsKey(javaFormat)) {
			return "'" + customdateformat.get(javaFormat) + "'"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return quoteStringLiteral(convertDateFormat(javaFormat));
	}

	/** A Java date pattern in this dialect's notation; unchanged by default. */
	protected String convertDateFormat(String javaFormat) {
		return javaFormat;
	}

	/** One part (YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, QUARTER) of a date expression. */
	protected String getDatePartSQL(String part, String value) {
		return "EXTRACT(" + part + " FROM " + value + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	// ------------------------------------------------------------------ SQLDialectInterface

	@Override
	public String getDatabaseType() {
		return databaseType;
	}

	/** Quotes a value as a string literal, doubling single quotes. */
	@Override
	public String quoteStringLiteral(Object stringIntoQuote) {
		return "'" + String.valueOf(stringIntoQuote).replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	public boolean isSupportedFunction(String functionName) {
		return supportedFunctions.containsKey(functionName);
	}

	@Override
	public boolean isAggregateFunction(String functionName) {
		return aggregateFunctions.contains(functionName);
	}

	@Override
	public boolean isSupportedInfixOperator(String operatorName) {
		return supportedInfixOperators.containsKey(operatorName);
	}

	@Override
	public SQLFunctionGeneratorInterface getFunctionSQLGenerator(String unquotedName) {
		return supportedFunctions.get(unquotedName);
	}

	@Override
	public SQLOperatorGeneratorInterface getInfixOperatorSQLGenerator(String operator) {
		return supportedInfixOperators.get(operator);
	}

	@Override
	public String getDateSQL(int year, int month, int day) {
		return "DATE '" + String.format("%04d-%02d-%02d", year, month, day) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public String getDateSQL(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		return "TIMESTAMP '" + String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d", year, month, day, hour, minute, //$NON-NLS-1$ //$NON-NLS-2$
				second, millisecond) + "'"; //$NON-NLS-1$
	}

	@Override
	public String getDateQuery(Date date) {
		return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	// ------------------------------------------------------------------ SELECT statement

	@Override
	public String generateSelectStatement(SQLQueryModel query) {
		StringBuilder sql = new StringBuilder();
		generateSelect(query, sql);
		generateFrom(query, sql);
		generateJoins(query, sql);
		generateWhere(query, sql);
		generateGroupBy(query, sql);
		generateHaving(query, sql);
		generateOrderBy(query, sql);
		generatePostOrderBy(query, sql);
		return sql.toString();
	}

	protected void generateSelect(SQLQueryModel query, StringBuilder sql) {
		sql.append("SELECT "); //$NON-NLS-1$
		generateSelectPredicate(query, sql);
		while (sql.charAt(sql.length() - 1) == ' ') {
			sql.setLength(sql.length() - 1);
		}
		sql.append(Const.CR);
		boolean first = true;
		for (SQLQueryModel.SQLSelection selection : query.getUlSelections()) {
			sql.append(first ? INDENT : NEXT_ITEM).append(selection.getFormula());
			if (selection.getAlias() != null) {
				sql.append(" AS ").append(selection.getAlias()); //$NON-NLS-1$
			}
			sql.append(Const.CR);
			first = false;
		}
	}

	/**
	 * DISTINCT, and for a dialect without a limit clause the TOP row limit after it.
	 */
	protected void generateSelectPredicate(SQLQueryModel query, StringBuilder sql) {
		if (getLimitClause(Math.max(query.getLimit(), 0)).isEmpty()) {
			generateTopAfterDistinct(query, sql, TOP_KEYWORD);
		} else if (query.getDistinct()) {
			sql.append("DISTINCT "); //$NON-NLS-1$
		}
	}

	protected void generateTopBeforeDistinct(SQLQueryModel query, StringBuilder sql, String topKeyword) {
		generateTop(query, sql, topKeyword);
		if (query.getDistinct()) {
			sql.append("DISTINCT "); //$NON-NLS-1$
		}
	}

	protected void generateTopAfterDistinct(SQLQueryModel query, StringBuilder sql, String topKeyword) {
		if (query.getDistinct()) {
			sql.append("DISTINCT "); //$NON-NLS-1$
		}
		generateTop(query, sql, topKeyword);
	}

	/** Writes "keyword n " for a non-negative limit. */
	protected void generateTop(SQLQueryModel query, StringBuilder sql, String topKeyword) {
		if (query.getLimit() >= 0) {
			sql.append(topKeyword).append(" ").append(query.getLimit()).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected void generateFrom(SQLQueryModel query, StringBuilder sql) {
		if (query.getTables().isEmpty()) {
			if (getDualTable() != null && !getDualTable().isEmpty()) {
				sql.append("FROM ").append(getDualTable()).append(Const.CR); //$NON-NLS-1$
			}
			return;
		}
		sql.append("FROM").append(Const.CR); //$NON-NLS-1$
		boolean first = true;
		for (SQLQueryModel.SQLTable table : query.getTables()) {
			sql.append(first ? INDENT : NEXT_ITEM).append(table.getTableName()).append(" ").append(table.getAlias()) //$NON-NLS-1$
					.append(Const.CR);
			first = false;
		}
	}

	protected void generateJoins(SQLQueryModel query, StringBuilder sql) {
		for (SQLQueryModel.SQLJoin join : query.getJoins()) {
			sql.append(INDENT).append(getJoinKeyword(join.getJoinType())).append(" ") //$NON-NLS-1$
					.append(join.getTable().getTableName()).append(" ").append(join.getTable().getAlias()).append(Const.CR); //$NON-NLS-1$
			sql.append(INDENT).append("ON ( ").append(join.getCondition()).append(" )").append(Const.CR); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	protected String getJoinKeyword(JoinType joinType) {
		switch (joinType) {
		case LEFT_OUTER_JOIN:
			return "LEFT OUTER JOIN"; //$NON-NLS-1$
		case RIGHT_OUTER_JOIN:
			return "RIGHT OUTER JOIN"; //$NON-NLS-1$
		case FULL_OUTER_JOIN:
			return "FULL OUTER JOIN"; //$NON-NLS-1$
		default:
			return "INNER JOIN"; //$NON-NLS-1$
		}
	}

	protected void generateWhere(SQLQueryModel query, StringBuilder sql) {
		if (!query.getWhereFormulas().isEmpty()) {
			sql.append("WHERE").append(Const.CR); //$NON-NLS-1$
			generateConditions(query.getWhereFormulas(), sql);
		}
	}

	protected void generateGroupBy(SQLQueryModel query, StringBuilder sql) {
		if (!query.getGroupBys().isEmpty()) {
			sql.append("GROUP BY").append(Const.CR); //$NON-NLS-1$
			boolean first = true;
			for (SQLQueryModel.SQLSelection groupBy : query.getGroupBys()) {
				sql.append(first ? INDENT : NEXT_ITEM).append(groupBy.getFormula()).append(Const.CR);
				first = false;
			}
		}
	}

	protected void generateHaving(SQLQueryModel query, StringBuilder sql) {
		if (!query.getHavingFormulas().isEmpty()) {
			sql.append("HAVING").append(Const.CR); //$NON-NLS-1$
			generateConditions(query.getHavingFormulas(), sql);
		}
	}

	/** One condition a line: "( c1 )", then "AND ( c2 )", "OR NOT ( c3 )" ... */
	protected void generateConditions(List<SQLQueryModel.SQLWhereFormula> formulas, StringBuilder sql) {
		boolean first = true;
		for (SQLQueryModel.SQLWhereFormula formula : formulas) {
			String operator = formula.getOperator() != null ? formula.getOperator() : "AND"; //$NON-NLS-1$
			if (first) {
				sql.append(INDENT).append(operator.endsWith("NOT") ? "NOT " : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			} else {
				sql.append("      ").append(operator).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
			}
			sql.append("( ").append(formula.getFormula()).append(" )").append(Const.CR); //$NON-NLS-1$ //$NON-NLS-2$
			first = false;
		}
	}

	protected void generateOrderBy(SQLQueryModel query, StringBuilder sql) {
		if (!query.getOrderBys().isEmpty()) {
			sql.append("ORDER BY").append(Const.CR); //$NON-NLS-1$
			boolean first = true;
			for (SQLQueryModel.SQLOrderBy orderBy : query.getOrderBys()) {
				sql.append(first ? INDENT : NEXT_ITEM).append(orderBy.getSelection().getFormula());
				if (orderBy.getOrder() != null) {
					sql.append(orderBy.getOrder() == SQLQueryModel.OrderType.DESCENDING ? " DESC" : " ASC"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				generateNullsOrder(orderBy.getNullsOrder(), sql);
				sql.append(Const.CR);
				first = false;
			}
		}
	}

	/** NULLS FIRST / NULLS LAST; nothing for DEFAULT. */
	protected void generateNullsOrder(Order.OrderNulls nullsOrder, StringBuilder sql) {
		if (nullsOrder == Order.OrderNulls.FIRST) {
			sql.append(" NULLS FIRST"); //$NON-NLS-1$
		} else if (nullsOrder == Order.OrderNulls.LAST) {
			sql.append(" NULLS LAST"); //$NON-NLS-1$
		}
	}

	/** The limit clause after ORDER BY. */
	protected void generatePostOrderBy(SQLQueryModel query, StringBuilder sql) {
		if (query.getLimit() >= 0) {
			String limitClause = getLimitClause(query.getLimit());
			if (!limitClause.isEmpty()) {
				sql.append(limitClause).append(Const.CR);
			}
		}
	}

	// ------------------------------------------------------------------ database properties

	@Override
	public int getMaxTableNameLength() {
		return 30;
	}

	@Override
	public boolean supportsNLSLiteral() {
		return false;
	}

	@Override
	public boolean isForcingIdentifiersToLowerCase() {
		return false;
	}

	@Override
	public boolean isForcingIdentifiersToUpperCase() {
		return false;
	}

	@Override
	public String getStartQuote() {
		return "\""; //$NON-NLS-1$
	}

	@Override
	public String getEndQuote() {
		return "\""; //$NON-NLS-1$
	}

	@Override
	public boolean quoteReservedWords() {
		return true;
	}

	@Override
	public boolean isQuoteAllFields() {
		return false;
	}

	@Override
	public boolean isDefaultingToUppercase() {
		return true;
	}

	@Override
	public String[] getReservedWords() {
		return new String[] { "ALL", "AND", "AS", "ASC", "BETWEEN", "BY", "CASE", "CHECK", "COLUMN", "CREATE", //$NON-NLS-1$
				"CURRENT", "DATE", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "EXISTS", "FOR",
				"FROM", "FULL", "GROUP", "HAVING", "IN", "INNER", "INSERT", "INTO", "IS", "JOIN", "KEY", "LEFT", "LIKE",
				"LIMIT", "NOT", "NULL", "ON", "OR", "ORDER", "OUTER", "PRIMARY", "RIGHT", "ROW", "SELECT", "SET",
				"TABLE", "THEN", "TO", "UNION", "UNIQUE", "UPDATE", "USER", "VALUE", "VALUES", "WHEN", "WHERE",
				"WITH" };
	}

	@Override
	public String getFunctionSum() {
		return "SUM"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionAverage() {
		return "AVG"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionMaximum() {
		return "MAX"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionMinimum() {
		return "MIN"; //$NON-NLS-1$
	}

	@Override
	public String getPreferredSchemaName() {
		return null;
	}

	@Override
	public String getFunctionCount() {
		return "COUNT"; //$NON-NLS-1$
	}

	@Override
	public String getSchemaTableCombination(String schemaName, String tableName) {
		return schemaName + "." + tableName; //$NON-NLS-1$
	}

	/** COL0, COL1, ...: the generated column aliases do not depend on the column's name. */
	@Override
	public String generateColumnAlias(int columnIndex, String suggestedName) {
		return "COL" + columnIndex; //$NON-NLS-1$
	}

	@Override
	public String getDriverClass() {
		return null;
	}

	/** Empty: the generic dialect limits rows with TOP (see generateSelectPredicate). */
	@Override
	public String getLimitClause(int maxRows) {
		return ""; //$NON-NLS-1$
	}

	/** Quotes an identifier with this dialect's quote characters. */
	@Override
	public String quoteSQLString(String suggestedName) {
		return getStartQuote() + suggestedName + getEndQuote();
	}

	/** No table is needed to select an expression. */
	@Override
	public String getDualTable() {
		return null;
	}

	@Override
	public String getFunctionStdDev() {
		return "STDDEV"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionStdDevPopulation() {
		return "STDDEV_POP"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionVariance() {
		return "VARIANCE"; //$NON-NLS-1$
	}

	@Override
	public String getFunctionVarianceP() {
		return "VAR_POP"; //$NON-NLS-1$
	}

	/** The schema of the connecting user. */
	@Override
	public String getSchemaName(SqlDataSource pool) {
		return pool.getUsername();
	}

	/**
	 * The value as an SQL literal: NULL, a date through getDateQuery, a plain number, TRUE/FALSE,
	 * else a quoted string (also for numeric types whose value is not a number).
	 */
	@Override
	public String getParamReplacementString(TypeValue typeValue) {
		Object value = typeValue.getValue();
		if (value == null) {
			return "NULL"; //$NON-NLS-1$
		}
		if (value instanceof Date) {
			return getDateQuery((Date) value);
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "TRUE" : "FALSE"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (value instanceof Number || typeValue.getDataType() == DataType.INTEGER
				|| typeValue.getDataType() == DataType.DECIMAL) {
			try {
				return new BigDecimal(value.toString().trim()).toPlainString();
			} catch (NumberFormatException e) {
				return quoteStringLiteral(value);
			}
		}
		return quoteStringLiteral(value);
	}

	@Override
	public boolean isForwardOnly() {
		return false;
	}

	@Override
	public String getSingleLineComment() {
		return "--"; //$NON-NLS-1$
	}
}
