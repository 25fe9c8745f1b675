package com.mivirel.reporting.marketplaceintegration;

import java.io.Serializable;

/**
 * Body posted to the marketplace server: a one-time access token of the signed-in user, the URL
 * of the Orbit request the marketplace can call back, and the widget asked for.
 */
public class SecurityToken implements Serializable {

	private static final long serialVersionUID = 1L;

	private String token;
	private String orbitRequestURL;
	private Long widgetId;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getOrbitRequestURL() {
		return orbitRequestURL;
	}

	public void setOrbitRequestURL(String orbitRequestURL) {
		this.orbitRequestURL = orbitRequestURL;
	}

	public Long getWidgetId() {
		return widgetId;
	}

	public void setWidgetId(Long widgetId) {
		this.widgetId = widgetId;
	}
}
