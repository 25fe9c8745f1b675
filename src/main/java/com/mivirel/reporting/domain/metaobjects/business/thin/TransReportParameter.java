/*
 * Defines one report parameter: its name, type and UI component strings, a required flag, a
 * position number, an optional list-of-values query model, and either a single default value or a
 * list of them. The class holds these values without checking them and does not relate the single
 * default to the default list.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransClientQueryModel;
import com.mivirel.reporting.domain.metaobjects.business.thin.query.TransValueObject;

import java.util.List;

public class TransReportParameter extends TransMetaObject {

	private static final long serialVersionUID = 1L;

	private String paramName;
	private String paramType;	
	/**
	 * Starts at false rather than null, so a new parameter counts as optional; only an explicit
	 * setRequired(null) makes it null.
	 */
	private Boolean required = false;	
	private String componentType;
	/**
	 * Plain int, so it reads 0 until it is set.
	 */
	private int parameterOrder;
	
	/**
	 * Null unless the parameter takes its values from a query.
	 */
	private TransClientQueryModel lovQueryModel;
	/**
	 * Holds one default value; null until it is set.
	 */
	private TransValueObject defaultValue;
	/**
	 * Has no initializer, so it returns null, not an empty list, until setDefaultValues is called.
	 */
	private List<TransValueObject> defaultValues;
	

	public String getParamName() {
		return paramName;
	}

	public void setParamName(String paramName) {
		this.paramName = paramName;
	}

	public String getParamType() {
		return paramType;
	}

	public void setParamType(String paramType) {
		this.paramType = paramType;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public int getParameterOrder() {
		return parameterOrder;
	}

	public void setParameterOrder(int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}

	public TransClientQueryModel getLovQueryModel() {
		return lovQueryModel;
	}

	public void setLovQueryModel(TransClientQueryModel lovQueryModel) {
		this.lovQueryModel = lovQueryModel;
	}

	public TransValueObject getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(TransValueObject defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<TransValueObject> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<TransValueObject> defaultValues) {
		this.defaultValues = defaultValues;
	}
	

	@Override
	public String toString() {
		// Prints the default list under the label "defaultValuelist" rather than the field name,
		// and leaves out super.toString(), so inherited fields are missing from this output.
		return ("TransReportParameter [paramName=" + paramName + ", paramType=" + paramType + ", required=" + required
				+ ", componentType=" + componentType + ", parameterOrder=" + parameterOrder + ", lovQueryModel="
				+ lovQueryModel + ", defaultValue=" + defaultValue + ", defaultValuelist=" + this.defaultValues + "]");
	}
}
