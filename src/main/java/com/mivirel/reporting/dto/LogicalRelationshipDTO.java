/*
 * Describes a relationship between two logical tables as a Node, using from and to table and
 * column ids, a complex flag with a complexJoin string, a relationship type, a join type, and
 * ordering and description text. Defaults are set at field level: complex is FALSE,
 * relationshipType is UNDEFINED and joinType is INNER. Both constructors only forward to Node.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.JoinType;
import com.mivirel.reporting.domain.metaobjects.business.types.RelationshipType;

public class LogicalRelationshipDTO extends Node {

    private static final long serialVersionUID = 1L;

    /**
     * Table and column ids are Longs and stay null until set; nothing here checks that the columns
     * belong to the tables.
     */
    private Long fromTable;
    private Long toTable;
    private Long fromColumn;
    private Long toColumn;
    /**
     * Starts as Boolean.FALSE rather than null, so reading it unboxed is safe unless a caller sets
     * null.
     */
    private Boolean complex = Boolean.FALSE;
    private String complexJoin;
    /**
     * Defaults to UNDEFINED and INNER so a freshly built relationship has non-null enum values.
     */
    private RelationshipType relationshipType = RelationshipType.UNDEFINED;
    private JoinType joinType = JoinType.INNER;
    private String joinOrderKey;
    private String joinDescription;

    public LogicalRelationshipDTO() {
        super();
    }

    /**
     * Forwards the object type unchanged to Node's int constructor; the capitalised parameter name
     * has no effect.
     */
    public LogicalRelationshipDTO(int ObjType) {
        super(ObjType);
    }

    public Long getFromTable() {
        return fromTable;
    }

    public void setFromTable(Long fromTable) {
        this.fromTable = fromTable;
    }

    public Long getToTable() {
        return toTable;
    }

    public void setToTable(Long toTable) {
        this.toTable = toTable;
    }

    public Long getFromColumn() {
        return fromColumn;
    }

    public void setFromColumn(Long fromColumn) {
        this.fromColumn = fromColumn;
    }

    public Long getToColumn() {
        return toColumn;
    }

    public void setToColumn(Long toColumn) {
        this.toColumn = toColumn;
    }

    public Boolean getComplex() {
        return complex;
    }

    public void setComplex(Boolean complex) {
        this.complex = complex;
    }

    public String getComplexJoin() {
        return complexJoin;
    }

    public void setComplexJoin(String complexJoin) {
        this.complexJoin = complexJoin;
    }

    public RelationshipType getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(RelationshipType relationshipType) {
        this.relationshipType = relationshipType;
    }

    public JoinType getJoinType() {
        return joinType;
    }

    public void setJoinType(JoinType joinType) {
        this.joinType = joinType;
    }

    public String getJoinOrderKey() {
        return joinOrderKey;
    }

    public void setJoinOrderKey(String joinOrderKey) {
        this.joinOrderKey = joinOrderKey;
    }

    public String getJoinDescription() {
        return joinDescription;
    }

    public void setJoinDescription(String joinDescription) {
        this.joinDescription = joinDescription;
    }

}
