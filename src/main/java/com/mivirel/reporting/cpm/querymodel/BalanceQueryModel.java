/*
 * Assembles a SQL balance query as text from a template held in balanceQuery, a hierarchy subquery
 * held in segmentHierQuery and the request held in balanceDto. Callers set these fields, the batch
 * flag and, outside batch mode, the two table names, then call buildBalanceQuery, which writes the
 * finished query back into balanceQuery. That method fills the balance-type placeholder from one
 * of two formula maps, appends a budget or encumbrance filter, and then adds one condition group
 * per segment from getSegmentWhereClause. Each group joins negated conditions with AND and
 * positive ones with OR, and turns summary-enabled values into subqueries over the hierarchy.
 * Values placed inside quotes pass through escapeLiteral first.
 */
package com.mivirel.reporting.cpm.querymodel;

import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentDto;
import com.mivirel.reporting.cpm.enums.BalanceOperator;
import com.mivirel.reporting.cpm.enums.BalanceType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class BalanceQueryModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(BalanceQueryModel.class);

    /**
     * Supplies the balance type, actual flag, budget or encumbrance name and segment criteria; it
     * must be set before buildBalanceQuery, which reads it without null checks.
     */
    private BalanceDto balanceDto;

    /**
     * Holds the template containing ORBIT_CPM_BALANCE_TYPE before a build and the finished query
     * after it, so a second build without resetting this field works on text whose placeholder is
     * already gone.
     */
    private String balanceQuery;

    /**
     * getSegmentWhereClause appends AND conditions on h.segment_value_set_id and
     * h.parent_segment_value to this text, so it must select from alias h and end where such
     * conditions can follow.
     */
    private String segmentHierQuery;

    /**
     * When true, formulas and flag filters use alias c instead of b, and the table names are not
     * replaced.
     */
    private boolean isBatchMode;

    /**
     * Read only outside batch mode to replace ORB_CPM_BUDGET_VERSIONS; if it is null there,
     * String.replace throws NullPointerException. The encumbrance table name below works the same
     * way for ORB_CPM_ENCUMBRANCE_TYPES.
     */
    private String budgetVersionTableName;

    private String encumbranceTableName;

    /**
     * Maps a balance type name to its SQL expression over alias b; a type missing from the map
     * gives null, and the replace in buildBalanceQuery then throws NullPointerException.
     */
    static Map<String, String> balanceTypeFormula = new HashMap<>();
    /**
     * Filter appended for actual flag B or E, keyed by that flag; the placeholder already sits
     * between quotes, so only the escaped name is put in, not a full literal.
     */
    static Map<String, String> actualFlagWhereClause = new HashMap<>();
    static Map<String, String> h2ActualFlagWhereClause = new HashMap<>();
    /**
     * Batch-mode copies of the formula and filter maps, the same except that they use alias c.
     */
    static Map<String, String> h2BalanceTypeFormula;

    /**
     * Padded with spaces so fragments can be joined without extra spacing.
     */
    static final String AND = " AND ";
    static final String OR = " OR ";
    /**
     * Compared with the operator text of each segment value: EQUALS, IN and BETWEEN form the
     * positive set, the three NOT forms the negated set.
     */
    static final String EQUALS = "EQUALS";
    static final String IN = "IN";
    static final String BETWEEN = "BETWEEN";
    static final String NOTEQUALS = "NOTEQUALS";
    static final String NOTIN = "NOTIN";
    static final String NOTBETWEEN = "NOTBETWEEN";

    static {
        balanceTypeFormula.put(BalanceType.PTD.toString(), "b.period_net_dr - b.period_net_cr");
        // Only QTD wraps its columns in COALESCE, so a null column counts as zero here, while in
        // the other formulas a null column makes the SQL result null.
        balanceTypeFormula.put(BalanceType.QTD.toString(), "(COALESCE(b.QUARTER_TO_DATE_DR, 0) - COALESCE (b.QUARTER_TO_DATE_CR, 0))+(COALESCE (b.PERIOD_NET_DR, 0) - COALESCE(b.PERIOD_NET_CR, 0))");
        balanceTypeFormula.put(BalanceType.YTD.toString(), "b.begin_balance_dr - b.begin_balance_cr + b.period_net_dr - b.period_net_cr");
        balanceTypeFormula.put(BalanceType.PJTD.toString(), "b.project_to_date_dr - b.project_to_date_cr + b.period_net_dr - b.period_net_cr");
    }

    static {
        actualFlagWhereClause.put("B", "  AND b.budget_version_id = (SELECT distinct BUDGET_VERSION_ID FROM ORB_CPM_BUDGET_VERSIONS  WHERE BUDGET_NAME ='ORBIT_CPM_BUDGET_NAME'  ) ");
        actualFlagWhereClause.put("E", " AND b.ENCUMBRANCE_TYPE_ID = (SELECT distinct ENCUMBRANCE_TYPE_ID FROM ORB_CPM_ENCUMBRANCE_TYPES where ENCUMBRANCE_TYPE ='ORBIT_CPM_ENCUMBRANCE_TYPE' ) ");
    }
    static {
        h2ActualFlagWhereClause.put("B", "  AND c.budget_version_id = (SELECT distinct BUDGET_VERSION_ID FROM ORB_CPM_BUDGET_VERSIONS  WHERE BUDGET_NAME ='ORBIT_CPM_BUDGET_NAME'  ) ");
        h2ActualFlagWhereClause.put("E", " AND c.ENCUMBRANCE_TYPE_ID = (SELECT distinct ENCUMBRANCE_TYPE_ID FROM ORB_CPM_ENCUMBRANCE_TYPES where ENCUMBRANCE_TYPE ='ORBIT_CPM_ENCUMBRANCE_TYPE' ) ");
    }


    static {
        h2BalanceTypeFormula = new HashMap<>();
        h2BalanceTypeFormula.put(BalanceType.PTD.toString(), "c.period_net_dr - c.period_net_cr");
        h2BalanceTypeFormula.put(BalanceType.QTD.toString(), "(COALESCE(c.QUARTER_TO_DATE_DR, 0) - COALESCE (c.QUARTER_TO_DATE_CR, 0))+(COALESCE (c.PERIOD_NET_DR, 0) - COALESCE(c.PERIOD_NET_CR, 0))");
        h2BalanceTypeFormula.put(BalanceType.YTD.toString(), "c.begin_balance_dr - c.begin_balance_cr + c.period_net_dr - c.period_net_cr");
        h2BalanceTypeFormula.put(BalanceType.PJTD.toString(), "c.project_to_date_dr - c.project_to_date_cr + c.period_net_dr - c.period_net_cr");
    }


    /**
     * @return BalanceDto object
     */
    public BalanceDto getBalanceDto() {
        return balanceDto;
    }

    /**
     * @param balanceDto BalanceDto object
     */
    public void setBalanceDto(BalanceDto balanceDto) {
        this.balanceDto = balanceDto;
    }

    /**
     * @return boolean true/false
     */
    public boolean isBatchMode() {
        return isBatchMode;
    }

    /**
     * @param isBatchMode boolean true/false
     */
    public void setBatchMode(boolean isBatchMode) {
        this.isBatchMode = isBatchMode;
    }

    /**
     * @return String balance query with place holders
     */
    public String getBalanceQuery() {
        return balanceQuery;
    }

    /**
     * @param balanceQuery String balance query to be set
     */
    public void setBalanceQuery(String balanceQuery) {
        this.balanceQuery = balanceQuery;
    }

    /**
     * @return String segment hierarchy query
     */
    public String getSegmentHierQuery() {
        return segmentHierQuery;
    }

    /**
     * @param segmentHierQuery String segment hierarchy query to be set
     */
    public void setSegmentHierQuery(String segmentHierQuery) {
        this.segmentHierQuery = segmentHierQuery;
    }

    public String getBudgetVersionTableName() {
        return budgetVersionTableName;
    }

    public void setBudgetVersionTableName(String budgetVersionTableName) {
        this.budgetVersionTableName = budgetVersionTableName;
    }

    public String getEncumbranceTableName() {
        return encumbranceTableName;
    }

    public void setEncumbranceTableName(String encumbranceTableName) {
        this.encumbranceTableName = encumbranceTableName;
    }

    /**
     * Builds balance query
     */
    public void buildBalanceQuery() {
        // Works on a local copy so the field keeps the template until setBalanceQuery at the end.
        String balQuery = balanceQuery;
        StringBuilder preparedBalQuery = new StringBuilder();
        if (isBatchMode) {
            balQuery = balQuery.replace("ORBIT_CPM_BALANCE_TYPE", h2BalanceTypeFormula.get(balanceDto.getBalanceType()));
            // Flags other than B and E add no filter; a null flag throws NullPointerException from
            // equals.
            if (balanceDto.getActualFlag().equals("B")) {
                balQuery = balQuery + h2ActualFlagWhereClause.get("B").replace("ORBIT_CPM_BUDGET_NAME", escapeLiteral(balanceDto.getBudgetName()));
            } else if (balanceDto.getActualFlag().equals("E")) {
                balQuery = balQuery + h2ActualFlagWhereClause.get("E").replace("ORBIT_CPM_ENCUMBRANCE_TYPE", escapeLiteral(balanceDto.getEncumbranceName()));
            }
        } else {
            balQuery = balQuery.replace("ORBIT_CPM_BALANCE_TYPE", balanceTypeFormula.get(balanceDto.getBalanceType()));
            if (balanceDto.getActualFlag().equals("B")) {
                balQuery = balQuery + actualFlagWhereClause.get("B").replace("ORBIT_CPM_BUDGET_NAME", escapeLiteral(balanceDto.getBudgetName()));
            } else if (balanceDto.getActualFlag().equals("E")) {
                balQuery = balQuery + actualFlagWhereClause.get("E").replace("ORBIT_CPM_ENCUMBRANCE_TYPE", escapeLiteral(balanceDto.getEncumbranceName()));
            }
            // These replacements run after the flag filter is appended because that filter names
            // ORB_CPM_BUDGET_VERSIONS or ORB_CPM_ENCUMBRANCE_TYPES; the batch branch leaves both
            // names as written.
            balQuery = balQuery.replace("ORB_CPM_BUDGET_VERSIONS", this.getBudgetVersionTableName());
            balQuery = balQuery.replace("ORB_CPM_ENCUMBRANCE_TYPES", this.getEncumbranceTableName());
        }

        LOGGER.info("Build Query begins with balance info : {}", balanceDto);

        preparedBalQuery.append(balQuery);

        // Segment conditions always use alias c.SEGMENTn, in both modes; a segment whose clause is
        // blank adds nothing, any other adds AND plus its group.
        for (BalanceSegmentDto balSegmentDto : balanceDto.getSegments()) {
            String strSegmetnWhereClause = getSegmentWhereClause(balSegmentDto);
            preparedBalQuery.append(strSegmetnWhereClause.trim().length() > 0 ? ( AND + strSegmetnWhereClause) : "");
        }

        LOGGER.info("Prepared balance Query : {}", preparedBalQuery);

        // Overwrites the template with the finished query.
        setBalanceQuery(preparedBalQuery.toString());
    }

    /**
     * Null becomes an empty string, and each single quote is doubled, e.g. it's becomes it''s, so
     * the value stays inside one SQL string literal.
     */
    private static String escapeLiteral(Object value) {
        return value == null ? "" : value.toString().replace("'", "''");
    }

    /**
     * Escapes, then wraps in single quotes, e.g. 500 gives '500'.
     */
    private static String literal(Object value) {
        return "'" + escapeLiteral(value) + "'";
    }

    /**
     * Escapes each value and joins them; with separator ',' wrapped in quotes and the caller
     * adding the outer quotes, values A and B become 'A','B'.
     */
    private static String joinEscaped(List<?> values, String separator) {
        return values.stream().map(BalanceQueryModel::escapeLiteral).collect(Collectors.joining(separator));
    }

    /**
     * Builds one parenthesized condition for each value entry that is not summary-enabled and has
     * a negated operator; getSegmentWhereClause joins these with AND.
     */
    private List<String> getAndQueries(BalanceSegmentDto balSegmentDto) {
        return balSegmentDto.getSegmentValues().stream()
                .filter(segVal -> !segVal.getSummaryEnabled() && Arrays.asList(NOTEQUALS, NOTIN, NOTBETWEEN).contains(segVal.getOperator()))
                .map(segVal -> {
                    String tempSegWhereClause = " c.SEGMENT" + balSegmentDto.getSegmentNumber() + " ";
                    switch (segVal.getOperator()) {
                        case NOTEQUALS:
                            // Only the first value is read; a NOTBETWEEN entry needs at least two
                            // values, or get(1) throws IndexOutOfBoundsException.
                            tempSegWhereClause = tempSegWhereClause + BalanceOperator.NOTEQUALS.getCode() + literal(segVal.getValues().get(0));
                            break;
                        case NOTBETWEEN:
                            tempSegWhereClause = tempSegWhereClause + BalanceOperator.NOTBETWEEN.getCode() + literal(segVal.getValues().get(0)) + AND + literal(segVal.getValues().get(1));
                            break;
                        case NOTIN:
                            tempSegWhereClause = tempSegWhereClause + BalanceOperator.NOTIN.getCode() + " ( '" + joinEscaped(segVal.getValues(), "','") + "' ) ";
                            break;
                        default:
                            break;
                    }
                    // Wrapping keeps each condition whole once joined with AND or OR; e.g. segment
                    // 3, NOTEQUALS, value 100 gives the column c.SEGMENT3, the NOTEQUALS code and
                    // '100' inside parentheses.
                    tempSegWhereClause = " ( " + tempSegWhereClause + " ) ";
                    return tempSegWhereClause;
                }).collect(Collectors.toList());
    }

    /**
     * Same shape as getAndQueries, but for non-summary entries with EQUALS, IN or BETWEEN;
     * getSegmentWhereClause joins these with OR.
     */
    private List<String> getOrQueries(BalanceSegmentDto balSegmentDto) {
        return balSegmentDto.getSegmentValues().stream()
                .filter(segVal -> !segVal.getSummaryEnabled() && Arrays.asList(EQUALS, IN, BETWEEN).contains(segVal.getOperator()))
                .map(segVal -> {
                    String tempSegWhereClause = " c.SEGMENT" + balSegmentDto.getSegmentNumber() + " ";
                    switch (segVal.getOperator()) {
                        case EQUALS:
                            tempSegWhereClause = tempSegWhereClause + BalanceOperator.EQUALS.getCode() + literal(segVal.getValues().get(0));
                            break;
                        case BETWEEN:
                            // BETWEEN reads values 0 and 1 and needs both, like NOTBETWEEN.
                            tempSegWhereClause = tempSegWhereClause + BalanceOperator.BETWEEN.getCode() + literal(segVal.getValues().get(0)) + AND + literal(segVal.getValues().get(1));
                            break;
                        case IN:
                            tempSegWhereClause = tempSegWhereClause + BalanceOperator.IN.getCode() + "  ('" + joinEscaped(segVal.getValues(), "','") + "') ";
                            break;
                        default:
                            break;
                    }

                    tempSegWhereClause = " ( " + tempSegWhereClause + " ) ";

                    return tempSegWhereClause;
                }).collect(Collectors.toList());
    }

    /**
     * Builds segment query based on user request
     *
     * @param balSegmentDto BalanceSegmentDto object
     *
     * @return String segment where clause
     */
    private String getSegmentWhereClause(BalanceSegmentDto balSegmentDto) {
        // Returns an empty string when the segment has no usable condition, which
        // buildBalanceQuery then skips.
        String segmentWhereClause = "";
        StringBuilder excludeSegmentWhereClause = new StringBuilder();
        StringBuilder includeSegmentWhereClause = new StringBuilder();
        List<String> summaryEnabledIncludeSegments = null;
        List<String> summaryEnabledExcludeSegments = null;

        // Every negated non-summary condition must hold, so they are joined with AND.
        List<String> andQueries = getAndQueries(balSegmentDto);
        for (String andQuery : andQueries) {
            if (excludeSegmentWhereClause.length() > 0) {
                excludeSegmentWhereClause.append(AND);
            }
            excludeSegmentWhereClause.append(andQuery);
        }

        String hierQuery = segmentHierQuery;
        hierQuery = hierQuery + " AND  h.segment_value_set_id = " + literal(balSegmentDto.getSegmentValueSetId());
        //filter all parent values for exclude criteria users
        summaryEnabledExcludeSegments = balSegmentDto.getSegmentValues().stream()
                .filter(segmentVal -> segmentVal.getSummaryEnabled() && Arrays.asList(NOTEQUALS, NOTIN, NOTBETWEEN).contains(segmentVal.getOperator()))
                .flatMap(segmentVal -> segmentVal.getValues().stream().map(BalanceQueryModel::escapeLiteral))
                .collect(Collectors.toList());
        // The stream above pools every value of each summary-enabled negated entry, both ends of a
        // BETWEEN included, as a list of parent values; the segment must then lie outside all
        // children the hierarchy subquery returns for those parents.
        if (CollectionUtils.isNotEmpty(summaryEnabledExcludeSegments)) {
            hierQuery = segmentHierQuery;
            hierQuery = hierQuery + " AND h.segment_value_set_id = " + literal(balSegmentDto.getSegmentValueSetId());
            // Several parents use IN, a single one uses equals; the values were already escaped in
            // the stream.
            if (summaryEnabledExcludeSegments.size() > 1) {
                hierQuery = hierQuery + " AND h.parent_segment_value IN ( '" + StringUtils.join(summaryEnabledExcludeSegments, "','") + "' )";
            } else {
                hierQuery = hierQuery + " AND h.parent_segment_value = '" + summaryEnabledExcludeSegments.get(0) + "'";
            }

            hierQuery = " ( " + hierQuery + " ) ";

            if (excludeSegmentWhereClause.length() > 0) {
                excludeSegmentWhereClause.append(AND);
            }
            // E.g. segment 2 with summary parent X adds c.SEGMENT2 NOT IN the hierarchy query
            // narrowed by the value set id and h.parent_segment_value = 'X'.
            excludeSegmentWhereClause.append(" ( c.SEGMENT" + balSegmentDto.getSegmentNumber() + " NOT IN " + hierQuery + " ) ");
        }

        // Positive non-summary conditions are alternatives, so they are joined with OR.
        List<String> orQueries = getOrQueries(balSegmentDto);
        for (String orQuery : orQueries) {
            if (includeSegmentWhereClause.length() > 0) {
                includeSegmentWhereClause.append(OR);
            }
            includeSegmentWhereClause.append(orQuery);
        }

        summaryEnabledIncludeSegments = balSegmentDto.getSegmentValues().stream()
                .filter(segmentVal -> segmentVal.getSummaryEnabled() && Arrays.asList(EQUALS, IN, BETWEEN).contains(segmentVal.getOperator()))
                .flatMap(segmentVal -> segmentVal.getValues().stream().map(BalanceQueryModel::escapeLiteral))
                .collect(Collectors.toList());
        // Summary-enabled positive entries become an IN subquery over the hierarchy, added as one
        // more OR alternative next to the plain conditions.
        if (CollectionUtils.isNotEmpty(summaryEnabledIncludeSegments)) {
            // start from the base hierarchy query, not the one already built for the exclude criteria
            hierQuery = segmentHierQuery + " AND  h.segment_value_set_id = " + literal(balSegmentDto.getSegmentValueSetId());
            if (summaryEnabledIncludeSegments.size() > 1) {
                hierQuery = hierQuery + " AND h.parent_segment_value IN ( '" + StringUtils.join(summaryEnabledIncludeSegments, "','") + "' )";
            } else {
                hierQuery = hierQuery + " AND h.parent_segment_value = '" + summaryEnabledIncludeSegments.get(0) + "'";
            }

            hierQuery = "(" + hierQuery + ")";
            if (includeSegmentWhereClause.length() > 0) {
                includeSegmentWhereClause.append(OR);
            }

            includeSegmentWhereClause.append(" ( c.SEGMENT" + balSegmentDto.getSegmentNumber() + " IN " + hierQuery + " ) ");
        }

        // The result is exclusions AND (inclusions): e.g. NOTEQUALS 100 with EQUALS 200 and EQUALS
        // 300 gives the 100 condition AND (the 200 condition OR the 300 condition); either side
        // may be absent, and with neither the empty string is returned.
        if (excludeSegmentWhereClause.length() > 0) {
            segmentWhereClause = excludeSegmentWhereClause.toString();
        }

        if (excludeSegmentWhereClause.length() > 0 && includeSegmentWhereClause.length() > 0) {
            segmentWhereClause = segmentWhereClause + AND;
        }

        if (includeSegmentWhereClause.length() > 0) {
            segmentWhereClause = segmentWhereClause + "(" + includeSegmentWhereClause + ")";
        }

        return segmentWhereClause;
    }
}
