/*
 * Persists one report parameter as a JPA entity in its own joined table, marked by discriminator
 * 16. Name, data type, required flag, component type and display order are mapped columns. Default
 * values, the static list of values and the query model that feeds a list of values go through the
 * inherited property store under the key constants declared here. Because most keys are public,
 * other code can address the same properties by name.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ValueObject;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Report parameter entity. 
 */
@Entity
@Table(name = "orb_report_parameter")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("16")
public class ReportParameter extends MetaObject {

	private static final long serialVersionUID = 1L;
	
	public static final String LOV_QUERY_MODEL = "LOV_QUERY_MODEL"; 
	public final static String DEFAULT_VALUE = "DEFAULT_VALUE";
	
	/**
	 * List of default value objects for the parameter.
	 */
	public final static String DEFAULT_VALUE_LIST = "DEFAULT_VALUE_LIST"; 
	
	/**
	 * Fixed values for the list of values.
	 */
	private final static String STATIC_VALUE_LIST = "STATIC_VALUE_LIST";

	public static final String NO_FILTER = "NO_FILTER";
	
	/**
	 * Include time.
	 */
	public final static String INCLUDE_TIME = "INCLUDE_TIME";
	
	/**
	 * Avoid list search.
	 */
	public final static String AVOID_LIST_SEARCH = "AVOID_LIST_SEARCH";

	
	
	@Column(name = "param_name", nullable = false)
	private String paramName;
	
	@Column(name = "param_type", nullable = false)
	private DataType paramType;
	
	/**
	 * Boxed and starting at false, so a new parameter is optional unless set; setRequired(null) is
	 * accepted, and the column has no not-null constraint.
	 */
	@Column(name = "param_required")
	private Boolean required = false;
	
	@Column(name = "component_type", nullable = false)
	private String componentType;

	/**
	 * Not null in the table; as a primitive it is 0 until set, and none of the constructors sets
	 * it.
	 */
	@Column(name = "param_order", nullable = false)
	private int parameterOrder;
	
	/** 
	 * Class constructor.
	 */
	public ReportParameter() {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	/** 
	 * Class explicit constructor.
	 */
	public ReportParameter(IMetaObject parent) {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setParent(parent);
	}

	/** 
	 * Class explicit constructor.
	 */
	public ReportParameter(String paramName, DataType paramType, String componentType) {

		// Fills the three not-null columns other than order, but sets no parent; order stays 0 and
		// required stays false.
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		this.paramName = paramName;
		this.paramType = paramType;
		this.componentType = componentType;
		
	}
	
	public String getParamName() {
		return paramName;
	}
	public void setParamName(String paramName) {
		this.paramName = paramName;
	}
	
	public DataType getParamType() {
		return paramType;
	}
	public void setParamType(DataType paramType) {
		this.paramType = paramType;
	}
		
	public int getParameterOrder() {
		return parameterOrder;
	}

	public void setParameterOrder(int parameterOrder) {
		this.parameterOrder = parameterOrder;
	}


	/**
	 * Single default value.
	 */
	public ValueObject getDefaultValue() {
		// Stored under a different key from DEFAULT_VALUE_LIST, so the single default and the list
		// default are independent and one may be set without the other.
		return (ValueObject) getProperty(DEFAULT_VALUE);
	}
	
	public void setDefaultValue(final ValueObject value) {
		setProperty(DEFAULT_VALUE, value);
	}
	
	/**
	 * Multiple default values.
	 */
	public List<ValueObject> getDefaultValuesList() {
		// The generic cast is unchecked, so a list with elements of another type comes back
		// without error and only fails when an element is read as a ValueObject.
		return (List<ValueObject>)getProperty(DEFAULT_VALUE_LIST);
	}

	public void setDefaultValuesList(final List<ValueObject> values) {
		setProperty(DEFAULT_VALUE_LIST, values);
	}
	
	public List<Object> getStaticValuesList() {
		return (List<Object>)getProperty(STATIC_VALUE_LIST);
	}
	
	public void setStaticValuesList(final List<Object> values) {
		setProperty(STATIC_VALUE_LIST, values);
	}
	
	public ClientQueryModel getQueryModel() {
		// Returns whatever was stored under LOV_QUERY_MODEL, cast to ClientQueryModel; a value of
		// another type there throws ClassCastException.
		return (ClientQueryModel)getProperty(LOV_QUERY_MODEL);
	}
	
	public void setQueryModel(ClientQueryModel clientQueryModel) {
		setProperty(LOV_QUERY_MODEL, clientQueryModel);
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
	
}
