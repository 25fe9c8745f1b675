/*
 * Serializable holder for a report id, name and type, plus a string-keyed map of Parameter values
 * that starts empty rather than null.
 */
package com.mivirel.reporting.dto.query;

import com.mivirel.reporting.metadata.query.model.Parameter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ClientDrillThrough implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long reportId;
	private String reportName;
	private String reportType;
	private Map<String, Parameter> params = new HashMap<>();

}
