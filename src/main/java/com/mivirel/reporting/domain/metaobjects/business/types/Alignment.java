package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Horizontal alignment of a column ("aln" property). The code is the lowercase word the client
 * and the Excel/YARG exports use.
 */
public enum Alignment {
	LEFT("left"),
	RIGHT("right"),
	CENTERED("center");

	private final String code;

	private Alignment(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}
}
