/*
 * Holds one translated UI label: its id, locale code, screen name, label key, the text for that
 * locale and the English default label. It is a plain bean without logic; nothing here chooses
 * between labelValue and defaultLabel, and each getter returns exactly what was set, null
 * included.
 */
package com.mivirel.reporting.web.dto;

import java.io.Serializable;

/**
 * A translated UI label of one locale, with the English default label.
 */
public class TranslatedLabelDTO implements Serializable {
	private static final long serialVersionUID = 1L;

	private Long id;
	private String localeCode;
	private String screenName;
	private String labelKey;
	/**
	 * Text in the locale named by localeCode, while defaultLabel keeps the English text for the
	 * same key.
	 */
	private String labelValue;
	private String defaultLabel;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getLabelKey() {
		return labelKey;
	}

	public void setLabelKey(String labelKey) {
		this.labelKey = labelKey;
	}

	public String getLabelValue() {
		return labelValue;
	}

	public void setLabelValue(String labelValue) {
		this.labelValue = labelValue;
	}

	public String getDefaultLabel() {
		return defaultLabel;
	}

	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}
}
