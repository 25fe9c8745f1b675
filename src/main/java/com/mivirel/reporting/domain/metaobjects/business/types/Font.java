package com.mivirel.reporting.domain.metaobjects.business.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Font of a meta object ("font" property). It comes from the client as a map (converted with
 * Jackson, unknown keys ignored) and from parent_metaobjects.xml (XStream alias "font").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Font implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private Integer size;
	private Boolean bold;
	private Boolean italic;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getSize() {
		return size;
	}

	public void setSize(Integer size) {
		this.size = size;
	}

	public Boolean getBold() {
		return bold;
	}

	public void setBold(Boolean bold) {
		this.bold = bold;
	}

	public Boolean getItalic() {
		return italic;
	}

	public void setItalic(Boolean italic) {
		this.italic = italic;
	}

	@Override
	public String toString() {
		return "Font [name=" + name + ", size=" + size + ", bold=" + bold + ", italic=" + italic + "]";
	}
}
