/*
 * Serializable bean with a Long id and two String fields, each exposed by a plain getter and
 * setter; the no-arg constructor leaves all three null.
 */
package com.mivirel.reporting.services.external;

import java.io.Serializable;

/**
 * Bean class to hold/manage Netsuite data.
 * 
 */
public class NetSuiteResponseItemData implements Serializable {

	private static final long serialVersionUID = 1L;
	private Long id;
	private String dummyFieldOne;
	private String dummyFieldTwo;

	public NetSuiteResponseItemData() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDummyFieldOne() {
		return dummyFieldOne;
	}

	public void setDummyFieldOne(String dummyFieldOne) {
		this.dummyFieldOne = dummyFieldOne;
	}

	public String getDummyFieldTwo() {
		return dummyFieldTwo;
	}

	public void setDummyFieldTwo(String dummyFieldTwo) {
		this.dummyFieldTwo = dummyFieldTwo;
	}

	@Override
	public String toString() {
		// For id 7, dummyFieldOne "a" and unset dummyFieldTwo this gives NetSuiteResponseItemData
		// [id=7, dummyFieldOne=a, dummyFieldTwo=null].
		return "NetSuiteResponseItemData [id=" + id + ", dummyFieldOne=" + dummyFieldOne + ", dummyFieldTwo="
				+ dummyFieldTwo + "]";
	}

}
