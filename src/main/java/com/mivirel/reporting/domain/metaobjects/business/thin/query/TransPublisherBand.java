/*
 * Describes a named band that holds a list of publisher queries and, optionally, a list of child
 * bands, so bands can nest into a tree.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import java.util.ArrayList;
import java.util.List;

public class TransPublisherBand {
	
	private String name;
	
	/**
	 * Defaults to the string H; the setter accepts any string.
	 */
	private String orientation="H";
	
	/**
	 * Starts null, not empty, so a band without children returns null here, and code walking the
	 * tree must check before iterating.
	 */
	private List<TransPublisherBand> bands=null;

	/**
	 * Starts as an empty list that the getter returns directly, so queries can be added in place.
	 */
	private List<TransPublisherQuery> queries=new ArrayList<TransPublisherQuery>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public List<TransPublisherBand> getBands() {
		return bands;
	}

	public void setBands(List<TransPublisherBand> bands) {
		this.bands = bands;
	}

	public List<TransPublisherQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<TransPublisherQuery> queries) {
		this.queries = queries;
	}

	@Override
	public String toString() {
		return "TransPublisherBand [name=" + name + ", orientation="
				+ orientation + ", bands=" + bands + ", queries=" + queries
				+ "]";
	}

	
	
}
