/*
 * Pairs a data source with a list of physical tables, adding both to the fields TransMetaObject
 * already holds. Beyond getters, setters and a text dump, it has no behaviour.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import java.util.ArrayList;
import java.util.List;

public class TransSqlPhysicalModel extends TransMetaObject {

	private TransSqlDataSource dataSource;
	
	/**
	 * Starts as an empty mutable list, and the getter hands out this same list, so anything added
	 * through it changes the model.
	 */
	private List<TransSqlPhysicalTable> physicalTables=new ArrayList<TransSqlPhysicalTable>();

	public TransSqlDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(TransSqlDataSource dataSource) {
		this.dataSource = dataSource;
	}

	public List<TransSqlPhysicalTable> getPhysicalTables() {
		return physicalTables;
	}

	public void setPhysicalTables(List<TransSqlPhysicalTable> physicalTables) {
		this.physicalTables = physicalTables;
	}

	@Override
	public String toString() {
		return "TransSqlPhysicalModel [dataSource=" + dataSource
				+ ", physicalTables=" + physicalTables + ", toString()="
				+ super.toString() + "]";
	}
}
