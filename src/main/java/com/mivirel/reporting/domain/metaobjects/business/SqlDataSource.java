/*
 * Persists connection settings for one SQL data source as a JPA entity in the orb_sql_datasource
 * table, joined to its MetaObject row by id and marked with discriminator value 3. A
 * DataSourceType value chooses between the JDBC-style fields (driver class, data source class,
 * URL, host, port) and a JNDI name. The fields used by both types hold the credentials, the
 * dialect, and the pool and prepared-statement settings. The class is a plain bean: setters store
 * values without checks, and defaults come from field initialisers applied when an instance is
 * constructed.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.CryptoConverter;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 *-----------------------------------------------------------------------------------------------
 * SQL datasource to hold database connection information
 * This class contains fields common to both JDBC and JNDI datasources
 *-----------------------------------------------------------------------------------------------
 */
@Entity
@Table(name = "orb_sql_datasource")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "3")
public class SqlDataSource extends MetaObject implements Serializable {
  /**
   * Gives a new data source fresh LocalizedString objects for its name and description instead of
   * leaving them unset.
   */
  public SqlDataSource() {
    setName(new LocalizedString());
    setDescription(new LocalizedString());
  }
  private static final long serialVersionUID = -1l;
  public enum DataSourceType {
    JDBC, JNDI
  }
  @Column(name= "datasource_type")
  private DataSourceType dataSourceType = DataSourceType.JDBC;
  /** Fields used for JDBC DataSource */
  @Column(name = "driver_class_name")
  private String driverClassName;
  @Column(name = "datasource_class_name")
  private String dataSourceClassName;
  @Column(length = 2000, name = "jdbc_url")
  private String jdbcUrl;
  @Column(name= "jndi_name")
  private String jndiName;
  @Column(name = "db_name")
  private String databaseName;
  @Column(name = "db_user_name")
  private String username;
  @Column(name = "db_password")
  @Convert(converter = CryptoConverter.class)
  @JsonIgnore
  private String password;
  @Column(name = "db_host")
  private String hostname;
  /**
   * The port is kept as a String, so nothing here checks that it is numeric or in a valid range.
   */
  @Column(name = "db_port")
  private String port;
  @Column(name = "db_dailect")
  private String dialectType;
  @Column(name = "db_server_name")
  private String servername;
  /**
   * New instances start with 5 pooled connections, statement caching on, 250 cached statements and
   * an SQL limit of 2048; a loaded row replaces these values with its own column values.
   */
  @Column(name = "conn_pool_size")
  private Integer connectionPoolSize = 5;
  @Column(name = "cache_prep_stmts")
  private Boolean cachePrepStmts = true;
  @Column(name = "prep_stmt_cache_size")
  private Integer prepStmtCacheSize = 250;
  @Column(name = "prep_stmt_cache_sql_limit")
  private Integer prepStmtCacheSqlLimit = 2048;
  @Column(name = "user_server_prep_stmts")
  private Boolean useServerPrepStmts = true;
  /**
   * New instances start as not derived from a JDBC URL and at version 0.
   */
  @Column(name = "jdbc_url_flag")
  private Boolean derivedFromJdbcUrl = false;
  @Column(name = "datasource_version")
  private Integer dataSourceVersion = 0;
  @Column(name = "attrs")
  private Map<String, Object> attrs = new HashMap<String, Object>();
  public String getDriverClassName() {
    return this.driverClassName;
  }
  public void setDriverClassName(String driverClassName) {
    this.driverClassName = driverClassName;
  }
  public String getJdbcUrl() {
    return this.jdbcUrl;
  }
  public void setJdbcUrl(String jdbcUrl) {
    this.jdbcUrl = jdbcUrl;
  }
  /**
   * Accepts null as well as a constant, which replaces the JDBC default set by the field
   * initialiser.
   */
  public void setDataSourceType(DataSourceType type) {
    this.dataSourceType = type;
  }
  public DataSourceType getDataSourceType() {
    return this.dataSourceType;
  }
  public void setDatabaseName(String databaseName) {
    this.databaseName = databaseName;
  }
  public String getDatabaseName() {
    return this.databaseName;
  }
  public void setUsername(String username) {
    this.username = username;
  }
  public String getUsername() {
    return this.username;
  }
  public void setPassword(String password) {
    this.password = password;
  }
  public String getPassword() {
    return this.password;
  }
  public void setDialectType(String dialectType) {
    this.dialectType = dialectType;
  }
  public String getDialectType() {
    return this.dialectType;
  }
  public void setHostname(String hostname) {
    this.hostname = hostname;
  }
  public String getHostname() {
    return this.hostname;
  }
  public void setPort(String port) {
    this.port = port;
  }
  public String getPort() {
    return this.port;
  }
  /**
   * Returns the map held by the entity itself, so callers that add or remove entries change this
   * data source's attributes directly.
   */
  public Map<String, Object> getAttrs() {
    return this.attrs;
  }
  /**
   * Stores the given map reference as it is; passing null makes getAttrs return null.
   */
  public void setAttrs(Map<String, Object> attrs) {
    this.attrs = attrs;
  }
  public String getServername() {
    return servername;
  }
  public void setServername(String serverName) {
    this.servername = serverName;
  }
  public String getDataSourceClassName() {
    return dataSourceClassName;
  }
  public void setDataSourceClassName(String dataSourceClassName) {
    this.dataSourceClassName = dataSourceClassName;
  }
  public String getJndiName() {
    return jndiName;
  }
  public void setJndiName(String jndiName) {
    this.jndiName = jndiName;
  }
  public Boolean getDerivedFromJdbcUrl() {
    return derivedFromJdbcUrl;
  }
  public void setDerivedFromJdbcUrl(Boolean derivedFromJdbcUrl) {
    this.derivedFromJdbcUrl = derivedFromJdbcUrl;
  }
  public Integer getDataSourceVersion() {
    return dataSourceVersion;
  }
  public void setDataSourceVersion(Integer dataSourceVersion) {
    this.dataSourceVersion = dataSourceVersion;
  }
}
