package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.IPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.resource.ResourceException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.teiid.adminapi.Model;
import org.teiid.adminapi.impl.ModelMetaData;
import org.teiid.cache.Cache;
import org.teiid.cache.CacheFactory;
import org.teiid.core.util.LRUCache;
import org.teiid.deployers.VirtualDatabaseException;
import org.teiid.dqp.internal.datamgr.ConnectorManagerRepository.ConnectorManagerException;
import org.teiid.resource.adapter.ws.WSManagedConnectionFactory;
import org.teiid.runtime.EmbeddedConfiguration;
import org.teiid.runtime.EmbeddedServer;
import org.teiid.translator.TranslatorException;
import org.teiid.translator.jdbc.JDBCExecutionFactory;
import org.teiid.translator.jdbc.db2.DB2ExecutionFactory;
import org.teiid.translator.jdbc.h2.H2ExecutionFactory;
import org.teiid.translator.jdbc.hana.HanaExecutionFactory;
import org.teiid.translator.jdbc.ingres.IngresExecutionFactory;
import org.teiid.translator.jdbc.mysql.MySQL5ExecutionFactory;
import org.teiid.translator.jdbc.oracle.OracleExecutionFactory;
import org.teiid.translator.jdbc.postgresql.PostgreSQLExecutionFactory;
import org.teiid.translator.jdbc.redshift.RedshiftExecutionFactory;
import org.teiid.translator.jdbc.sqlserver.SQLServerExecutionFactory;
import org.teiid.translator.jdbc.sybase.SybaseExecutionFactory;
import org.teiid.translator.jdbc.teradata.TeradataExecutionFactory;
import org.teiid.translator.ws.WSExecutionFactory;

/**
 * The one embedded Teiid server of the node. Queries over several data sources or over web
 * services run on it: a logical model is deployed as a VDB named by its object key, with one
 * source model per logical table, named by the logical table's object key (the name that the
 * generated web service calls "EXEC &lt;key&gt;.invokeHttp" and native queries
 * "call &lt;key&gt;.native" use). Web service tables go through the ws translator, the others through
 * the JDBC translator of their data source's dialect on the data source's connection pool.
 */
@Component
public class OrbitTeiidEmbeddedServer {

	private static final Logger LOGGER = LoggerFactory.getLogger(OrbitTeiidEmbeddedServer.class);

	private static final String WS_TRANSLATOR = "translator-ws";
	private static final String WS_CONNECTION_FACTORY = "java:/OrbitWebService";
	private static final String JDBC_TRANSLATOR_PREFIX = "orbit-jdbc-";

	@Autowired
	private UserDataSourceManager userDataSourceManager;

	private EmbeddedServer server;
	private final Set<String> jdbcTranslators = new HashSet<>();
	private final Set<String> deployedVdbs = new HashSet<>();

	/**
	 * @return the running server, started on first use
	 */
	public synchronized EmbeddedServer getServer() {
		if (server == null) {
			try {
				server = startServer();
			} catch (TranslatorException | ResourceException e) {
				throw new IllegalStateException("Embedded Teiid server could not be started", e);
			}
		}
		return server;
	}

	private EmbeddedServer startServer() throws TranslatorException, ResourceException {
		LOGGER.info("Starting embedded Teiid server");
		EmbeddedServer embeddedServer = new EmbeddedServer();
		WSExecutionFactory wsExecutionFactory = new WSExecutionFactory();
		wsExecutionFactory.start();
		embeddedServer.addTranslator(WS_TRANSLATOR, wsExecutionFactory);
		embeddedServer.addConnectionFactory(WS_CONNECTION_FACTORY, new WSManagedConnectionFactory().createConnectionFactory());

		EmbeddedConfiguration config = new EmbeddedConfiguration();
		// Teiid's own Infinispan cache factory is built for Infinispan 9, not the one on the classpath
		config.setCacheFactory(new LocalCacheFactory());
		embeddedServer.start(config);
		return embeddedServer;
	}

	/**
	 * A connection to a deployed VDB; the caller closes it.
	 */
	public Connection getConnection(String vdbName) throws SQLException {
		return getServer().getDriver().connect("jdbc:teiid:" + vdbName, null);
	}

	/**
	 * Deploys the logical model as the VDB named by its object key. A model that is already deployed
	 * is kept unless reDeploy is set.
	 */
	public synchronized void deployLogicalModel(LogicalModel logicalModel, boolean reDeploy)
			throws TranslatorException, VirtualDatabaseException, ConnectorManagerException,
			OrbitConnectionPoolCreationException {
		EmbeddedServer embeddedServer = getServer();
		String vdbName = logicalModel.getObjectKey();
		if (deployedVdbs.contains(vdbName)) {
			if (!reDeploy) {
				return;
			}
			unDeployLogicalModel(logicalModel);
		}

		List<ModelMetaData> models = new ArrayList<>();
		for (LogicalTable logicalTable : logicalModel.getLogicalTables()) {
			String modelName = logicalTable.getObjectKey();
			IPhysicalTable physicalTable = logicalTable.getPhysicalTable();
			SqlPhysicalModel physicalModel = (SqlPhysicalModel) physicalTable.getPhysicalModel();
			ModelMetaData model = new ModelMetaData();
			model.setName(modelName);
			models.add(model);

			if (physicalModel.getProperty("WEBSERVICE") != null) {
				model.addSourceMapping(modelName, WS_TRANSLATOR, WS_CONNECTION_FACTORY);
				model.addProperty("importer.importWSDL", "false");
				String soapProcedure = (String) physicalTable.getProperty("SOAP_PROCEDURE");
				if (StringUtils.isNotBlank(soapProcedure)) {
					// the procedure calls "invoke" unqualified; it is the invoke of this table's model
					ModelMetaData procedureModel = new ModelMetaData();
					procedureModel.setName("SOAP_" + modelName);
					procedureModel.setModelType(Model.Type.VIRTUAL);
					procedureModel.addSourceMetadata("DDL", soapProcedure.replace("EXEC invoke", "EXEC " + modelName + ".invoke"));
					models.add(procedureModel);
				}
			} else {
				SqlDataSource dataSource = physicalModel.getDatasource();
				String connectionFactory = "java:/" + dataSource.getObjectKey();
				embeddedServer.addConnectionFactory(connectionFactory, userDataSourceManager.getDataSource(dataSource));
				model.addSourceMapping(modelName, getJdbcTranslator(dataSource.getDialectType()), connectionFactory);
				model.addProperty("importer.useFullSchemaName", "true");
				model.addProperty("importer.importKeys", "false");
				model.addProperty("importer.importIndexes", "false");
				model.addProperty("importer.importProcedures", "false");
				String targetTable = (String) physicalTable.getProperty("stt");
				if (physicalTable.getProperty("sttt") == TargetTableType.TABLE && StringUtils.isNotBlank(targetTable)) {
					// import only the table of this logical table
					String table = StringUtils.remove(targetTable, '"');
					int dot = table.lastIndexOf('.');
					if (dot > 0) {
						model.addProperty("importer.schemaPattern", table.substring(0, dot));
					}
					model.addProperty("importer.tableNamePattern", table.substring(dot + 1));
				}
			}
		}
		LOGGER.debug("Deploying logical model {} with {} Teiid models", vdbName, models.size());
		embeddedServer.deployVDB(vdbName, models.toArray(new ModelMetaData[0]));
		deployedVdbs.add(vdbName);
	}

	public synchronized void unDeployLogicalModel(LogicalModel logicalModel) {
		String vdbName = logicalModel.getObjectKey();
		if (deployedVdbs.remove(vdbName)) {
			LOGGER.debug("Undeploying logical model {}", vdbName);
			getServer().undeployVDB(vdbName);
		}
	}

	/**
	 * Registers (once) the JDBC translator for the dialect, with the native query procedure on.
	 */
	private String getJdbcTranslator(String dialectType) throws TranslatorException {
		String dialect = StringUtils.defaultIfBlank(dialectType, "ANSI").toUpperCase();
		String name = JDBC_TRANSLATOR_PREFIX + dialect;
		if (jdbcTranslators.add(name)) {
			JDBCExecutionFactory executionFactory = createJdbcExecutionFactory(dialect);
			executionFactory.setSupportsDirectQueryProcedure(true);
			executionFactory.start();
			server.addTranslator(name, executionFactory);
		}
		return name;
	}

	private static JDBCExecutionFactory createJdbcExecutionFactory(String dialect) {
		switch (dialect) {
		case "ORACLE":
			return new OracleExecutionFactory();
		case "MSSQL":
		case "MSSQLNATIVE":
			return new SQLServerExecutionFactory();
		case "POSTGRESQL":
			return new PostgreSQLExecutionFactory();
		case "REDSHIFT":
			return new RedshiftExecutionFactory();
		case "MYSQL":
		case "MARIA":
			return new MySQL5ExecutionFactory();
		case "H2":
			return new H2ExecutionFactory();
		case "DB2":
		case "AS400":
			return new DB2ExecutionFactory();
		case "TERADATA":
			return new TeradataExecutionFactory();
		case "SYBASE":
			return new SybaseExecutionFactory();
		case "INGRES":
			return new IngresExecutionFactory();
		case "HANA":
			return new HanaExecutionFactory();
		default:
			return new JDBCExecutionFactory();
		}
	}

	@PreDestroy
	public synchronized void stop() {
		if (server != null) {
			server.stop();
			server = null;
			deployedVdbs.clear();
			jdbcTranslators.clear();
		}
	}

	/**
	 * In-memory result set and prepared plan caches of the server: at most 1000 entries each
	 * (least recently used dropped first), an entry living for its given time or 5 minutes.
	 */
	private static final class LocalCacheFactory implements CacheFactory {

		@Override
		public <K, V> Cache<K, V> get(String name) {
			return new LocalCache<>(name);
		}

		@Override
		public void destroy() {
			// the caches are plain maps
		}
	}

	private static final class LocalCache<K, V> implements Cache<K, V> {

		private static final long DEFAULT_LIFESPAN = TimeUnit.MINUTES.toMillis(5);

		private final String name;
		private final Map<K, V> values = new LRUCache<>(1000);
		private final Map<K, Long> expiries = new HashMap<>();

		LocalCache(String name) {
			this.name = name;
		}

		@Override
		public synchronized V get(K key) {
			Long expiry = expiries.get(key);
			if (expiry != null && expiry < System.currentTimeMillis()) {
				remove(key);
				return null;
			}
			return values.get(key);
		}

		@Override
		public synchronized V put(K key, V value, Long ttl) {
			expiries.keySet().retainAll(values.keySet());
			expiries.put(key, System.currentTimeMillis() + (ttl != null ? ttl : DEFAULT_LIFESPAN));
			return values.put(key, value);
		}

		@Override
		public synchronized V remove(K key) {
			expiries.remove(key);
			return values.remove(key);
		}

		@Override
		public synchronized int size() {
			return values.size();
		}

		@Override
		public synchronized void clear() {
			values.clear();
			expiries.clear();
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public synchronized Set<K> keySet() {
			return Collections.unmodifiableSet(new HashSet<>(values.keySet()));
		}

		@Override
		public boolean isTransactional() {
			return false;
		}
	}
}
