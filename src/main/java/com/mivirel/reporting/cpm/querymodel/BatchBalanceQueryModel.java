/*
 * Builds one SQL string that loads balances into a temporary table from a list of balance
 * requests. prepareTempLoadBalanceQuery resets the collecting fields and calls parseBalanceList,
 * which gathers period names, currency codes, ledger ids, balance types, the coaid and per-segment
 * filter clauses from balanceDtoList. It then appends OR-joined balance-type and segment
 * conditions to the configured BALANCE_TEMP_Q text and fills that text's placeholders.
 * setBalanceDtoList must be called first, and the gathered values stay in the fields until the
 * next call rebuilds them.
 */
package com.mivirel.reporting.cpm.querymodel;

import com.mivirel.reporting.cpm.dto.BalanceDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentDto;
import com.mivirel.reporting.cpm.dto.BalanceSegmentValueDto;
import com.mivirel.reporting.cpm.enums.BalanceOperator;
import com.mivirel.reporting.cpm.helper.CpmHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource(value = { "classpath:/cpm/queries/cpm_dim_fetch_queries.properties" })
public class BatchBalanceQueryModel {

	private static final Logger LOGGER = LoggerFactory.getLogger(BatchBalanceQueryModel.class);

	private List<BalanceDto> balanceDtoList;

	public List<BalanceDto> getBalanceDtoList() {
		return balanceDtoList;
	}

	public void setBalanceDtoList(List<BalanceDto> balanceDtoList) {
		this.balanceDtoList = balanceDtoList;
	}

	// Holds one extra OR condition per balance type code, keeping rows where that type's columns
	// are non-zero; every condition also checks the period net columns.
	static Map<String, String> balanceTypeCondition = new HashMap<String, String>();

	static {
		balanceTypeCondition.put("PTD", " or (b.PERIOD_NET_DR != 0 or b.PERIOD_NET_CR != 0) ");
		balanceTypeCondition.put("QTD",
				" or (b.QUARTER_TO_DATE_DR != 0 or b.QUARTER_TO_DATE_CR != 0 or b.PERIOD_NET_DR!=0 or b.PERIOD_NET_CR!=0) ");
		balanceTypeCondition.put("YTD",
				" or (b.begin_balance_dr!=0 or b.begin_balance_cr!=0 or b.period_net_dr!=0 or b.period_net_cr!=0) ");
		balanceTypeCondition.put("PJTD",
				" or (b.project_to_date_dr!=0 or b.project_to_date_cr!=0 or b.period_net_dr!=0 or b.period_net_cr!=0) ");
	}

	// These are working sets filled by parseBalanceList, and because they are sets each period,
	// currency and ledger appears only once in the query.
	Set<String> periodNames;
	Set<String> currencyCodes;
	Set<Long> ledgers;
	Set<String> balanceType;
	// The array is indexed by segment number, so only numbers 0 to 19 fit. Each slot holds the
	// distinct clause strings for that segment and stays null if no request uses it.
	HashSet<String>[] segments;
	// This is overwritten for every request, so the value from the last request in the list is the
	// one used.
	Long coaid;

	@Value("${BALANCE_TEMP_Q}")
	private String selectBalanceTempSql;

	@Value("${SEGMENT_HIER_Q}")
	private String selectSegmentHierSql;

	public String prepareTempLoadBalanceQuery() {
		String query = "";
		LOGGER.info("Begins with Balance temp sql : {} ", selectBalanceTempSql);
		periodNames = new HashSet<String>();
		currencyCodes = new HashSet<String>();
		ledgers = new HashSet<Long>();
		balanceType = new HashSet<String>();
		// Creating fresh collections on each call keeps values from an earlier list out of this
		// query.
		segments = new HashSet[20];

		parseBalanceList();

		StringBuilder balanceQuery = new StringBuilder(selectBalanceTempSql);

		// Opening the group with the always-false 1=2 lets every condition be appended with a
		// leading OR. If there are no balance types, the group stays false and the query matches
		// nothing.
		balanceQuery.append(" AND ( 1=2 ");
		for (String bType : balanceType) {
			balanceQuery.append(balanceTypeCondition.get(bType));
		}
		balanceQuery.append(" ) ");

		// The segment group works the same way, so a row passes only if at least one segment
		// clause matches it.
		balanceQuery.append(" AND ( 1=2 ");
		for (int i = 0; i < segments.length; i++) {
			if (CollectionUtils.isNotEmpty(segments[i])) {
				HashSet<String> segmentClauseSet = segments[i];
				for (String segmentClause : segmentClauseSet) {
					balanceQuery.append(segmentClause);
				}
			}
		}
		balanceQuery.append(" ) ");
		query = balanceQuery.toString();
		// replaceFirst treats its replacement as a regex replacement, so quoteReplacement keeps
		// any $ or backslash in the values literal. Only the first occurrence of each placeholder
		// is replaced.
		query = query.replaceFirst("CPM_LEDGER_ID", Matcher.quoteReplacement(quoteAll(ledgers)));
		query = query.replaceFirst("CPM_PERIOD_NAME", Matcher.quoteReplacement(quoteAll(periodNames)));
		query = query.replaceFirst("CPM_CURRENCY_CODE", Matcher.quoteReplacement(quoteAll(currencyCodes)));
		// coaid must have been set from a request, or toString throws.
		query = query.replaceFirst("CPM_COAID", Matcher.quoteReplacement(coaid.toString()));
		return query;
	}

	// Renders values as a comma-separated list of single-quoted SQL literals with embedded quotes
	// doubled, so [a, o'b] gives 'a','o''b'. Null or empty input gives '' so an IN list is never
	// empty, and a null element also becomes ''.
	private static String quoteAll(Collection<?> values) {
		if (values == null || values.isEmpty()) {
			return "''";
		}
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			String text = value == null ? "" : value.toString();
			sb.append('\'').append(text.replace("'", "''")).append('\'');
		}
		return sb.toString();
	}

	@SuppressWarnings("serial")
	private void parseBalanceList() {
		String sumEqInVals = "";
		String sumNotEqVals = "";
		String eqInVals = "";
		String betVals = "";
		String notEqInVals = "";
		String notBetVals = "";

		LOGGER.info("Begins parsing balances for count : {}", balanceDtoList.size());
		for (BalanceDto balanceDto : balanceDtoList) {
			periodNames.add(balanceDto.getPeriodName());
			currencyCodes.add(balanceDto.getCurrencyCode());
			ledgers.addAll(balanceDto.getLedgerIdList());
			balanceType.add(balanceDto.getBalanceType());
			coaid = balanceDto.getCoaid();
			for (BalanceSegmentDto balanceSegmentDto : balanceDto.getSegments()) {
				int segmentNumber = balanceSegmentDto.getSegmentNumber().intValue();
				if (segments[segmentNumber] == null) {
					segments[segmentNumber] = new HashSet<String>();
				}
				// The accumulators are cleared for each segment entry so that one segment's values
				// never end up in another segment's clause.
				sumEqInVals = sumNotEqVals = eqInVals = betVals = notEqInVals = notBetVals = "";
				String includeClause = "", excludeClause = "";
				for (BalanceSegmentValueDto balanceSegValueDto : balanceSegmentDto.getSegmentValues()) {
					// Summary-enabled values name parent nodes and are matched through the
					// hierarchy subquery built below; BETWEEN and NOTBETWEEN are ignored on this
					// path.
					if (Boolean.TRUE.equals(balanceSegValueDto.getSummaryEnabled())) {
						switch (balanceSegValueDto.getOperator()) {
						case "EQUALS":
							// A comma is added only when the list already holds something. An IN
							// entry adds its whole quoted list, so EQUALS x followed by IN [y, z]
							// yields x's quoted form and then ,'y','z'.
							sumEqInVals = sumEqInVals.trim().length() > 0 ? sumEqInVals.concat(",") : sumEqInVals;
							sumEqInVals += CpmHelper.quote(balanceSegValueDto.getValues().get(0));
							break;
						case "IN":
							sumEqInVals = sumEqInVals.trim().length() > 0 ? sumEqInVals.concat(",") : sumEqInVals;
							sumEqInVals += quoteAll(balanceSegValueDto.getValues());
							break;
						case "NOTEQUALS":
							sumNotEqVals = sumNotEqVals.trim().length() > 0 ? sumNotEqVals.concat(",") : sumNotEqVals;
							sumNotEqVals += CpmHelper.quote(balanceSegValueDto.getValues().get(0));
							break;
						case "NOTIN":
							sumNotEqVals = sumNotEqVals.trim().length() > 0 ? sumNotEqVals.concat(",") : sumNotEqVals;
							sumNotEqVals += quoteAll(balanceSegValueDto.getValues());
							break;
						default:
							break;
						}
					} else {
						switch (balanceSegValueDto.getOperator()) {
						case "EQUALS":
							eqInVals = eqInVals.trim().length() > 0 ? eqInVals.concat(",") : eqInVals;
							eqInVals += CpmHelper.quote(balanceSegValueDto.getValues().get(0));
							break;
						case "IN":
							eqInVals = eqInVals.trim().length() > 0 ? eqInVals.concat(",") : eqInVals;
							eqInVals += quoteAll(balanceSegValueDto.getValues());
							break;
						case "BETWEEN":
							// Ranges are OR-ed because a value may fall in any of them, while
							// NOTBETWEEN ranges below are AND-ed because the value must lie
							// outside all of them.
							if (betVals.trim().length() > 0) {
								betVals += " OR ";
							}
							// Only the first two values are read, as the lower and upper bound.
							betVals += (" ( c.SEGMENT" + segmentNumber + "  " + BalanceOperator.BETWEEN.getCode()
									+ CpmHelper.quote(balanceSegValueDto.getValues().get(0)) + " AND "
									+ CpmHelper.quote(balanceSegValueDto.getValues().get(1)) + " ) ");
							break;
						case "NOTEQUALS":
							notEqInVals = notEqInVals.trim().length() > 0 ? notEqInVals.concat(",") : notEqInVals;
							notEqInVals += CpmHelper.quote(balanceSegValueDto.getValues().get(0));
							break;
						case "NOTIN":
							notEqInVals = notEqInVals.trim().length() > 0 ? notEqInVals.concat(",") : notEqInVals;
							notEqInVals += quoteAll(balanceSegValueDto.getValues());
							break;
						case "NOTBETWEEN":
							if (notBetVals.trim().length() > 0) {
								notBetVals += "AND";
							}
							notBetVals += (" ( c.SEGMENT" + segmentNumber + "  " + BalanceOperator.NOTBETWEEN.getCode()
									+ CpmHelper.quote(balanceSegValueDto.getValues().get(0)) + " AND "
									+ CpmHelper.quote(balanceSegValueDto.getValues().get(1)) + " ) ");
							break;
						default:
							break;
						}
					}

				}

				// Add values to segments

				if (StringUtils.isNotEmpty(eqInVals))
					includeClause += "OR (c.SEGMENT" + segmentNumber + " IN (" + eqInVals + " )) ";

				// Include parts are OR-ed and exclude parts are AND-ed, so a row passes when it
				// matches any include and none of the excludes.
				if (StringUtils.isNotEmpty(notEqInVals))
					excludeClause += "AND ( c.SEGMENT" + segmentNumber + " NOT IN (" + notEqInVals + " )) ";

				if (StringUtils.isNotEmpty(betVals))
					includeClause += " OR " + betVals;

				if (StringUtils.isNotEmpty(notBetVals))
					excludeClause += " AND " + notBetVals;

				if (StringUtils.isNotEmpty(sumEqInVals)) {
					// The hierarchy query is narrowed to this segment's value set and the chosen
					// parents, and the segment column must be in its result.
					String hierQuery = selectSegmentHierSql;
					hierQuery += " AND  h.segment_value_set_id = "
							+ CpmHelper.quote(balanceSegmentDto.getSegmentValueSetId());
					hierQuery += " AND h.parent_segment_value IN ( " + sumEqInVals + " )";
					hierQuery = " ( " + hierQuery + " ) ";
					hierQuery = " OR ( c.SEGMENT" + segmentNumber + " IN " + hierQuery + " ) ";
					includeClause += hierQuery;
				}

				if (StringUtils.isNotEmpty(sumNotEqVals)) {
					String hierQuery = selectSegmentHierSql;
					hierQuery += " AND  h.segment_value_set_id = "
							+ CpmHelper.quote(balanceSegmentDto.getSegmentValueSetId());
					hierQuery += " AND h.parent_segment_value IN ( " + sumNotEqVals + " )";
					hierQuery = " ( " + hierQuery + " ) ";
					// A summary exclusion removes every value found under the given parents in the
					// hierarchy.
					hierQuery = " AND ( c.SEGMENT" + segmentNumber + " NOT IN " + hierQuery + " ) ";
					excludeClause += hierQuery;
				}

				// With only excludes present, 1=1 takes the place of the include part. Segment 3
				// with IN [A] and NOTIN [B] gives OR ( ( 1=2 OR (c.SEGMENT3 IN ('A' )) ) AND (
				// c.SEGMENT3 NOT IN ('B' )) ). The set drops identical clauses that come from
				// repeated requests.
				if (StringUtils.isNotEmpty(includeClause) || StringUtils.isNotEmpty(excludeClause))
					segments[segmentNumber].add(" OR ( ( "
							+ (StringUtils.isNotEmpty(includeClause) ? "1=2 " + includeClause : "1=1")
							+ " ) " + excludeClause + " ) ");

			}
		}

		LOGGER.info("Ends parseBalanceList");
	}
}
