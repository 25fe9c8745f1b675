package com.mivirel.reporting.domain.metaobjects.business;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Logical table meta object: a physical table as seen in a logical model. The model is the
 * parent, the physical table is both the physical and the inherited meta object, so name,
 * description and other properties fall back to the physical table's until set here.
 */
@Entity
@Table(name = "orb_logical_table")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "7")
public class LogicalTable extends MetaObject {
	private static final long serialVersionUID = 1L;

	/**
	 * The columns are the children whose parent is this table; they are saved and deleted with
	 * it. Loaded columns come in id (creation) order.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent")
	@OrderBy("id")
	private List<LogicalColumn> logicalColumns = new ArrayList<LogicalColumn>();

	public LogicalTable() {
		super();
	}

	/**
	 * A table of the model (which may be null and set later) built on the physical table.
	 */
	public LogicalTable(LogicalModel logicalModel, IPhysicalTable physicalTable) {
		this();
		setParent(logicalModel);
		setPhysicalMetaObject(physicalTable);
		setInheritedMetaObject(physicalTable);
	}

	public LogicalModel getLogicalModel() {
		return (LogicalModel) getParent();
	}

	public IPhysicalTable getPhysicalTable() {
		return (IPhysicalTable) getPhysicalMetaObject();
	}

	public List<LogicalColumn> getLogicalColumns() {
		return logicalColumns;
	}

	public void setLogicalColumns(List<LogicalColumn> logicalColumns) {
		this.logicalColumns = logicalColumns;
	}

	public void addLogicalColumn(LogicalColumn column) {
		logicalColumns.add(column);
	}

	/**
	 * Returns null when no column of this table has the id.
	 */
	public LogicalColumn findLogicalColumn(Long columnId) {
		for (LogicalColumn column : getLogicalColumns()) {
			if (columnId != null && columnId.equals(column.getId())) {
				return column;
			}
		}
		return null;
	}

	public LogicalColumn findLogicalColumn(String objectKey) {
		for (LogicalColumn column : getLogicalColumns()) {
			if (objectKey != null && objectKey.equals(column.getObjectKey())) {
				return column;
			}
		}
		return null;
	}

	/**
	 * The column of this table built on the physical column with the id, or null.
	 */
	public LogicalColumn findLogicalColumnWithPhysicalColumnId(Long physicalColumnId) {
		for (LogicalColumn column : getLogicalColumns()) {
			IPhysicalColumn physicalColumn = column.getPhysicalColumn();
			if (physicalColumn != null && physicalColumnId != null && physicalColumnId.equals(physicalColumn.getId())) {
				return column;
			}
		}
		return null;
	}

	/**
	 * A new list of the columns, so changing it does not change the table.
	 */
	@Override
	public List<IMetaObject> getChildren() {
		return new ArrayList<IMetaObject>(logicalColumns);
	}
}
