/*
 * Dataset node backed by a report's client query model and report key. Both constructors turn
 * staging off, unlike DataNode's default. datasetId and datasetKey are marked with JPA's
 * @Transient, which affects JPA mapping only, not Java or JSON serialization.
 */
package com.mivirel.reporting.dataset.nodes;

import com.mivirel.reporting.dto.query.ClientQueryModel;

import javax.persistence.Transient;

public class ReportNode extends DataNode {

	private static final long serialVersionUID = 1L;

	private ClientQueryModel clientQueryModel;
	private String reportKey;
	@Transient
	private Long datasetId;
	@Transient
	private String datasetKey;

	public ReportNode() {
		super();
		setStaging(false);
	}

	public ReportNode(String name, String description) {
		super(name, description);
		setStaging(false);
	}

	public String getReportKey() {
		return reportKey;
	}

	public void setReportKey(String reportKey) {
		this.reportKey = reportKey;
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	public Long getDatasetId() {
		return datasetId;
	}

	public void setDatasetId(Long datasetId) {
		this.datasetId = datasetId;
	}

	public String getDatasetKey() {
		return datasetKey;
	}

	public void setDatasetKey(String datasetKey) {
		this.datasetKey = datasetKey;
	}

}
