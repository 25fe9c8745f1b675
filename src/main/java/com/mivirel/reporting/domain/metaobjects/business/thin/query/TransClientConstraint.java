/*
 * Holds one filter condition of a client query as plain fields: combination type, operator,
 * expression, two flags, the value in several shapes, a parameter name and key, and the
 * constrained column as a TransClientSelection. Every getter and setter passes references as they
 * are, with no copying, so a caller holding a list still sees later changes to it.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Transfer form of a ClientConstraint. Its column is a TransClientSelection and its value objects
 * are TransValueObjects, so every id inside travels as an object key.
 */
public class TransClientConstraint {

	private String combinationType;

	private String operator;

	private String expression;

	private Boolean ignoreCase;

	private Boolean includeTime;

	/**
	 * Typed only as Object, so whatever the serializer or caller supplies is kept as is.
	 */
	private Object value;

	/**
	 * Primitive int, so an unset type reads as 0 rather than null.
	 */
	private int valueType;

	/**
	 * List form of the value. It is null until set, unlike the collections of TransClientSelection
	 * and TransDrilldown, which start empty.
	 */
	private List<Object> values;

	private String parameterName;

	private String constraintKey;

	/**
	 * Reached only through getTclientSelection and setTclientSelection, so the bean property is
	 * named tclientSelection.
	 */
	private TransClientSelection clientSelection;

	private TransValueObject valueObject;

	/**
	 * Null until set; there is no empty-list default.
	 */
	private List<TransValueObject> valueObjects;

	public String getCombinationType() {
		return combinationType;
	}

	public void setCombinationType(String combinationType) {
		this.combinationType = combinationType;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public Boolean getIgnoreCase() {
		return ignoreCase;
	}

	public void setIgnoreCase(Boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public Boolean getIncludeTime() {
		return includeTime;
	}

	public void setIncludeTime(Boolean includeTime) {
		this.includeTime = includeTime;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getConstraintKey() {
		return constraintKey;
	}

	public void setConstraintKey(String constraintKey) {
		this.constraintKey = constraintKey;
	}

	public TransClientSelection getTclientSelection() {
		return clientSelection;
	}

	@JsonIgnore
	public void setTclientSelection(TransClientSelection tclientSelection) {
		this.clientSelection = tclientSelection;
	}

	public TransValueObject getValueObject() {
		return valueObject;
	}

	public void setValueObject(TransValueObject valueObject) {
		this.valueObject = valueObject;
	}

	public List<TransValueObject> getValueObjects() {
		return valueObjects;
	}

	public void setValueObjects(List<TransValueObject> valueObjects) {
		this.valueObjects = valueObjects;
	}

	@Override
	public String toString() {
		// The nested selection and value objects print through their own toString, and unset lists
		// print as null.
		return "TransClientConstraint [combinationType=" + combinationType + ", operator=" + operator
				+ ", expression=" + expression + ", ignoreCase=" + ignoreCase + ", includeTime=" + includeTime
				+ ", value=" + value + ", valueType=" + valueType + ", values=" + values + ", parameterName="
				+ parameterName + ", constraintKey=" + constraintKey + ", clientSelection=" + clientSelection
				+ ", valueObject=" + valueObject + ", valueObjects=" + valueObjects + "]";
	}
}
