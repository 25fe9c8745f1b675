/*
 * Flat serializable record naming a logical table and its surroundings: its own id, name and key,
 * the physical table, the physical model, the domain, the creator and the last modified date. It
 * holds no logic, and every field is null until its setter runs.
 */
package com.mivirel.reporting.dto;

import java.io.Serializable;
import java.util.Date;

public class LogicalTableDetails implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long logicalTableId;
    private String name;
    private String logicalTableKey;
    private String physicalTableKey;
    private String physicalTableName;
    private String physicalModelKey;
    private String physicalModelName;
    /**
     * These two fields start with a capital letter, while the accessors are getDomainKey and
     * getDomainName. Tools that read bean accessors see domainKey, and tools that read fields by
     * reflection see DomainKey.
     */
    private String DomainKey;
    private String DomainName;
    /**
     * Unlike the id fields, the creator is held as a String.
     */
    private String createdBy;
    /**
     * Stored as a mutable Date reference; changing the passed Date later also changes this value.
     */
    private Date lastModifiedDate;

    public Long getLogicalTableId() {
        return logicalTableId;
    }

    public void setLogicalTableId(Long logicalTableId) {
        this.logicalTableId = logicalTableId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogicalTableKey() {
        return logicalTableKey;
    }

    public void setLogicalTableKey(String logicalTableKey) {
        this.logicalTableKey = logicalTableKey;
    }

    public String getPhysicalTableKey() {
        return physicalTableKey;
    }

    public void setPhysicalTableKey(String physicalTableKey) {
        this.physicalTableKey = physicalTableKey;
    }

    public String getPhysicalTableName() {
        return physicalTableName;
    }

    public void setPhysicalTableName(String physicalTableName) {
        this.physicalTableName = physicalTableName;
    }

    public String getPhysicalModelKey() {
        return physicalModelKey;
    }

    public void setPhysicalModelKey(String physicalModelKey) {
        this.physicalModelKey = physicalModelKey;
    }

    public String getPhysicalModelName() {
        return physicalModelName;
    }

    public void setPhysicalModelName(String physicalModelName) {
        this.physicalModelName = physicalModelName;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    public String getDomainKey() {
        return DomainKey;
    }

    /**
     * The assignment needs no this. because the field name differs from the parameter in case.
     */
    public void setDomainKey(String domainKey) {
        DomainKey = domainKey;
    }

    public String getDomainName() {
        return DomainName;
    }

    public void setDomainName(String domainName) {
        DomainName = domainName;
    }
}
