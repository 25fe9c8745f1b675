/*
 * Expresses one condition of a report: a combination type string, the report column it tests, a
 * formula, an operator string, a position number and an int value type. The class stores these
 * values as given and does not check or evaluate any of them.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

public class TransReportCondition extends TransMetaObject {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * A free string; no set of allowed values is checked here.
	 */
	private String combinationType;
	/**
	 * Refers to a column object, so the condition follows any change made to that column instance.
	 */
	private TransReportColumn reportColumn;
	
	private String formula;
	private String operator;
	/**
	 * Plain int, so it reads 0 until it is set, and conditions never given an order all share that
	 * value.
	 */
	private int conditionOrder;
	/**
	 * Plain int code that defaults to 0; no range is checked.
	 */
	private int valueType;
	
	

	public String getCombinationType() {
		return combinationType;
	}



	public void setCombinationType(String combinationType) {
		this.combinationType = combinationType;
	}



	public TransReportColumn getReportColumn() {
		return reportColumn;
	}



	public void setReportColumn(TransReportColumn reportColumn) {
		this.reportColumn = reportColumn;
	}



	public String getFormula() {
		return formula;
	}



	public void setFormula(String formula) {
		this.formula = formula;
	}



	public String getOperator() {
		return operator;
	}



	public void setOperator(String operator) {
		this.operator = operator;
	}



	public int getConditionOrder() {
		return conditionOrder;
	}



	public void setConditionOrder(int conditionOrder) {
		this.conditionOrder = conditionOrder;
	}



	public int getValueType() {
		return valueType;
	}



	public void setValueType(int valueType) {
		this.valueType = valueType;
	}



	@Override
	public String toString() {
		// Inlines the whole column's toString(), so the column's details repeat for each condition
		// that points to it.
		return "TransReportCondition [combinationType=" + combinationType + ", reportColumn=" + reportColumn
				+ ", formula=" + formula + ", operator=" + operator + ", conditionOrder=" + conditionOrder
				+ ", valueType=" + valueType + ", toString()=" + super.toString() + "]";
	}
	
	

}
