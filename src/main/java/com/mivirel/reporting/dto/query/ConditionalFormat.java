package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A conditional formatting rule of a report: formatColumn is formatted with the settings in
 * properties where condition holds. Stored in the report's "cfrules" property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConditionalFormat implements Serializable {

	private static final long serialVersionUID = 1L;

	private ClientSelection formatColumn;
	private ClientConstraint condition;
	/**
	 * Starts empty and is returned live.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public ClientSelection getFormatColumn() {
		return formatColumn;
	}

	public void setFormatColumn(ClientSelection formatColumn) {
		this.formatColumn = formatColumn;
	}

	public ClientConstraint getCondition() {
		return condition;
	}

	public void setCondition(ClientConstraint condition) {
		this.condition = condition;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

	@Override
	public String toString() {
		return "ConditionalFormat [formatColumn=" + formatColumn + ", condition=" + condition + ", properties="
				+ properties + "]";
	}
}
