/*
 * Builds a flat dataset table on the staging datasource from one logical model, keeps mirrored
 * metadata for it, and refreshes its rows. generateDatasetModel mirrors the first business
 * object's categories and logical columns into a dataset physical model, physical table, logical
 * model, logical table and business object, and marks the domain's DATA_NODE as modified when
 * anything changed. refreshDataSet walks the same categories and columns to build a query and node
 * columns, recreates the table if the node is modified, and loads rows in FULL, APPEND or UPSERT
 * mode on one connection with auto-commit off. cubify can then derive dimension and fact tables.
 * All parts depend on one ordering: the n-th logical column, counted across categories, is query
 * column n+1, insert parameter n+1 and physical column COLn.
 */
package com.mivirel.reporting.job;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.dataset.services.StagingDataService;
import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetColumnType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.domain.metaobjects.report.ReportColumn;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.DatasetCubifyModelDTO;
import com.mivirel.reporting.dto.DatasetDimensionDTO;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.model.ResultSetCallbackHandler;
import com.mivirel.reporting.metadata.util.FileColumn;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.QueryResultService;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.OrbitQueryExecutionException;
import com.mivirel.reporting.services.exceptions.QueryExecutorCreationException;
import com.mivirel.reporting.services.util.DatabaseMetaDataUtils;
import com.mivirel.reporting.services.util.Util;

import freemarker.template.TemplateException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.freemarker.FreeMarkerTemplateUtils;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

@Service
public class RefreshDatasetService {

	private final Logger logger = LoggerFactory.getLogger(RefreshDatasetService.class);

	/**
	 * Domain property holding the object key of the dataset logical model; generateDatasetModel
	 * reads it to find an existing model and writes it when it creates one.
	 */
	private static final String DATASET_LOGICAL_MODEL_KEY = "DATASET_LOGICAL_MODEL_KEY";

	/**
	 * Prepended to source object keys to form the keys of mirrored dataset categories and logical
	 * columns; setPrimaryKeyAndIncrementalColumns and cubify look columns up with the same prefix.
	 */
	private static final String DATASET_OBJECTS_KEY_PREFIX = "D34_";

	@Autowired
	private MetaObjectRepository metaObjectRepository;

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	@Autowired
	private QueryResultService queryResultService;

	/**
	 * Supplies the staging datasource; the dataset table, staging copy and cube tables all live
	 * there.
	 */
	@Autowired
	private StagingDataService stagingDataService;

	/**
	 * Source of the FreeMarker templates that getMergeSql renders into merge SQL.
	 */
	@Autowired
	private FreeMarkerConfigurer freemarkerConfig;

	/**
	 * Drops and recreates the dataset table, losing its rows, with one column per logical column
	 * of the first business object, named COL0, COL1 and so on, and indexes columns whose INDEXED
	 * property is true. A failed drop is logged and ignored, a failed create throws
	 * RuntimeException, and a failed index is logged and the next one is tried. It opens and
	 * closes its own pooled connection, so its DDL is not part of any transaction the caller
	 * holds.
	 */
	private void createDatasetTable(LogicalModel logicalModel) throws DataSourceConnectionFailedException {

		List<FileColumn> columnsMetaData = new ArrayList<FileColumn>();

		// Only the first top-level category is read; an empty category list throws
		// IndexOutOfBoundsException.
		Category businessObject = logicalModel.getCategories().get(0);
		List<Category> categories = businessObject.getCategories();
		int columnIndex = 0;
		Domain domain = logicalModel.getDomain();

		List<String> indexedColumns = new ArrayList<String>();

		for (Category category : categories) {
			List<LogicalColumn> logicalColumns = category.getLogicalColumns();
			for (LogicalColumn logicalColumn : logicalColumns) {
				FileColumn column = new FileColumn();
				column.setColumnDataType(logicalColumn.getDataType());
				column.setColumnName("COL" + columnIndex);
				column.setColumnIndex(columnIndex);
				column.setColumnLabel(logicalColumn.getDefaultLocaleName());
				columnsMetaData.add(column);
				// The property is cast to Boolean, so a missing value means not indexed. Example:
				// the third column with INDEXED true gets index COL2_idx on COL2.
				if (logicalColumn.getProperty("INDEXED") != null) {
					boolean indexed = (Boolean) logicalColumn.getProperty("INDEXED");
					if (indexed) {
						indexedColumns.add("COL" + columnIndex);
					}
				}
				// The counter is not reset per category: two categories with 2 and 3 columns give
				// COL0 to COL4, the same names refreshDataSet and generateDatasetModel use.
				columnIndex++;
			}
		}

		String datasetTableName = (String) domain.getProperty("DATASET_TABLE_NAME");
		logger.debug("datasetTableName=>{}", datasetTableName);

		SqlDataSource sqlDataSource = stagingDataService.getStagingDatasource();
		Connection conn = userDataSourceManager.getPooledConnection(sqlDataSource);
		PreparedStatement pstmt = null;

		try {
			// Dropping first lets the create run again on each rebuild; when the table does not
			// exist yet, the error is only logged and creation goes on.
			pstmt = conn.prepareStatement("DROP TABLE " + datasetTableName);
			pstmt.execute();
			logger.debug("Dataset table dropped. table Name=>{}", datasetTableName);
		} catch (Exception e) {
			logger.error("Error when dropping table", e);
		} finally {
			// Closes the drop statement before pstmt is reused for the create.
			DbUtils.closeQuietly(pstmt);
		}

		try {
			String createTableQuery = OrbitFileUtils.getCreatQuery(datasetTableName, sqlDataSource.getDialectType(),
					columnsMetaData);

			logger.debug("Create table query=>{}", createTableQuery);

			pstmt = conn.prepareStatement(createTableQuery);
			pstmt.execute();
			logger.debug("Dataset table created successfully. table Name=>{}", datasetTableName);

			if (CollectionUtils.isNotEmpty(indexedColumns)) {
				for (String colName : indexedColumns) {
					// Each index gets its own statement and try block, so one failed index does
					// not stop the rest or the table creation.
					try (Statement stmt = conn.createStatement()) {
						String indexName = colName + "_idx";
						stmt.execute("CREATE INDEX " + indexName + " ON " + datasetTableName + "(" + colName + ")");

					} catch (Exception ee) {
						logger.debug("Failed to create index on column {}", colName);
						logger.error("Error when creating index", ee);
					}
				}
			}

		} catch (Exception e) {
			logger.error("Error when creating table and indexes for dataset", e);
			// Any create or index failure that escapes is wrapped unchecked; the finally block
			// still closes the statement and the connection.
			throw new RuntimeException("Error when creating table for dataset", e);
		} finally {
			DbUtils.closeQuietly(pstmt);
			DbUtils.closeQuietly(conn);
		}
	}

	/**
	 * Reloads the dataset table from the source query in one transaction on a staging connection.
	 * Any failure rolls back and is rethrown as RuntimeException. On success it commits, stores
	 * the row count and refresh date, clears the node's modified flag and saves the domain. When
	 * the logical model has CUBIFY_MODEL, cubify runs afterwards, and its errors are only logged.
	 */
	@Transactional
	public void refreshDataSet(LogicalModel logicalModel, String dataLoadMode)
			throws DataSourceConnectionFailedException, SQLException, OrbitMetadataException,
			QueryExecutorCreationException, OrbitQueryExecutionException {

		Domain domain = logicalModel.getDomain();
		// Without a DATA_NODE the method fails before opening any connection.
		if (domain.getProperty("DATA_NODE") == null) {
			throw new RuntimeException("Missing data node configuration");
		}
		DataNode dataNode = (DataNode) domain.getProperty("DATA_NODE");

		Category businessObject = logicalModel.getCategories().get(0);
		List<Category> categories = businessObject.getCategories();

		ClientQueryModel clientQueryModel = new ClientQueryModel();
		clientQueryModel.setBusinessObjectId(logicalModel.getCategories().get(0).getId());
		clientQueryModel.setDomainId(logicalModel.getDomain().getId());
		clientQueryModel.setLogicalModelId(logicalModel.getId());
		// The row limit is turned off so the query's whole result is loaded into the table.
		clientQueryModel.setApplyRowLimit(false);
		clientQueryModel.setScheduledRun(true);

		int columnIndex = 0;
		// Node columns are rebuilt on every refresh, so they follow the current logical columns,
		// and each one's index equals its COLn number.
		dataNode.getColumns().clear();
		List<FileColumn> columnsMetaData = new ArrayList<FileColumn>();

		for (Category category : categories) {
			List<LogicalColumn> logicalColumns = category.getLogicalColumns();
			for (LogicalColumn logicalColumn : logicalColumns) {
				FileColumn column = new FileColumn();
				column.setColumnDataType(logicalColumn.getDataType());
				column.setColumnName("COL" + columnIndex);
				column.setColumnIndex(columnIndex);
				column.setColumnLabel(logicalColumn.getDefaultLocaleName());
				columnsMetaData.add(column);

				NodeColumn nc = new NodeColumn(logicalColumn.getDefaultLocaleName(),
						logicalColumn.getDefaultLocaleDescription(), logicalColumn.getDataType().getName(), null);
				nc.setColumnIndex(columnIndex);
				dataNode.addColumn(nc);
				columnIndex++;

				// The selection is added in the same iteration as its FileColumn, so result column
				// i+1 lands in insert parameter i+1 and in COLi; loadData binds by position and
				// relies on this order.
				ClientSelection selection = new ClientSelection();
				selection.setCategoryId(category.getId());
				selection.setLogicalColumnId(logicalColumn.getId());
				selection.setName(logicalColumn.getDefaultLocaleName());
				selection.setDescription(logicalColumn.getDefaultLocaleDescription());
				selection.setProperties(logicalColumn.getProperties());
				clientQueryModel.getSelections().add(selection);
			}
		}

		String datasetTableName = (String) domain.getProperty("DATASET_TABLE_NAME");
		logger.debug("datasetTableName=>{}", datasetTableName);

		boolean autoCommit = false;
		Connection conn = null;
		SqlDataSource stagingDataSource = stagingDataService.getStagingDatasource();
		try {

			conn = userDataSourceManager.getPooledConnection(stagingDataSource);
			// The original auto-commit setting is saved so the finally block can restore it before
			// the pooled connection is closed.
			autoCommit = conn.getAutoCommit();
			conn.setAutoCommit(false);
			logger.info("");
			logger.info("About to start data loading for the node {}", dataNode.getName());
			logger.info("---------------------------------------------------------------------");

			String loadMode = dataNode.getDataLoadSyncMode();

			logger.debug("Node data loading mode=>{}", loadMode);
			logger.debug("Overriding data loading mode=>{}", dataLoadMode);

			// A non-blank argument overrides the node's mode unless it is BY_TABLE or
			// CHANGES_ONLY. Example: node UPSERT with argument FULL loads as FULL, but with
			// CHANGES_ONLY it stays UPSERT. A mode other than FULL, APPEND or UPSERT loads
			// nothing, yet the commit and the row count and date updates still run.
			if (StringUtils.isNotBlank(dataLoadMode) && !"BY_TABLE".equals(dataLoadMode)
					&& !"CHANGES_ONLY".equals(dataLoadMode)) {
				loadMode = dataLoadMode;
			}

			logger.info("Data loading mode is set to {}", loadMode);

			long startTime = System.nanoTime();

			dataNode.setTableName(datasetTableName);

			// generateDatasetModel sets the modified flag after structural changes. The rebuild
			// runs on a separate connection, so a rollback here does not undo it.
			if (dataNode.isModified()) {
				createDatasetTable(logicalModel);
			}

			if ("FULL".equals(loadMode)) {

				try (Statement stmt = conn.createStatement()) {
					logger.info("About to delete all the rows from the table {}", datasetTableName);
					// The delete runs inside the open transaction, so on databases where DELETE is
					// transactional a later failure restores the old rows together with undoing
					// the inserts.
					stmt.execute("DELETE FROM " + datasetTableName);
					logger.info("Deleted all the rows successfully.");
					DatabaseMetaDataUtils.printWarningsFromStatement(stmt);
				}

				logger.info("About to insert rows in {} table using bulk load(Jdbc loader) method", datasetTableName);
				String insertStmt = OrbitFileUtils.getInsertQuery(datasetTableName, columnsMetaData);
				loadData(clientQueryModel, conn, insertStmt);

				logger.info("data loaded into dataset table");

			} else if ("APPEND".equals(loadMode)) {

				// Existing rows are kept, and each run adds every row the query returns.
				logger.info("About to append rows in {} table using bulk load(Jdbc loader) method", datasetTableName);
				String insertStmt = OrbitFileUtils.getInsertQuery(datasetTableName, columnsMetaData);

				loadData(clientQueryModel, conn, insertStmt);

				logger.info("data append to dataset table");

			} else if ("UPSERT".equals(loadMode)) {
				// Checked before any staging work, because the merge is keyed on these columns.
				if (CollectionUtils.isEmpty(dataNode.getPrimaryKeyColumns())) {
					throw new RuntimeException("Primary key column is required for Incremental data load");
				}

				String stagingTableName = datasetTableName + "_TEMP";

				// After a structural change the staging table is dropped so it can be rebuilt from
				// the new layout; otherwise it is truncated. If either statement throws
				// SQLException, for example because the table does not exist, creation is forced.
				boolean createStagingTable = dataNode.isModified();
				try (Statement stmt = conn.createStatement()) {
					if (dataNode.isModified()) {
						stmt.executeUpdate("DROP TABLE  " + stagingTableName);
						logger.info("staging table =>{} table dropped successfully", stagingTableName);
					} else {
						stmt.executeUpdate("TRUNCATE TABLE  " + stagingTableName);
						logger.info("staging table =>{} table truncated successfully", stagingTableName);
					}
					DatabaseMetaDataUtils.printWarningsFromStatement(stmt);
				} catch (SQLException ee) {
					createStagingTable = true;
					logger.info("Staging table {} does not exist", stagingTableName);
				}

				if (createStagingTable) {
					logger.info("About to create staging table {}", stagingTableName);

					try (Statement stmt = conn.createStatement()) {
						// WHERE 1=2 copies the column layout with no rows. On MYSQL, CREATE TABLE
						// ... LIKE is used instead, which copies the table definition including
						// its indexes.
						String copyTableQuery = "CREATE TABLE  " + stagingTableName + " AS SELECT * FROM "
								+ datasetTableName + " WHERE 1=2";
						if ("MYSQL".equals(stagingDataSource.getDialectType())) {
							copyTableQuery = "CREATE TABLE  " + stagingTableName + " LIKE " + datasetTableName;
						}
						stmt.executeUpdate(copyTableQuery);
						logger.info("{} table created successfully", stagingTableName);
						// The staging table name is stored on the node only when the table is
						// created here; it is persisted when the node is saved at the end.
						dataNode.setStagingTableName(stagingTableName);

						DatabaseMetaDataUtils.printWarningsFromStatement(stmt);
					}
				}

				String mergeSql = null;

				// With custom merge commands enabled and present, they are run with comment lines
				// removed. Otherwise SQL is rendered from a dialect template. Both paths first
				// fill the staging table with the same column list as the dataset table.
				if (dataNode.isEnableCustomMergeSqlCommands() && StringUtils.isNotBlank(dataNode.getMergeSqlCommands())) {
					String insertStmt = OrbitFileUtils.getInsertQuery(stagingTableName, columnsMetaData);

					loadData(clientQueryModel, conn, insertStmt);

					logger.info("data loaded into dataset staging table");

					mergeSql = removeComments(dataNode.getMergeSqlCommands());
				} else {

					// The clone carries physical column names for the template, while the original
					// node keeps its logical keys, so the saved configuration does not change.
					DataNode dNode = setPrimaryKeyAndIncrementalColumns(dataNode);

					String insertStmt = OrbitFileUtils.getInsertQuery(stagingTableName, columnsMetaData);

					loadData(clientQueryModel, conn, insertStmt);

					logger.info("data loaded into dataset staging table");

					// Example: dialect MYSQL selects template mysql.ftl; if no template exists for
					// a dialect, getMergeSql throws RuntimeException.
					String templateName = stagingDataSource.getDialectType().toLowerCase() + ".ftl";

					mergeSql = getMergeSql(templateName, dNode);
				}
				logger.info("Merge sql command");
				logger.info(mergeSql);

				// Statements are split at every semicolon, including any inside quoted text, and
				// blank pieces such as the one after the final semicolon are skipped.
				String[] sqls = mergeSql.split(";");
				for (String sql : sqls) {
					if (StringUtils.isBlank(sql)) {
						continue;
					}
					logger.info("About to execute query from merge sql commands=>{}", sql);

					try (Statement stmt = conn.createStatement()) {
						// Each statement runs in the open transaction; the first failure ends the
						// loop and leads to a rollback.
						stmt.executeUpdate(sql);
						logger.debug("Statement executed. sql=>{}", sql);

						DatabaseMetaDataUtils.printWarningsFromStatement(stmt);
					}
				}

				logger.info("Data merge is done successfully.");

				// The staging table is emptied after the merge; a failure here is only logged and
				// does not stop the commit.
				try (Statement stmt = conn.createStatement()) {
					stmt.executeUpdate("TRUNCATE TABLE  " + stagingTableName);
					logger.info("{} truncated successfully", stagingTableName);
					DatabaseMetaDataUtils.printWarningsFromStatement(stmt);

				} catch (Exception ee) {
					logger.error("Error when dropping staging table", ee);
				}

			}

			logger.info("About to commit the changes");
			// The only commit, covering the delete or staging work, the inserts and the merge
			// together.
			conn.commit();

			logger.info("Dataset table {} data refreshed successfully", datasetTableName);

			long endTime = System.nanoTime();

			long elapsedTimeInMillis = TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS);

			logger.info("Time elapsed {} ms", elapsedTimeInMillis);
			logger.info("---------------------------------------------------------------------");

			logger.info("---------------------------------------------------------------------");

			// The row count is read after the commit on the same connection, so it reflects the
			// committed table.
			dataNode.setTotalRows(stagingDataService.getTableRowCount(conn, datasetTableName));
			domain.setLastRefreshDate(new Date());
			// Clearing the flag stops the next refresh from rebuilding the table until
			// generateDatasetModel sets it again.
			dataNode.setModified(false);
			// The node is stored back on the domain so the saved domain holds its table name,
			// columns, row count and flag.
			domain.setProperty("DATA_NODE", dataNode);
			domain = metaObjectRepository.save(domain);
		} catch (Exception e) {
			// Rollback errors, including when no connection was obtained, are ignored, so the
			// original exception is the one rethrown.
			try {
				conn.rollback();
			} catch (Exception e1) {
			}
			throw new RuntimeException(e);
		} finally {
			// Auto-commit is restored before the connection goes back to the pool; an error while
			// restoring is ignored.
			if (conn != null) {
				try {
					conn.setAutoCommit(autoCommit);
				} catch (SQLException e) {
				}
			}
			DbUtils.closeQuietly(conn);
		}

		// Runs after the connection is closed and outside the load's try block, so a cube failure
		// does not fail a refresh that already committed.
		try {
			if (logicalModel.getProperty("CUBIFY_MODEL") != null) {
				cubify(stagingDataSource, datasetTableName, logicalModel);
			}
		} catch (Exception ee) {
			logger.error("Error when generting cube model", ee);
		}

	}

	/**
	 * Returns a deep copy of the node, made by serialization, whose primary key list and
	 * incremental column hold the "tc" property of each referenced logical column's physical
	 * column instead of logical keys. When the node's logical table key is blank, keys are looked
	 * up with the dataset prefix, otherwise as they are. Example: keys [K1] with a blank table key
	 * look up the dataset prefix plus K1; if its physical column has tc COL3, the copy's key list
	 * becomes [COL3]. A null key or a key with no matching column throws RuntimeException.
	 */
	public DataNode setPrimaryKeyAndIncrementalColumns(DataNode dataNode) {

		DataNode dNode = SerializationUtils.clone(dataNode);

		String keyPrefix = "";

		if (StringUtils.isBlank(dataNode.getLogicalTableKey())) {
			keyPrefix = DATASET_OBJECTS_KEY_PREFIX;
		}

		List<String> keyColumns = dataNode.getPrimaryKeyColumns();

		int ind = 0;
		for (String logicalColumnKey : keyColumns) {
			if (logicalColumnKey == null) {
				throw new RuntimeException("Configured invalid primary key column in " + dataNode.getName() + " load settings");
			}
			LogicalColumn logicalColumn = (LogicalColumn) metaObjectRepository.findByObjectKey(keyPrefix + logicalColumnKey);
			if (logicalColumn == null) {
				throw new RuntimeException("Configured invalid primary key column in " + dataNode.getName() + " load settings");
			}
			String colName = (String) logicalColumn.getPhysicalColumn().getProperty("tc");
			// Replaced by position in the copy's own list, which has the same size as the
			// original, so the original node keeps its keys.
			dNode.getPrimaryKeyColumns().set(ind, colName);
			ind++;
		}

		// A blank incremental column is left unchanged in the copy.
		if (StringUtils.isNotBlank(dataNode.getIncrementalColumnName())) {
			LogicalColumn logicalColumn = (LogicalColumn) metaObjectRepository.findByObjectKey(keyPrefix + dataNode.getIncrementalColumnName());

			if (logicalColumn == null) {
				throw new RuntimeException("Configured invalid incremental column in" + dataNode.getName() + " load settings");
			}

			String colName = (String) logicalColumn.getPhysicalColumn().getProperty("tc");
			dNode.setIncrementalColumnName(colName);
		}
		return dNode;
	}

	/**
	 * Renders the template with the node available as dataNode, then strips comment and blank
	 * lines. A missing template or a render error is logged and rethrown as RuntimeException; the
	 * declared IOException comes from removeComments.
	 */
	public String getMergeSql(String templateName, DataNode dataNode) throws IOException {
		logger.debug("FTL template =>{}", templateName);
		StringBuffer content = new StringBuffer();

		try {
			Map<String, Object> model = new HashMap<String, Object>();
			model.put("dataNode", dataNode);
			content.append(FreeMarkerTemplateUtils.processTemplateIntoString(freemarkerConfig.getConfiguration().getTemplate(templateName), model));

		} catch (IOException | TemplateException e) {
			logger.error("Error when generating merge sql command", e);
			throw new RuntimeException("Error when generating merge sql command", e);
		}

		logger.debug("Before removing comments =>{}", content.toString());
		return removeComments(content.toString());
	}

	/**
	 * Keeps only lines whose trimmed text is non-blank and does not start with -- or #, each with
	 * its original indentation and followed by the platform line separator. Only whole lines are
	 * removed: a -- comment after SQL on the same line stays. Example: lines "  -- note", "INSERT
	 * ...;", "" and "# x" leave just "INSERT ...;" and one separator.
	 */
	private String removeComments(String content) throws IOException {

		BufferedReader br = new BufferedReader(new StringReader(content));

		StringBuffer bf = new StringBuffer();

		String line = null;
		while ((line = br.readLine()) != null) {
			String tl = line.trim();
			if (StringUtils.isNoneBlank(tl) && !(tl.startsWith("--") || tl.startsWith("#"))) {
				bf.append(line).append(System.lineSeparator());
			}
		}
		return bf.toString();

	}

	/**
	 * Runs the client query and streams each result row into the prepared insert, binding result
	 * column i to parameter i. The column count of the result must therefore match the insert's
	 * placeholders. Rows are sent in batches of 1000 plus a final batch: 2500 rows run batches
	 * after rows 1000 and 2000, then the last 500. Nothing is committed here; the caller's
	 * transaction owns the inserts. Failures are logged and rethrown as RuntimeException.
	 */
	private void loadData(final ClientQueryModel clientQueryModel, Connection conn, String insertStmt) throws OrbitMetadataException, QueryExecutorCreationException, OrbitQueryExecutionException, DataSourceConnectionFailedException {
		logger.debug("insertStmt=>{}", insertStmt);

		try (PreparedStatement pstmt = conn.prepareStatement(insertStmt);) {
			queryResultService.getQueryResult(clientQueryModel, new ResultSetCallbackHandler() {
				@Override
				public void processResultSet(ResultSet rs) throws SQLException {
					try {
						ResultSetMetaData rsmd = rs.getMetaData();
						int noOfColumns = rsmd.getColumnCount();
						int rowCount = 0;
						while (rs.next()) {
							for (int i = 1; i <= noOfColumns; i++) {
								// The source column's JDBC type from the result metadata is passed
								// as the target type, so values are converted by the driver, not
								// inferred from the Java object.
								pstmt.setObject(i, rs.getObject(i), rsmd.getColumnType(i));
							}
							pstmt.addBatch();
							rowCount++;
							if (rowCount % 1000 == 0) {
								// The array length is the number of statements in the batch, not a
								// count of affected rows.
								int[] rowsInserted = pstmt.executeBatch();
								logger.debug("batch insert of {} rows in dataset table", rowsInserted.length);
							}
						}
						// Sends the rows left after the last full batch of 1000; with zero rows
						// the batch is empty.
						int[] rowsInserted = pstmt.executeBatch();
						logger.debug("batch insert of {} rows in dataset table", rowsInserted.length);
						logger.debug("");
						logger.debug("{} row(s) populate in dataset table", rowCount);
					} catch (Exception e) {
						throw new RuntimeException("Error when inserting data into dataset table.", e);
					}
				}
			}, true);

			logger.info("Data populated successfully in dataset table.");
		} catch (Exception e) {
			logger.error("Error when populating data into dataset table.", e);
			throw new RuntimeException("Error when populating data in dataset table.", e);
		}

	}

	/**
	 * Builds a star layout from the CUBIFY_MODEL property. For each dimension it creates a table
	 * of the distinct combinations of its attribute columns, numbered in dim_id, adds an int key
	 * column to the dataset table and fills it by joining on all attributes. It then creates a
	 * fact table holding every key column and the measure columns. Any error is logged and
	 * swallowed, so tables created before the failure remain.
	 */
	public void cubify(SqlDataSource sqlDataSource, String datasetTableName, LogicalModel logicalModel) {
		logger.debug("Started Generation of dimension and fact tables.");
		// Placeholders are filled by StrSubstitutor below. Example: attributes COL1 and COL2 on
		// S.DS_X produce "create table DS_X_1_D as select rownum as dim_id,a.COL1,a.COL2 from
		// (select COL1,COL2 from S.DS_X group by COL1,COL2) a"; setCommands is always empty.
		String dimensionCreateTableTemplate = "${setCommands}create table ${tableName} as \n" +
				" select ${rownumExpr} as dim_id,${colsWithAlias} from (select ${cols} from ${mainTable} group by ${cols}) a";
		try {
			DatasetCubifyModelDTO cube = (DatasetCubifyModelDTO) logicalModel.getProperty("CUBIFY_MODEL");
			List<DatasetDimensionDTO> dimensions = cube.getDimensions();

			JdbcTemplate jdbcTemplate = new JdbcTemplate(userDataSourceManager.getDataSource(sqlDataSource));
			String mainTableName = null;

			int i = 1;

			String mesureTableSelectCols = null;

			String schema = null;
			for (DatasetDimensionDTO datasetDimensionDTO : dimensions) {
				List<String> dimensionAttrs = datasetDimensionDTO.getDimensionAttributes();

				List<String> columns = new ArrayList<String>();

				String table = null;
				for (String logicalColumnKey : dimensionAttrs) {
					LogicalColumn datasetLogicalColumn = (LogicalColumn) metaObjectRepository.findByObjectKey(DATASET_OBJECTS_KEY_PREFIX + logicalColumnKey);
					IPhysicalColumn iPhysicalColumn = datasetLogicalColumn.getPhysicalColumn();
					// Table and schema come from the physical table properties "stt" and "sts".
					// table is reset for each dimension, so they are read at each dimension's
					// first attribute and again while schema is still null; the schema that
					// results qualifies every later table name, including the fact table.
					if (table == null || schema == null) {
						table = (String) iPhysicalColumn.getPhysicalTable().getProperty("stt");
						schema = (String) iPhysicalColumn.getPhysicalTable().getProperty("sts");
					}
					columns.add((String) iPhysicalColumn.getProperty("tc"));
				}
				String cols = null;
				String colsWithAlias = null;
				for (String col : columns) {
					if (cols == null) {
						colsWithAlias = "a." + col;
						cols = col;
					} else {
						colsWithAlias = colsWithAlias + "," + "a." + col;
						cols = cols + "," + col;
					}
				}

				// Names over 26 characters are cut to their first 25. A generated 20-character
				// name such as DS_ plus 17 characters stays whole, so dimension 1 becomes that
				// name plus _1_D, 24 characters.
				String dTable = (datasetTableName.length() > 26 ? datasetTableName.substring(0, 25) : datasetTableName) + "_" + i + "_D";
				String dTableWithSchema = (schema != null ? (schema + ".") : "") + dTable;

				// Reassigned for every dimension, using the schema known at that point.
				mainTableName = (schema != null ? (schema + ".") : "") + datasetTableName;

				Map<String, String> valuesMap = new HashMap<String, String>();
				valuesMap.put("tableName", dTable);
				valuesMap.put("colsWithAlias", colsWithAlias);
				valuesMap.put("cols", cols);
				valuesMap.put("mainTable", mainTableName);
				valuesMap.put("setCommands", "");
				valuesMap.put("rownumExpr", "rownum");

				if ("MYSQL".equals(sqlDataSource.getDialectType())) {
					// MYSQL has no rownum, so a user variable is incremented per row instead; it
					// is reset to 0 just before each create, so each dimension's ids start at 1.
					valuesMap.put("rownumExpr", "@row_num := @row_num + 1");
				}

				StrSubstitutor sub = new StrSubstitutor(valuesMap);

				String createTableScript = sub.replace(dimensionCreateTableTemplate);

				logger.debug("Creating dimension table. createTableScript=>{}", createTableScript);

				if ("MYSQL".equals(sqlDataSource.getDialectType())) {
					jdbcTemplate.execute("set @row_num = 0");
				}

				try {
					// The drop error is ignored so the first run, when the table does not exist,
					// continues to the create.
					jdbcTemplate.execute("drop table " + dTableWithSchema);
				} catch (Exception e) {
				}
				jdbcTemplate.execute(createTableScript);

				logger.debug("Dimension table \"{}\" created successfully.", dTable);

				i++;

				// Example: a 24-character dimension table name is under the 26-character cutoff,
				// so the key column is that name plus _KEY.
				String dimColumnKey = (dTable.length() > 26 ? dTable.substring(0, 25) : dTable) + "_KEY";

				try {
					// The key column is dropped and added again so reruns start with empty keys; a
					// drop error when the column is absent is ignored.
					jdbcTemplate.execute("ALTER TABLE " + mainTableName + " DROP COLUMN " + dimColumnKey);
				} catch (Exception e) {
				}
				jdbcTemplate.execute("ALTER TABLE " + mainTableName + " ADD " + dimColumnKey + " int");

				if (mesureTableSelectCols == null) {
					mesureTableSelectCols = dimColumnKey;
				} else {
					mesureTableSelectCols = mesureTableSelectCols + "," + dimColumnKey;
				}

				if ("MYSQL".equals(sqlDataSource.getDialectType())) {
					// MySQL's safe-update mode would reject the keyless joined update below, so it
					// is turned off for the session.
					jdbcTemplate.execute("SET SQL_SAFE_UPDATES = 0");
				}

				String updateJoinCondition = null;
				for (String col : columns) {
					if (updateJoinCondition == null) {
						updateJoinCondition = mainTableName + "." + col + "=" + dTable + "." + col;
					} else {
						updateJoinCondition = updateJoinCondition + " and " + mainTableName + "." + col + "=" + dTable + "." + col;
					}
				}

				// Every attribute column is compared with =, so a row with a null attribute
				// matches no dimension row and keeps a null key.
				jdbcTemplate.execute("update " + mainTableName + "," + dTableWithSchema + " set " + dimColumnKey + "=" + dTable + ".dim_id where " + updateJoinCondition);
			}

			// Measures come after all dimension keys in the fact table's column list, looked up by
			// dataset-prefixed key like the attributes.
			List<String> measureColKeys = cube.getMeasures();
			List<String> measureCols = new ArrayList<String>();
			for (String measureColKey : measureColKeys) {
				LogicalColumn datasetLogicalColumn = (LogicalColumn) metaObjectRepository.findByObjectKey(DATASET_OBJECTS_KEY_PREFIX + measureColKey);
				IPhysicalColumn iPhysicalColumn = datasetLogicalColumn.getPhysicalColumn();
				String tMeasure = (String) iPhysicalColumn.getProperty("tc");
				measureCols.add(tMeasure);
				mesureTableSelectCols = mesureTableSelectCols + "," + tMeasure;
			}
			// Names over 28 characters are cut to their first 27 before _M is added, then the
			// schema is prefixed.
			String mTable = (datasetTableName.length() > 28 ? datasetTableName.substring(0, 27) : datasetTableName) + "_M";

			mTable = (schema != null ? (schema + ".") : "") + mTable;

			try {
				jdbcTemplate.execute("drop table " + mTable);
			} catch (Exception e) {
			}

			// The fact table has one row per dataset table row, carrying the filled keys and the
			// measure values.
			String createTableScript = "create table " + mTable + " as select " + mesureTableSelectCols + " from " + mainTableName;
			logger.debug("Creating fact table. createTableScript=>{}", createTableScript);
			jdbcTemplate.execute(createTableScript);

			logger.debug("Fact table \"{}\" created successfully.", mTable);

		} catch (Exception e) {
			logger.error("Error when generating dimensions and mesures.", e);
		}

	}

	/**
	 * Brings the dataset metadata in line with the first business object of the given model and
	 * returns true if anything was created, changed in structure or removed. On first use it names
	 * the table, records the main logical model key, and creates a physical model bound to the
	 * staging datasource, a physical table, a dataset logical model, a logical table and a
	 * business object. It then adds, updates or deletes dataset categories and columns to match
	 * the source, deleting report columns that use removed logical columns. When the result is
	 * true it sets DATA_NODE's modified flag so the next refreshDataSet rebuilds the table.
	 */
	@Transactional
	public boolean generateDatasetModel(LogicalModel logicalModel) throws Exception {

		logger.info("Generating dataset");
		boolean modified = false;

		SqlDataSource sqlDataSource = stagingDataService.getStagingDatasource();
		Domain domain = logicalModel.getDomain();

		String datasetTableName = (String) domain.getProperty("DATASET_TABLE_NAME");
		logger.debug("datasetTableName=>{}", datasetTableName);
		if (StringUtils.isBlank(datasetTableName)) {
			// Example result: DS_ followed by 17 upper-cased random letters and digits, 20
			// characters in all. It is stored on the domain and reused on later runs.
			datasetTableName = String.format("%s%s", "DS_", RandomStringUtils.randomAlphanumeric(17).toUpperCase());
			domain.setProperty("DATASET_TABLE_NAME", datasetTableName);

			logger.debug("datasetTableName=>{}", datasetTableName);

			domain = metaObjectRepository.save(domain);
		}

		String mainLogicalModelKey = (String) domain.getProperty("MAIN_LOGICAL_MODEL_KEY");

		if (StringUtils.isBlank(mainLogicalModelKey)) {
			// Defaults to whichever logical model is first in the domain's list when the key is
			// first needed.
			mainLogicalModelKey = domain.getLogicalModels().get(0).getObjectKey();
			domain.setProperty("MAIN_LOGICAL_MODEL_KEY", mainLogicalModelKey);

			logger.debug("mainLogicalModelKey=>{}", mainLogicalModelKey);

			domain = metaObjectRepository.save(domain);
		}

		SqlPhysicalModel datasetPhysicalModel = null;

		boolean newPhysicalModel = true;
		// Reuses the physical model whose datasource key equals the staging datasource's; without
		// a match, a new one is created below.
		for (IPhysicalModel iPhysicalModel : domain.getPhysicalModels()) {
			datasetPhysicalModel = (SqlPhysicalModel) iPhysicalModel;
			if (datasetPhysicalModel.getDatasource() != null && datasetPhysicalModel.getDatasource().getObjectKey().equals(sqlDataSource.getObjectKey())) {
				newPhysicalModel = false;
				break;
			}
		}

		if (newPhysicalModel) {
			modified = true;
			datasetPhysicalModel = new SqlPhysicalModel();

			String physicalModelName = Util.beautifyName(sqlDataSource.getDefaultLocaleName());
			logger.debug("Staging physical model name=>{}", physicalModelName);
			datasetPhysicalModel.setName(new LocalizedString("en", Util.getPhysicalModelIdPrefix().toUpperCase() + " " + physicalModelName));
			datasetPhysicalModel.setDescription(new LocalizedString("en", "Staging physical model"));
			datasetPhysicalModel.setDatasource(sqlDataSource);
			datasetPhysicalModel.setDomain(domain);
			datasetPhysicalModel = metaObjectRepository.save(datasetPhysicalModel);
			domain.addPhysicalModel(datasetPhysicalModel);
			logger.debug("Saved and added physical model={},domainKey={}", physicalModelName, domain.getObjectKey());

		}

		SqlPhysicalTable datasetPhysicalTable = null;
		List<SqlPhysicalTable> physicalTables = datasetPhysicalModel.getPhysicalTables();
		for (SqlPhysicalTable sqlPhysicalTable : physicalTables) {
			// The table is matched by its "stt" property equal to the dataset table name.
			if (datasetTableName.equals((String) sqlPhysicalTable.getProperty("stt"))) {
				datasetPhysicalTable = sqlPhysicalTable;
				break;
			}
		}

		if (datasetPhysicalTable == null) {
			modified = true;
			datasetPhysicalTable = new SqlPhysicalTable(datasetPhysicalModel);
			datasetPhysicalTable.setName(new LocalizedString("en", "Dataset Physical Table"));
			datasetPhysicalTable.setDescription(new LocalizedString("en", "Dataset Physical Table"));
			datasetPhysicalTable.setTableType(TableType.DIMENSION);
			datasetPhysicalTable.setTargetTable(datasetTableName);
			datasetPhysicalTable.setParent(datasetPhysicalModel);
			datasetPhysicalTable.setTargetTableType(TargetTableType.TABLE);
			String schemaName = null;
			// The schema comes from the dialect: the database name for MYSQL, the upper-cased user
			// name for ORACLE, and none for other dialects.
			if ("MYSQL".equals(sqlDataSource.getDialectType())) {
				schemaName = sqlDataSource.getDatabaseName();
			} else if ("ORACLE".equals(sqlDataSource.getDialectType())) {
				schemaName = sqlDataSource.getUsername().toUpperCase();
			}
			logger.info("schemaName=>{}", schemaName);

			datasetPhysicalTable.setTargetSchema(schemaName);
			datasetPhysicalModel.addPhysicalTable(datasetPhysicalTable);
			datasetPhysicalTable = metaObjectRepository.save(datasetPhysicalTable);
		} else {
			datasetPhysicalTable.setTargetTable(datasetTableName);
		}
		datasetPhysicalModel = metaObjectRepository.save(datasetPhysicalModel);

		LogicalModel datasetLogicalModel = null;
		String datasetLogicalModelKey = (String) domain.getProperty(DATASET_LOGICAL_MODEL_KEY);
		if (StringUtils.isNotBlank(datasetLogicalModelKey)) {
			datasetLogicalModel = domain.findLogicalModel(datasetLogicalModelKey);
		}
		if (datasetLogicalModel == null) {
			modified = true;
			datasetLogicalModel = new LogicalModel();
			datasetLogicalModel.setName(new LocalizedString("en", Util.getLogicalModelIdPrefix().toUpperCase() + "Dataset Logical Model"));
			datasetLogicalModel.setDomain(domain);
			datasetLogicalModel.setPhysicalModel(datasetPhysicalModel);
			datasetLogicalModel = metaObjectRepository.save(datasetLogicalModel);
			logger.debug("Saved and added dataset logical model={},key={}", datasetLogicalModel.getDefaultLocaleName(), datasetLogicalModel.getObjectKey());
			domain.addLogicalModel(datasetLogicalModel);
			domain.setProperty(DATASET_LOGICAL_MODEL_KEY, datasetLogicalModel.getObjectKey());
			domain = metaObjectRepository.save(domain);
		}

		LogicalTable datasetLogicalTable = null;

		// Only the first logical table of the dataset logical model is used.
		if (datasetLogicalModel.getLogicalTables().size() == 0) {
			modified = true;
			datasetLogicalTable = new LogicalTable(datasetLogicalModel, datasetPhysicalTable);
			datasetLogicalTable.setName(new LocalizedString("en", datasetPhysicalTable.getDefaultLocaleName()));
			datasetLogicalTable = metaObjectRepository.save(datasetLogicalTable);
		} else {
			datasetLogicalTable = datasetLogicalModel.getLogicalTables().get(0);
		}

		Category businessObject = logicalModel.getCategories().get(0);

		Category datasetBusinessObject = null;
		// A newly created business object is granted to the logged-in user only.
		if (datasetLogicalModel.getCategories().size() == 0) {
			modified = true;
			datasetBusinessObject = new Category(datasetLogicalModel);
			datasetBusinessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
			datasetBusinessObject.setName(new LocalizedString("en", domain.getDefaultLocaleName()));
			datasetBusinessObject.setDescription(new LocalizedString("en", businessObject.getDefaultLocaleDescription()));
			User loggedInUser = SecurityUtils.loggedInUser();
			Set<MetaObjectSecurity> securedUsers = new HashSet<MetaObjectSecurity>();
			MetaObjectSecurity sec = new MetaObjectSecurity();
			sec.setMetaObject(datasetBusinessObject);
			sec.setUser(loggedInUser);
			securedUsers.add(sec);
			datasetBusinessObject.setMetaObjectSecurity(securedUsers);
			datasetBusinessObject.setParent(datasetLogicalModel);
			datasetBusinessObject = metaObjectRepository.save(datasetBusinessObject);
			datasetLogicalModel.addCategory(datasetBusinessObject);
			datasetLogicalModel = metaObjectRepository.save(datasetLogicalModel);
		} else {
			datasetBusinessObject = datasetLogicalModel.getCategories().get(0);
			datasetBusinessObject.setName(new LocalizedString("en", domain.getDefaultLocaleName()));
		}

		List<Category> categories = businessObject.getCategories();

		int columnIndex = 0;

		List<Category> datasetCategories = datasetBusinessObject.getCategories();
		// Category ids before the sync, compared later with those touched in this run to find
		// categories whose source category no longer exists.
		List<Long> datasetCategoryIds = new ArrayList<Long>();
		List<Long> modifiedDatasetCategoryIds = new ArrayList<Long>();

		for (Category category : datasetCategories) {
			datasetCategoryIds.add(category.getId());
		}

		List<LogicalColumn> deleteLogicalColumns = new ArrayList<LogicalColumn>();

		for (Category category : categories) {
			// Dataset categories are found by the source key with the dataset prefix; ones that
			// exist are renamed and redescribed from the source on every run.
			Category datasetCategory = datasetBusinessObject.findCategory(DATASET_OBJECTS_KEY_PREFIX + category.getObjectKey());

			if (datasetCategory == null) {
				modified = true;
				datasetCategory = new Category();
				datasetCategory.setObjectKey(DATASET_OBJECTS_KEY_PREFIX + category.getObjectKey());
				datasetCategory.setCategoryType(CategoryType.CATEGORY);
				datasetCategory.setParent(datasetBusinessObject);
				datasetCategory.setName(new LocalizedString("en", category.getDefaultLocaleName()));
				datasetCategory.setDescription(new LocalizedString("en", category.getDefaultLocaleDescription()));
				datasetCategory = metaObjectRepository.save(datasetCategory);
				datasetBusinessObject.addCategory(datasetCategory);
			} else {
				datasetCategory.setName(new LocalizedString("en", category.getDefaultLocaleName()));
				datasetCategory.setDescription(new LocalizedString("en", category.getDefaultLocaleDescription()));
				datasetCategory = metaObjectRepository.save(datasetCategory);
			}
			List<LogicalColumn> logicalColumns = category.getLogicalColumns();
			SqlPhysicalColumn datasetPhysicalColumn = null;
			List<LogicalColumn> datasetCategoryLogicalColumnsList = new ArrayList<LogicalColumn>();
			for (LogicalColumn logicalColumn : logicalColumns) {
				// A column missing from the dataset table gets a new physical and logical column.
				// An existing one is renumbered to COLn for its current position, so its target
				// matches the COLn that createDatasetTable gives the same position.
				LogicalColumn datasetLogicalColumn = datasetLogicalTable.findLogicalColumn(DATASET_OBJECTS_KEY_PREFIX + logicalColumn.getObjectKey());
				if (datasetLogicalColumn == null) {
					modified = true;
					datasetPhysicalColumn = addPhysicalColumn(datasetPhysicalTable, logicalColumn, columnIndex);
					datasetLogicalColumn = addLogicalColumn(datasetLogicalTable, logicalColumn, datasetPhysicalColumn);

				} else {
					datasetPhysicalColumn = (SqlPhysicalColumn) datasetLogicalColumn.getPhysicalColumn();
					datasetPhysicalColumn.setTargetColumn("COL" + columnIndex);
					datasetPhysicalColumn.setTargetColumnType(TargetColumnType.COLUMN);
					datasetPhysicalColumn = metaObjectRepository.save(datasetPhysicalColumn);
					// Source properties are copied again so changes made on the source column
					// reach its mirror.
					datasetLogicalColumn = (LogicalColumn) copyProperties(logicalColumn, datasetLogicalColumn);
					datasetLogicalColumn = metaObjectRepository.save(datasetLogicalColumn);

				}

				datasetCategoryLogicalColumnsList.add(datasetLogicalColumn);

				columnIndex++;
			}

			// Columns the category held before this run but not in the new list are queued for
			// deletion. Example: if it held A, B and C and the source now has A and C, B is
			// queued.
			List<LogicalColumn> deletedCategoryLogicalColumns = (List<LogicalColumn>) CollectionUtils
					.subtract(datasetCategory.getLogicalColumns(), datasetCategoryLogicalColumnsList);

			deleteLogicalColumns.addAll(deletedCategoryLogicalColumns);

			datasetCategory.setLogicalColumns(datasetCategoryLogicalColumnsList);
			datasetCategory = metaObjectRepository.save(datasetCategory);

			modifiedDatasetCategoryIds.add(datasetCategory.getId());
		}
		datasetLogicalTable = metaObjectRepository.save(datasetLogicalTable);
		datasetLogicalModel = metaObjectRepository.save(datasetLogicalModel);
		datasetBusinessObject = metaObjectRepository.save(datasetBusinessObject);
		datasetPhysicalTable = metaObjectRepository.save(datasetPhysicalTable);
		datasetPhysicalModel = metaObjectRepository.save(datasetPhysicalModel);
		domain = metaObjectRepository.save(domain);

		try {
			// Categories seen before but not touched in this run; their columns are queued for
			// deletion too.
			List<Long> removedCategoryIds = (List<Long>) CollectionUtils.subtract(datasetCategoryIds, modifiedDatasetCategoryIds);
			List<Category> deleteCategories = new ArrayList<Category>();
			for (Long catId : removedCategoryIds) {
				Category deleteCategory = datasetBusinessObject.findCategory(catId);
				List<LogicalColumn> catLogicalColumns = deleteCategory.getLogicalColumns();
				for (LogicalColumn catLogicalColumn : catLogicalColumns) {
					deleteLogicalColumns.add(catLogicalColumn);
				}
				deleteCategories.add(deleteCategory);
			}
			if (CollectionUtils.isNotEmpty(deleteLogicalColumns)) {
				modified = true;
				List<Long> deleteLogicalColumnIds = new ArrayList<Long>();
				for (LogicalColumn deleteLogicalColumn : deleteLogicalColumns) {
					deleteLogicalColumnIds.add(deleteLogicalColumn.getId());
				}

				// Report columns that use the logical columns about to be deleted are deleted
				// first, so no report column is left referring to them.
				List<ReportColumn> deleteReportColumns = metaObjectRepository.findReportColumnsByLogicalColumns(deleteLogicalColumnIds);
				if (CollectionUtils.isNotEmpty(deleteReportColumns)) {
					metaObjectRepository.deleteAll(deleteReportColumns);
					logger.debug("Deleted dependent report columns");
				}
			}
			if (CollectionUtils.isNotEmpty(deleteCategories)) {
				modified = true;
				for (Category deleteCategory : deleteCategories) {
					// The category is removed from the parent's list before deletion so the later
					// save of the business object does not refer to it.
					datasetBusinessObject.getCategories().remove(deleteCategory);
					metaObjectRepository.delete(deleteCategory);
					logger.debug("Removed un used category");
				}
			}
			datasetBusinessObject = metaObjectRepository.save(datasetBusinessObject);

			List<SqlPhysicalColumn> deletePhysicalColumns = new ArrayList<SqlPhysicalColumn>();

			if (CollectionUtils.isNotEmpty(deleteLogicalColumns)) {
				modified = true;
				for (LogicalColumn deleteLogicalColumn : deleteLogicalColumns) {
					deletePhysicalColumns.add((SqlPhysicalColumn) deleteLogicalColumn.getPhysicalColumn());
				}

				// Deleted columns are taken out of the table lists before the entities are
				// deleted, so the saves below do not refer to them.
				datasetLogicalTable.getLogicalColumns().removeAll(deleteLogicalColumns);
				datasetPhysicalTable.getPhysicalColumns().removeAll(deletePhysicalColumns);

			}

			if (CollectionUtils.isNotEmpty(deleteLogicalColumns)) {
				modified = true;
				metaObjectRepository.deleteAll(deleteLogicalColumns);
				logger.debug("Removed unused logical columns");
				metaObjectRepository.deleteAll(deletePhysicalColumns);
				logger.debug("Removed un used physical columns");
			}
		} catch (Exception e) {
			logger.error("Error when removing categories and logical columns from dataset", e);
		}
		datasetLogicalTable = metaObjectRepository.save(datasetLogicalTable);
		datasetLogicalModel = metaObjectRepository.save(datasetLogicalModel);
		datasetBusinessObject = metaObjectRepository.save(datasetBusinessObject);
		datasetPhysicalTable = metaObjectRepository.save(datasetPhysicalTable);
		datasetPhysicalModel = metaObjectRepository.save(datasetPhysicalModel);

		if (modified) {
			// DATA_NODE is read only when something changed.
			DataNode node = (DataNode) domain.getProperty("DATA_NODE");
			node.setModified(true);
			domain.setProperty("DATA_NODE", node);
		}
		domain = metaObjectRepository.save(domain);
		logger.debug("Dataset generated successfully.");

		return modified;
	}

	/**
	 * Creates a dataset physical column under the dataset table, copying the source physical
	 * column's child properties, pointing it at COLn and setting the parent meta object that
	 * getParentMetaObject chooses for its data type.
	 */
	private SqlPhysicalColumn addPhysicalColumn(SqlPhysicalTable datasetPhysicalTable, LogicalColumn logicalColumn, int columnIndex) {

		SqlPhysicalColumn physicalColumn = (SqlPhysicalColumn) logicalColumn.getPhysicalColumn();
		SqlPhysicalColumn datasetPhysicalColumn = new SqlPhysicalColumn(datasetPhysicalTable);
		datasetPhysicalColumn = (SqlPhysicalColumn) copyProperties(physicalColumn, datasetPhysicalColumn);
		datasetPhysicalColumn.setTargetColumn("COL" + columnIndex);
		datasetPhysicalColumn.setTargetColumnType(TargetColumnType.COLUMN);

		MetaObject parentMO = getParentMetaObject(datasetPhysicalColumn.getDataType(), datasetPhysicalTable.getPhysicalModel());
		datasetPhysicalColumn.setParentMetaObject(parentMO);

		datasetPhysicalColumn = metaObjectRepository.save(datasetPhysicalColumn);
		datasetPhysicalTable.addPhysicalColumn(datasetPhysicalColumn);
		return datasetPhysicalColumn;
	}

	/**
	 * Creates the dataset logical column from the source's child properties, keyed by the source
	 * key with the dataset prefix, and links it to the new physical column as both its physical
	 * and its inherited meta object.
	 */
	private LogicalColumn addLogicalColumn(LogicalTable datasetLogicalTable, LogicalColumn logicalColumn, SqlPhysicalColumn physicalColumn) {
		LogicalColumn datasetLogicalColumn = new LogicalColumn();
		datasetLogicalColumn = (LogicalColumn) copyProperties(logicalColumn, datasetLogicalColumn);
		datasetLogicalColumn.setParent(datasetLogicalTable);
		datasetLogicalColumn.setObjectKey(DATASET_OBJECTS_KEY_PREFIX + logicalColumn.getObjectKey());
		datasetLogicalColumn.setPhysicalMetaObject(physicalColumn);
		datasetLogicalColumn.setInheritedMetaObject(physicalColumn);
		datasetLogicalColumn = metaObjectRepository.save(datasetLogicalColumn);
		datasetLogicalTable.addLogicalColumn(datasetLogicalColumn);
		return datasetLogicalColumn;
	}

	/**
	 * Copies each of the source's child property keys to the destination by setProperty and
	 * returns the destination instance itself. Destination keys that the source lacks are kept.
	 */
	private IMetaObject copyProperties(IMetaObject source, IMetaObject destination) {
		Map<String, Object> childProperties = source.getChildProperties();
		Set<String> keys = childProperties.keySet();
		for (String propertyKey : keys) {
			destination.setProperty(propertyKey, source.getChildProperty(propertyKey));
		}
		return destination;
	}

	/**
	 * Maps the data type to a property key on the physical model, reads the parent object key
	 * stored there and loads it from the repository. If the type's key holds nothing, the "bapmo"
	 * key is used instead. Example: DATE with "dpmo" unset looks up the object stored under
	 * "bapmo". The result can be null if that lookup also finds nothing.
	 */
	private MetaObject getParentMetaObject(DataType dataType, IPhysicalModel physicalModel) {
		final String INTEGER_PMO_KEY = "ipmo";
		final String DECIMAL_PMO_KEY = "cpmo";
		final String DATE_PMO_KEY = "dpmo";
		final String DATETIME_PMO_KEY = "dtmo";
		final String STRING_PMO_KEY = "spmo";
		final String BOOLEAN_PMO_KEY = "bpmo";
		final String BUSINESS_AREA_PMO_KEY = "bapmo";

		String objectKey = null;
		MetaObject parentMO = null;

		Map<String, Object> pmProperties = physicalModel.getChildProperties();

		switch (dataType) {
		case INTEGER:
			objectKey = (String) pmProperties.get(INTEGER_PMO_KEY);
			break;
		case DECIMAL:
			objectKey = (String) pmProperties.get(DECIMAL_PMO_KEY);
			break;
		case DATE:
			objectKey = (String) pmProperties.get(DATE_PMO_KEY);
			break;
		case DATETIME:
			objectKey = (String) pmProperties.get(DATETIME_PMO_KEY);
			break;
		case STRING:
			objectKey = (String) pmProperties.get(STRING_PMO_KEY);
			break;
		case BOOLEAN:
			objectKey = (String) pmProperties.get(BOOLEAN_PMO_KEY);
			break;
		default:
			// Any data type without its own case uses the "bapmo" key directly.
			objectKey = (String) pmProperties.get(BUSINESS_AREA_PMO_KEY);
		}

		if (StringUtils.isEmpty(objectKey)) {
			objectKey = (String) pmProperties.get(BUSINESS_AREA_PMO_KEY);
		}
		parentMO = metaObjectRepository.findByObjectKey(objectKey);

		// fall back to the generic parent when the type-specific one is missing
		if (parentMO == null) {
			objectKey = (String) pmProperties.get(BUSINESS_AREA_PMO_KEY);
			parentMO = metaObjectRepository.findByObjectKey(objectKey);
		}

		return parentMO;
	}

}
