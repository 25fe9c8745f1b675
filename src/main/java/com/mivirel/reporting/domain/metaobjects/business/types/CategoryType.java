package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Kind of a Category. The code is the number exported with a category and read back on import:
 * 0 is a business object, 1 a plain category. The constant order keeps ordinal and code equal,
 * since the category_type column stores the ordinal.
 */
public enum CategoryType {
	BUSINESS_OBJECT(0),
	CATEGORY(1);

	private final int code;

	private CategoryType(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
