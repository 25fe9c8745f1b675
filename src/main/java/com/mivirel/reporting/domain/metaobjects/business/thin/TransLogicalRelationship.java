/*
 * Joins two logical tables through a pair of columns, one on the "from" side and one on the "to"
 * side, and adds a free-text description. All four ends are stored as object references that start
 * out null.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

public class TransLogicalRelationship extends TransMetaObject {

	private String relationshipDescription;
	/**
	 * The tables are set separately from the columns; nothing checks that fromColumn belongs to
	 * fromTable.
	 */
	private TransLogicalTable fromTable;
	private TransLogicalTable toTable;
	private TransLogicalColumn fromColumn;
	/**
	 * Null until it is set, so code that reads it must handle a relationship whose ends are
	 * incomplete.
	 */
	private TransLogicalColumn toColumn;

	public String getRelationshipDescription() {
		return relationshipDescription;
	}

	public void setRelationshipDescription(String relationshipDescription) {
		this.relationshipDescription = relationshipDescription;
	}

	public TransLogicalTable getFromTable() {
		return fromTable;
	}

	public void setFromTable(TransLogicalTable fromTable) {
		this.fromTable = fromTable;
	}

	public TransLogicalTable getToTable() {
		return toTable;
	}

	public void setToTable(TransLogicalTable toTable) {
		this.toTable = toTable;
	}

	public TransLogicalColumn getFromColumn() {
		return fromColumn;
	}

	public void setFromColumn(TransLogicalColumn fromColumn) {
		this.fromColumn = fromColumn;
	}

	public TransLogicalColumn getToColumn() {
		return toColumn;
	}

	public void setToColumn(TransLogicalColumn toColumn) {
		this.toColumn = toColumn;
	}

	@Override
	public String toString() {
		// Prints both tables in full, along with every column each of them lists, so the same
		// columns can appear several times in a single line.
		return "TransLogicalRelationship [relationshipDescription=" + relationshipDescription + ", fromTable="
				+ fromTable + ", toTable=" + toTable + ", fromColumn=" + fromColumn + ", toColumn=" + toColumn
				+ ", toString()=" + super.toString() + "]";
	}

}
