/*
 * Holds one value in several possible forms: a plain Object, a formula and a UI formula, a list of
 * static values, a nested query model and a business object key. A string data type and an int
 * value type tag it. Which form applies is not decided in this class; it only stores and returns
 * each one.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import java.util.List;

public class TransValueObject {
	
	private String dataType;
	
	/**
	 * A primitive int, so it reads 0 until set and can never be null; this class attaches no
	 * meaning to the numbers.
	 */
	private int valueType;
	
	/**
	 * Untyped; the class neither checks it against dataType nor converts it.
	 */
	private Object value;
		
	private String formula;
	
	private String uiFormula;
	
	/**
	 * The field name starts with a capital letter, but the accessors are
	 * getQueryModel/setQueryModel, so bean tools see a property named queryModel; only toString
	 * shows the QueryModel label.
	 */
	private TransClientQueryModel QueryModel;
	
	/**
	 * Has no initial list, so getStaticValues returns null until a list is set.
	 */
	private List<Object> staticValues;
	
	private String businessObjectKey;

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

	public TransClientQueryModel getQueryModel() {
		return QueryModel;
	}

	public void setQueryModel(TransClientQueryModel queryModel) {
		QueryModel = queryModel;
	}

	public List<Object> getStaticValues() {
		return staticValues;
	}

	public void setStaticValues(List<Object> staticValues) {
		this.staticValues = staticValues;
	}

	public String getBusinessObjectKey() {
		return businessObjectKey;
	}

	public void setBusinessObjectKey(String businessObjectKey) {
		this.businessObjectKey = businessObjectKey;
	}

	@Override
	public String toString() {
		return "TransValueObject [dataType=" + dataType + ", valueType="
				+ valueType + ", value=" + value + ", formula=" + formula
				+ ", uiFormula=" + uiFormula + ", QueryModel=" + QueryModel
				+ ", staticValues=" + staticValues + ", businessObjectKey="
				+ businessObjectKey + "]";
	}


}
