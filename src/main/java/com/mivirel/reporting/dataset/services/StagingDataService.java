/*
 * Manages physical tables in the current tenant's staging database by creating, dropping, renaming
 * and counting them. Table operations first call getStagingDatasource, then obtain a pooled
 * DataSource from UserDataSourceManager, and finally run statements through a JdbcTemplate or a
 * plain JDBC Statement, quoting names with the driver's enquoteIdentifier. createDataNode ties a
 * new randomly named table to a data node. It registers that table in a dataset domain through
 * AutoModeler and tries to drop the table again if registration fails.
 */
package com.mivirel.reporting.dataset.services;

import com.mivirel.reporting.dataset.nodes.DataNode;
import com.mivirel.reporting.dataset.nodes.FileNode;
import com.mivirel.reporting.dataset.nodes.NodeColumn;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.metadata.util.OrbitFileUtils;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.AutoModeler;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;
import javax.transaction.Transactional;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class StagingDataService {

	private static final Logger logger = LoggerFactory.getLogger(StagingDataService.class);

	@Autowired
	private MetaObjectRepository metaObjectRepository;
	
	@Autowired
	private UserDataSourceManager userDataSourceManager;

	public static int MAX_STRING_LENGTH = 4000;

	public static int INSERT_BATCH_SIZE = 1000;

	/**
	 * createDataNode appends 14 random upper-cased alphanumerics to this prefix, so generated
	 * names are 17 characters, NT_ followed by 14 letters or digits.
	 */
	public static String STAGING_TABLE_NAME_PREFIX = "NT_";

	public static String DATASET_TABLE_NAME_PREFIX = "DS_";

	/**
	 * Resolves the staging data source named by the current user's tenant. It throws a
	 * RuntimeException when the key is blank or no meta-object carries it, so callers never
	 * receive null; the cast assumes the stored object is a SqlDataSource.
	 */
	public SqlDataSource getStagingDatasource() {

		String stagingDataSourceKey = SecurityUtils.getUserTenant().getStagingDatasourceKey();
		if (StringUtils.isBlank(stagingDataSourceKey)) {
			throw new RuntimeException("Staging datasource is not configured");
		}

		SqlDataSource stagingDataSource = (SqlDataSource) metaObjectRepository.findByObjectKey(stagingDataSourceKey);
		if(stagingDataSource==null) {
			throw new RuntimeException("Invalid staging datasource key=>"+stagingDataSourceKey);
		}
		return stagingDataSource;
	}
	
	/**
	 * Drops the node's staging table. Unlike dropAndCreateTable, any failure of the DROP, such as
	 * the table not existing, becomes a RuntimeException.
	 */
	public void dropTable(DataNode dataNode) {
		
		if (StringUtils.isBlank(dataNode.getTableName())) {
			throw new RuntimeException("Table name is required");
		}
		
		SqlDataSource stagingDataSource = getStagingDatasource();
		String dialect = stagingDataSource.getDialectType();
		logger.debug("Table name=>{}", dataNode.getTableName());
		logger.debug("dialect=>{}", dialect);
		
		DataSource dataSource;
		try {
			dataSource = userDataSourceManager.getDataSource(stagingDataSource);
		} catch (OrbitConnectionPoolCreationException e1) {
			throw new RuntimeException("Error when getting connection from staging datasource=>" + stagingDataSource.getDefaultLocaleName());
		}
		
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		try {
			// By default enquoteIdentifier with false returns a simple name such as NT_ABC
			// unchanged and wraps any other name in double quotes, so the name is passed as one
			// identifier.
			jdbcTemplate.execute("DROP TABLE " + quoteIdentifier(jdbcTemplate, dataNode.getTableName()));
			logger.debug("Table dropped for the node>{}, tableName=>{}", dataNode.getName(), dataNode.getTableName());
		}
		catch (Exception e) {
			throw new RuntimeException("Error when dropping table for node" + dataNode.getName() + ",tableName=>"
					+ dataNode.getTableName());
		}
	}
	
	/**
	 * Drops the node's table and ignores a failed drop, for example when the table does not exist
	 * yet. Unless dropOnly is true, it then recreates the table from the node's columns in the
	 * staging dialect. Only the create step throws, so the DROP never causes this method to fail.
	 */
	public void dropAndCreateTable(DataNode dataNode, boolean dropOnly) {
		
		if (StringUtils.isBlank(dataNode.getTableName())) {
			throw new RuntimeException("Table name is required");
		}
		
		SqlDataSource stagingDataSource = getStagingDatasource();
		String dialect = stagingDataSource.getDialectType();
		logger.debug("Table name=>{}", dataNode.getTableName());
		logger.debug("dialect=>{}", dialect);
		
		DataSource dataSource;
		try {
			dataSource = userDataSourceManager.getDataSource(stagingDataSource);
		} catch (OrbitConnectionPoolCreationException e1) {
			throw new RuntimeException("Error when getting connection from staging datasource=>" + stagingDataSource.getDefaultLocaleName());
		}
		
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		try {
			jdbcTemplate.execute("DROP TABLE " + quoteIdentifier(jdbcTemplate, dataNode.getTableName()));
			logger.debug("Table dropped for the node>{}, tableName=>{}", dataNode.getName(), dataNode.getTableName());
		}
		catch (Exception e) {
			logger.error("Error when creating table in staging",e);
		}
		
		if(!dropOnly) {
			
			String createTableSql = OrbitFileUtils.getCreateTableQuery(dataNode.getTableName(), dialect, dataNode.getColumns());
			logger.debug("createTableSql=>{}", createTableSql);
			
			try {
				jdbcTemplate.execute(createTableSql);
				logger.debug("Table created for the node>{}, tableName=>{}", dataNode.getName(), dataNode.getTableName());
			}
			catch (Exception e) {
				logger.error("Error when creating table in staging",e);
				throw new RuntimeException("Error when creating table into staging. Error=>"+e.toString());
			}
		}
	}

	@Autowired
	private AutoModeler autoModeler;

	/**
	 * Creates a staging table under a fresh random name and registers it as a SqlObject through
	 * AutoModeler, which regenerates the dataset domain identified by datasetId. It then saves
	 * that domain and only afterwards stores the new name on the node and returns it. A
	 * pool-creation failure propagates before the table exists. Any failure after the table is
	 * created triggers an attempt to drop it, and the error is rethrown wrapped in a
	 * RuntimeException.
	 */
	@Transactional
	public String createDataNode(DataNode node, Long datasetId) throws Exception {

		String uniqueTableName = String.format("%s%s", STAGING_TABLE_NAME_PREFIX,
				RandomStringUtils.randomAlphanumeric(14).toUpperCase());

		SqlDataSource stagingDataSource = getStagingDatasource();

		String dialect = stagingDataSource.getDialectType();
		logger.debug("Table name=>{}", uniqueTableName);
		logger.debug("dialect=>{}", dialect);

		String createTableSql = OrbitFileUtils.getCreateTableQuery(uniqueTableName, dialect, node.getColumns());
		logger.debug("createTableSql=>{}", createTableSql);

		// Here a pool-creation exception is not wrapped and propagates through the declared throws
		// Exception.
		JdbcTemplate jdbcTemplate = new JdbcTemplate(userDataSourceManager.getDataSource(stagingDataSource));
		try {
			jdbcTemplate.execute(createTableSql);
			logger.debug("Table created for the node>{}, tableName=>{}", node.getName(), node.getTableName());
		} catch (Exception e) {
			logger.error("Error when creating table in staging",e);
			throw new RuntimeException("Error when creating table into staging. Error=>"+e.toString());
		}

		try {

			// Schema depends on the dialect: it is the database name for MYSQL and the upper-cased
			// user name for ORACLE, where a user's default schema shares its name. Any other
			// dialect gets null.
			String schemaName = null;
			if("MYSQL".equals(stagingDataSource.getDialectType())) {
				schemaName = stagingDataSource.getDatabaseName();
			} else if("ORACLE".equals(stagingDataSource.getDialectType())) {
				schemaName = stagingDataSource.getUsername().toUpperCase();
			}

			List<String> columnNames = new ArrayList<>();
			for(NodeColumn nodeColumn : node.getColumns()) {
				columnNames.add(nodeColumn.getName());
			}

			SqlObject temp = new SqlObject(schemaName, uniqueTableName, "TABLE");
			temp.setUploadFileName(node.getName());
	        temp.setUploadFileDesc(node.getDescription());
	        temp.setColumnNames(columnNames);

	        // The node attached to the SqlObject is the caller's own object, so clearing preview
	        // data here also removes it from the caller's node, even if the call later fails.
	        node.setPreviewData(null);
	        temp.setDataNode(node);
	        
	        // The node type is the lower-cased file type for file nodes and the lower-cased
	        // connector type otherwise; a null value throws here, inside the try, and so triggers
	        // the table cleanup below.
	        if(node instanceof FileNode) {
	        	FileNode fNode = (FileNode) node;
	        	temp.setNodeType(fNode.getFileType().toLowerCase());
	        }
	        else {
	        	temp.setNodeType(node.getConnectorType().toLowerCase());
	        }
	        
	        logger.debug("NodeType=>{}",temp.getNodeType());

			List<SqlObject> sqlObjs = new ArrayList<>();
			sqlObjs.add(temp);

			// datasetId must name a Domain meta-object. Its key, name and description are passed
			// to AutoModeler, and the result of generateDomain replaces the loaded domain.
			Domain domain = (Domain) metaObjectRepository.getOne(datasetId);
			autoModeler.setDataSource(stagingDataSource);
			autoModeler.setLocale("en");
			autoModeler.setModelKey(domain.getObjectKey());
			autoModeler.setModelName(domain.getDefaultLocaleName());
			autoModeler.setModelDesc(domain.getDefaultLocaleDescription());
			autoModeler.setSqlObjects(sqlObjs);
			domain = autoModeler.generateDomain();

			// The generated domain must carry the data node under DATA_NODE; the node is flagged
			// modified and written back before the domain is saved.
			DataNode dataNode = (DataNode)domain.getProperty("DATA_NODE");
			dataNode.setModified(true);
			domain.setProperty("DATA_NODE",dataNode);

			domain = metaObjectRepository.save(domain);
			// The node receives its table name only after the domain save succeeds, so on any
			// failure it keeps its previous name.
			node.setTableName(uniqueTableName);

			logger.debug("Node created successfully. Node Name=>{}", node.getName());
			return uniqueTableName;
		} catch (Exception e) {
			logger.error("Error when creating node=>" + node.getName(), e);
	
			try {
				jdbcTemplate.execute("DROP TABLE " + uniqueTableName);
				logger.debug("Dropped table due to error. Table Name=>{}", uniqueTableName);
			}
			catch (DataAccessException e1) {
				// best-effort cleanup; the original error is rethrown below
			}

			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts rows in the named table using the caller's connection, which stays open; only the
	 * result set and statement are closed. Any error is logged and yields 0, so a 0 result means
	 * either an empty table or a failed query.
	 */
	public int getTableRowCount(Connection conn, String tableName) {
		Statement stmt = null;
		ResultSet rs = null;
		int totalCount = 0;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery("SELECT COUNT(*) FROM " + stmt.enquoteIdentifier(tableName, false));
			if(rs.next()) {
				totalCount = rs.getInt(1);
			}

			return totalCount;
		} catch (Exception e) {
			logger.error("Error when getting row count", e);
			return totalCount;
		}
		finally {
			DbUtils.closeQuietly(rs);
			DbUtils.closeQuietly(stmt);
		}
    }
	
	/**
	 * Renames a staging table on a connection taken straight from the pool and closed in the
	 * finally block. Most dialects get ALTER TABLE ... RENAME TO with quoted identifiers. MSSQL
	 * instead calls sp_rename, which takes the names as string parameters, hence enquoteLiteral.
	 * Any failure surfaces as a RuntimeException naming only the new table.
	 */
	public void renameTable(String oldTableName, String newTableName) {
		
		logger.debug("Table name=>{}", newTableName);
		
		if (StringUtils.isBlank(newTableName)) {
			throw new RuntimeException("Table name is required");
		}
		
		SqlDataSource stagingDataSource = getStagingDatasource();
		String dialect = stagingDataSource.getDialectType();
		logger.debug("dialect=>{}", dialect);
		
		DataSource dataSource = null;
		Connection conn = null;
		
		try {
			dataSource = userDataSourceManager.getDataSource(stagingDataSource);
			conn = dataSource.getConnection();
		} 
		catch (OrbitConnectionPoolCreationException | SQLException e1) {
			throw new RuntimeException("Error when getting connection from staging datasource=>" + stagingDataSource.getDefaultLocaleName());
		}
		
		// try-with-resources closes the statement before the finally block closes the connection.
		try(Statement stmt = conn.createStatement()) {
			String renameCommand="ALTER TABLE "+stmt.enquoteIdentifier(oldTableName, false)+" RENAME TO "+stmt.enquoteIdentifier(newTableName, false);
			if("MSSQL".equals(dialect)) {
				renameCommand="EXEC sp_rename "+stmt.enquoteLiteral(oldTableName)+", "+stmt.enquoteLiteral(newTableName);
			}
			
			logger.debug("rename command=>{}",renameCommand);
			
			stmt.executeUpdate(renameCommand);
			logger.debug("Table renamed from {} to {}", oldTableName, newTableName);
		}
		catch(Exception e) {
			logger.error("Error when renaming table",e);
			throw new RuntimeException("Invalid table name=>"+newTableName);
		}
		finally {
			DbUtils.closeQuietly(conn);
		}
    }

	/**
	 * Borrows a connection only to reach the driver's enquoteIdentifier, so the quoting follows
	 * the staging database's driver. The statement closes at once, and the template releases the
	 * connection after the callback returns.
	 */
	private String quoteIdentifier(JdbcTemplate jdbcTemplate, String name) {
		return jdbcTemplate.execute((ConnectionCallback<String>) con -> {
			try (Statement st = con.createStatement()) {
				return st.enquoteIdentifier(name, false);
			}
		});
	}
}
