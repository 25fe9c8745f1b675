/*
 * Maps a persisted category that holds an ordered list of logical columns, an ordered tree of
 * subcategories and a fixed category type. Public getters and setters go through the
 * _persistence_get_/_persistence_set_ pairs, which call the fetch check before each read or write
 * and report the old and new value through _persistence_propertyChange before assigning.
 * _persistence_get and _persistence_set give name-based access to the same three fields and pass
 * any other name to MetaObject. Column lookups scan only the direct list, while category lookups
 * also recurse into subcategories.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

/**
 * A category is a logical grouping of columns and nested categories.
 **/
@Entity
@Table(name = "orb_category")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue("10")
public class Category extends MetaObject implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups,
		PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1L;
	/**
	 * Prefix of this category's own entry in getUniqueId, joined to the id with a dash.
	 */
	private static final String CLASS_ID = "Category"; //$NON-NLS-1$

	/**
	 * Columns are linked through a join table with no cascade, so saving or removing the category
	 * leaves the LogicalColumn entities themselves untouched; list position is stored in
	 * display_order.
	 */
	@OneToMany
	@JoinTable(name = "orb_category_column", //
			joinColumns = @JoinColumn(name = "category_id"), //
			inverseJoinColumns = @JoinColumn(name = "logical_column_id", referencedColumnName = "id"))
	@OrderColumn(name = "display_order")
	private List<LogicalColumn> logicalColumns = new ArrayList<LogicalColumn>();

	/**
	 * Subcategories are owned: every operation cascades, and a category dropped from this list is
	 * deleted as an orphan, with list order kept in display_order.
	 */
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "orb_business_object", //
			joinColumns = @JoinColumn(name = "id"), //
			inverseJoinColumns = @JoinColumn(name = "category_id", referencedColumnName = "id"))
	@OrderColumn(name = "display_order")
	private List<Category> categories = new ArrayList<Category>();

	/**
	 * Written on insert only (updatable = false); new instances start as CATEGORY.
	 */
	@Column(name = "category_type", nullable = false, insertable = true, updatable = false)
	private CategoryType categoryType = CategoryType.CATEGORY;

	/**
	 * Name and description start as empty LocalizedString objects rather than null, and no parent
	 * is set, so getUniqueId and getSecurityParentMetaObject need setParent first.
	 */
	public Category() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	public Category(final IMetaObject logicalModel) {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setParent(logicalModel);
	}

	@Override
	public List<String> getUniqueId() {
		// Copies the parent's path so the parent's list is not changed, then appends this level: a
		// parent path [A] and id 12 give [A, Category-12], and a null id gives Category-null.
		List<String> uid = new ArrayList<String>(getParent().getUniqueId());
		uid.add(CLASS_ID.concat("-") + getId()); //$NON-NLS-1$
		return uid;
	}

	@Override
	public IMetaObject getSecurityParentMetaObject() {
		return getParent();
	}

	// ******************************* Logical Columns *******************************//

	public List<LogicalColumn> getLogicalColumns() {
		// Returns the live mapped list, so changes made by callers go straight into the entity.
		return _persistence_get_logicalColumns();
	}

	public void setLogicalColumns(final List<LogicalColumn> columns) {
		_persistence_set_logicalColumns(columns);
	}

	public void addLogicalColumn(final LogicalColumn column) {
		// Appends at the end; that position becomes display_order when written.
		_persistence_get_logicalColumns().add(column);
	}

	/**
	 * Scans direct columns only and returns the first id match, or null if none; columnId must not
	 * be null because equals is called on it.
	 */
	public LogicalColumn findLogicalColumn(final Long columnId) {
		for (final LogicalColumn col : getLogicalColumns()) {
			if (columnId.equals(col.getId())) {
				return col;
			}
		}
		return null;
	}

	/**
	 * Same scan keyed on object key; objectKey must not be null.
	 */
	public LogicalColumn findLogicalColumn(final String objectKey) {
		for (final LogicalColumn col : getLogicalColumns()) {
			if (objectKey.equals(col.getObjectKey())) {
				return col;
			}
		}
		return null;
	}

	public List<Category> getCategories() {
		return _persistence_get_categories();
	}

	public void setCategories(final List<Category> categories) {
		_persistence_set_categories(categories);
	}

	public void addCategory(final Category category) {
		_persistence_get_categories().add(category);
	}

	/**
	 * Depth-first search that does not test this category itself: each child is tested and then
	 * searched before its next sibling, so if child A holds a nested match and sibling B matches
	 * directly, the one under A is returned. Null means no match; categoryId must not be null.
	 */
	public Category findCategory(final Long categoryId) {
		for (final Category category : getCategories()) {
			if (categoryId.equals(category.getId())) {
				return category;
			}
			final Category nested = category.findCategory(categoryId);
			if (nested != null) {
				return nested;
			}
		}
		return null;
	}

	/**
	 * Same walk as the id lookup, comparing object keys instead.
	 */
	public Category findCategory(final String objectKey) {
		for (final Category category : getCategories()) {
			if (objectKey.equals(category.getObjectKey())) {
				return category;
			}
			final Category nested = category.findCategory(objectKey);
			if (nested != null) {
				return nested;
			}
		}
		return null;
	}

	public CategoryType getCategoryType() {
		return _persistence_get_categoryType();
	}

	/**
	 * Since the column is not updatable, a type set after the first insert is not written back.
	 */
	public void setCategoryType(final CategoryType categoryType) {
		_persistence_set_categoryType(categoryType);
	}

	/**
	 * Shallow copy: the clone shares the parent and gets its own lists, but those lists hold the
	 * same LogicalColumn and Category objects as this category.
	 */
	@Override
	public Object clone() {
		final Category clone = new Category();
		// Copies base state through the inherited clone overload before the collections are
		// replaced below.
		clone(clone);
		clone.setParent(getParent());
		// Fresh lists go in first so the loops below fill the clone's own lists rather than this
		// category's.
		clone.setLogicalColumns(new ArrayList<LogicalColumn>());
		for (final LogicalColumn col : getLogicalColumns()) {
			clone.addLogicalColumn(col);
		}
		clone.setCategories(new ArrayList<Category>());
		for (final Category category : getCategories()) {
			clone.addCategory(category);
		}
		return clone;
	}

	@Override
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		// Clears listener, fetch group, session and primary key so the copy carries none of these
		// references from the original.
		_persistence_listener = null;
		_persistence_fetchGroup = null;
		_persistence_session = null;
		_persistence_primaryKey = null;
		return this;
	}

	@Override
	public Object _persistence_new(final PersistenceObject object) {
		// The argument is not used; a blank Category is returned.
		return new Category();
	}

	@Override
	public Object _persistence_get(final String name) {
		if (name == "categoryType") { //$NON-NLS-1$
			return this.categoryType;
		} else if (name == "logicalColumns") { //$NON-NLS-1$
			return this.logicalColumns;
		} else if (name == "categories") { //$NON-NLS-1$
			return this.categories;
		}
		return super._persistence_get(name);
	}

	@Override
	public void _persistence_set(final String name, final Object value) {
		if (name == "categoryType") { //$NON-NLS-1$
			this.categoryType = (CategoryType) value;
		} else if (name == "logicalColumns") { //$NON-NLS-1$
			this.logicalColumns = (List) value;
		} else if (name == "categories") { //$NON-NLS-1$
			this.categories = (List) value;
		} else {
			super._persistence_set(name, value);
		}
	}

	public CategoryType _persistence_get_categoryType() {
		_persistence_checkFetched("categoryType"); //$NON-NLS-1$
		return this.categoryType;
	}

	public void _persistence_set_categoryType(final CategoryType categoryType) {
		_persistence_checkFetchedForSet("categoryType"); //$NON-NLS-1$
		// The old value is read before the assignment so the change carries both old and new
		// values.
		_persistence_propertyChange("categoryType", this.categoryType, categoryType); //$NON-NLS-1$
		this.categoryType = categoryType;
	}

	public List _persistence_get_logicalColumns() {
		_persistence_checkFetched("logicalColumns"); //$NON-NLS-1$
		return this.logicalColumns;
	}

	public void _persistence_set_logicalColumns(final List logicalColumns) {
		_persistence_checkFetchedForSet("logicalColumns"); //$NON-NLS-1$
		_persistence_propertyChange("logicalColumns", this.logicalColumns, logicalColumns); //$NON-NLS-1$
		this.logicalColumns = logicalColumns;
	}

	public List _persistence_get_categories() {
		_persistence_checkFetched("categories"); //$NON-NLS-1$
		return this.categories;
	}

	public void _persistence_set_categories(final List categories) {
		_persistence_checkFetchedForSet("categories"); //$NON-NLS-1$
		_persistence_propertyChange("categories", this.categories, categories); //$NON-NLS-1$
		this.categories = categories;
	}
}
