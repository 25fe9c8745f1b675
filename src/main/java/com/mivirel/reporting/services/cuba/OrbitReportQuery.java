/*
 * Extends the report query implementation with one extra slot for a ClientQueryModel. Both
 * constructors only pass their arguments on to ReportQueryImpl, so the model stays null until
 * setClientQueryModel is called.
 */
package com.mivirel.reporting.services.cuba;

import com.haulmont.yarg.structure.ReportQuery;
import com.haulmont.yarg.structure.impl.ReportQueryImpl;
import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.util.Map;

public class OrbitReportQuery extends ReportQueryImpl {

	private static final long serialVersionUID = 1L;

	private ClientQueryModel clientQueryModel = null;

	public OrbitReportQuery(ReportQuery reportQuery) {
		super(reportQuery);
	}

	public OrbitReportQuery(String name, String script, String loaderType, String linkParameterName,
			Map<String, Object> additionalParams) {
		super(name, script, loaderType, linkParameterName, additionalParams);
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}
}
