/*
 * Carries a SQL data source's connection settings through export and import, on top of the key,
 * type and properties inherited from TransMetaObject. Each setting is a plain field that is set
 * and read on its own. Nothing here checks, combines or derives the settings, so the code that
 * reads this object decides which of them to use.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

/**
 * The connection settings of a SQL data source (XStream alias "sd"). The password is not part of
 * the transfer form, so an imported data source needs its credentials entered again.
 */
public class TransSqlDataSource extends TransMetaObject {

	private static final long serialVersionUID = 1L;

	private String databaseName;
	private String dataSourceClassName;
	/**
	 * This is a Boolean object rather than a primitive, so it can be null as well as true or
	 * false. Callers that test it must allow for null.
	 */
	private Boolean derivedFromJdbcUrl;
	private String dialectType;
	private String driverClassName;
	private String hostname;
	private String jdbcUrl;
	private String jndiName;
	private String username;
	/**
	 * The port is kept as text and is not parsed to a number here, so any string is accepted.
	 */
	private String port;
	private String servername;

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDataSourceClassName() {
		return dataSourceClassName;
	}

	public void setDataSourceClassName(String dataSourceClassName) {
		this.dataSourceClassName = dataSourceClassName;
	}

	public Boolean getDerivedFromJdbcUrl() {
		return derivedFromJdbcUrl;
	}

	public void setDerivedFromJdbcUrl(Boolean derivedFromJdbcUrl) {
		this.derivedFromJdbcUrl = derivedFromJdbcUrl;
	}

	public String getDialectType() {
		return dialectType;
	}

	public void setDialectType(String dialectType) {
		this.dialectType = dialectType;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getJndiName() {
		return jndiName;
	}

	public void setJndiName(String jndiName) {
		this.jndiName = jndiName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getServername() {
		return servername;
	}

	public void setServername(String servername) {
		this.servername = servername;
	}

	/**
	 * Prints every setting of this class and then the inherited toString, which adds the key, type
	 * and properties.
	 */
	@Override
	public String toString() {
		return "TransSqlDataSource [databaseName=" + databaseName + ", dataSourceClassName=" + dataSourceClassName
				+ ", derivedFromJdbcUrl=" + derivedFromJdbcUrl + ", dialectType=" + dialectType
				+ ", driverClassName=" + driverClassName + ", hostname=" + hostname + ", jdbcUrl=" + jdbcUrl
				+ ", jndiName=" + jndiName + ", username=" + username + ", port=" + port + ", servername="
				+ servername + ", toString()=" + super.toString() + "]";
	}

}
