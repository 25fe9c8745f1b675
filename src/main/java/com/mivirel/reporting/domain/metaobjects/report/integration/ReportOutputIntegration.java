package com.mivirel.reporting.domain.metaobjects.report.integration;

import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One run of a report requested by an outside application through the integration API: the run
 * id handed out for a report token and user, and the parameter values posted for that run, which
 * the report page reads back by run id.
 */
@Entity
@Table(name = "orb_report_output_integration")
public class ReportOutputIntegration extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "run_id", nullable = false, unique = true)
	private String runId;

	@Column(name = "login")
	private String login;

	@Column(name = "token")
	private String token;

	/**
	 * Stored serialized in one column, so every value must be serializable.
	 */
	@Column(name = "output_parameters")
	private HashMap<String, Object> outputParameters;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getRunId() {
		return runId;
	}

	public void setRunId(String runId) {
		this.runId = runId;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Map<String, Object> getOutputParameters() {
		return outputParameters;
	}

	public void setOutputParameters(Map<String, Object> outputParameters) {
		this.outputParameters = outputParameters == null ? null : new HashMap<String, Object>(outputParameters);
	}

	@Override
	public String toString() {
		return "ReportOutputIntegration [id=" + id + ", runId=" + runId + ", login=" + login + "]";
	}
}
