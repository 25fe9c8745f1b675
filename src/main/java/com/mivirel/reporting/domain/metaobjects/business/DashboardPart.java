/*
 * Maps one cell of a dashboard group: grid placement (column, row, width, height), an owned
 * Report, a sort order and a string id. The parent is the group given to the second constructor,
 * and DashboardGroup's parts mapping sorts these cells by dashboardPartOrder. Every public
 * accessor calls its _persistence_get_/_persistence_set_ pair, which runs the fetch check and
 * reports the old and new value before assigning. _persistence_get and _persistence_set dispatch
 * by attribute name and hand any other name to MetaObject.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.report.Report;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity
@Table(name = "orb_dashboard_part")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("19")
public class DashboardPart extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1L;
	private static final String CLASS_ID = "DashboardPart"; //$NON-NLS-1$

	/**
	 * Marked nullable = false; as a primitive it is always written and defaults to 0, like row
	 * index and height.
	 */
	@Column(name = "column_index", nullable = false)
	private int columnIndex;

	@Column(name = "row_index", nullable = false)
	private int rowIndex;

	/**
	 * Width is a float, unlike the int position and height fields.
	 */
	@Column(name = "column_width", nullable = false)
	private float columnWidth;

	@Column(name = "height", nullable = false)
	private int height;

	/**
	 * The report is owned one to one: operations cascade to it, and replacing or clearing it
	 * deletes the previous report.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "report_id")
	private Report report;

	@Column(name = "dashboard_part_order")
	private int dashboardPartOrder;

	/**
	 * String id kept alongside the numeric id; unlike the layout columns it may be null.
	 */
	@Column(name = "dashboard_part_id")
	private String dashboardPartId;

	public DashboardPart() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	/**
	 * Sets the group as parent; DashboardGroup maps its parts through this parent attribute.
	 */
	public DashboardPart(final IMetaObject dashboardGroup) {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setParent(dashboardGroup);
	}

	@Override
	public List<String> getUniqueId() {
		// Covers this level only, without the group: id 3 gives [DashboardPart-3].
		final List<String> uid = new ArrayList<String>();
		uid.add(CLASS_ID.concat("-") + getId()); //$NON-NLS-1$
		return uid;
	}

	// ******************************** Fields ************************************//

	public int getColumnIndex() {
		return _persistence_get_columnIndex();
	}

	public void setColumnIndex(final int columnIndex) {
		_persistence_set_columnIndex(columnIndex);
	}

	public int getRowIndex() {
		return _persistence_get_rowIndex();
	}

	public void setRowIndex(final int rowIndex) {
		_persistence_set_rowIndex(rowIndex);
	}

	public float getColumnWidth() {
		return _persistence_get_columnWidth();
	}

	public void setColumnWidth(final float width) {
		_persistence_set_columnWidth(width);
	}

	public int getHeight() {
		return _persistence_get_height();
	}

	public void setHeight(final int height) {
		_persistence_set_height(height);
	}

	public Report getReport() {
		return _persistence_get_report();
	}

	/**
	 * Because of orphanRemoval, setting a different report removes the previous one when the
	 * change is written.
	 */
	public void setReport(final Report report) {
		_persistence_set_report(report);
	}

	public int getDashboardPartOrder() {
		return _persistence_get_dashboardPartOrder();
	}

	/**
	 * The new order takes effect in the group's parts only when they are next loaded; an already
	 * loaded list keeps its order.
	 */
	public void setDashboardPartOrder(final int dashboardPartOrder) {
		_persistence_set_dashboardPartOrder(dashboardPartOrder);
	}

	public String getDashboardPartId() {
		return _persistence_get_dashboardPartId();
	}

	public void setDashboardPartId(final String dashboardPartId) {
		_persistence_set_dashboardPartId(dashboardPartId);
	}
	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(final PersistenceObject object) {
		return new DashboardPart();
	}

	@Override
	public Object _persistence_get(final String name) {
		 // Primitive fields come back boxed as Integer or Float.
		 if (name == "report") { //$NON-NLS-1$
			return this.report;
		} else if (name == "columnWidth") { //$NON-NLS-1$
			return this.columnWidth;
		} else if (name == "columnIndex") { //$NON-NLS-1$
			return this.columnIndex;
		} else if (name == "rowIndex") { //$NON-NLS-1$
			return this.rowIndex;
		} else if (name == "dashboardPartOrder") { //$NON-NLS-1$
			return this.dashboardPartOrder;
		} else if (name == "height") { //$NON-NLS-1$
			return this.height;
		} else if (name == "dashboardPartId") { //$NON-NLS-1$
			return this.dashboardPartId;
		} else {
			return super._persistence_get(name);
		}
	}

	@Override
	public void _persistence_set(final String name, final Object value) {
		 if (name == "report") { //$NON-NLS-1$
			this.report = (Report) value;
		} else if (name == "columnWidth") { //$NON-NLS-1$
			// Each value must be the boxed type that matches its field: a Double for columnWidth
			// throws a ClassCastException, and null for any primitive field fails on unboxing.
			this.columnWidth = (Float) value;
		} else if (name == "columnIndex") { //$NON-NLS-1$
			this.columnIndex = (Integer) value;
		} else if (name == "rowIndex") { //$NON-NLS-1$
			this.rowIndex = (Integer) value;
		} else if (name == "dashboardPartOrder") { //$NON-NLS-1$
			this.dashboardPartOrder = (Integer) value;
		} else if (name == "height") { //$NON-NLS-1$
			this.height = (Integer) value;
		} else if (name == "dashboardPartId") { //$NON-NLS-1$
			this.dashboardPartId = (String) value;
		} else {
			super._persistence_set(name, value);
		}
	}

	public Report _persistence_get_report() {
		_persistence_checkFetched("report"); //$NON-NLS-1$
		return this.report;
	}

	public void _persistence_set_report(final Report report) {
		_persistence_checkFetchedForSet("report"); //$NON-NLS-1$
		_persistence_propertyChange("report", this.report, report); //$NON-NLS-1$
		this.report = report;
	}

	public float _persistence_get_columnWidth() {
		_persistence_checkFetched("columnWidth"); //$NON-NLS-1$
		return this.columnWidth;
	}

	public void _persistence_set_columnWidth(final float columnWidth) {
		_persistence_checkFetchedForSet("columnWidth"); //$NON-NLS-1$
		// Old and new width are boxed for the change report.
		_persistence_propertyChange("columnWidth", new Float(this.columnWidth), new Float(columnWidth)); //$NON-NLS-1$
		this.columnWidth = columnWidth;
	}

	public int _persistence_get_columnIndex() {
		_persistence_checkFetched("columnIndex"); //$NON-NLS-1$
		return this.columnIndex;
	}

	public void _persistence_set_columnIndex(final int columnIndex) {
		_persistence_checkFetchedForSet("columnIndex"); //$NON-NLS-1$
		_persistence_propertyChange("columnIndex", new Integer(this.columnIndex), new Integer(columnIndex)); //$NON-NLS-1$
		this.columnIndex = columnIndex;
	}

	public int _persistence_get_rowIndex() {
		_persistence_checkFetched("rowIndex"); //$NON-NLS-1$
		return this.rowIndex;
	}

	public void _persistence_set_rowIndex(final int rowIndex) {
		_persistence_checkFetchedForSet("rowIndex"); //$NON-NLS-1$
		_persistence_propertyChange("rowIndex", new Integer(this.rowIndex), new Integer(rowIndex)); //$NON-NLS-1$
		this.rowIndex = rowIndex;
	}

	public int _persistence_get_dashboardPartOrder() {
		_persistence_checkFetched("dashboardPartOrder"); //$NON-NLS-1$
		return this.dashboardPartOrder;
	}

	public void _persistence_set_dashboardPartOrder(final int dashboardPartOrder) {
		_persistence_checkFetchedForSet("dashboardPartOrder"); //$NON-NLS-1$
		_persistence_propertyChange("dashboardPartOrder", new Integer(this.dashboardPartOrder), new Integer(dashboardPartOrder)); //$NON-NLS-1$
		this.dashboardPartOrder = dashboardPartOrder;
	}

	public int _persistence_get_height() {
		_persistence_checkFetched("height"); //$NON-NLS-1$
		return this.height;
	}

	public void _persistence_set_height(final int height) {
		_persistence_checkFetchedForSet("height"); //$NON-NLS-1$
		_persistence_propertyChange("height", new Integer(this.height), new Integer(height)); //$NON-NLS-1$
		this.height = height;
	}

	public String _persistence_get_dashboardPartId() {
		_persistence_checkFetched("dashboardPartId"); //$NON-NLS-1$
		return this.dashboardPartId;
	}

	public void _persistence_set_dashboardPartId(final String dashboardPartId) {
		_persistence_checkFetchedForSet("dashboardPartId"); //$NON-NLS-1$
		// The old id is read before the assignment so the report carries both values.
		_persistence_propertyChange("dashboardPartId", this.dashboardPartId, dashboardPartId); //$NON-NLS-1$
		this.dashboardPartId = dashboardPartId;
	}
}
