/*
 * Adapts the PostgreSQL dialect's SQL generation to Teradata. The constructor renames some
 * functions and registers a generator for each formula function that Teradata needs written
 * differently. Boolean-style functions are wrapped in CASE WHEN ... THEN 'true' ELSE 'false' END
 * so they yield a string value. Row limits are written with TOP. When a query has both a limit and
 * DISTINCT, generateSelectStatement wraps the inherited SELECT in a derived table aliased by
 * SUB_QUERY_ALIAS and puts TOP and ORDER BY on the outer query. For that same case generateTop and
 * generateOrderBy write nothing.
 */
package com.mivirel.reporting.metadata.query.dialect;

import com.mivirel.reporting.metadata.messages.Messages;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.util.Const;

import org.pentaho.reporting.libraries.formula.lvalues.FormulaFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the PostgreSQL dialect and overrides the pieces where Teradata syntax differs: function
 * generators, TOP handling, the reserved-word list and the names of the aggregate functions.
 */
public class TeraDataDialect extends PostgreSQLDialect {

    /**
     * Used only for the info messages logged when the DISTINCT-plus-limit wrapper and its ORDER BY
     * are built.
     */
    private static final Logger logger = LoggerFactory.getLogger(TeraDataDialect.class);

    /**
     * Alias of the derived table in the wrapped DISTINCT-plus-limit query. Outer columns are read
     * as a.* and ordered as a.<alias>. The literal ") a " in generateSelectStatement must keep the
     * same value as this field.
     */
    private static final String SUB_QUERY_ALIAS = "a";

    /**
     * Passes the dialect name to the parent, then fills the two maps inherited from it.
     * customFunctions pairs formula names with Teradata names. supportedFunctions keys each SQL
     * generator by its formula function name, so a put here takes the place of any generator the
     * parent stored under that name.
     */
    public TeraDataDialect() {
        super("TERADATA");

        // REPLACE, TRUNCATE and FORMAT are the keys that the generators below pass to
        // getCustomFunctionName. The FORMAT key is paired with ROUND, so FORMAT's two-argument
        // call is built like ROUND's.
        customFunctions.put("REPLACE", "OREPLACE");
        customFunctions.put("TRUNCATE", "TRUNC");
        customFunctions.put("FORMAT", "ROUND");

        // BEGINSWITH(text; prefix) becomes a LIKE test whose pattern is the prefix followed by the
        // string wildcard.
        supportedFunctions.put("BEGINSWITH", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
            // Writes the opening CASE WHEN and then the first argument as the tested value. Each
            // later argument adds the operator from getSQL() and that argument concatenated with a
            // quoted wildcard. The result is closed as a 'true'/'false' string. With no arguments,
            // only the CASE wrapper around nothing is written.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");

                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);

                    // The wildcard is quoted once as an SQL string literal and used in each
                    // pattern concatenation.
                    String q = quoteStringLiteral(getStringWildCard());
                    for (int i = 1; i < f.getChildValues().length; i++) {
                        sb.append(" " + getSQL() + " ");
                        // The pattern argument is rendered into a scratch buffer so its SQL text
                        // can be passed to generateStringConcat as a string instead of going
                        // straight into sb.
                        StringBuffer tmpsb = new StringBuffer();
                        formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
                        sb.append(generateStringConcat(tmpsb.toString(), q));
                    }
                }
                // This closing literal completes the CASE expression, so the function returns a
                // 'true' or 'false' string and not a bare predicate.
                sb = sb.append("THEN 'true' ELSE 'false' END");
            }
        });

        // CONTAINS(text; part) tests LIKE against the part with a wildcard on both sides. For
        // example, part 'ab' becomes the concatenation of wildcard, 'ab' and wildcard.
        supportedFunctions.put("CONTAINS", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");
                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);

                    String q = quoteStringLiteral(getStringWildCard());
                    for (int i = 1; i < f.getChildValues().length; i++) {
                        sb.append(" " + getSQL() + " ");
                        StringBuffer tmpsb = new StringBuffer();
                        formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
                        // Three-way concatenation: leading wildcard, pattern SQL, trailing
                        // wildcard. A match anywhere in the text makes the CASE yield 'true'.
                        sb.append(generateStringConcat(q, tmpsb.toString(), q));
                    }
                }
                sb = sb.append(" THEN 'true' ELSE 'false' END");
            }
        });
        // ENDSWITH
        supportedFunctions.put("ENDSWITH", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
            // ENDSWITH follows the same steps as BEGINSWITH, except that the wildcard is placed
            // before the suffix, so only text ending in that suffix matches.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");
                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);

                    String q = quoteStringLiteral(getStringWildCard());
                    for (int i = 1; i < f.getChildValues().length; i++) {
                        sb.append(" " + getSQL() + " ");
                        StringBuffer tmpsb = new StringBuffer();
                        formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
                        sb.append(generateStringConcat(q, tmpsb.toString()));
                    }
                }
                sb = sb.append(" THEN 'true' ELSE 'false' END");
            }
        });

        // LIKE
        supportedFunctions.put("LIKE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LIKE", 2, false) {
            // LIKE passes each later argument through unchanged after the operator, so any
            // wildcards must already be inside the caller's pattern. The quoted wildcard built
            // below is not used in the pattern.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");
                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);

                    String q = quoteStringLiteral(getStringWildCard());
                    for (int i = 1; i < f.getChildValues().length; i++) {
                        sb.append(" " + getSQL() + " ");
                        StringBuffer tmpsb = new StringBuffer();
                        formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
                        sb.append(tmpsb.toString());
                    }
                }
                sb = sb.append(" THEN 'true' ELSE 'false' END");
            }
        });

        // NOTLIKE
        supportedFunctions.put("NOTLIKE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "NOT LIKE", 2, false) {
            // NOTLIKE builds the same CASE as LIKE. Its generator was constructed with NOT LIKE as
            // its operator text, and that text is what getSQL() inserts between the value and each
            // pattern.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");
                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);

                    String q = quoteStringLiteral(getStringWildCard());
                    for (int i = 1; i < f.getChildValues().length; i++) {
                        sb.append(" " + getSQL() + " ");
                        StringBuffer tmpsb = new StringBuffer();
                        formula.generateSQL(f, f.getChildValues()[i], tmpsb, locale);
                        sb.append(tmpsb.toString());
                    }
                }
                sb = sb.append(" THEN 'true' ELSE 'false' END");
            }
        });

        // Date
        supportedFunctions.put("TO_DATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "TO_DATE", 2, false) {
            // Rejects a call unless it has exactly two arguments, the value and its format. The
            // error message carries the function name and the expected paramCount.
            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 2) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            // Returns true to whatever asks this generator the question. ADDDATE, DATEFORMAT,
            // TRUNCATE, ROUND, LOG and FORMAT override it the same way.
            public boolean isMultiValuedParamAware() {
                return true;
            }

            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                // Emits the name that getCustomFunctionName gives for TO_DATE, then the first
                // argument rendered as SQL.
                sb.append(getCustomFunctionName("TO_DATE"));
                sb.append(getOpenBracket());

                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append(getSeparator());
                // The format argument is not rendered as SQL. Its text, with double quotes
                // removed, is handed to getdateFormatQuery, and that method's return value is what
                // gets appended.
                sb.append(getdateFormatQuery((f.getChildValues()[1]).toString().replace("\"", "")));
                sb.append(getCloseBracket());
            }
        });

        // ADDDATE(date; amount; unit) takes three arguments and picks its SQL from the unit text.
        supportedFunctions.put("ADDDATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "ADDDATE", 3, false) {

            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 3) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public boolean isMultiValuedParamAware() {
                return true;
            }

            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                // The unit text has its double quotes removed and is upper-cased, then tested with
                // contains. So "months" or "Month" also take the month branch. MONTH is tested
                // before YEAR.
                if ((f.getChildValues()[2]).toString().replace("\"", "").toUpperCase().contains("MONTH")) {

                    sb.append("ADD_MONTHS");
                    sb.append(getOpenBracket());
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb.append(getSeparator());
                    // The amount must be written as an integer literal: its text, without quotes,
                    // is parsed with Integer.valueOf. Any other text makes that call throw
                    // NumberFormatException. For example, ADDDATE([d]; 3; "MONTH") becomes
                    // ADD_MONTHS over d and 3.
                    sb.append(Integer.valueOf(f.getChildValues()[1].toString().replace("\"", "")));
                    sb.append(getCloseBracket());

                } else if ((f.getChildValues()[2]).toString().replace("\"", "").toUpperCase().contains("YEAR")) {

                    sb.append("ADD_MONTHS");
                    sb.append(getOpenBracket());
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb.append(getSeparator());
                    // Years are turned into months for ADD_MONTHS. For example, an amount of 2
                    // with unit YEAR is written as 24.
                    sb.append(Integer.valueOf(f.getChildValues()[1].toString().replace("\"", "")) * 12);
                    sb.append(getCloseBracket());
                } else {
                    // For any other unit, the date plus an interval is wrapped in brackets. Unlike
                    // the month and year branches, the amount here is rendered through
                    // formula.generateSQL. The unit text goes through intervalUnit before it is
                    // appended. For example, unit "DAY" gives the date + INTERVAL amount DAY.
                    sb.append(getOpenBracket());
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb.append("+ INTERVAL ");
                    formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                    sb.append(" " + intervalUnit(f.getChildValues()[2].toString().replace("\"", "")));
                    sb.append(getCloseBracket());
                }

            }
        });

        // DATEFORMAT(date; format) is written in Teradata's format-phrase style: a FORMAT phrase
        // and then a CHAR(12) with UC phrase follow the date expression.
        supportedFunctions.put("DATEFORMAT", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "DATEFORMAT", 2, false) {
            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 2) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public boolean isMultiValuedParamAware() {
                return true;
            }


            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {


                // The date expression is written first, with no function name before it. The
                // bracketed FORMAT phrase holds the second argument rendered as SQL. The final
                // bracket adds the CHAR(12) and UC phrase to the result.
                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append(getOpenBracket() + "FORMAT ");
                formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                sb.append(getCloseBracket());
                sb.append(getOpenBracket() + "CHAR(12)" + getSeparator() + " UC" + getCloseBracket());
            }

        });

        // IS NOT NULL

        supportedFunctions.put("ISNOTNULL", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "IS NOT NULL", 1, false) {

            // Renders the single argument followed by IS NOT NULL inside the CASE that yields
            // 'true' or 'false'. The closing text is appended only inside the argument check, so
            // with no arguments only CASE WHEN is written.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {

                sb = sb.append("CASE WHEN ");

                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb = sb.append("IS NOT NULL  THEN 'true' ELSE 'false' END");
                }
            }

        });
        // IS  NULL
        supportedFunctions.put("ISNULL", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "IS NULL", 1, false) {

            // Works like ISNOTNULL, but tests IS NULL, so a null argument yields 'true'.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {

                sb = sb.append("CASE WHEN ");

                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb = sb.append("IS NULL  THEN 'true' ELSE 'false' END");
                }
            }

        });

        //REPLACE
        supportedFunctions.put("REPLACE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "REPLACE", 3) {
            // The parent constructor for REPLACE is called with three arguments rather than the
            // four used by the other generators.
            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                // Exactly three arguments are accepted: source, search and replacement.
                if (f.getChildValues() == null || f.getChildValues().length != 3) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                // The argument check is repeated here, so a call with any other count writes
                // nothing. Otherwise the call is written with the name from getCustomFunctionName
                // and literal commas between source, search text and replacement.
                if ((f.getChildValues() != null) && (f.getChildValues().length == 3)) {
                    sb.append(getCustomFunctionName("REPLACE"));
                    sb.append(getOpenBracket());
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb.append(",");
                    formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                    sb.append(",");
                    formula.generateSQL(f, f.getChildValues()[2], sb, locale);
                    sb.append(getCloseBracket());
                }
            }
        });

        //TRUNCATE
        supportedFunctions.put("TRUNCATE", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "TRUNCATE", 2, false) {
            // TRUNCATE(value; digits) requires exactly two arguments. It is emitted under the name
            // from getCustomFunctionName, with the dialect's separator between the two rendered
            // arguments.
            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 2) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public boolean isMultiValuedParamAware() {
                return true;
            }

            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb.append(getCustomFunctionName("TRUNCATE"));
                sb.append(getOpenBracket());

                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append(getSeparator());
                formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                sb.append(getCloseBracket());
            }
        });
        //AND
        supportedFunctions.put("AND", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "AND", 2, false) {
            // AND renders its first two arguments joined by AND inside the CASE, so the combined
            // condition yields 'true' or 'false'. This generator reads only indexes 0 and 1.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");
                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb.append(" AND ");
                    formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                }
                sb = sb.append(" THEN 'true' ELSE 'false' END");
            }
        });
        //OR
        supportedFunctions.put("OR", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "OR", 2, false) {
            // OR follows the same pattern as AND, using OR, and likewise reads only the first two
            // arguments.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb = sb.append("CASE WHEN ");
                if (f.getChildValues() != null && f.getChildValues().length > 0) {
                    // generate the root
                    formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                    sb.append(" OR ");
                    formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                }
                sb = sb.append(" THEN 'true' ELSE 'false' END");
            }
        });
        //ROUND
        supportedFunctions.put("ROUND", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "ROUND", 2, false) {
            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 2) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public boolean isMultiValuedParamAware() {
                return true;
            }

            // ROUND(value; digits) is written as the custom name for ROUND over the two rendered
            // arguments, joined by the dialect's separator.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb.append(getCustomFunctionName("ROUND"));
                sb.append(getOpenBracket());
                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append(getSeparator());
                formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                sb.append(getCloseBracket());
            }
        });
        //LOG
        supportedFunctions.put("LOG", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "LOG", 2, false) {
            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 2) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public boolean isMultiValuedParamAware() {
                return true;
            }

            // LOG(a; b) is written as LOG of b divided by LOG of a. The second argument comes
            // first in the SQL. For example, LOG(2; 8) gives LOG(8)/LOG(2), which is 3 in any
            // base.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb.append(getCustomFunctionName("LOG"));
                sb.append(getOpenBracket());
                formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                sb.append(getCloseBracket() + "/");
                sb.append(getCustomFunctionName("LOG"));
                sb.append(getOpenBracket());
                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append(getCloseBracket());
            }
        });
        //FORMAT
        supportedFunctions.put("FORMAT", new DefaultSQLFunctionGenerator(DefaultSQLFunctionGenerator.PARAM_FUNCTION, "FORMAT", 2, false) {

            public void validateFunction(FormulaFunction f) throws OrbitMetadataException {
                if (f.getChildValues() == null || f.getChildValues().length != 2) {
                    throw new OrbitMetadataException(Messages.getErrorString(
                            "PMSFormulaContext.ERROR_0002_INVALID_NUMBER_PARAMS", f.getFunctionName(), ""
                                    + paramCount));
                }
            }

            public boolean isMultiValuedParamAware() {
                return true;
            }

            // FORMAT(value; digits) is written as a two-argument call under the name
            // getCustomFunctionName gives for FORMAT.
            public void generateFunctionSQL(FormulaTraversalInterface formula, StringBuffer sb, String locale, FormulaFunction f) throws OrbitMetadataException {
                sb.append(getCustomFunctionName("FORMAT"));
                sb.append(getOpenBracket());
                formula.generateSQL(f, f.getChildValues()[0], sb, locale);
                sb.append(getSeparator());
                formula.generateSQL(f, f.getChildValues()[1], sb, locale);
                sb.append(getCloseBracket());
            }

        });

    }

    /**
     * Returns the ADDDATE interval unit unchanged once it passes the pattern check. The check is
     * made before the unit is pasted into the SQL text.
     */
    private static String intervalUnit(String unit) throws OrbitMetadataException {
        // String.matches must match the whole string, so only letters, underscores and spaces
        // pass. The empty string also passes. Text such as "DAY;" or "2DAY" raises
        // OrbitMetadataException with the unit in the message.
        if (!unit.matches("[A-Za-z_ ]*")) {
            throw new OrbitMetadataException("Invalid interval unit: " + unit);
        }
        return unit;
    }

    /**
     * Returns an empty clause because row limits are written as TOP, by generateTop or by the
     * wrapper built in generateSelectStatement.
     */
    @Override
    public String getLimitClause(int nrRows) {
        // custom implementation in generateSelectStatement()
        return "";
    }

    @Override
    protected void generateTop(SQLQueryModel query, StringBuilder sql, String topKeyword) {
        // A negative limit means no TOP is written. A limit of zero or more is written only when
        // the query is not DISTINCT. For example, limit 10 with TOP as the keyword appends " TOP
        // 10 ". With DISTINCT, TOP is left to the outer query built in generateSelectStatement.
        if (query.getLimit() >= 0 && !query.getDistinct()) {
            sql.append(" ");
            sql.append(topKeyword);
            sql.append(" ");
            sql.append(query.getLimit());
            sql.append(" ");
        }
    }

    @Override
    public String generateSelectStatement(SQLQueryModel query) {

        // This is the only case that is wrapped: a limit of zero or more together with DISTINCT.
        // Every other query uses the inherited statement unchanged.
        if (query.getLimit() >= 0 && query.getDistinct()) {
            // distinct and top in same query:
            // wrap the original select in a sub-query

            logger.info("Generating custom sql for teradata to support top and distinct at once");
            // For this case the overridden generateTop and generateOrderBy write nothing, so
            // neither TOP nor ORDER BY is written for the inner select.
            String origSelect = super.generateSelectStatement(query);

            StringBuilder sql = new StringBuilder();
            // For example, a limit of 5 starts the outer query with SELECT TOP 5 a.* FROM (. The
            // inner DISTINCT result is then cut to five rows outside the derived table.
            sql.append("SELECT TOP ").append(query.getLimit()).append(" ").append(SUB_QUERY_ALIAS).append(".* FROM (");
            sql.append(origSelect);
            sql.append(") a ");
            // The ORDER BY is placed on the outer query, after the derived-table alias, and refers
            // to columns through that alias.
            generateCustomOrderBy(query, sql);
            return sql.toString();
        }

        return super.generateSelectStatement(query);
    }

    @Override
    protected void generateOrderBy(SQLQueryModel query, StringBuilder sql) {
        // This is the exact negation of the wrap test in generateSelectStatement. Ordering is
        // written here for every query except the DISTINCT-plus-limit one, and that one gets
        // generateCustomOrderBy instead.
        if (query.getLimit() < 0 || !query.getDistinct()) {
            // normal generation
            super.generateOrderBy(query, sql);
        }
    }

    /**
     * Writes the ORDER BY for the wrapped query. Each sort key is named so that it resolves
     * against the derived table, not the inner tables.
     */
    private void generateCustomOrderBy(SQLQueryModel query, StringBuilder sql) {
        // custom order by clause for teradata sub-query
        logger.info("Generating custom order by clause for teradata");

        // With no order-bys, nothing is appended and the wrapped query ends after the alias.
        if ((query.getOrderBys().size() > 0)) {
            sql.append("ORDER BY ").append(Const.CR);
            boolean first = true;
            // The first key is indented with spaces and each later key starts with a comma. Every
            // key ends with Const.CR.
            for (SQLQueryModel.SQLOrderBy orderby : query.getOrderBys()) {
                if (first) {
                    first = false;
                    sql.append("          ");
                } else {
                    sql.append("         ,");
                }

                // check if formula belongs to one of the selections
                String columnAlias = null;
                // The first selection whose formula equals the order-by formula provides the
                // alias, which is then qualified with the derived-table alias.
                for (SQLQueryModel.SQLSelection selection : query.getUlSelections()) {
                    if (orderby.getSelection().getFormula().equals(selection.getFormula())) {
                        columnAlias = selection.getAlias();
                        break;
                    }
                }

                // The name is chosen in this order: a matching selection's alias as a.<alias>,
                // then the order-by selection's own alias, then its raw formula. For example, a
                // key matching a selection aliased rev and sorted descending is written as a.rev
                // DESC.
                if (columnAlias != null) {
                    // order by column alias
                    sql.append(SUB_QUERY_ALIAS + "." + columnAlias);
                } else if (orderby.getSelection().getAlias() != null) {
                    // order by custom column alias
                    sql.append(orderby.getSelection().getAlias());
                } else {
                    // order by formula
                    sql.append(orderby.getSelection().getFormula());
                }

                // A null order adds no direction keyword.
                if (orderby.getOrder() != null) {
                    sql.append(" ");
                    switch (orderby.getOrder()) {
                        case ASCENDING:
                            sql.append("ASC");
                            break;
                        case DESCENDING:
                            sql.append("DESC");
                            break;
                        default:
                            // Only ASCENDING and DESCENDING are handled. Any other order value
                            // throws a RuntimeException that names it.
                            throw new RuntimeException("unsupported order type: " + orderby.getOrder());
                    }
                }
                sql.append(Const.CR);
            }
        }
    }

    /**
     * Builds a new array on every call, so changes a caller makes to the result do not reach later
     * calls.
     */
    @Override
    public String[] getReservedWords() {
        return new String[]{"ABORT",
                "CONVERT_TABLE_HEADER",
                "FOUND",
                "MAX",
                "QUALIFIED",
                "ABORTSESSION",
                "CORR",
                "FREESPACE",
                "MAXIMUM",
                "QUALIFY",
                "ABS",
                "COS",
                "FROM",
                "MCHARACTERS",
                "QUANTILE",
                "ACCESS_LOCK",
                "COSH",
                "FULL",
                "MDIFF",
                "RADIANS",
                "ACCOUNT",
                "COUNT",
                "FUNCTION",
                "MERGE",
                "RANDOM",
                "ACOS",
                "COVAR_POP",
                "GE",
                "MIN",
                "RANGE_N",
                "ACOSH",
                "COVAR_SAMP",
                "GENERATED",
                "MINDEX",
                "RANK",
                "ADD",
                "CREATE",
                "GIVE",
                "MINIMUM",
                "REAL",
                "ADD_MONTHS",
                "CROSS",
                "GO",
                "MINUS",
                "REFERENCES",
                "ADMIN",
                "CS",
                "GOTO",
                "MINUTE",
                "REFERENCING",
                "AFTER",
                "CSUM",
                "GRANT",
                "MLINREG",
                "REGR_AVGX",
                "AGGREGATE",
                "CT",
                "GRAPHIC",
                "MLOAD",
                "REGR_AVGY",
                "ALIAS",
                "CURRENT",
                "GROUP",
                "MOD",
                "REGR_COUNT",
                "ALL",
                "CURRENT_DATE",
                "GT",
                "MODE",
                "REGR_INTERCEPT",
                "ALTER",
                "CURRENT_TIME",
                "HANDLER",
                "MODIFY",
                "REGR_R2",
                "AMP",
                "CURRENT_TIMESTAMP",
                "HASH",
                "MONITOR",
                "REGR_SLOPE",
                "AND",
                "CURSOR",
                "HASHAMP",
                "MONRESOURCE",
                "REGR_SXX",
                "ANSIDATE",
                "CV",
                "HASHBAKAMP",
                "MONSESSION",
                "REGR_SXY",
                "ANY",
                "CYCLE",
                "HASHBUCKET",
                "MONTH",
                "REGR_SYY",
                "AS",
                "DATABASE",
                "HASHROW",
                "MSUBSTR",
                "RELEASE",
                "ASC",
                "DATABLOCKSIZE",
                "HAVING",
                "MSUM",
                "RENAME",
                "ASIN",
                "DATE",
                "HELP",
                "MULTISET",
                "REPEAT",
                "ASINH",
                "DATEFORM",
                "HOUR",
                "NAMED",
                "REPLACE",
                "AT",
                "DAY",
                "IDENTITY",
                "NATURAL",
                "REPLICATION",
                "ATAN",
                "DEC",
                "IF",
                "NE",
                "REPOVERRIDE",
                "ATAN2",
                "DECIMAL",
                "IMMEDIATE",
                "NEW",
                "REQUEST",
                "ATANH",
                "DECLARE",
                "IN",
                "NEW_TABLE",
                "RESTART",
                "ATOMIC",
                "DEFAULT",
                "INCONSISTENT",
                "NEXT",
                "RESTORE",
                "AUTHORIZATION",
                "DEGREES",
                "INDEX",
                "NO",
                "RESUME",
                "AVE",
                "DEL",
                "INDICATOR",
                "NONE",
                "RET",
                "AVERAGE",
                "DELETE",
                "INITIATE",
                "NOT",
                "RETRIEVE",
                "AVG",
                "DESC",
                "INNER",
                "NOWAIT",
                "RETURNS",
                "BEFORE",
                "DESCRIPTOR",
                "INOUT",
                "NULL",
                "REVALIDATE",
                "BEGIN",
                "DETERMINISTIC",
                "INPUT",
                "NULLIF",
                "REVOKE",
                "BETWEEN",
                "DIAGNOSTIC",
                "INS",
                "NULLIFZERO",
                "RIGHT",
                "BLOB",
                "DISABLED",
                "INSERT",
                "NUMERIC",
                "RIGHTS",
                "BOTH",
                "DISTINCT",
                "INSTEAD",
                "OBJECTS",
                "ROLE",
                "BT",
                "DO",
                "INT",
                "OCTET_LENGTH",
                "ROLLBACK",
                "BUT",
                "DOUBLE",
                "INTEGER",
                "OF",
                "ROLLFORWARD",
                "BY",
                "DROP",
                "INTEGERDATE",
                "OFF",
                "ROW",
                "BYTE",
                "DUAL",
                "INTERSECT",
                "OLD",
                "ROWID",
                "BYTEINT",
                "DUMP",
                "INTERVAL",
                "OLD_TABLE",
                "ROWS",
                "BYTES",
                "EACH",
                "INTO",
                "ON",
                "ROW_NUMBER",
                "CALL",
                "ECHO",
                "IS",
                "ONLY",
                "SAMPLE",
                "CASE",
                "ELSE",
                "ITERATE",
                "OPEN",
                "SAMPLEID",
                "CASESPECIFIC",
                "ELSEIF",
                "JOIN",
                "OPTION",
                "SCROLL",
                "CASE_N",
                "ENABLED",
                "JOURNAL",
                "OR",
                "SECOND",
                "CAST",
                "END",
                "KEY",
                "ORDER",
                "SEL",
                "CD",
                "EQ",
                "KURTOSIS",
                "OUT",
                "SELECT",
                "CHAR",
                "ERROR",
                "LANGUAGE",
                "OUTER",
                "SESSION",
                "CHAR2HEXINT",
                "ERRORFILES",
                "LE",
                "OVER",
                "SET",
                "CHARACTER",
                "ERRORTABLES",
                "LEADING",
                "OVERLAPS",
                "SETRESRATE",
                "CHARACTERS",
                "ESCAPE",
                "LEAVE",
                "OVERRIDE",
                "SETSESSRATE",
                "CHARACTER_LENGTH",
                "ET",
                "LEFT",
                "PARAMETER",
                "SHOW",
                "CHARS",
                "EXCEPT",
                "LIKE",
                "PASSWORD",
                "SIMPLE",
                "CHAR_LENGTH",
                "EXEC",
                "LIMIT",
                "PERCENT",
                "SIN",
                "CHECK",
                "EXECUTE",
                "LN",
                "PERCENT_RANK",
                "SINH",
                "CHECKPOINT",
                "EXISTS",
                "LOADING",
                "PERM",
                "SKEW",
                "CLASS",
                "EXIT",
                "LOCAL",
                "PERMANENT",
                "SMALLINT",
                "CLOSE",
                "EXP",
                "LOCATOR",
                "POSITION",
                "SOME",
                "CLUSTER",
                "EXPLAIN",
                "LOCK",
                "PRECISION",
                "SOUNDEX",
                "CM",
                "EXTERNAL",
                "LOCKING",
                "PREPARE",
                "SPECIFIC",
                "COALESCE",
                "EXTRACT",
                "LOG",
                "PRESERVE",
                "SPOOL",
                "COLLATION",
                "FALLBACK",
                "LOGGING",
                "PRIMARY",
                "SQL",
                "COLLECT",
                "FASTEXPORT",
                "LOGON",
                "PRIVATE",
                "SQLEXCEPTION",
                "COLUMN",
                "FETCH",
                "LONG",
                "PRIVILEGES",
                "SQLTEXT",
                "COMMENT",
                "FIRST",
                "LOOP",
                "PROCEDURE",
                "SQLWARNING",
                "COMMIT",
                "FLOAT",
                "LOWER",
                "PROFILE",
                "SQRT",
                "COMPRESS",
                "FOR",
                "LT",
                "PROPORTIONAL",
                "SS",
                "CONSTRAINT",
                "FOREIGN",
                "MACRO",
                "PROTECTION",
                "START",
                "CONTINUE",
                "FORMAT",
                "MAVG",
                "PUBLIC",
                "STARTUP"};
    }

    /**
     * Teradata's sample standard deviation function is used for the standard-deviation aggregate.
     */
    @Override
    public String getFunctionStdDev() {
        return "STDDEV_SAMP";
    }

    /**
     * Teradata's sample variance function is used for the variance aggregate, matching the sample
     * form chosen for the standard deviation.
     */
    @Override
    public String getFunctionVariance() {
        return "VAR_SAMP";
    }
}
