package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;
import com.mivirel.reporting.dto.query.ClientQueryModel;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Logical column meta object: a column of a logical table. The table is the parent, the physical
 * column is both the physical and the inherited meta object, so data type, field type, name and
 * the other properties come from the physical column until set here.
 * Attributes (same keys as {@link SqlPhysicalColumn})<br />
 * <ul>
 * <li><b>datatype</b>    see {@link DataType}</li>
 * <li><b>ft</b>          see {@link FieldType}</li>
 * <li><b>aggregation</b> see {@link AggregationType}</li>
 * <li><b>lov</b>         list of values query</li>
 * </ul>
 */
@Entity
@Table(name = "orb_logical_column")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "8")
public class LogicalColumn extends MetaObject {
	private static final long serialVersionUID = 1L;

	public static final String LIST_OF_VALUES = "lov";

	public LogicalTable getLogicalTable() {
		return (LogicalTable) getParent();
	}

	public void setLogicalTable(LogicalTable logicalTable) {
		setParent(logicalTable);
	}

	public IPhysicalColumn getPhysicalColumn() {
		return (IPhysicalColumn) getPhysicalMetaObject();
	}

	/**
	 * Also makes the physical column the inherited meta object, so its properties show through.
	 */
	public void setPhysicalColumn(IPhysicalColumn physicalColumn) {
		setPhysicalMetaObject(physicalColumn);
		setInheritedMetaObject(physicalColumn);
	}

	public DataType getDataType() {
		return (DataType) getProperty("datatype");
	}

	public void setDataType(DataType dataType) {
		setProperty("datatype", dataType);
	}

	public FieldType getFieldType() {
		return (FieldType) getProperty("ft");
	}

	public void setFieldType(FieldType fieldType) {
		setProperty("ft", fieldType);
	}

	public AggregationType getAggregationType() {
		return (AggregationType) getProperty("aggregation");
	}

	public void setAggregationType(AggregationType aggType) {
		setProperty("aggregation", aggType);
	}

	public ClientQueryModel getListOfValues() {
		return (ClientQueryModel) getProperty(LIST_OF_VALUES);
	}
}
