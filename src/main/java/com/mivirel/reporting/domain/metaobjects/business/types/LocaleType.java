package com.mivirel.reporting.domain.metaobjects.business.types;

import java.io.Serializable;

/**
 * A locale offered by a domain ("locales" property): its code, such as "en", and a description.
 */
public class LocaleType implements Serializable {
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public LocaleType() {
	}

	public LocaleType(String code, String description) {
		this.code = code;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "LocaleType [code=" + code + ", description=" + description + "]";
	}
}
