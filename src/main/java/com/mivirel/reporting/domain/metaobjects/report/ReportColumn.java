/*
 * Defines one persisted column of a report: an entity in orb_report_column with discriminator
 * value 15 whose parent is the report. It links eagerly to a Category and a LogicalColumn, and
 * keeps dimension type and column order as table columns. Aggregation, data type, formula, sort
 * settings and grouping flags are kept in the inherited property map under the short keys declared
 * here.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.IMetaObject;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.DimensionType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * This class represent a column of a report.
 */
@Entity
@Table(name = "orb_report_column")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "15")
public class ReportColumn extends MetaObject {

	/**
	 * The chosen constant is stored as a property value under SORT_TYPE.
	 */
	public enum SortType {
		ASC, DESC
	};

	private static final long serialVersionUID = 1L;
	private static final String CLASS_ID = "ReportColumn";
	/**
	 * Property-map keys; SORT_COLUMN_ORDER and SORT_TYPE are also the keys clearSortOrder removes.
	 */
	public static final String GROUPING = "grpin";
	public static final String GROUPING_SUMMARY = "grpsu";
	public static final String GRAND_TOTALS = "grntl";
	public static final String SORT_TYPE = "srtpe";
	public static final String SORT_COLUMN_ORDER = "scord";
	public static final String COLUMN_FORMULA = "formula";
	public static final String NULL_SORT_PRIORITY = "nsp";

	public ReportColumn() {
		super();
	}

	/**
	 * Setting the report as parent is what Report's mappedBy collection and getUniqueId rely on.
	 */
	public ReportColumn(IMetaObject report) {
		setParent(report);
	}

	/**
	 * Sets the logicalColumn field and the inherited meta object to the same column, but leaves
	 * the parent unset.
	 */
	public ReportColumn(Category category, LogicalColumn column, AggregationType aggregation) {
		this.category = category;
		this.logicalColumn = column;
		setAggregationType(aggregation);
		setInheritedMetaObject(column);
	}

	@OneToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "category_id", nullable = true)
	private Category category;

	@OneToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "logical_column_id", nullable = true)
	private LogicalColumn logicalColumn;

	/**
	 * Declared non-nullable, so this must be set before the column is persisted.
	 */
	@Column(name = "dimension_type", nullable = false)
	private DimensionType dimensionType;

	@Column(name = "column_order")
	private int columnOrder;

	/**
	 * @return the category
	 */
	public Category getCategory() {
		return this.category;
	}

	/**
	 * @param category
	 *            the category to set
	 */
	public void setCategory(Category category) {
		this.category = category;
	}

	/**
	 * Copies the parent's path and appends this column, e.g. ["Report-42", "ReportColumn-7"]. The
	 * parent must be set, or getParent() is null and this throws NullPointerException.
	 */
	@Override
	public List<String> getUniqueId() {
		List<String> uid = new ArrayList<String>(getParent().getUniqueId());
		uid.add(CLASS_ID + "-" + getId());
		return uid;
	}

	/**
	 * Reads the inherited meta object, not the logicalColumn field; the constructor and
	 * setLogicalColumn set both.
	 */
	public LogicalColumn getLogicalColumn() {
		return (LogicalColumn) getInheritedMetaObject();
	}

	public void setLogicalColumn(LogicalColumn logicalColumn) {
		this.logicalColumn = logicalColumn;
		this.setInheritedMetaObject(logicalColumn);
	}

	public DataType getDataType() {
		return (DataType) getProperty("datatype");
	}

	public void setDataType(DataType dataType) {
		setProperty("datatype", dataType);
	}

	/**
	 * A null aggregation also counts as an aggregate: NONE.equals(null) is false, so the method
	 * returns true.
	 */
	public boolean hasAggregate() {
		return !AggregationType.NONE.equals(getAggregationType());
	}

	public AggregationType getAggregationType() {
		return (AggregationType) getProperty("aggregation");
	}

	public void setAggregationType(AggregationType aggType) {
		setProperty("aggregation", aggType);
	}

	public String getExpression() {
		return (String) getProperty(ReportColumn.COLUMN_FORMULA);
	}

	public void setExpression(String expression) {
		setProperty(ReportColumn.COLUMN_FORMULA, expression);
	}

	public SortType getSortType() {
		return (SortType) getProperty(SORT_TYPE);
	}

	public void setSortType(SortType sortType) {
		setProperty(SORT_TYPE, sortType);
	}

	public DimensionType getDimensionType() {
		return this.dimensionType;
	}

	public void setDimensionType(DimensionType dimensionType) {
		this.dimensionType = dimensionType;
	}

	public int getColumnOrder() {
		return this.columnOrder;
	}

	public void setColumnOrder(int columnOrder) {
		this.columnOrder = columnOrder;
	}

	/**
	 * Returns null when no sort order was set, even though the setter takes an int that is boxed
	 * on storage.
	 */
	public Integer getSortColumnOrder() {
		return (Integer) getProperty(SORT_COLUMN_ORDER);
	}

	public void setSortColumnOrder(int sortColumnOrder) {
		setProperty(SORT_COLUMN_ORDER, sortColumnOrder);
	}

	public Boolean getGrouping() {
		return (Boolean) getProperty(GROUPING);
	}

	public void setGrouping(Boolean enableGrouping) {
		setProperty(GROUPING, enableGrouping);
	}

	public Boolean getGroupingSummery() {
		return (Boolean) getProperty(GROUPING_SUMMARY);
	}

	public void setGroupingSummery(Boolean enableGroupingsumery) {
		setProperty(GROUPING_SUMMARY, enableGroupingsumery);
	}

	public Boolean getGrandTotal() {
		return (Boolean) getProperty(GRAND_TOTALS);
	}

	public void setGrandTotal(Boolean enableGrandTotal) {
		setProperty(GRAND_TOTALS, enableGrandTotal);
	}

	/**
	 * Removes both sort keys together so the column has neither a sort position nor a direction.
	 */
	public void clearSortOrder() {
		removeChildProperty(SORT_COLUMN_ORDER);
		removeChildProperty(SORT_TYPE);
	}

	/**
	 * Security checks walk up to the owning report.
	 */
	@Override
	public IMetaObject getSecurityParentMetaObject() {
		return getParent();
	}

}
