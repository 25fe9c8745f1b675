/*
 * Copies the metadata schema's data from one database to another database or to an H2 database
 * file, with the copy type in the context choosing the source and the target. Each path opens a
 * source and a target ConnectionDetail in try-with-resources, runs the private copy, which calls
 * the subclass hooks copyOrbTables and then copyQuartzTables, and then runs the optional
 * sanitizing updates on the target while it is still open. ConnectionDetail wraps a connection
 * together with the batch settings picked for its dialect. Subclasses use copyTable to move one
 * table row by row. File dumps can be zipped with H2's Backup tool, after which the raw database
 * file is deleted.
 */
package com.mivirel.reporting.schemabuilder.copy;

import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.h2.tools.Backup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Abstract Class for Copying metadata
 * 
 * **/

@Service
public abstract class MetaDataSchemaCopyService {

	/**
	 * Dialect keys matched in buildConnectionDetail against an upper-cased product name or a
	 * manager-supplied dialect type; MSSQL and MSSQL_SQL_SQERVER both select the same settings.
	 */
	protected static final String POSTGRESQL = "POSTGRESQL";
	protected static final String ORACLE = "ORACLE";
	protected static final String MSSQL = "MSSQL";
	protected static final String MSSQL_SQL_SQERVER = "MICROSOFT SQL SERVER";
	protected static final String MYSQL = "MYSQL";
	protected static final String DB2 = "DB2";
	protected static final String H2 = "H2";

	private final Logger log = LoggerFactory.getLogger(MetaDataSchemaCopyService.class);

	/**
	 * The application's own data source, used as the copy source for COPY_TO_FILE and
	 * COPY_TO_DATASOURCE.
	 */
	@Autowired
	private DataSource datasource;

	/**
	 * Turns data source keys into pooled connections and dialect types for the other copy modes.
	 */
	@Autowired
	private UserDataSourceManager userDataSourceManager;

	/**
	 * Copy info from one data source to another data source or file
	 * 
	 * @param context
	 * 
	 * @return path of created file if needed.
	 * 
	 * @throws SQLException
	 * @throws DataSourceConnectionFailedException
	 * @throws CopyNotSupportedOnDatasourceException
	 * @throws IOException
	 * 
	 */
	public String copy(MetaDataSchemaCopyContext context)
			throws SQLException, DataSourceConnectionFailedException, IOException, ClassNotFoundException, CopyNotSupportedOnDatasourceException {
		MetaDataSchemaCopyType metaDataSchemaCopyType = context.getMetaDataSchemaCopyType();
		switch (metaDataSchemaCopyType) {
		// The only mode that returns a value: the path of the .mv.db file, or of the zip when
		// zipping is requested.
		case COPY_TO_FILE:
			return getDumpFile(context);

		case COPY_TO_DATASOURCE:
			dumpToDataSource(context);
			break;

		case COPY_FROM_FILE_TO_DATASOURCE:
			dumpFromFileToDataSource(context);
			break;

		case COPY_FROM_DATASOURCE_TO_DATASOURCE:
			dumpFromDataSourceToDataSource(context);
			break;

		}
		// The three modes that write into a data source produce no file, so they return null.
		return null;
	}

	private String getDumpFile(MetaDataSchemaCopyContext context)
			throws ClassNotFoundException, IOException, SQLException, CopyNotSupportedOnDatasourceException {
		// Starts as null so that the finally block skips deletion when dumpToFile throws before a
		// path exists.
		String filePath = null;
		try {
			filePath = dumpToFile(context);
			if (!context.isZipped()) {
				return filePath;
			} else {
				// getZipFile rebuilds its paths from the context instead of using filePath; both
				// use the same filePath and fileName.
				return getZipFile(context);
			}
		} finally {
			// the database file is only an intermediate artifact when it gets zipped
			if (context.isZipped() && !StringUtils.isEmpty(filePath)) {
				try {
					log.debug("Deleting file: {}", filePath);
					Files.delete(Paths.get(filePath));
				} catch (Exception e) {
					log.debug("Clean up failed => {}", e.getMessage());
				}
			}
		}
	}

	private String dumpToFile(MetaDataSchemaCopyContext context)
			throws ClassNotFoundException, IOException, SQLException, CopyNotSupportedOnDatasourceException {
		String filePath = context.getFilePath();
		String fileName = context.getFileName();
		log.debug("Started dumpToFile method...");
		// H2 stores a file database as name plus ".mv.db", e.g. "/tmp/" and "meta" give
		// "/tmp/meta.mv.db"; filePath is joined directly, so it needs its trailing separator.
		String dbFilePath = filePath + fileName + ".mv.db";
		// Resources close in reverse order, target first; sanitizing must happen inside the block
		// while the target connection is still open.
		try (ConnectionDetail fromConnection = getConnectionDetail(datasource.getConnection());
				ConnectionDetail toConnection = getConnectionDetail(
						getH2Connection(filePath, fileName, context.getUserName(), context.getPassword()));) {
			// Calls the private three-argument copy, not the public entry point.
			copy(fromConnection, toConnection, context.isApplyConstraints());
			if (context.isSanitized()) {
				sanitizeDB(toConnection);
			}
		}
		return dbFilePath;
	}

	private void dumpToDataSource(MetaDataSchemaCopyContext context)
			throws SQLException, DataSourceConnectionFailedException, IOException, CopyNotSupportedOnDatasourceException {
		log.debug("Started dumpToDataSource method...");
		try (ConnectionDetail fromConnection = getConnectionDetail(datasource.getConnection());
				ConnectionDetail toConnection = getConnectionDetail(context.getToDatasourceKey());) {
			copy(fromConnection, toConnection, context.isApplyConstraints());
			if (context.isSanitized()) {
				sanitizeDB(toConnection);
			}
		}
	}

	private void dumpFromDataSourceToDataSource(MetaDataSchemaCopyContext context)
			throws SQLException, DataSourceConnectionFailedException, IOException, CopyNotSupportedOnDatasourceException {
		log.debug("Started dumpToDataSource method...");
		try (ConnectionDetail fromConnection = getConnectionDetail(context.getFromDatasourceKey());
				ConnectionDetail toConnection = getConnectionDetail(context.getToDatasourceKey());) {
			copy(fromConnection, toConnection, context.isApplyConstraints());
			if (context.isSanitized()) {
				sanitizeDB(toConnection);
			}
		}
	}

	private void dumpFromFileToDataSource(MetaDataSchemaCopyContext context) throws SQLException,
			DataSourceConnectionFailedException, IOException, ClassNotFoundException, CopyNotSupportedOnDatasourceException {
		log.debug("Started dumpFromFileToDataSource method...");
		// The H2 file is the source here and the keyed data source is the target.
		try (ConnectionDetail fromConnection = getConnectionDetail(getH2Connection(context.getFilePath(),
				context.getFileName(), context.getUserName(), context.getPassword()));
				ConnectionDetail toConnection = getConnectionDetail(context.getToDatasourceKey());) {
			copy(fromConnection, toConnection, context.isApplyConstraints());
			if (context.isSanitized()) {
				sanitizeDB(toConnection);
			}
		}
	}

	/**
	 * Formats an ISO-8601 duration for logs: PT1M5.2S loses "PT" to give 1M5.2S, the regex adds a
	 * space after each digit-and-unit pair that is not at the end, giving "1M 5.2S", and
	 * lower-casing gives "1m 5.2s".
	 */
	private String getDuration(Instant start, Instant finish) {
		return Duration.between(start, finish).toString().substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ")
				.toLowerCase();
	}

	private ConnectionDetail getConnectionDetail(Connection connection)
			throws SQLException, CopyNotSupportedOnDatasourceException {
		try {
			// Product names are upper-cased to match the constants, e.g. "PostgreSQL" becomes
			// "POSTGRESQL".
			String dialectType = connection.getMetaData().getDatabaseProductName().toUpperCase();
			return buildConnectionDetail(connection, dialectType);
		} catch (Exception e) {
			// Closes the connection so an unsupported dialect or a metadata failure does not leak
			// it; the precise rethrow keeps the declared exception types.
			closeAfterFailure(connection, e);
			throw e;
		}
	}

	private void closeAfterFailure(Connection connection, Exception cause) {
		try {
			connection.close();
		} catch (SQLException e) {
			// Keeps the original failure as the primary exception and records the close failure on
			// it.
			cause.addSuppressed(e);
		}
	}

	private ConnectionDetail getConnectionDetail(String dataSourceKey)
			throws DataSourceConnectionFailedException, CopyNotSupportedOnDatasourceException {
		// Acquired before the try, so if this call throws there is no connection to close.
		Connection connection = userDataSourceManager.getPooledConnection(dataSourceKey);
		try {
			String dialectType = userDataSourceManager.getDialectType(dataSourceKey);
			return buildConnectionDetail(connection, dialectType);
		} catch (Exception e) {
			closeAfterFailure(connection, e);
			throw e;
		}
	}

	/**
	 * All supported dialects use a batch size of 1500; only MYSQL is set to insert row by row. An
	 * unknown dialect throws, and both callers then close the connection.
	 */
	private ConnectionDetail buildConnectionDetail(Connection pooledConnection, String dialectType)
			throws CopyNotSupportedOnDatasourceException {
		log.info("Building ConnectionDetail object dialect :{}", dialectType);
		ConnectionDetail connectionDetails = new ConnectionDetail(pooledConnection, dialectType);
		switch (dialectType) {
		case H2:
			connectionDetails.setBatchable(true);
			connectionDetails.setMaxBatchSize(1500);
			connectionDetails.setScriptsDir("h2");
			break;
		case DB2:
			connectionDetails.setBatchable(true);
			connectionDetails.setMaxBatchSize(1500);
			connectionDetails.setScriptsDir("db2");
			break;
		case MYSQL:
			connectionDetails.setBatchable(false);
			connectionDetails.setMaxBatchSize(1500);
			connectionDetails.setScriptsDir("mysql");
			break;
		case MSSQL:
		case MSSQL_SQL_SQERVER:
			connectionDetails.setBatchable(true);
			connectionDetails.setMaxBatchSize(1500);
			connectionDetails.setScriptsDir("mssql");
			break;
		case ORACLE:
			connectionDetails.setBatchable(true);
			connectionDetails.setMaxBatchSize(1500);
			connectionDetails.setScriptsDir("oracle");
			break;
		case POSTGRESQL:
			connectionDetails.setBatchable(true);
			connectionDetails.setMaxBatchSize(1500);
			connectionDetails.setScriptsDir("pgsql");
			break;
		default:
			throw new CopyNotSupportedOnDatasourceException("Datasource " + dialectType + " not Supported...");
		}
		log.debug("connectionDetails object : {}", connectionDetails);
		return connectionDetails;
	}

	/**
	 * Orb tables are always copied before the quartz tables; the elapsed time is only logged when
	 * both succeed.
	 */
	private void copy(ConnectionDetail fromConnection, ConnectionDetail toConnection, boolean applyConstraints)
			throws IOException, SQLException {
		log.info("Started Exporting Data...");
		Instant start = Instant.now();
		copyOrbTables(fromConnection, toConnection, applyConstraints);
		copyQuartzTables(fromConnection, toConnection, applyConstraints);
		Instant finish = Instant.now();
		log.info("Exporting completed, Total time taken to export : {}", getDuration(start, finish));
	}

	/**
	 * Abstract method for copying orb tables
	 * 
	 * @throws IOException
	 * @throws SQLException
	 */
	protected abstract void copyOrbTables(ConnectionDetail fromConnection, ConnectionDetail toConnection,
			boolean applyConstraints) throws IOException, SQLException;

	/**
	 * Abstract method for copying quartz tables
	 * 
	 * @throws IOException
	 * @throws SQLException
	 */

	protected abstract void copyQuartzTables(ConnectionDetail fromConnection, ConnectionDetail toConnection,
			boolean applyConstraints) throws IOException, SQLException;

	/**
	 * Copy table/resultSet from one data source to another data source 
	 * 
	 * 
	 * @throws SQLException
	 * @throws IOException
	 */
	@SuppressWarnings("resource")
	protected void copyTable(String tableName, ConnectionDetail fromConnection, ConnectionDetail toConnection)
			throws SQLException, IOException {
		log.info("copying {}..", tableName);
		// Reads every column of the source table; the column order of its metadata fixes the
		// column order of the insert.
		try (PreparedStatement fromStatement = fromConnection.getConnection()
				.prepareStatement("select * from " + tableName); 
				ResultSet resultSet = fromStatement.executeQuery();) {
			// Maps each 1-based column index to its java.sql.Types code, which is used later when
			// binding nulls.
			HashMap<Integer, Integer> columnDataTypes = new HashMap<Integer, Integer>();
			ResultSetMetaData meta = resultSet.getMetaData();
			StringBuilder columnNames = new StringBuilder();
			StringBuilder bindVariables = new StringBuilder();
			log.trace("Columns found for table : {}.", meta.getColumnCount());
			// For columns ID and NAME this builds "ID, NAME" and "?, ?".
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				if (i > 1) {
					columnNames.append(", ");
					bindVariables.append(", ");
				}
				columnDataTypes.put(i, meta.getColumnType(i));
				columnNames.append(meta.getColumnName(i));
				bindVariables.append('?');
			}
			// The target table must exist with the same table and column names as the source.
			String sql = "INSERT INTO " + tableName + " (" + columnNames + ") VALUES (" + bindVariables + ")";
			log.debug("Prepared insert sql => {}", sql);
			int maxBatchSize = toConnection.getMaxBatchSize();
			log.debug("Max Batch size : {}", maxBatchSize);
			boolean isBatchEnabled = toConnection.isBatchable();
			if (isBatchEnabled) {
				log.debug("Target database supports batch processing, Inserting records in batches...");
			} else {
				log.info(
						"Target database dosenot support batch processing, Inserting records individually(Long Running Process)...");
			}
			try (PreparedStatement toStatement = toConnection.getConnection().prepareStatement(sql)) {
				Object object = null;
				long rowCount = 0;
				int i;
				// Counts down from maxBatchSize and executes the batch when it reaches zero; with
				// 1500 and 3200 rows, batches run at rows 1500 and 3000, and the remaining 200 are
				// flushed after the loop.
				int batchCount = maxBatchSize;
				while (resultSet.next()) {
					log.trace("Inserting {} row.", rowCount);
					for (i = 1; i <= meta.getColumnCount(); i++) {
						object = resultSet.getObject(i);
						// Driver-specific values become standard JDBC ones that the target driver
						// can bind; an H2 blob is read fully into memory and copied into a blob
						// created on the target connection.
						if (object instanceof oracle.sql.TIMESTAMP) {
							log.trace("Found oracle.sql.TIMESTAMP converting it to java.sql.TIMESTAMP");
							object = ((oracle.sql.TIMESTAMP) object).timestampValue();
						} else if (object instanceof org.h2.jdbc.JdbcBlob) {
							log.trace("Found org.h2.jdbc.JdbcBlob converting it to java.sql.Blob");
							byte[] binaryStream = IOUtils.toByteArray(((org.h2.jdbc.JdbcBlob) object).getBinaryStream());
							Blob blob = toConnection.getConnection().createBlob();
							blob.setBytes(1, binaryStream);
							object = blob;
						}
						if (null != object) {
							log.trace("Inserting object : {}", object.getClass());
							toStatement.setObject(i, object);
						} else if (null == object && columnDataTypes.get(i) == Types.BOOLEAN) {
							toStatement.setBoolean(i, false);
						} else {
							// Other nulls are bound with the source column's type code.
							toStatement.setNull(i, columnDataTypes.get(i));
						}
					}
					rowCount++;
					if (isBatchEnabled) {
						toStatement.addBatch();
						if (--batchCount == 0) {
							log.debug("Ececuting batch at {}", rowCount);
							toStatement.executeBatch();
							batchCount = maxBatchSize;
						}
					} else {
						toStatement.executeUpdate();
					}
				}

				// Flushes the last partial batch, which may be empty when the row count is an
				// exact multiple of the batch size or the table has no rows.
				if (isBatchEnabled) {
					toStatement.executeBatch();
					log.info("Batch Execution completed for {} table, records : {}", tableName, rowCount);
				} else {
					log.info("Inserting {} completed, records :{}", tableName, rowCount);
				}
			}
		}
		log.debug("copying {} completed...", tableName);
	}

	/**
	 * For path "/tmp/" and fileName "meta" the URL is
	 * "jdbc:h2:/tmp/meta;NON_KEYWORDS=VALUE;MODE=LEGACY"; Class.forName loads the H2 driver before
	 * DriverManager looks it up.
	 */
	protected Connection getH2Connection(String path, String fileName, String userName, String toPassword)
			throws ClassNotFoundException, SQLException {
		log.debug("Preparing h2db connection...");
		log.trace("In getToConnection, path :{}, fileName :{}, userName :{}", path, fileName, userName);
		final String toDriver = "org.h2.Driver";
		// Under H2's default settings, connecting to a file that does not exist creates a new
		// empty database.
		// The options of orb_meta_db_url, so the dump takes the metadata schema (columns named value).
		final String toJdbcUrl = "jdbc:h2:" + path + fileName + ";NON_KEYWORDS=VALUE;MODE=LEGACY";
		final String toUsername = userName;
		Class.forName(toDriver);
		return DriverManager.getConnection(toJdbcUrl, toUsername, toPassword);
	}

	protected void sanitizeDB(ConnectionDetail toConnection) throws SQLException {
		// Does nothing when the target connection is null or already closed.
		if (toConnection.getConnection() != null && !toConnection.getConnection().isClosed()) {
			log.info("Data sanitization stated...");
			// The updates run in list order on the target connection and assume the metadata
			// schema's orb tables exist there.
			List<String> sanitizingScripts = new ArrayList<String>();
			sanitizingScripts.add("update orb_tenant set email = 'a@b.com'");
			sanitizingScripts.add("update orb_user set email = 'a@b.com'");
			sanitizingScripts.add("update orb_user set password = 'dummy_password'");
			sanitizingScripts.add(
					"update orb_user set password = '$2a$10$RNnEUKEoXqYh7xFB5dCwEeKLdItWd5YoO.JhDquHlFMAoctx8D2BG'");
			sanitizingScripts.add(
					"update orb_sql_datasource set db_server_name = 'localhost' where db_server_name is not null");
			sanitizingScripts.add("update orb_sql_datasource set db_host = 'localhost' where db_host is not null");
			sanitizingScripts.add("update orb_sql_datasource set db_password = 'dummy_password'");
			sanitizingScripts.add("update orb_delivery_option set server_name = 'localhost'");
			runScripts(toConnection, sanitizingScripts);
			log.info("Data sanitization completed...");
		}
	}

	/**
	 * Called only after dumpToFile has closed its connections; Backup zips the files in filePath
	 * whose names start with fileName, e.g. "/tmp/" and "meta" give "/tmp/meta.zip".
	 */
	protected String getZipFile(MetaDataSchemaCopyContext context) throws SQLException {
		String dbFilepath = context.getFilePath() + context.getFileName();
		String zipFilePath = dbFilepath + ".zip";
		log.info("Started ziping file: {}", dbFilepath);
		Backup.execute(zipFilePath, context.getFilePath(), context.getFileName(), false);
		log.debug("Generated zip file: {}", zipFilePath);
		return zipFilePath;
	}

	/**
	 * Runs the statements one after another; the first failure stops the rest.
	 */
	protected void runScripts(ConnectionDetail toConnection, List<String> createStatements) throws SQLException {
		log.debug("In runScripts method, updating database...");
		for (String statement : createStatements) {
			log.trace("In runScripts, Running script => {}", statement);
			executeUpdate(toConnection, statement);
		}
	}

	/**
	 * Each statement gets its own Statement, which is closed right after execution.
	 */
	protected void executeUpdate(ConnectionDetail connectionDetail, String sql) throws SQLException {
		try (Statement stmt = connectionDetail.getConnection().createStatement();) {
			log.trace("In executeUpdate, Running script => {}", sql);
			stmt.executeUpdate(sql);
		}
	}

	/**
	 * Owns its connection: close() closes it, so try-with-resources in the copy paths releases the
	 * connection. isBatchable is false and maxBatchSize is 1500 until buildConnectionDetail sets
	 * them.
	 */
	class ConnectionDetail implements AutoCloseable {
		private Connection connection;
		private String dialect;
		private int maxBatchSize = 1500;
		private boolean isBatchable;
		private String scriptsDir;

		public ConnectionDetail(Connection connection, String dialect) {
			this.connection = connection;
			this.dialect = dialect;
		}

		public Connection getConnection() {
			return connection;
		}

		public int getMaxBatchSize() {
			return maxBatchSize;
		}

		public void setMaxBatchSize(int maxBatchSize) {
			this.maxBatchSize = maxBatchSize;
		}

		public boolean isBatchable() {
			return isBatchable;
		}

		public void setBatchable(boolean isBatchable) {
			this.isBatchable = isBatchable;
		}

		public String getDialect() {
			return dialect;
		}

		public String getScriptsDir() {
			return scriptsDir;
		}

		public void setScriptsDir(String scriptsDir) {
			this.scriptsDir = scriptsDir;
		}

		@Override
		public void close() throws SQLException {
			this.connection.close();
		}

		@Override
		public String toString() {
			// Leaves out the connection, so the debug log in buildConnectionDetail prints only the
			// settings.
			return "ConnectionDetail [dialect=" + dialect + ", maxBatchSize=" + maxBatchSize + ", isBatchable="
					+ isBatchable + ", scriptsDir=" + scriptsDir + "]";
		}
	}

}
