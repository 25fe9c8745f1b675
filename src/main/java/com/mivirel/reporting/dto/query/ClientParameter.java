/*
 * Describes one prompt of a ClientQueryModel, readable by Jackson, which ignores unknown
 * properties. ClientQueryModel.findParameter matches on this name to show the label, or falls back
 * to the name when no label is set. The class only stores values: nothing here evaluates
 * defaultValue or defaultValues, or runs queryModel. evaluatedValue and evaluatedValues therefore
 * stay null until other code sets them. The nested queryModel can itself hold ClientParameters, so
 * the structure can nest to any depth.
 */
package com.mivirel.reporting.dto.query;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;

import java.io.Serializable;
import java.util.List;

/**
 * A prompt of a query model. Its values come from the user, from defaultValue / defaultValues
 * (evaluated into evaluatedValue / evaluatedValues before the report is shown), from staticValues
 * or from the list-of-values queryModel.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String label;
	private DataType type;
	private String componentType;
	/**
	 * The Boolean flags start as false, but the setters accept null.
	 */
	private Boolean required = false;
	private Boolean noFilter = false;
	private Boolean includeTime = false;
	private Boolean avoidListSearch = false;
	/**
	 * The single default, kept apart from the list form defaultValues; nothing in this class keeps
	 * the two in step.
	 */
	private ValueObject defaultValue;
	private List<ValueObject> defaultValues;
	private List<Object> staticValues;
	/**
	 * Typed Object and List<Object>, so a value of any type fits; both are set only through their
	 * setters.
	 */
	private Object evaluatedValue;
	private List<Object> evaluatedValues;
	/**
	 * The list-of-values model, which can in turn carry its own parameters list of this type.
	 */
	private ClientQueryModel queryModel;
	private Long dashboardGroupId;

	/**
	 * Leaves name, type and every value field null, while the four flags keep false from their
	 * initializers.
	 */
	public ClientParameter() {
	}

	/**
	 * Sets only name, type and the single default; label, componentType and the lists stay null,
	 * and the flags stay false.
	 */
	public ClientParameter(String name, DataType type, ValueObject defaultValue) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
	}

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

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public Boolean getRequired() {
		return required;
	}

	/**
	 * Passing null replaces the initial false, so code that unboxes this flag must check for null
	 * first.
	 */
	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Boolean getNoFilter() {
		return noFilter;
	}

	public void setNoFilter(Boolean noFilter) {
		this.noFilter = noFilter;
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

	public ValueObject getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(ValueObject defaultValue) {
		this.defaultValue = defaultValue;
	}

	public List<ValueObject> getDefaultValues() {
		return defaultValues;
	}

	public void setDefaultValues(List<ValueObject> defaultValues) {
		this.defaultValues = defaultValues;
	}

	public List<Object> getStaticValues() {
		return staticValues;
	}

	public void setStaticValues(List<Object> staticValues) {
		this.staticValues = staticValues;
	}

	public Object getEvaluatedValue() {
		return evaluatedValue;
	}

	public void setEvaluatedValue(Object evaluatedValue) {
		this.evaluatedValue = evaluatedValue;
	}

	public List<Object> getEvaluatedValues() {
		return evaluatedValues;
	}

	public void setEvaluatedValues(List<Object> evaluatedValues) {
		this.evaluatedValues = evaluatedValues;
	}

	public ClientQueryModel getQueryModel() {
		return queryModel;
	}

	public void setQueryModel(ClientQueryModel queryModel) {
		this.queryModel = queryModel;
	}

	public Long getDashboardGroupId() {
		return dashboardGroupId;
	}

	public void setDashboardGroupId(Long dashboardGroupId) {
		this.dashboardGroupId = dashboardGroupId;
	}

	/**
	 * Leaves out includeTime, avoidListSearch, both evaluated values, queryModel and
	 * dashboardGroupId, so a log line alone will not show them.
	 */
	@Override
	public String toString() {
		return "ClientParameter [name=" + name + ", label=" + label + ", type=" + type + ", componentType="
				+ componentType + ", required=" + required + ", noFilter=" + noFilter + ", defaultValue="
				+ defaultValue + ", defaultValues=" + defaultValues + ", staticValues=" + staticValues + "]";
	}
}
