/*
 * Describes one category in a tree of categories: it holds its logical columns, its sub-categories
 * in a list of the same type, and an int category type. Callers build the tree by filling the
 * lists returned from the getters or by replacing them through the setters.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransCategory extends TransMetaObject {

	/**
	 * Starts as an empty list, so a new category returns an empty list rather than null until a
	 * setter replaces it.
	 */
	private List<TransLogicalColumn> logicalColumns = new ArrayList<TransLogicalColumn>();
	private List<TransCategory> categories = new ArrayList<TransCategory>();
	/**
	 * Plain int, so it reads 0 until it is set.
	 */
	private int categoryType;

	/**
	 * @return the logicalColumns
	 */
	public List<TransLogicalColumn> getLogicalColumns() {
		return logicalColumns;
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
		// Stores the given list reference as it is, so later changes made by the caller show up
		// here.
		this.categories = categories;
	}

	/**
	 * @param logicalColumns
	 *            the logicalColumns to set
	 */
	public void setLogicalColumns(List<TransLogicalColumn> logicalColumns) {
		this.logicalColumns = logicalColumns;
	}

	public int getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	@Override
	public String toString() {
		// Nested categories print their own toString in turn, so the output grows with the depth
		// and size of the whole subtree.
		return "TransCategory [logicalColumns=" + logicalColumns + ", categories=" + categories + ", categoryType="
				+ categoryType + ", toString()=" + super.toString() + "]";
	}

}
