/*
 * Describes one client query parameter: its name, label, type, default values, display flags and a
 * link to a TransClientQueryModel. Jackson annotations shape its JSON form. The datatype getter
 * and the tqueryModel setter carry @JsonIgnore, which marks those two properties as ignored by
 * Jackson.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin.query;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.util.List;

public class TransClientParameter  {
	
	/**
	 * Reached through getTqueryModel/setTqueryModel rather than a getQueryModel pair, so bean
	 * tools see a property named tqueryModel.
	 */
	private TransClientQueryModel queryModel;
	
	/**
	 * A plain string kept beside the DataType field type; the two are set separately, and nothing
	 * here keeps them in step.
	 */
	private String datatype;
	
	private String name;
	
	private String label;
	
	private DataType type; 

	/**
	 * Single default value; defaultValues below is a list with no initial value, so it stays null
	 * until set.
	 */
	private TransValueObject defaultValue;

	/**
	 * The boxed flags required and noFilter start at false, not null, but their setters accept
	 * null, so callers that unbox them must check first.
	 */
	private Boolean required=false;
	
	private Boolean noFilter=false;
	
	private List<TransValueObject> defaultValues;
	
	private String componentType;

	/**
	 * Defaults to false like the flags above, but it is not part of the toString text.
	 */
	private Boolean includeTime = false;
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public DataType getType() {
		return type;
	}

	public void setType(DataType type) {
		this.type = type;
	}

	public TransValueObject getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(TransValueObject defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Boolean getNoFilter() {
		return noFilter;
	}

	public void setNoFilter(Boolean noFilter) {
		this.noFilter = noFilter;
	}

	public List<TransValueObject> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<TransValueObject> defaultValues) {
		this.defaultValues = defaultValues;
	}

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}
	@JsonIgnore
	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	public TransClientQueryModel getTqueryModel() {
		return queryModel;
	}

	@JsonIgnore
	public void setTqueryModel(TransClientQueryModel tqueryModel) {
		this.queryModel = tqueryModel;
	}
	
	public Boolean getIncludeTime() {
		return includeTime;
	}

	public void setIncludeTime(Boolean includeTime) {
		this.includeTime = includeTime;
	}

	@Override
	public String toString() {
		return "TransClientParameter [queryModel=" + queryModel
				+ ", datatype=" + datatype + ", name=" + name + ", label="
				+ label + ", type=" + type + ", defaultValue=" + defaultValue
				+ ", required=" + required + ", noFilter=" + noFilter
				+ ", defaultValues=" + defaultValues + ", componentType="
				+ componentType + "]";
	}
}
