package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Join of a logical relationship. The ordinal is the join code of the SQL dialect's JoinType
 * (0 inner, 1 left outer, 2 right outer, 3 full outer), so keep the order.
 */
public enum JoinType {
	INNER,
	LEFT_OUTER,
	RIGHT_OUTER,
	FULL_OUTER;
}
