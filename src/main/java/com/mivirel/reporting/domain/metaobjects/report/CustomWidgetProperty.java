package com.mivirel.reporting.domain.metaobjects.report;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One property definition of a custom widget, as the widget editor sends it in the "props" JSON
 * and as it is stored in the widget's "widgetPropertiesDef". The server does not interpret the
 * definition, so every JSON attribute is kept as given and written back unchanged.
 */
public class CustomWidgetProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private LinkedHashMap<String, Object> attributes = new LinkedHashMap<String, Object>();

	@JsonAnyGetter
	public Map<String, Object> getAttributes() {
		return attributes;
	}

	@JsonAnySetter
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return "CustomWidgetProperty " + attributes;
	}
}
