/*
 * Maps one stored report run to the orb_excel_run table. It holds the report id and two parameter
 * collections. The id, audit columns and tenant are filled on persist: the id by the AUTO
 * generator, the rest through AbstractAuditingEntity. The entity has no logic of its own.
 */
package com.mivirel.reporting.domain;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A report run prepared in the web client for Excel-Edge: the report id and the parameter values,
 * kept until the add-in fetches them by the run's id.
 */
@Entity
@Table(name = "orb_excel_run")
public class ExcelRun extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is null until the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	/**
	 * The report is kept as a plain Long in report_id, not as a mapped relation, so loading an
	 * ExcelRun never loads the report itself.
	 */
	@Column(name = "report_id")
	private Long report;

	/**
	 * Both parameter fields accept null and keep the caller's collection objects, so changing a
	 * collection after its setter call changes this entity's value.
	 */
	@Column(name = "report_params")
	private List<Map<String, Object>> reportParams;

	@Column(name = "report_extra_params")
	private Map<String, Object> reportExtraParams;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getReport() {
		return report;
	}

	public void setReport(Long report) {
		this.report = report;
	}

	public List<Map<String, Object>> getReportParams() {
		return reportParams;
	}

	public void setReportParams(List<Map<String, Object>> reportParams) {
		this.reportParams = reportParams;
	}

	public Map<String, Object> getReportExtraParams() {
		return reportExtraParams;
	}

	public void setReportExtraParams(Map<String, Object> reportExtraParams) {
		this.reportExtraParams = reportExtraParams;
	}
}
