package com.mivirel.reporting.domain;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The parameters of a publisher report run (query model, template, output type, process and
 * output path), stored so the run can be picked up again by its id.
 */
@Entity
@Table(name = "orb_run_report_action")
public class RunReportAction extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "run_parameters")
	private Map<String, Object> runParameters;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Map<String, Object> getRunParameters() {
		return runParameters;
	}

	public void setRunParameters(Map<String, Object> runParameters) {
		this.runParameters = runParameters;
	}

	@Override
	public String toString() {
		return "RunReportAction{id=" + id + ", runParameters=" + runParameters + "}";
	}
}
