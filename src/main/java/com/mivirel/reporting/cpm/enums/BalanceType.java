/*
 * Names four balance types; the constants carry no fields or behaviour.
 */
package com.mivirel.reporting.cpm.enums;

public enum BalanceType {
	PTD,
	QTD,
	YTD,
	PJTD;
}
