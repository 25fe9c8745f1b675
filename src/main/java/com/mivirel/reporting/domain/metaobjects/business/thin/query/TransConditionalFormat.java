/*
 * Bundles a TransClientSelection, a TransClientConstraint and an open map of named properties. The
 * selection and constraint use T-prefixed accessors whose setters carry @JsonIgnore, which marks
 * them as ignored by Jackson. The properties map is a plain property.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class TransConditionalFormat {
	
	private TransClientSelection formatColumn;
	
	private TransClientConstraint condition;
	
	/**
	 * Starts as an empty HashMap that the getter returns directly, so entries put through it land
	 * here; keys and values are not checked.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public Map<String, Object> getProperties() {
		return properties;
	}
	
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
	
	public TransClientSelection getTformatColumn() {
		return formatColumn;
	}

	@JsonIgnore
	public void setTformatColumn(TransClientSelection tformatColumn) {
		this.formatColumn = tformatColumn;
	}

	public TransClientConstraint getTcondition() {
		return condition;
	}

	@JsonIgnore
	public void setTcondition(TransClientConstraint tcondition) {
		this.condition = tcondition;
	}

	@Override
	public String toString() {
		return "TransConditionalFormat [formatColumn=" + formatColumn
				+ ", condition=" + condition + ", properties=" + properties
				+ "]";
	}
}
