package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.security.RowLevelSecurity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * Logical model meta object: the business view of a domain over one physical model. Its logical
 * tables, the relationships joining them and its categories (business objects) are children
 * whose parent is the model. The physical model is the physical meta object.
 * Attributes<br />
 * <ul>
 * <li><b>qen</b>     query executor name; when blank the physical model's is used</li>
 * <li><b>rls</b>     see {@link RowLevelSecurity}</li>
 * <li><b>filters</b> list of LogicalModelFilter</li>
 * </ul>
 */
@Entity
@Table(name = "orb_logical_model")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "6")
public class LogicalModel extends MetaObject {
	private static final long serialVersionUID = 1L;

	public static final String ROW_LEVEL_SECURITY = "rls";

	/**
	 * Tables and categories are saved and deleted with the model; dropping one from the list does
	 * not delete it (callers delete removed tables and categories themselves).
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent")
	@OrderBy("id")
	private List<LogicalTable> logicalTables = new ArrayList<LogicalTable>();

	/**
	 * A relationship removed from this list is deleted when the model is saved.
	 */
	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent", orphanRemoval = true)
	@OrderBy("id")
	private List<LogicalRelationship> logicalRelationships = new ArrayList<LogicalRelationship>();

	@OneToMany(cascade = { CascadeType.ALL }, mappedBy = "parent")
	@OrderBy("id")
	private List<Category> categories = new ArrayList<Category>();

	public LogicalModel() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
	}

	public Domain getDomain() {
		// The domain is kept as the parent.
		return (Domain) getParent();
	}

	public void setDomain(Domain domain) {
		setParent(domain);
	}

	public IPhysicalModel getPhysicalModel() {
		return (IPhysicalModel) getPhysicalMetaObject();
	}

	public void setPhysicalModel(IPhysicalModel physicalModel) {
		setPhysicalMetaObject(physicalModel);
	}

	/**
	 * The model's own "qen" property when set (for example "fusion_query"), otherwise the
	 * physical model's executor, otherwise "default".
	 */
	public String getQueryExecName() {
		String executor = (String) getProperty(SqlPhysicalModel.QUERY_EXECUTOR_NAME);
		if (StringUtils.isBlank(executor) && getPhysicalModel() != null) {
			executor = getPhysicalModel().getQueryExecName();
		}
		return StringUtils.isBlank(executor) ? SqlPhysicalModel.DEFAULT_QUERY_EXECUTOR_NAME : executor;
	}

	public RowLevelSecurity getRowLevelSecurity() {
		return (RowLevelSecurity) getProperty(ROW_LEVEL_SECURITY);
	}

	public List<LogicalTable> getLogicalTables() {
		return logicalTables;
	}

	public void setLogicalTables(List<LogicalTable> logicalTables) {
		this.logicalTables = logicalTables;
	}

	public void addLogicalTable(LogicalTable logicalTable) {
		logicalTables.add(logicalTable);
	}

	/**
	 * Returns null when no table of this model has the id.
	 */
	public LogicalTable findLogicalTable(Long tableId) {
		for (LogicalTable table : getLogicalTables()) {
			if (tableId != null && tableId.equals(table.getId())) {
				return table;
			}
		}
		return null;
	}

	public List<LogicalRelationship> getLogicalRelationships() {
		return logicalRelationships;
	}

	public void setLogicalRelationships(List<LogicalRelationship> logicalRelationships) {
		this.logicalRelationships = logicalRelationships;
	}

	public void addLogicalRelationship(LogicalRelationship logicalRelationship) {
		logicalRelationships.add(logicalRelationship);
	}

	/**
	 * The relationship joining the two tables, in either direction, or null.
	 */
	public LogicalRelationship findRelationshipUsing(LogicalTable table1, LogicalTable table2) {
		for (LogicalRelationship relationship : getLogicalRelationships()) {
			if ((LogicalRelationship.isSameTable(relationship.getFromTable(), table1)
					&& LogicalRelationship.isSameTable(relationship.getToTable(), table2))
					|| (LogicalRelationship.isSameTable(relationship.getFromTable(), table2)
							&& LogicalRelationship.isSameTable(relationship.getToTable(), table1))) {
				return relationship;
			}
		}
		return null;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}

	public void addCategory(Category category) {
		categories.add(category);
	}

	/**
	 * A new list: tables, then relationships, then categories.
	 */
	@Override
	public List<IMetaObject> getChildren() {
		List<IMetaObject> children = new ArrayList<IMetaObject>();
		children.addAll(logicalTables);
		children.addAll(logicalRelationships);
		children.addAll(categories);
		return children;
	}

	/**
	 * The copy shares parent and physical model and gets fresh lists holding the same tables,
	 * relationships and categories.
	 */
	@Override
	public Object clone() {
		LogicalModel clone = new LogicalModel();
		clone(clone);
		clone.setParent(getParent());
		clone.setPhysicalMetaObject(getPhysicalMetaObject());
		clone.setLogicalTables(new ArrayList<LogicalTable>(getLogicalTables()));
		clone.setLogicalRelationships(new ArrayList<LogicalRelationship>(getLogicalRelationships()));
		clone.setCategories(new ArrayList<Category>(getCategories()));
		return clone;
	}
}
