package com.mivirel.reporting.cpm.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;

/**
 * Body of the finance REST API: the request values by name, for example financeCube and loadType.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FinanceApiRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private Map<String, Object> payload;

	public Map<String, Object> getPayload() {
		return payload;
	}

	public void setPayload(Map<String, Object> payload) {
		this.payload = payload;
	}
}
