/*
 * Extends Node with the edits for one logical table: the linked physical object id, new column
 * names, changed nodes, removed attributes, removed column ids, positions, changed column
 * properties and a ClientQueryModel. Every list is null until set, with no empty default, so
 * readers must null-check each one. Both constructors only forward to Node.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.dto.query.ClientQueryModel;

import java.util.List;

public class LogicalTableDTO extends Node {

    private static final long serialVersionUID = 1L;

    private Long physicalObjectId;

    /**
     * New columns are identified by String, while removed columns below are identified by Long id,
     * so the two lists cannot be matched by type.
     */
    private List<String> newColumns;
    private List<PropertiesNodeDTO> changedNodes;
    private List<PropertiesNodeDTO> removedAttributes;
    private List<Long> removedColumns;
    /**
     * Kept as a list of Integer values; this class does not check that it matches any other list
     * in length or order.
     */
    private List<Integer> position;
    private List<ChangedColumnPropertiesDTO> changedColumnProperties;
    /**
     * Stored by reference and not built or validated here.
     */
    private ClientQueryModel clientQueryModel;

    public LogicalTableDTO() {
        super();
    }

    /**
     * Passes the object type straight to Node's int constructor.
     */
    public LogicalTableDTO(int objType) {
        super(objType);
    }

    public Long getPhysicalObjectId() {
        return physicalObjectId;
    }

    public void setPhysicalObjectId(Long physicalObjectId) {
        this.physicalObjectId = physicalObjectId;
    }

    public List<PropertiesNodeDTO> getChangedNodes() {
        return changedNodes;
    }

    public void setChangedNodes(List<PropertiesNodeDTO> changedNodes) {
        this.changedNodes = changedNodes;
    }

    public List<String> getNewColumns() {
        return newColumns;
    }

    public void setNewColumns(List<String> newColumns) {
        this.newColumns = newColumns;
    }

    public List<Long> getRemovedColumns() {
        return removedColumns;
    }

    public void setRemovedColumns(List<Long> removedColumns) {
        this.removedColumns = removedColumns;
    }

    public List<PropertiesNodeDTO> getRemovedAttributes() {
        return removedAttributes;
    }

    public void setRemovedAttributes(List<PropertiesNodeDTO> removedAttributes) {
        this.removedAttributes = removedAttributes;
    }

    public List<Integer> getPosition() {
        return position;
    }

    public void setPosition(List<Integer> position) {
        this.position = position;
    }

    public List<ChangedColumnPropertiesDTO> getChangedColumnProperties() {
        return changedColumnProperties;
    }

    public void setChangedColumnProperties(List<ChangedColumnPropertiesDTO> changedColumnProperties) {
        this.changedColumnProperties = changedColumnProperties;
    }

    public ClientQueryModel getClientQueryModel() {
        return clientQueryModel;
    }

    public void setClientQueryModel(ClientQueryModel clientQueryModel) {
        this.clientQueryModel = clientQueryModel;
    }

}
