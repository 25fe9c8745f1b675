/*
 * Holds one table's list of physical columns on top of TransMetaObject's fields, with plain
 * accessors and a text dump.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransSqlPhysicalTable extends TransMetaObject {

	/**
	 * Empty by default, but setting null makes the getter return null.
	 */
	private List<TransSqlPhysicalColumn> physicalColumns=new ArrayList<TransSqlPhysicalColumn>();

	public List<TransSqlPhysicalColumn> getPhysicalColumns() {
		return physicalColumns;
	}

	public void setPhysicalColumns(List<TransSqlPhysicalColumn> physicalColumns) {
		this.physicalColumns = physicalColumns;
	}

	@Override
	public String toString() {
		return "TransSqlPhysicalTable [physicalColumns=" + physicalColumns
				+ ", toString()=" + super.toString() + "]";
	}
}
