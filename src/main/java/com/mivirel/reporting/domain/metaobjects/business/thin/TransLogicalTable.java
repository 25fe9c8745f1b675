/*
 * Holds the logical columns of one table in a list that starts out empty.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransLogicalTable extends TransMetaObject {

	
	/**
	 * Stores column objects, so the same instance can also be shared with a category or a
	 * relationship.
	 */
	private List<TransLogicalColumn> logicalColumns = new ArrayList<TransLogicalColumn>();

	public List<TransLogicalColumn> getLogicalColumns() {
		return logicalColumns;
	}

	public void setLogicalColumns(List<TransLogicalColumn> logicalColumns) {
		this.logicalColumns = logicalColumns;
	}

	@Override
	public String toString() {
		return "TransLogicalTable [logicalColumns=" + logicalColumns + ", toString()=" + super.toString() + "]";
	}
	
	

}
