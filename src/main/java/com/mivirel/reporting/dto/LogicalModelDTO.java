/*
 * Groups a logical model's tables, relations and business views as INode lists, together with its
 * ids, domain key, data node, last refresh date and data security settings. The three-list
 * constructor sets only the lists, and every other field stays null until its setter runs. Setters
 * and the constructor store the given lists and objects by reference without copying.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.dataset.nodes.DataNode;

import java.util.Date;
import java.util.List;

public class LogicalModelDTO {

    /**
     * Typed as INode so each list can hold any node exposing getText; the concrete node types are
     * not fixed here.
     */
    private List<INode> logicalTables;
    private List<INode> logicalRelations;
    private List<INode> businessViews;

    /**
     * The Long ids may be null, for example in an instance built by either constructor before the
     * setters run.
     */
    private Long logicalModelId;
    private String domainKey;
    private Long businessObjectId;
    private Long datasetBusinessObjectId;
    private DataNode dataNode;
    /**
     * Stored as a mutable Date reference; changing the passed Date later also changes the value
     * returned here.
     */
    private Date lastRefreshDate;
    private DataSecurityDTO dataSecurity;

    /**
     * Leaves every field null, including the three lists, so readers must null-check before
     * iterating.
     */
    public LogicalModelDTO() {
    }

    /**
     * Keeps the caller's list instances, so adding to a list afterwards also changes this DTO's
     * content.
     */
    public LogicalModelDTO(List<INode> logicalTables, List<INode> logicalRelations, List<INode> businessViews) {
        this.logicalTables = logicalTables;
        this.logicalRelations = logicalRelations;
        this.businessViews = businessViews;
    }

    public List<INode> getLogicalTables() {
        return logicalTables;
    }

    public void setLogicalTables(List<INode> logicalTables) {
        this.logicalTables = logicalTables;
    }

    public List<INode> getLogicalRelations() {
        return logicalRelations;
    }

    public void setLogicalRelations(List<INode> logicalRelations) {
        this.logicalRelations = logicalRelations;
    }

    public List<INode> getBusinessViews() {
        return businessViews;
    }

    public void setBusinessViews(List<INode> businessViews) {
        this.businessViews = businessViews;
    }

    public Long getLogicalModelId() {
        return logicalModelId;
    }

    public void setLogicalModelId(Long logicalModelId) {
        this.logicalModelId = logicalModelId;
    }

    public String getDomainKey() {
        return domainKey;
    }

    public void setDomainKey(String domainKey) {
        this.domainKey = domainKey;
    }

    public Long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(Long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    public Long getDatasetBusinessObjectId() {
        return datasetBusinessObjectId;
    }

    public void setDatasetBusinessObjectId(Long datasetBusinessObjectId) {
        this.datasetBusinessObjectId = datasetBusinessObjectId;
    }

    public DataNode getDataNode() {
        return dataNode;
    }

    public void setDataNode(DataNode dataNode) {
        this.dataNode = dataNode;
    }

    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    public void setLastRefreshDate(Date lastRefreshDate) {
        this.lastRefreshDate = lastRefreshDate;
    }

    public DataSecurityDTO getDataSecurity() {
        return dataSecurity;
    }

    public void setDataSecurity(DataSecurityDTO dataSecurity) {
        this.dataSecurity = dataSecurity;
    }

}
