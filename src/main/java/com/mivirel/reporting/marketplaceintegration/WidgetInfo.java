package com.mivirel.reporting.marketplaceintegration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A widget offered by the marketplace server. The list shows it to the client (with the id that
 * the client passes back to installWidget); widgetSource is the Base64 of the serialized widget.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WidgetInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String widgetKey;
	private String name;
	private String description;
	private String widgetSource;
	private boolean widgetInstalled;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getWidgetKey() {
		return widgetKey;
	}

	public void setWidgetKey(String widgetKey) {
		this.widgetKey = widgetKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getWidgetSource() {
		return widgetSource;
	}

	public void setWidgetSource(String widgetSource) {
		this.widgetSource = widgetSource;
	}

	public boolean isWidgetInstalled() {
		return widgetInstalled;
	}

	public void setWidgetInstalled(boolean widgetInstalled) {
		this.widgetInstalled = widgetInstalled;
	}
}
