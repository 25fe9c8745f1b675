package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * A filter of a query model: the constrained column (clientSelection) or expression, the operator
 * and its value(s). valueType 3 marks a constraint fed by the parameter named in parameterName;
 * otherwise the value may come from valueObject / valueObjects.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientConstraint implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The CombinationType name, for example "AND".
	 */
	private String combinationType;
	private String operator;
	/**
	 * The operator as sent, kept while the query is built, since operator may be rewritten.
	 */
	private String originalOperator;
	private String expression;
	private Boolean ignoreCase;
	private Boolean includeTime;
	/**
	 * Starts false: the values list is used as the search result only when set.
	 */
	private Boolean avoidListSearch = false;
	private Object value;
	private List<Object> values;
	/**
	 * The values as shown to the user, where they differ from the values used in the query.
	 */
	private List<Object> display;
	private int valueType;
	private String parameterName;
	private String constraintKey;
	private Long dashboardGroupId;
	private ClientSelection clientSelection;
	private ValueObject valueObject;
	private List<ValueObject> valueObjects;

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

	public String getOriginalOperator() {
		return originalOperator;
	}

	public void setOriginalOperator(String originalOperator) {
		this.originalOperator = originalOperator;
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

	public Boolean getAvoidListSearch() {
		return avoidListSearch;
	}

	public void setAvoidListSearch(Boolean avoidListSearch) {
		this.avoidListSearch = avoidListSearch;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<Object> getValues() {
		return values;
	}

	public void setValues(List<Object> values) {
		this.values = values;
	}

	public List<Object> getDisplay() {
		return display;
	}

	public void setDisplay(List<Object> display) {
		this.display = display;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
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

	public Long getDashboardGroupId() {
		return dashboardGroupId;
	}

	public void setDashboardGroupId(Long dashboardGroupId) {
		this.dashboardGroupId = dashboardGroupId;
	}

	public ClientSelection getClientSelection() {
		return clientSelection;
	}

	public void setClientSelection(ClientSelection clientSelection) {
		this.clientSelection = clientSelection;
	}

	public ValueObject getValueObject() {
		return valueObject;
	}

	public void setValueObject(ValueObject valueObject) {
		this.valueObject = valueObject;
	}

	public List<ValueObject> getValueObjects() {
		return valueObjects;
	}

	public void setValueObjects(List<ValueObject> valueObjects) {
		this.valueObjects = valueObjects;
	}

	@Override
	public String toString() {
		return "ClientConstraint [combinationType=" + combinationType + ", operator=" + operator + ", expression="
				+ expression + ", value=" + value + ", values=" + values + ", valueType=" + valueType
				+ ", parameterName=" + parameterName + ", constraintKey=" + constraintKey + ", clientSelection="
				+ clientSelection + ", valueObject=" + valueObject + ", valueObjects=" + valueObjects + "]";
	}
}
