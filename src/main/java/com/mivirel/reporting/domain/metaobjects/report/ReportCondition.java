/*
 * Persists one condition of a report query as a JPA entity in its own joined table, marked by
 * discriminator 17. Its relational part (combination type, report column, operator, order, value
 * type and constraint key) lives in mapped columns. The formula, the comparison values, the case
 * and time flags and the parameter name go through the inherited getProperty and setProperty under
 * private string keys. Each constructor starts the name and description as new LocalizedString
 * instances. Only the parent constructor links a parent, and only the three-argument one fills in
 * the column and the formula.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.dto.query.ValueObject;
import com.mivirel.reporting.metadata.query.model.CombinationType;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Report query condition entity. 
 */
@Entity
@Table(name = "orb_report_condition")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("17")
public class ReportCondition extends MetaObject {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Condition values.
	 */
	private final static String VALUES_PROPERTY = "VALUES_PROPERTY"; 
	/**
	 * The single-value and array-value keys differ, so setValue and setValues store apart and
	 * neither overwrites the other; the same holds for the ValueObject and ValueObject array keys
	 * below.
	 */
	private final static String VALUE_PROPERTY = "VALUE_PROPERTY";
	
	
	private final static String VALUEOBJECTS_PROPERTY = "VALUEOBJECTS_PROPERTY";  
	private final static String VALUEOBJECT_PROPERTY = "VALUEOBJECT_PROPERTY";

	private final static String IGNORE_CASE = "IGNORE_CASE";	
	private final static String INCLUDE_TIME = "INCLUDE_TIME";	
	
	/**
	 * String formula for condition.
	 */
	private final static String COND_FORMULA = "formula";
	private final static String PARAM_NAME = "COND_PARAM";
		
	/**
	 * Starts as AND, so a condition built by either of the first two constructors combines with
	 * AND until it is set; the three-argument constructor overwrites it with its argument, null
	 * included.
	 */
	@Column(name = "logical_operator")
	private CombinationType combinationType = CombinationType.AND;	

	/**
	 * The column is owned by this condition: it is loaded with it, saved and deleted with it, and
	 * replacing it through setReportColumn removes the old one as an orphan.
	 */
	@OneToOne(fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "report_column_id")
	private ReportColumn reportColumn;
	
	/**
	 * Free text of up to 30 characters; this entity does not check it against any set of
	 * operators.
	 */
	@Column(name = "operator", length = 30)
	private String operator;
	
	/**
	 * Not null in the table; the primitive int is 0 until set, so conditions that are never
	 * ordered all share order 0.
	 */
	@Column(name = "condition_order", nullable = false)
	private int conditionOrder;
	
	@Column(name = "value_type", nullable = false)
	private int valueType;
	
	@Column(name = "constraint_key")
	private String constraintKey;
	
	/** 
	 * Class constructor.
	 */
	public ReportCondition() {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}
	

	/** 
	 * Class explicit constructor.
	 */
	public ReportCondition(IMetaObject parent) {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setParent(parent);
	}

	/** 
	 * Class explicit constructor.
	 */
	public ReportCondition(CombinationType combinationType, ReportColumn reportColumn, String conditionFormula) {
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		
		this.combinationType = combinationType;
		this.reportColumn = reportColumn;
		// Going through setFormula stores the formula in the property store, not in a column, so
		// getFormula reads back the same key.
		this.setFormula(conditionFormula);
	}
	

	public CombinationType getCombinationType() {
		return combinationType;
	}

	public String getFormula() {
		return (String) getProperty(COND_FORMULA);
	}


	public ReportColumn getReportColumn() {
		return reportColumn;
	}


	public void setReportColumn(ReportColumn reportColumn) {
		this.reportColumn = reportColumn;
	}


	public void setCombinationType(CombinationType combinationType) {
		this.combinationType = combinationType;
	}
	
	public void setFormula(String formula) {
		setProperty(COND_FORMULA, formula);
	}


	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	
	public Object[] getValues() {
		return (Object[]) getProperty(VALUES_PROPERTY);
	}

	public void setValues(Object[] values) {
		setProperty(VALUES_PROPERTY, values);
	}

	public ValueObject[] getValueObjects() {
		// The cast is checked on read, so anything other than a ValueObject array stored under
		// this key throws ClassCastException here.
		return (ValueObject[])getProperty(VALUEOBJECTS_PROPERTY);		
	}
	
	public void setValueObjects(final ValueObject[] values) {
		setProperty(VALUEOBJECTS_PROPERTY, values);
	}

		
	public Object getValue() {
		return getProperty(VALUE_PROPERTY);
	}

	public void setValue(Object value) {
		setProperty(VALUE_PROPERTY, value);
	}


	public ValueObject getValueObject() {
		return (ValueObject) getProperty(VALUEOBJECT_PROPERTY);
	}

	public void setValueObject(final ValueObject value) {
		setProperty(VALUEOBJECT_PROPERTY, value);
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

	public void setIgnoreCase(Boolean ignore) {
		setProperty(IGNORE_CASE, ignore);
	}

	public Boolean getIgnoreCase() {
		return (Boolean) getProperty(IGNORE_CASE);
	}
	
	public void setIncludeTime(Boolean includeTime) {
		setProperty(INCLUDE_TIME, includeTime);
	}
	
	public Boolean getIncludeTime() {
		return (Boolean) getProperty(INCLUDE_TIME);
	}
	
	/**
	 * The parameter name is kept under its own property key, separate from the condition value.
	 */
	public String getParameterName() {
		return (String) getProperty(PARAM_NAME);
	}


	public void setParameterName(String paramName) {
		setProperty(PARAM_NAME, paramName);
	}


	public String getConstraintKey() {
		return constraintKey;
	}


	public void setConstraintKey(String constraintKey) {
		this.constraintKey = constraintKey;
	}

}
