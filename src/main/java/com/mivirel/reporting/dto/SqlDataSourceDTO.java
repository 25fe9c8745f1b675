/*
 * Binds the data source form from JSON, skipping unknown fields, and holds every connection
 * setting as a plain property with no checks or defaults. No rule here ties the settings together:
 * a JDBC URL, host parts, a driver or data source class and a JNDI name can all be set at once,
 * and which of them count is left to the code that reads them. The NoHtmlScriptAllowed check
 * covers most strings, but not jdbcUrl, username or password.
 */
package com.mivirel.reporting.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource.DataSourceType;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.io.Serializable;
import java.util.Map;

/**
 * The data source form. The fields are copied to and from SqlDataSource by the ModelMapper of
 * DataSourceController; localName and localDesc are the English name and description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SqlDataSourceDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;

	@NoHtmlScriptAllowed
	private String localName;

	@NoHtmlScriptAllowed
	private String localDesc;

	/**
	 * A free string, unlike dataSourceType, so any value binds.
	 */
	@NoHtmlScriptAllowed
	private String dialectType;

	/**
	 * An enum, so with Jackson's defaults JSON must carry one of the DataSourceType constant
	 * names, or binding fails for the whole object.
	 */
	private DataSourceType dataSourceType;

	@NoHtmlScriptAllowed
	private String driverClassName;

	/**
	 * Has no NoHtmlScriptAllowed mark, so the URL is bound exactly as sent.
	 */
	private String jdbcUrl;

	@NoHtmlScriptAllowed
	private String databaseName;

	@NoHtmlScriptAllowed
	private String hostname;

	/**
	 * Held as a String, so a non-numeric value such as "abc" binds without error, and a number
	 * such as 70000 is not range checked here.
	 */
	@NoHtmlScriptAllowed
	private String port;

	@NoHtmlScriptAllowed
	private String servername;

	/**
	 * Neither username nor password is screened by NoHtmlScriptAllowed, so any characters pass
	 * through binding unchanged.
	 */
	private String username;
	private String password;

	@NoHtmlScriptAllowed
	private String dataSourceClassName;

	@NoHtmlScriptAllowed
	private String jndiName;

	/**
	 * A boxed Boolean with three states: true, false, and null when the form leaves it out.
	 */
	private Boolean derivedFromJdbcUrl;
	/**
	 * Free-form extra settings with untyped values; nothing here checks their keys or value types.
	 */
	private Map<String, Object> attrs;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLocalName() {
		return localName;
	}

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public String getLocalDesc() {
		return localDesc;
	}

	public void setLocalDesc(String localDesc) {
		this.localDesc = localDesc;
	}

	public String getDialectType() {
		return dialectType;
	}

	public void setDialectType(String dialectType) {
		this.dialectType = dialectType;
	}

	public DataSourceType getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(DataSourceType dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public String getDriverClassName() {
		return driverClassName;
	}

	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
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

	public Map<String, Object> getAttrs() {
		return attrs;
	}

	public void setAttrs(Map<String, Object> attrs) {
		this.attrs = attrs;
	}
}
