package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Cardinality of a logical relationship, from side to to side (_1_N is one to many).
 */
public enum RelationshipType {
	UNDEFINED,
	_1_1,
	_1_N,
	_N_1,
	_N_N;
}
