package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.JoinType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.metaobjects.business.types.RelationshipType;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Logical relationship meta object: the join between two logical tables of a logical model (the
 * parent), on one column of each table, or on a free join formula when complex.
 * Attributes<br />
 * <ul>
 * <li><b>complex</b>           Boolean: the join is the complex join formula</li>
 * <li><b>complex_join</b>      join formula of a complex relationship</li>
 * <li><b>join_order_key</b>    orders the joins</li>
 * <li><b>relationship_type</b> see {@link RelationshipType}</li>
 * <li><b>join_type</b>         see {@link JoinType}</li>
 * </ul>
 */
@Entity
@Table(name = "orb_logical_relation")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "9")
public class LogicalRelationship extends MetaObject {
	private static final long serialVersionUID = 1L;

	public static final String COMPLEX = "complex";
	public static final String COMPLEX_JOIN = "complex_join";
	public static final String JOIN_ORDER_KEY = "join_order_key";
	public static final String RELATIONSHIP_TYPE = "relationship_type";
	public static final String JOIN_TYPE = "join_type";

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "from_table_id")
	private LogicalTable fromTable;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "to_table_id")
	private LogicalTable toTable;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "from_column_id")
	private LogicalColumn fromColumn;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "to_column_id")
	private LogicalColumn toColumn;

	@Column(name = "relationship_description", length = 2000)
	private String relationshipDescription;

	/**
	 * A new relationship is a simple inner join of undefined cardinality.
	 */
	public LogicalRelationship() {
		super();
		setName(new LocalizedString());
		setDescription(new LocalizedString());
		setRelationshipType(RelationshipType.UNDEFINED);
		setJoinType(JoinType.INNER);
	}

	public LogicalRelationship(LogicalModel logicalModel, LogicalTable fromTable, LogicalTable toTable,
			LogicalColumn fromColumn, LogicalColumn toColumn) {
		this();
		setParent(logicalModel);
		this.fromTable = fromTable;
		this.toTable = toTable;
		this.fromColumn = fromColumn;
		this.toColumn = toColumn;
	}

	public void setLogicalModel(LogicalModel logicalModel) {
		setParent(logicalModel);
	}

	public LogicalTable getFromTable() {
		return fromTable;
	}

	public void setFromTable(LogicalTable fromTable) {
		this.fromTable = fromTable;
	}

	public LogicalTable getToTable() {
		return toTable;
	}

	public void setToTable(LogicalTable toTable) {
		this.toTable = toTable;
	}

	public LogicalColumn getFromColumn() {
		return fromColumn;
	}

	public void setFromColumn(LogicalColumn fromColumn) {
		this.fromColumn = fromColumn;
	}

	public LogicalColumn getToColumn() {
		return toColumn;
	}

	public void setToColumn(LogicalColumn toColumn) {
		this.toColumn = toColumn;
	}

	/**
	 * True when the table is the from or the to table (the same object, or the same id).
	 */
	public boolean isUsingTable(LogicalTable table) {
		return isSameTable(fromTable, table) || isSameTable(toTable, table);
	}

	static boolean isSameTable(LogicalTable table, LogicalTable other) {
		return table != null && other != null
				&& (table == other || (table.getId() != null && table.getId().equals(other.getId())));
	}

	public String getRelationshipDescription() {
		return relationshipDescription;
	}

	public void setRelationshipDescription(String relationshipDescription) {
		this.relationshipDescription = relationshipDescription;
	}

	/**
	 * False when not set.
	 */
	public boolean isComplex() {
		return Boolean.TRUE.equals(getProperty(COMPLEX));
	}

	public void setComplex(Boolean complex) {
		setProperty(COMPLEX, complex);
	}

	public String getComplexJoin() {
		return (String) getProperty(COMPLEX_JOIN);
	}

	public void setComplexJoin(String complexJoin) {
		setProperty(COMPLEX_JOIN, complexJoin);
	}

	public String getJoinOrderKey() {
		return (String) getProperty(JOIN_ORDER_KEY);
	}

	public void setJoinOrderKey(String joinOrderKey) {
		setProperty(JOIN_ORDER_KEY, joinOrderKey);
	}

	public RelationshipType getRelationshipType() {
		return (RelationshipType) getProperty(RELATIONSHIP_TYPE);
	}

	public void setRelationshipType(RelationshipType relationshipType) {
		setProperty(RELATIONSHIP_TYPE, relationshipType);
	}

	public JoinType getJoinType() {
		return (JoinType) getProperty(JOIN_TYPE);
	}

	public void setJoinType(JoinType joinType) {
		setProperty(JOIN_TYPE, joinType);
	}
}
