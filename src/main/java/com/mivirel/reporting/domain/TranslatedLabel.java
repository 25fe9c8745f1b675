/*
 * Persists one translated UI label as a JPA entity in table orb_translated_label, with the audit
 * fields of AbstractAuditingEntity. Getters and setters read and replace single fields without
 * checks. Only the key is required, and the value may hold up to 2000 characters.
 */
package com.mivirel.reporting.domain;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A tenant's translation of one UI label: the value of labelKey on screenName for localeCode.
 * defaultLabel is not stored; it carries the default text back to the client.
 */
@Entity
@Table(name = "orb_translated_label")
public class TranslatedLabel extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The id is null until the entity is persisted. The AUTO strategy lets the JPA provider pick
	 * how the id is generated.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	private Long id;

	@Column(name = "label_key", length = 255, nullable = false)
	private String labelKey;

	@Column(name = "label_value", length = 2000)
	private String labelValue;

	@Column(name = "screen_name", length = 255)
	private String screenName;

	@Column(name = "locale_code", length = 20)
	private String localeCode;

	/**
	 * No column is mapped for this field. A loaded label has null here until a caller sets it, and
	 * saving never writes it.
	 */
	@Transient
	private String defaultLabel;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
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

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getLocaleCode() {
		return localeCode;
	}

	public void setLocaleCode(String localeCode) {
		this.localeCode = localeCode;
	}

	public String getDefaultLabel() {
		return defaultLabel;
	}

	public void setDefaultLabel(String defaultLabel) {
		this.defaultLabel = defaultLabel;
	}

	/**
	 * Prints the id and the stored label fields only, leaving out defaultLabel and the audit
	 * fields.
	 */
	@Override
	public String toString() {
		return "TranslatedLabel{id=" + id + ", localeCode='" + localeCode + "', screenName='" + screenName
				+ "', labelKey='" + labelKey + "', labelValue='" + labelValue + "'}";
	}
}
