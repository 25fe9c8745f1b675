package com.mivirel.reporting.domain.metaobjects.business.types;

/**
 * Role of a column in the model ("ft" property).
 */
public enum FieldType {
	ATTRIBUTE("attribute"),
	DIMENSION("dimension"),
	FACT("fact");

	private final String code;

	private FieldType(String code) {
		this.code = code;
	}

	public String getCode() {
		return this.code;
	}

	/**
	 * Guesses the field type from a column name: key columns (an "id", "pk", "sk" or "tk" prefix
	 * or suffix joined with "_", such as CUSTOMER_ID) are attributes, every other column is a
	 * dimension. Callers turn decimal columns into facts afterwards.
	 */
	public static FieldType guessFieldType(String name) {
		String fieldName = name == null ? "" : name.toLowerCase();
		for (String key : new String[] { "id", "pk", "sk", "tk" }) {
			if (fieldName.equals(key) || fieldName.startsWith(key + "_") || fieldName.endsWith("_" + key)) {
				return ATTRIBUTE;
			}
		}
		return DIMENSION;
	}
}
