/*
 * Holds the parts of one logical model: its tables, the relationships between those tables, the
 * categories that group its columns, and its model filters. All four lists start out empty, and
 * each setter stores the caller's list reference without copying it. Nothing here checks that a
 * relationship's tables or a category's columns also appear in this model's lists, so the caller
 * has to keep them consistent.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransLogicalModelFilter;

import java.util.ArrayList;
import java.util.List;

public class TransLogicalModel extends TransMetaObject {

	private List<TransLogicalTable> logicalTables = new ArrayList<TransLogicalTable>();
	private List<TransLogicalRelationship> logicalRelationships = new ArrayList<TransLogicalRelationship>();
	/**
	 * Holds only the top-level categories; sub-categories hang off each category's own list.
	 */
	private List<TransCategory> categories = new ArrayList<TransCategory>();
	/**
	 * Empty by default, so a model with no filters returns an empty list rather than null.
	 */
	private List<TransLogicalModelFilter> filters = new ArrayList<TransLogicalModelFilter>();

	public List<TransLogicalTable> getLogicalTables() {
		return logicalTables;
	}

	public void setLogicalTables(List<TransLogicalTable> logicalTables) {
		this.logicalTables = logicalTables;
	}

	public List<TransLogicalRelationship> getLogicalRelationships() {
		return logicalRelationships;
	}

	public void setLogicalRelationships(List<TransLogicalRelationship> logicalRelationships) {
		this.logicalRelationships = logicalRelationships;
	}

	/**
	 * @return the categories
	 */
	public List<TransCategory> getCategories() {
		return categories;
	}

	/**
	 * @param categories
	 *            the categories to set
	 */
	public void setCategories(List<TransCategory> categories) {
		this.categories = categories;
	}

	/**
	 * @return the filters
	 */
	public List<TransLogicalModelFilter> getFilters() {
		return filters;
	}

	/**
	 * @param filters
	 *            the filters to set
	 */
	public void setFilters(List<TransLogicalModelFilter> filters) {
		this.filters = filters;
	}

	@Override
	public String toString() {
		// Prints every table, relationship, category and filter, and those print their own columns
		// and sub-categories in turn, so the output can be large for a big model.
		return "TransLogicalModel [logicalTables=" + logicalTables + ", logicalRelationships=" + logicalRelationships
				+ ", categories=" + categories + ", filters=" + filters + ", toString()=" + super.toString() + "]";
	}

}
