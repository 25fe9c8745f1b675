package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.TableType;
import com.mivirel.reporting.domain.metaobjects.business.types.TargetTableType;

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
 * SQL Physical Table meta object: a table, view or inline SQL of a physical model's data source.
 * Attributes<br />
 * <ul>
 * <li><b>sts</b>   target schema</li>
 * <li><b>stt</b>   target table, or the SQL text for {@link TargetTableType#INLINE_SQL}</li>
 * <li><b>sttt</b>  see {@link TargetTableType}</li>
 * <li><b>tt</b>    see {@link TableType}</li>
 * </ul>
 */
@Entity
@Table(name = "orb_sql_physical_table")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "4")
public class SqlPhysicalTable extends MetaObject implements IPhysicalTable {
	private static final long serialVersionUID = 1L;

	public static final String TARGET_SCHEMA = "sts";
	public static final String TARGET_TABLE = "stt";
	public static final String TARGET_TABLE_TYPE = "sttt";

	/**
	 * The columns are the children whose parent is this table; they are saved and deleted with
	 * it. Loaded columns come in id (creation) order.
	 */
	@OneToMany(targetEntity = SqlPhysicalColumn.class, cascade = { CascadeType.ALL }, mappedBy = "parent")
	@OrderBy("id")
	private List<IPhysicalColumn> physicalColumns = new ArrayList<IPhysicalColumn>();

	public SqlPhysicalTable() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	/**
	 * Sets the model as parent only; the caller adds the table to the model's list.
	 */
	public SqlPhysicalTable(IPhysicalModel physicalModel) {
		this();
		setParent(physicalModel);
	}

	@Override
	public IPhysicalModel getPhysicalModel() {
		// The parent must be a physical model or this cast fails.
		return (IPhysicalModel) getParent();
	}

	@Override
	public List<IPhysicalColumn> getPhysicalColumns() {
		return physicalColumns;
	}

	public void setPhysicalColumns(List<IPhysicalColumn> physicalColumns) {
		this.physicalColumns = physicalColumns;
	}

	public void addPhysicalColumn(IPhysicalColumn column) {
		physicalColumns.add(column);
	}

	/**
	 * A new list of the columns, so changing it does not change the table.
	 */
	@Override
	public List<IMetaObject> getChildren() {
		return new ArrayList<IMetaObject>(physicalColumns);
	}

	public String getTargetSchema() {
		return (String) getProperty(TARGET_SCHEMA);
	}

	public void setTargetSchema(String targetSchema) {
		setProperty(TARGET_SCHEMA, targetSchema);
	}

	public String getTargetTable() {
		return (String) getProperty(TARGET_TABLE);
	}

	public void setTargetTable(String targetTable) {
		setProperty(TARGET_TABLE, targetTable);
	}

	public TargetTableType getTargetTableType() {
		return (TargetTableType) getProperty(TARGET_TABLE_TYPE);
	}

	public void setTargetTableType(TargetTableType targetTableType) {
		setProperty(TARGET_TABLE_TYPE, targetTableType);
	}

	public void setTableType(TableType tableType) {
		setProperty(TABLETYPE_PROPERTY, tableType);
	}
}
