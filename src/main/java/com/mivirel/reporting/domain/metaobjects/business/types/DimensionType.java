/*
 * Names the roles a field can take in a grouping or chart, such as row, column, value, color or
 * size, plus their alternative-grouping counterparts.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum DimensionType {
	ROW ("row"),
	COL ("col"),
	VALUE ("value"),
	VALUE1 ("value1"),
	CONDITION ("condition"),
	COLOR ("color"),
	SIZE ("size"),
	TRELLIS ("trellis"),	
	/** Alternative Grouping's values*/
	ALTROW ("altrow"),
	ALTCOL ("altcol"),
	ALTVALUE ("altvalue"),
	ALTVALUE1 ("altvalue1"),
	ALTCOLOR ("altcolor"),
	ALTSIZE ("altsize"),
	
	CALCULATION ("calculation"); // calculated column
	private final String toStringVal;

	private DimensionType(String val) {
		this.toStringVal = val;
	}
	
	/**
	 * Compares against the lowercase toString text while ignoring case, so "Row" and "ROW" both
	 * give ROW; unmatched or null input returns null.
	 */
	public static DimensionType getCombinationType(String value) {
		for (DimensionType t : DimensionType.values()) {
			if (t.toString().equalsIgnoreCase(value)) 
				return t;
		}
		return null;
	}
	
	/**
	 * Returns the lowercase text instead of the constant name, so ALTROW prints as altrow.
	 */
	public String toString() {
		return this.toStringVal;
	}
}
