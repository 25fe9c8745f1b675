/*
 * Keeps one pooled DataSource per data-source object key, built from SqlDataSource records as a
 * HikariCP pool or looked up through JNDI, and reuses it until the record's version changes. Three
 * synchronized maps keyed by object key hold the pool, the version it was built from, and its
 * dialect; addToCache fills all three and removeFromCache clears all three. Lookups by name ask
 * the repository for the current version first, so a mismatch closes and evicts the cached pool
 * before a new one is built. Connection tests use a throwaway single-connection pool that is
 * closed afterwards, audit events are registered when pools open, close or are fetched, and JMX
 * proxies report pool connection counts.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;
import com.mivirel.reporting.event.EventRegister;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.AuditEvent;
import com.mivirel.reporting.event.audit.build.AuditEventBuilder;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.DataSourceShutdownException;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Singleton scope means every caller shares the same three caches and the same object monitor used
 * by the synchronized methods.
 */
@Component
@Scope(value = "singleton")
public class UserDataSourceManager {

	final private Logger logger = LoggerFactory.getLogger(UserDataSourceManager.class);
	/**
	 * Used as the connection init SQL for REDSHIFT dialect pools only when no
	 * orbit-connection-init-query attribute is given.
	 */
	private static final String REDSHIFT_SET_DESCRIBE_FIELD_NAME_IN_UPPERCASE_TO_ON = "set describe_field_name_in_uppercase to on";

	/**
	 * Connection pool cache
	 * key - datasource identifier
	 * value - pooled data source
	 */
	private Context context;
	/**
	 * Pool per object key; the version and dialect maps use the same keys, and isAvailableInCache
	 * requires the key in both this map and the version map.
	 */
	private Map<String, DataSource> datasourceCache;
	/**
	 * Version of the SqlDataSource the cached pool was built from, compared against the current
	 * version to detect stale pools.
	 */
	private Map<String, Integer> datasourceVersionCache;
	/**
	 * Dialect of each cached pool, read by getDialectType; only pools built and cached here get an
	 * entry.
	 */
	private Map<String, String> dialectMap;

	@Autowired
	private SqlDataSourceRepository sqlDataSourceRepository;

	/**
	 * Name of the application's own metadata pool, used as the JMX pool name in
	 * getMetaPoolDetails.
	 */
	@Value("${spring.datasource.hikari.pool-name}")
	private String poolName;

	/**
	 * Parsed by getMetaDataPlatform into the dialect label shown for the metadata pool.
	 */
	@Value("${spring.jpa.database-platform}")
	private String metadataPlatform;

	@Autowired
	protected EventRegister<AuditEvent> auditEventRegister;

	public UserDataSourceManager() {
	}
	@PostConstruct
	public void initialize() {
		try {
			// The context is only used for JNDI lookups in createPooledDataSource.
			context = new InitialContext();
		} catch (NamingException e) {
		}
		// Each single get, put or remove is synchronized on the map; multi-step check-then-act
		// sequences rely on the synchronized methods instead.
		datasourceCache = Collections.synchronizedMap(new HashMap<String, DataSource>());
		datasourceVersionCache = Collections.synchronizedMap(new HashMap<String, Integer>());
		dialectMap = Collections.synchronizedMap(new HashMap<String, String>());
		logger.info("New UserDataSourceManager is created.");
		logger.debug("datasource manager is initialized");
	}

	/**
	 * Resolves the pool through getDataSource(SqlDataSource), which reuses or builds it, and wraps
	 * any failure, including pool creation errors, with the record's default locale name appended.
	 * A null argument gives an unchecked IllegalStateException rather than the declared exception.
	 */
	public Connection getPooledConnection(SqlDataSource sqlDataSource)
			throws DataSourceConnectionFailedException {
		if (sqlDataSource != null) {
			try {
				return getDataSource(sqlDataSource).getConnection();
			} catch (Exception e) {
				throw new DataSourceConnectionFailedException(e.getLocalizedMessage() + " ("
						+ sqlDataSource.getDefaultLocaleName() + ")", e);
			}
		}
		else
			throw new IllegalStateException("Datasource is null!");
	}

	/**
	 * The cache check asks the repository for the current version; on a hit the cached pool is
	 * returned (which registers a GET_CONNECTION audit event), on a miss the full record is loaded
	 * and a pool built. A stale pool has already been closed and evicted by the check, and an
	 * unknown key fails with "Invalid datasourceName(key)".
	 */
	public DataSource getDataSource(String dataSourceName)
			throws DataSourceConnectionFailedException {
		if(!isAvailableInCache(dataSourceName)) {
			SqlDataSource sqlDataSource = sqlDataSourceRepository.findByObjectKey(dataSourceName);
			if (sqlDataSource == null) {
				throw new DataSourceConnectionFailedException("Invalid datasourceName(" + dataSourceName + ")");
			}
			try {
				return getDataSource(sqlDataSource);
			} catch (Exception e) {
				throw new DataSourceConnectionFailedException(e.getLocalizedMessage() + " ("
						+ dataSourceName + ")", e);
			}
		} else {
			try {
				return getFromCache(dataSourceName);
			} catch (Exception e) {
				throw new DataSourceConnectionFailedException(e.getLocalizedMessage() + " ("
						+ dataSourceName + ")", e);
			}
		}
	}

	/**
	 * Same resolution as getDataSource(String) but returns an open connection; on the cached path
	 * only SQLException is wrapped, other runtime errors propagate unchanged.
	 */
	public Connection getPooledConnection(String dataSourceName)
			throws DataSourceConnectionFailedException {
		if(!isAvailableInCache(dataSourceName)) {
			SqlDataSource sqlDataSource = sqlDataSourceRepository.findByObjectKey(dataSourceName);
			if (sqlDataSource == null) {
				throw new DataSourceConnectionFailedException("Invalid datasourceName(" + dataSourceName + ")");
			}
			try {
				return getDataSource(sqlDataSource).getConnection();
			} catch (Exception e) {
				throw new DataSourceConnectionFailedException(e.getLocalizedMessage() + " ("
						+ dataSourceName + ")", e);
			}
		} else {
			try {
				return getFromCache(dataSourceName).getConnection();
			} catch (SQLException e) {
				throw new DataSourceConnectionFailedException(e.getLocalizedMessage() + " ("
						+ dataSourceName + ")", e);
			}
		}
	}

	/**
	 * Called on every cache hit through getFromCache and for every non-test pool creation, so the
	 * event marks a data source fetch, not an actual connection being opened.
	 */
	public void registerAuditForConnection(String dataSourceKey){
		AuditEventBuilder eventBuilder = new AuditEventBuilder(AuditActionType.DATASOURCE,
				AuditChangeType.GET_CONNECTION,
				"datasource connection created");
		eventBuilder.setObjectInfo(dataSourceKey);
		auditEventRegister.register(eventBuilder);
	}

	/**
	 * Not a pure read: if the cached version differs from the repository's, the pool is shut down
	 * and evicted before false is returned.
	 */
	public boolean isConnectionPoolCreated(String dataSourceName) {
		return isAvailableInCache(dataSourceName);
	}

	/**
	 * Eagerly builds and caches a pool unless one with the same version is already cached; any
	 * failure, including a disabled data source or bad numeric attribute, is wrapped in
	 * OrbitConnectionPoolCreationException.
	 */
	public synchronized void startPooledDataSource(SqlDataSource sqlDataSource)
			throws OrbitConnectionPoolCreationException {
		String dataSourceKey = sqlDataSource.getObjectKey();
		try {
			if (!isAvailableInCache(dataSourceKey, sqlDataSource.getDataSourceVersion())) {
				DataSource pooledDataSource = createPooledDataSource(sqlDataSource, false);
				addToCache(pooledDataSource, sqlDataSource);
				logger.info("Pooled datasource {} is created and saved in cache.", dataSourceKey);
			}
		} catch (Exception ex) {
			throw new OrbitConnectionPoolCreationException(ex);
		}
	}

	/**
	 * Uses the version carried by the passed object, not the repository's, to decide between reuse
	 * and rebuild. Returns null for a null argument; the catch rethrows unchanged, and unchecked
	 * errors from pool setup propagate as they are.
	 */
	public synchronized DataSource getDataSource(SqlDataSource sqlDataSource) throws
			OrbitConnectionPoolCreationException {
		DataSource pooledDataSource = null;
		if (sqlDataSource != null) {
			try {
				String dataSourceKey = sqlDataSource.getObjectKey();
				if (isAvailableInCache(dataSourceKey, sqlDataSource.getDataSourceVersion())) {
					pooledDataSource = getFromCache(dataSourceKey);
				} else {
					pooledDataSource = createPooledDataSource(sqlDataSource, false);
					addToCache(pooledDataSource, sqlDataSource);
					logger.info("Pooled datasource {} is created and saved in cache.", dataSourceKey);
				}
			} catch (OrbitConnectionPoolCreationException ex) {
				throw ex;
			}
		}
		return pooledDataSource;
	}

	/**
	 * test the connection using the given sqlDataSource object
	 *
	 * @param sqlDataSource data source object
	 * @return true if the connection is valid
	 * @throws DataSourceConnectionFailedException on error
	 */
	public boolean testConnection(SqlDataSource sqlDataSource)
			throws DataSourceConnectionFailedException {
		// The pool is built with testConnection=true, so it holds at most one connection, skips
		// the orbit-* settings and the disabled check, is never cached and registers no
		// GET_CONNECTION event, though a POOL_INIT event is still registered. A missing test query
		// throws before any connection is made; a failing query returns false.
		boolean validity = false;
		DataSource ds = null;
		Connection conn = null;
		try {
			ds = createPooledDataSource(sqlDataSource, true);
			logger.warn("create datasource connection");
			conn = ds.getConnection();
			validity = testConnection(conn, getTestQuery(sqlDataSource));
			logger.debug("Connection validity => {}", validity);
			return validity;
		} catch (Exception ee) {
			logger.error("Error when testing connection", ee);
			throw new DataSourceConnectionFailedException(ee.toString(), ee);
		} finally {
			// The connection is closed before the pool so the pool does not close while the
			// connection is still open; JNDI data sources are not closed here.
			DbUtils.closeQuietly(conn);
			try {
				if (ds instanceof HikariDataSource) {
					logger.debug("Shutting down hikari connection pool {}.",
							sqlDataSource.getObjectKey());
					((HikariDataSource) ds).close();
				}
			} catch (Exception ee) {
				logger.error("Error when shutting down hikari connection pool.", ee);
			}
		}
	}

	/**
	 * An orbit-test-query attribute overrides the dialect default; for example a DB2 record
	 * without the attribute gets "select 1 from sysibm.sysdummy1". Because createPooledDataSource
	 * calls this for every non-JNDI source, an empty result aborts pool creation, not just
	 * testing.
	 */
	private String getTestQuery(SqlDataSource sqlDataSource) {
		String testQuery = null;
		String dialect = sqlDataSource.getDialectType();
		Map<String, Object> properties = sqlDataSource.getAttrs();
		if (properties != null && properties.containsKey("orbit-test-query")) {
			testQuery = (String) properties.get("orbit-test-query");
		} else {
			testQuery = getTestQuery(dialect);
		}
		if (StringUtils.isEmpty(testQuery)) {
			throw new IllegalStateException(
					"Test query is empty!, To provide custom test query for this datasource, add orbit-test-query as key and query as value in 'Datasource Properties'");
		}
		return testQuery;
	}

	/**
	 * Only executes the query and ignores its rows; any failure is logged and reported as false
	 * rather than thrown.
	 */
	private boolean testConnection(Connection conn, String testQuery) {
		Statement stmt = null;
		boolean validity = false;
		try {
			if (StringUtils.isNotEmpty(testQuery)) {
				stmt = conn.createStatement();
				stmt.executeQuery(testQuery);
				validity = true;
			}
		} catch (Exception ex) {
			logger.error("error while validating connection", ex);
		} finally {
			DbUtils.closeQuietly(stmt);
		}
		return validity;
	}

	/**
	 * If closing one pool throws DataSourceShutdownException, the loop stops there and the
	 * remaining pools stay open and cached.
	 */
	@PreDestroy
	public void shutdownAllPooledDataSources() throws DataSourceShutdownException {
		// iterate over a copy, entries are removed from the cache while shutting down
		for (String dataSourceKey : new ArrayList<>(datasourceCache.keySet())) {
			logger.debug("Shutting down pooled data source {} ", dataSourceKey);
			shutdownPooledDataSource(dataSourceKey);
			this.removeFromCache(dataSourceKey);
		}
	}

	/**
	 * Presence is checked in the version map; getFromCache also registers a GET_CONNECTION event,
	 * so one close yields that event plus POOL_CLOSE. If closing throws, the entry stays cached
	 * and no POOL_CLOSE event is registered.
	 */
	public void shutdownPooledDataSource(String objectKey) throws DataSourceShutdownException {
		if (datasourceVersionCache.containsKey(objectKey)) {
			DataSource ds = getFromCache(objectKey);
			shutdownPooledDataSource(ds);
			removeFromCache(objectKey);
			AuditEventBuilder eventBuilder = new AuditEventBuilder(AuditActionType.DATASOURCE,
					AuditChangeType.POOL_CLOSE,
					"datasource pool closed");
			eventBuilder.setObjectInfo(objectKey);
			auditEventRegister.register(eventBuilder);
		} else {
			logger.info("No pooled data source exist for {} to shutdown", objectKey);
		}
	}

	/**
	 * Clears the key from all three maps so isAvailableInCache sees it as missing.
	 */
	private void removeFromCache(String objectKey) {
		datasourceVersionCache.remove(objectKey);
		dialectMap.remove(objectKey);
		datasourceCache.remove(objectKey);
	}

	/**
	 * A key with no repository record yields a null version, which never equals the cached one, so
	 * its pool is shut down and evicted.
	 */
	private boolean isAvailableInCache(String objectKey) {
		Integer sqlDataSourceVersion = sqlDataSourceRepository.findVersionByObjectKey(objectKey);
		return isAvailableInCache(objectKey, sqlDataSourceVersion);
	}

	/**
	 * Example: cached version 3 and current version 4 gives a shutdown and eviction, then false,
	 * so the caller rebuilds; a key missing from either map returns false without side effects.
	 */
	private boolean isAvailableInCache(String objectKey, Integer sqlDataSourceVersion) {
		if (datasourceVersionCache.containsKey(objectKey) && datasourceCache.containsKey(objectKey)) {
			if (datasourceVersionCache.get(objectKey).equals(sqlDataSourceVersion))
				return true;
			else {
				logger.debug("Found stale connection, closing and evicting this from cache.");
				try {
					this.shutdownPooledDataSource(objectKey);
				} catch (DataSourceShutdownException e) {
					logger.debug("DataSourceShutdownException occurred", e);
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Overwrites the three entries without closing any previous pool; callers reach this only
	 * after isAvailableInCache has evicted a stale one.
	 */
	private void addToCache(DataSource pooledDataSource, SqlDataSource sqlDataSource) {
		datasourceVersionCache.put(sqlDataSource.getObjectKey(), sqlDataSource.getDataSourceVersion());
		datasourceCache.put(sqlDataSource.getObjectKey(), pooledDataSource);
		dialectMap.put(sqlDataSource.getObjectKey(), sqlDataSource.getDialectType());
	}

	/**
	 * Returns null for an unknown key, but still registers the audit event first.
	 */
	private DataSource getFromCache(String dataSourceName) {
		this.registerAuditForConnection(dataSourceName);
		return datasourceCache.get(dataSourceName);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, DataSource> getCacheMap() {
		return datasourceCache;
	}

	/**
	 * Replaces only the pool map; the version and dialect maps keep their entries, and a key must
	 * be in both the pool and version maps to count as cached.
	 */
	public void setCacheMap(Map<String, DataSource> cacheMap) {
		this.datasourceCache = cacheMap;
	}

	/**
	 * Only Hikari pools are closed; any other DataSource, such as one from JNDI, is left as is.
	 */
	private void shutdownPooledDataSource(DataSource ds) throws DataSourceShutdownException {
		try {
			if (ds instanceof HikariDataSource) {
				HikariDataSource hikariDataSource = (HikariDataSource) ds;
				logger.debug("Shutting down hikari connection pool {}.",
						hikariDataSource.getPoolName());
				hikariDataSource.close();
			}
		} catch (Exception ee) {
			logger.error("Error when shutting down hikari connection pool.", ee);
			throw new DataSourceShutdownException(
					"Error when shutting down hikari connection pool.", ee);
		}
	}

	/**
	 * JNDI records are looked up under "java:/comp/env/jdbc/" plus the JNDI name, everything else
	 * gets a Hikari pool. Only NamingException is wrapped here; a blank JNDI name or an empty test
	 * query escapes as IllegalStateException.
	 */
	private DataSource createPooledDataSource(SqlDataSource sqlDataSource, boolean testConnection)
			throws OrbitConnectionPoolCreationException {
		try {
			logger.debug("Datasource Type=>{}", sqlDataSource.getDataSourceType());

			DataSource ds;

			if (SqlDataSource.DataSourceType.JNDI.equals(sqlDataSource.getDataSourceType())) {
				if (StringUtils.isBlank(sqlDataSource.getJndiName()))
					throw new IllegalStateException("Invalid Jndi name.");
				ds = (DataSource) context.lookup("java:/comp/env/jdbc/" + sqlDataSource.getJndiName());
			} else {
				ds = createHikariDataSource(sqlDataSource, testConnection, this.getTestQuery(sqlDataSource));
			}
			if(!testConnection){
				this.registerAuditForConnection(sqlDataSource.getObjectKey());
			}
			return ds;
		} catch (NamingException e) {
			throw new OrbitConnectionPoolCreationException(e);
		}

	}

	/**
	 * Builds the Hikari configuration from the record: credentials, test query, pool name, tuning
	 * attributes, connection target, dialect properties and pass-through driver properties, then
	 * starts the pool.
	 */
	private DataSource createHikariDataSource(SqlDataSource sqlDataSource, boolean testConnection, String testQuery) {
		HikariConfig config = new HikariConfig();


		config.setUsername(sqlDataSource.getUsername());
		config.setPassword(sqlDataSource.getPassword());
		config.setConnectionTestQuery(testQuery);
		Map<String, Object> properties = sqlDataSource.getAttrs();
		if (sqlDataSource.getObjectKey() != null) {
			// The pool name is the object key, which getPoolDetails and getHikariMXBean rely on to
			// find the pool over JMX.
			config.setPoolName(sqlDataSource.getObjectKey());
		}
		// Tuning attributes are read only for real pools and must be String values; a non-numeric
		// value throws NumberFormatException and any enabled value other than "true", ignoring
		// case, aborts creation.
		if (!testConnection && properties != null) {
			if (properties.containsKey("orbit-datasource-enabled")) {
				String enabled = (String) properties.get("orbit-datasource-enabled");
				if (!enabled.equalsIgnoreCase("true"))
					throw new IllegalStateException("Datasource was disabled!");
			}
			if (properties.containsKey("orbit-maximum-pool-size")) {
				config.setMaximumPoolSize(
						Integer.parseInt((String) properties.get("orbit-maximum-pool-size")));
			}
			if (properties.containsKey("orbit-minimum-idle")) {
				config.setMinimumIdle(
						Integer.parseInt((String) properties.get("orbit-minimum-idle")));
			}
			if (properties.containsKey("orbit-connection-timeout")) {
				config.setConnectionTimeout(
						Long.parseLong((String) properties.get("orbit-connection-timeout")));
			}
			if (properties.containsKey("orbit-idle-timeout")) {
				config.setIdleTimeout(Long.parseLong((String) properties.get("orbit-idle-timeout")));
			}
			if (properties.containsKey("orbit-max-lifetime")) {
				config.setMaxLifetime(
						Long.parseLong((String) properties.get("orbit-max-lifetime")));
			}
			// An explicit init query takes precedence over the Redshift default.
			if (properties.containsKey("orbit-connection-init-query")) {
				config.setConnectionInitSql((String) properties.get("orbit-connection-init-query"));
			} else if ("REDSHIFT".equals(sqlDataSource.getDialectType())) {
				config.setConnectionInitSql(REDSHIFT_SET_DESCRIBE_FIELD_NAME_IN_UPPERCASE_TO_ON);
			}
		}
		if (testConnection) {
			config.setMaximumPoolSize(1);
		}
		try {
			config.setReadOnly(false);
		} catch (Exception e) {
			logger.error("Cannot set config to read only {}", e.getMessage());
		}
		// A JDBC URL wins; otherwise the pool is configured through a DataSource class name plus
		// server, port and database properties.
		if (StringUtils.isNotBlank(sqlDataSource.getJdbcUrl())) {
			config.setJdbcUrl(sqlDataSource.getJdbcUrl());
			config.setDriverClassName(sqlDataSource.getDriverClassName());
		} else {
			config.setDataSourceClassName(sqlDataSource.getDataSourceClassName());
			if (StringUtils.isNotBlank(sqlDataSource.getHostname())) {
				config.addDataSourceProperty("serverName", sqlDataSource.getHostname());
			}
			if (StringUtils.isNotBlank(sqlDataSource.getServername())) {
				// Both host name and server name write serverName, so a non-blank server name
				// replaces the host name.
				config.addDataSourceProperty("serverName", sqlDataSource.getServername());
			}
			if (StringUtils.isNotBlank(sqlDataSource.getPort())) {
				config.addDataSourceProperty("portNumber", sqlDataSource.getPort());
			}

			if (StringUtils.isNotBlank(sqlDataSource.getDatabaseName())) {
				try {
					config.addDataSourceProperty("databaseName", sqlDataSource.getDatabaseName());
				} catch (Exception ee) {
				}
			}

		}

		// Dialect defaults are added before the custom attributes below, so a custom attribute
		// with the same key replaces them; UCANACCESS moves the database name into accessPath.
		if ("ORACLE".equals(sqlDataSource.getDialectType())) {
			config.addDataSourceProperty("driverType", "thin");
		} else if ("MYSQL".equals(sqlDataSource.getDialectType())) {
			config.addDataSourceProperty("useOldAliasMetadataBehavior", true);
			config.addDataSourceProperty("rewriteBatchedStatements", true);
			config.addDataSourceProperty("useServerPrepStmts", false);
		} else if ("DB2".equals(sqlDataSource.getDialectType())) {
			config.addDataSourceProperty("driverType", 4);
		} else if ("UCANACCESS".equals(sqlDataSource.getDialectType())) {
			config.addDataSourceProperty("accessPath", sqlDataSource.getDatabaseName());
			config.getDataSourceProperties().remove("databaseName");
		} else if ("HANA".equals(sqlDataSource.getDialectType())) {
			config.getDataSourceProperties().remove("databaseName");
		} else if ("REDSHIFT".equals(sqlDataSource.getDialectType())) {
		}

		// MBean registration is what lets getHikariMXBean find this pool by name later.
		config.setRegisterMbeans(true);

		// Attributes without the orbit- prefix go straight to the driver as data source
		// properties, which can also re-add a databaseName removed above.
		Map<String, Object> customAttrs = sqlDataSource.getAttrs();
		if (customAttrs != null) {
			Set<String> keys = customAttrs.keySet();
			for (String key : keys) {
				if (!key.startsWith("orbit-")) {
					config.addDataSourceProperty(key, customAttrs.get(key));
					logger.debug("Custom attribute=>{}, value=>{} is set", key,
							customAttrs.get(key));
				}
			}
		}

		// Constructing the data source from the config starts the pool now, so connection problems
		// surface here rather than on first use.
		HikariDataSource hikariDataSource = new HikariDataSource(config);
		AuditEventBuilder eventBuilder = new AuditEventBuilder(AuditActionType.DATASOURCE,
				AuditChangeType.POOL_INIT,
				"datasource pool created");
		// Unlike the other audit events, which carry the object key, this one carries the display
		// name and record id.
		eventBuilder.setObjectInfo(sqlDataSource.getDefaultLocaleName());
		eventBuilder.setObjectId(sqlDataSource.getId());
		auditEventRegister.register(eventBuilder);
		return hikariDataSource;
	}

	/**
	 * An unmatched dialect returns null, which getTestQuery(SqlDataSource) turns into an
	 * IllegalStateException; a null dialect makes the string switch throw NullPointerException.
	 */
	private String getTestQuery(String dialectType) {
		String testQuery = null;
		switch (dialectType) {
			case "ORACLE":
			case "SNOWFLAKE":
				testQuery = "select 1 from dual";
				break;
			case "DB2":
				testQuery = "select 1 from sysibm.sysdummy1";
				break;
			case "MYSQL":
			case "POSTGRESQL":
			case "REDSHIFT":
				testQuery = "select version()";
				break;
			case "DERBY":
			case "AS400":
				testQuery = "values 1";
				break;
			case "UCANACCESS":
			case "HSQLDB":
				testQuery = "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
				break;
			case "HANA":
				testQuery = "SELECT * FROM DUMMY";
				break;
			case "H2":
			case "MSSQL":
			case "ATHENA":
			case "ATHENAC":
			case "TERADATA":
				testQuery = "SELECT 1";
				break;
			default:
				break;
		}
		return testQuery;
	}

	/**
	 * Only pools created and cached by this manager are known; any other key fails with "Invalid
	 * datasourceName".
	 */
	public String getDialectType(String dataSourceKey)
			throws DataSourceConnectionFailedException {
		if (!dialectMap.containsKey(dataSourceKey)) {
			throw new DataSourceConnectionFailedException("Invalid datasourceName");
		} else {
			return dialectMap.get(dataSourceKey);
		}
	}

	/**
	 * Counts come from a JMX proxy for the metadata pool; null is returned only when the object
	 * name cannot be built.
	 */
	public DataSourceDetailDTO getMetaPoolDetails(){
		try {
			HikariPoolMXBean poolProxy = getHikariMXBean(poolName);
			DataSourceDetailDTO dto = new DataSourceDetailDTO();
			dto.setDataSourceName("Orbit Metadata("+poolName+")");
			dto.setDialect(getMetaDataPlatform());
			dto.setActiveConnections(poolProxy.getActiveConnections());
			dto.setIdleConnections(poolProxy.getIdleConnections());
			dto.setTotalConnections(poolProxy.getTotalConnections());
			return dto;

		} catch (MalformedObjectNameException e) {
			logger.error("Cannot get Metadata details: ", e);
		}
		return null;
	}

	/**
	 * Example: a value of "a.b.H2Platform" becomes "H2Platform", then "H2", then "H2" after
	 * upper-casing.
	 */
	private String getMetaDataPlatform() {
		String platform = metadataPlatform.trim();
		platform = platform.substring(platform.lastIndexOf('.') + 1, platform.length());
		platform = platform.replace("Platform","");
		return platform.toUpperCase();
	}

	/**
	 * The repository record only supplies the id, label and dialect; when it is missing the key
	 * serves as the name. Connection counts always come from the JMX pool named by the key.
	 */
	public DataSourceDetailDTO getPoolDetails(String dataSourceKey){
		SqlDataSource sqlDataSource = sqlDataSourceRepository.findByObjectKey(dataSourceKey);

		try {
			DataSourceDetailDTO dto = new DataSourceDetailDTO();
			HikariPoolMXBean poolProxy = getHikariMXBean(dataSourceKey);
			if(sqlDataSource!=null){
				dto.setId(sqlDataSource.getId());
				dto.setDataSourceName(sqlDataSource.getDefaultLocaleName());
				dto.setDialect(sqlDataSource.getDialectType());
			}
			else{
				dto.setDataSourceName(dataSourceKey);
			}
			dto.setDataSourceKey(dataSourceKey);
			dto.setActiveConnections(poolProxy.getActiveConnections());
			dto.setIdleConnections(poolProxy.getIdleConnections());
			dto.setTotalConnections(poolProxy.getTotalConnections());
			return dto;
		} catch (MalformedObjectNameException e) {
			logger.error("Cannot get datasource details: ", e);
		}

		return null;
	}

	private HikariPoolMXBean getHikariMXBean(String poolName)
			throws MalformedObjectNameException {
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		// Matches the object name Hikari registers for a pool when MBean registration is on, with
		// the pool name inside the parentheses.
		ObjectName poolObjectName = new ObjectName( "com.zaxxer.hikari:type=Pool (" + poolName + ")" );
		return JMX.newMXBeanProxy( mBeanServer, poolObjectName, HikariPoolMXBean.class );
	}

	/**
	 * The metadata pool comes first, then each cached pool; the keys are copied so concurrent
	 * cache changes do not disturb the loop.
	 */
	public List<DataSourceDetailDTO> getAllPoolsDetails(){
	    List<DataSourceDetailDTO> dataSourceDetailDTOs = new ArrayList<>();
	    dataSourceDetailDTOs.add(getMetaPoolDetails());
		for (String dataSourceKey : new ArrayList<>(datasourceCache.keySet())) {
			DataSourceDetailDTO poolDetails;
			try {
				poolDetails = getPoolDetails(dataSourceKey);
			} catch (UndeclaredThrowableException e) {
				logger.debug("No pool details available for {}", dataSourceKey, e);
				continue;
			}
			if (poolDetails != null) {
				dataSourceDetailDTOs.add(poolDetails);
			}
		}
		return dataSourceDetailDTOs;
	}
}
