package com.mivirel.reporting.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A database the tenant can connect to, with the JDBC driver class and URL pattern offered when a
 * data source is created. Seeded from the new tenant setup and maintained by administrators.
 */
@Entity
@Table(name = "orb_jdbc_driver_info")
public class JdbcDriverInfo extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "database_name", length = 100, nullable = false)
	private String database;

	@Column(name = "driver_class_name", length = 255)
	private String driverClassName;

	@Column(name = "jdbc_url", length = 2000)
	private String jdbcUrl;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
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
}
