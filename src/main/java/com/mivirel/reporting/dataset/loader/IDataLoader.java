/*
 * Contract for loaders that fill a dataset node's columns and preview, and load its rows given a
 * JDBC connection.
 */
package com.mivirel.reporting.dataset.loader;

import com.mivirel.reporting.dataset.nodes.DataNode;

import java.sql.Connection;

public interface IDataLoader {
	
	public final static int SAMPLE_DATA_ROW_COUNT = 500;
	
	public DataNode extractMetadata(DataNode dataNode);
	
	public DataNode extractMetadata(DataNode dataNode, int noOfRows);
	
	public int loadData(DataNode dataNode, Connection conn);
}
