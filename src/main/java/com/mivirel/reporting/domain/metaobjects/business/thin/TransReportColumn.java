/*
 * Carries a report column through export and import. On top of the inherited key, type and
 * properties it adds the expression, the dimension type name, the position, and references to the
 * column's category and logical column. Each field is set and read on its own, with no checks.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

/**
 * A report column. Its category and logical column travel as key-only objects, and the dimension
 * type as the name of its DimensionType constant.
 */
public class TransReportColumn extends TransMetaObject {

	private static final long serialVersionUID = 1L;

	private String expression;
	private String dimensionType;
	/**
	 * This is a primitive int, so a column whose order was never set reads as 0.
	 */
	private int columnOrder;
	private TransCategory category;
	private TransLogicalColumn logicalColumn;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDimensionType() {
		return dimensionType;
	}

	public void setDimensionType(String dimensionType) {
		this.dimensionType = dimensionType;
	}

	public int getColumnOrder() {
		return columnOrder;
	}

	public void setColumnOrder(int columnOrder) {
		this.columnOrder = columnOrder;
	}

	public TransCategory getCategory() {
		return category;
	}

	public void setCategory(TransCategory category) {
		this.category = category;
	}

	public TransLogicalColumn getLogicalColumn() {
		return logicalColumn;
	}

	public void setLogicalColumn(TransLogicalColumn logicalColumn) {
		this.logicalColumn = logicalColumn;
	}

	/**
	 * Ends with the inherited toString, so the key, type and properties print after this class's
	 * own fields.
	 */
	@Override
	public String toString() {
		return "TransReportColumn [expression=" + expression + ", dimensionType=" + dimensionType + ", columnOrder="
				+ columnOrder + ", category=" + category + ", logicalColumn=" + logicalColumn + ", toString()="
				+ super.toString() + "]";
	}

}
