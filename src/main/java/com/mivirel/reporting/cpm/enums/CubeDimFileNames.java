/*
 * Ties each constant to a fixed file name: fifteen CSV files, one text report and two zip
 * archives.
 */
package com.mivirel.reporting.cpm.enums;

public enum CubeDimFileNames {
	LEDGER("ebsledgers.csv"),
	PERIOD("ebsperiods.csv"),
	BUDGET("ebsbudgets.csv"),
	BUDGETVERSIONS("ebsbudgetversion.csv"),
	CURRENCY("ebscurrencies.csv"),
	JOURNACATEGORY("ebsjournalcat.csv"),
	JOURNALSOURCE("ebsjournalsrc.csv"),
	ENCUMBRANCE("ebsencumbrance.csv"),
	SEGMENTS("ebssegments.csv"),
	SEGMENTVALUES("ebssegmentvalues.csv"),
	SEGMENTVALUESHIER("ebssegmentvalueshier.csv"),
	CODECOMBINATIONS("ebscodecombinations.csv"),
	ROLELEDGERASS("ebsroleledgerassociation.csv"),
	SEGMENTVALRULES("ebssegmentvalrules.csv"),
	BALANCES("ebsbalances.csv"),
	FSGREPORT("fsgreport.txt"),
	CODECOMBINATIONSZIP("ebscodecombinations.zip"),
	BALANCESZIP("ebsbalances.zip");
	
	/**
	 * Differs from name(): LEDGER.value() is ebsledgers.csv, while LEDGER.name() is LEDGER.
	 */
	private String name;
	
	CubeDimFileNames(String name){
		this.name = name;
	}
	
	public String value(){
		return name;
	}
}
