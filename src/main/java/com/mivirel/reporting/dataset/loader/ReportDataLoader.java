/*
 * Turns a saved report query into a dataset node. extractMetadata derives the node's columns from
 * the query's selections. loadData reruns the query through QueryResultService and batch-inserts
 * the result rows into the dataset table over the given connection. The insert statement comes
 * from OrbitFileUtils and is built from the node. Its parameters are bound by position from the
 * result columns, so the two must be in the same order.
 */
package com.mivirel.reporting.dataset.loader;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.nodes.ReportNode;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.services.QueryResultService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("report")
public class ReportDataLoader implements IDataLoader {
	
	 private final Logger logger = LoggerFactory.getLogger(ReportDataLoader.class); 
	
	@Autowired
	private QueryResultService queryResultService;
	
	@Override
	public DataNode extractMetadata(DataNode dataNode) {
		return extractMetadata(dataNode, SAMPLE_DATA_ROW_COUNT);
	}

	@Override
	public DataNode extractMetadata(DataNode dataNode, int previewRows) {
		
		ReportNode node = (ReportNode) dataNode;
		
		 // A node without a name takes the report's name as both name and description; an existing
		 // name is kept.
		 if(StringUtils.isBlank(node.getName())) {
			 node.setName(node.getClientQueryModel().getReportName());
			 node.setDescription(node.getClientQueryModel().getReportName());
		 }
		 
		// Columns are rebuilt from scratch in selection order, so repeated calls give the same
		// list. Each column gets its datatype from the selection's datatype property, a cast that
		// fails if that value is not a String. It also gets COL plus its index (COL0, COL1, ...)
		// as the fourth constructor argument.
		node.getColumns().clear();
		int index = 0;
		for(ClientSelection selection : node.getClientQueryModel().getSelections()) { 
			NodeColumn column = null;
			column = new NodeColumn(selection.getName(), selection.getDescription(),  
				    (String) selection.getProperties().get("datatype"), "COL" + index);
			node.getColumns().add(column);
			index++;
		}

		return dataNode;
	}

	@Override
	public int loadData(DataNode dataNode, Connection conn) {
		
		ReportNode node = (ReportNode) dataNode;
		
		String insertQuery = OrbitFileUtils.getTableInsertQuery(node);
		logger.debug("insertStmt=>{}", insertQuery);
		
		// One-element array, so the anonymous callback can record the row count; a local int could
		// not be assigned from inside it.
		final int[] loadedRows = {0};
		// The statement is open only while getQueryResult runs, so the callback must finish within
		// that call.
		try(PreparedStatement pstmt = conn.prepareStatement(insertQuery)){
			
			queryResultService.getQueryResult(node.getClientQueryModel(), new ResultSetCallbackHandler() {

				@Override
		            public void processResultSet(ResultSet rs) throws SQLException {
		               
		                try{
		                    ResultSetMetaData rsmd = rs.getMetaData();
		                    int noOfColumns  = rsmd.getColumnCount();
		                    int rowCount = 0;
		                    while(rs.next()) {
		                        for(int i=1;i<=noOfColumns;i++) {

		                            // Parameter i gets result column i with its JDBC type, so the
		                            // insert must take exactly the result's columns, in the same
		                            // order.
		                            pstmt.setObject(i, rs.getObject(i), rsmd.getColumnType(i));                  
		                        }
		                        pstmt.addBatch();

		                        rowCount++;

		                        // Flushes every INSERT_BATCH_SIZE rows so pending rows don't pile
		                        // up, and the executeBatch after the loop sends the remainder.
		                        // With a batch size of B and 2B+3 rows, batches go out at B, at
		                        // 2B, and then with the last 3.
		                        if(rowCount % StagingDataService.INSERT_BATCH_SIZE == 0) {
		                            int [] rowsInserted = pstmt.executeBatch();
		                            logger.debug("batch insert of {} rows in dataset table", rowsInserted.length);
		                        }
		                    }

		                    int [] rowsInserted = pstmt.executeBatch();
		                    logger.debug("batch insert of {} rows in dataset table", rowsInserted.length);
		                    logger.debug("");
		                    logger.debug("{} row(s) populate in dataset table", rowCount);
		                    // The returned count is the number of rows read from the result set,
		                    // not a sum of executeBatch results.
		                    loadedRows[0] = rowCount;
		                } catch(Exception e){
		                    // Every failure inside the callback is wrapped unchecked. The outer
		                    // catch then logs it with the node name and rethrows, so callers
		                    // always see a RuntimeException.
		                    throw new RuntimeException("Error when inserting data into dataset table.", e);
		                } 
		            }
			}, true);
			
			logger.info("Data populated successfully in dataset table.");
			
		} catch (Exception e) {
			logger.error("Error when loading data fot the node=>" +  dataNode.getName(), e);
			throw new RuntimeException("Error when loading data fot the node=>" +  dataNode.getName(), e);
		} 
		
		return loadedRows[0];
	}
	

}
