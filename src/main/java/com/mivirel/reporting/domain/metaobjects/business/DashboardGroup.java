/*
 * Maps a dashboard group that owns an ordered list of DashboardPart children and carries a
 * groupOrder number. Parts are linked through their parent attribute and come back sorted by
 * dashboardPartOrder when loaded. As in the other meta objects, public accessors go through
 * _persistence_get_/_persistence_set_ pairs that run the fetch check and report property changes,
 * and _persistence_get/_persistence_set give name-based access that falls back to MetaObject.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity
@Table(name = "orb_dashboard_group")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("18")
public class DashboardGroup extends MetaObject implements PersistenceWeaved, PersistenceObject,
		PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1L;
	private static final String CLASS_ID = "DashboardGroup"; //$NON-NLS-1$

	/**
	 * The part side holds the link (mappedBy parent); a part removed from this list is deleted,
	 * and loaded lists are sorted by dashboardPartOrder rather than insertion order.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "parent", orphanRemoval = true)
	@OrderBy("dashboardPartOrder")
	private List<DashboardPart> parts = new ArrayList<DashboardPart>();

	/**
	 * Position of this group; a plain int, so it is 0 until set.
	 */
	@Column(name = "group_order")
	private int groupOrder;

	public DashboardGroup() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	/**
	 * The given meta object becomes the parent of the group.
	 */
	public DashboardGroup(final IMetaObject report) {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setParent(report);
	}

	@Override
	public List<String> getUniqueId() {
		// Unlike Category, the id covers this level only and ignores the parent: id 7 gives
		// [DashboardGroup-7].
		final List<String> uid = new ArrayList<String>();
		uid.add(CLASS_ID.concat("-") + getId()); //$NON-NLS-1$
		return uid;
	}

	@Override
	public List<IMetaObject> getChildren() {
		// Returns a new list, so adding to or removing from it leaves parts unchanged.
		final ArrayList<IMetaObject> children = new ArrayList<IMetaObject>();

		children.addAll(_persistence_get_parts());

		return children;
	}

	// ******************************** Dashboard Parts ************************************//

	public List<DashboardPart> getParts() {
		return _persistence_get_parts();
	}

	public void setParts(final List<DashboardPart> parts) {
		_persistence_set_parts(parts);
	}

	public int getGroupOrder() {
		return _persistence_get_groupOrder();
	}

	public void setGroupOrder(final int groupOrder) {
		_persistence_set_groupOrder(groupOrder);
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
		return new DashboardGroup();
	}

	@Override
	public Object _persistence_get(final String name) {
		if (name == "groupOrder") { //$NON-NLS-1$
			return this.groupOrder;
		} else if (name == "parts") { //$NON-NLS-1$
			return this.parts;
		}
		return super._persistence_get(name);
	}

	@Override
	public void _persistence_set(final String name, final Object value) {
		if (name == "groupOrder") { //$NON-NLS-1$
			// The value must be a non-null Integer; null fails when unboxed into the int field.
			this.groupOrder = (Integer) value;
		} else if (name == "parts") { //$NON-NLS-1$
			this.parts = (List) value;
		} else {
			super._persistence_set(name, value);
		}
	}

	public int _persistence_get_groupOrder() {
		_persistence_checkFetched("groupOrder"); //$NON-NLS-1$
		return this.groupOrder;
	}

	public void _persistence_set_groupOrder(final int groupOrder) {
		_persistence_checkFetchedForSet("groupOrder"); //$NON-NLS-1$
		// Both int values are boxed because the change report takes objects.
		_persistence_propertyChange("groupOrder", new Integer(this.groupOrder), new Integer(groupOrder)); //$NON-NLS-1$
		this.groupOrder = groupOrder;
	}

	public List _persistence_get_parts() {
		_persistence_checkFetched("parts"); //$NON-NLS-1$
		return this.parts;
	}

	public void _persistence_set_parts(final List parts) {
		_persistence_checkFetchedForSet("parts"); //$NON-NLS-1$
		_persistence_propertyChange("parts", this.parts, parts); //$NON-NLS-1$
		this.parts = parts;
	}
}
