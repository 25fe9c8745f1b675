/*
 * Carries one constraint or parameter value as a serializable bean that Jackson fills from JSON,
 * skipping unknown properties. Getters and setters only store and return references. No member
 * checks that the field matching the chosen valueType is actually set, so a value with code 3 and
 * no clientQueryModel is accepted as is.
 */
package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

/**
 * A value given to a constraint or parameter. valueType tells how it is found: 1 the static
 * value, 2 the formula evaluated on the business object, 3 the first row of clientQueryModel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValueObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String dataType;
	/**
	 * A primitive int, so a JSON document without valueType leaves it at 0, which is none of the
	 * codes 1 to 3.
	 */
	private int valueType;
	/**
	 * Typed Object, so Jackson stores whatever the JSON holds: a String, a number, a Boolean, a
	 * List or a Map.
	 */
	private Object value;
	private String formula;
	private String uiFormula;
	private Long businessObjectId;
	private ClientQueryModel clientQueryModel;
	/**
	 * Null until set; there is no empty-list default.
	 */
	private List<Object> staticValues;

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public int getValueType() {
		return valueType;
	}

	public void setValueType(int valueType) {
		this.valueType = valueType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getUiFormula() {
		return uiFormula;
	}

	public void setUiFormula(String uiFormula) {
		this.uiFormula = uiFormula;
	}

	public Long getBusinessObjectId() {
		return businessObjectId;
	}

	public void setBusinessObjectId(Long businessObjectId) {
		this.businessObjectId = businessObjectId;
	}

	public ClientQueryModel getClientQueryModel() {
		return clientQueryModel;
	}

	public void setClientQueryModel(ClientQueryModel clientQueryModel) {
		this.clientQueryModel = clientQueryModel;
	}

	public List<Object> getStaticValues() {
		return staticValues;
	}

	public void setStaticValues(List<Object> staticValues) {
		this.staticValues = staticValues;
	}

	@Override
	public String toString() {
		// Includes clientQueryModel through its own toString, so the text grows with the nested
		// query.
		return "ValueObject [dataType=" + dataType + ", valueType=" + valueType + ", value=" + value + ", formula="
				+ formula + ", uiFormula=" + uiFormula + ", businessObjectId=" + businessObjectId
				+ ", clientQueryModel=" + clientQueryModel + ", staticValues=" + staticValues + "]";
	}
}
