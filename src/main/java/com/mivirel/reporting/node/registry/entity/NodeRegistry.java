/*
 * JPA entity for one row of the orb_node_registry table, describing a registered node: its alias,
 * unique name, role, URL, log information, registration and deregistration times, and an active
 * flag. The persistence provider generates the primary key, so new instances carry a null id until
 * saved. The no-argument constructor and plain accessors let JPA create and fill instances.
 */
package com.mivirel.reporting.node.registry.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "orb_node_registry")
public class NodeRegistry {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    /**
     * Alias and unique name are written only on insert; updatable=false makes JPA leave them out
     * of updates, so an existing row keeps its original values.
     */
    @Column(name = "node_alias_name", length = 100, nullable = false, updatable = false)
    private String nodeAliasName;

    @Column(name = "node_unique_name", length = 100, nullable = false, updatable = false)
    private String nodeUniqueName;

    @Column(name = "node_type", length = 30)
    private String nodeType;

    @Column(name = "url", length = 500, nullable = false)
    private String url;

    /**
     * Non-null and limited to 2000 characters, so it must be set before insert, as url,
     * registeredTime and status must be.
     */
    @Column(name = "log_info", length = 2000, nullable = false)
    private String logInfo;

    @Column(name = "registered_time", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    private Date registeredTime;

    /**
     * Nullable, unlike registeredTime, so a row can exist before its node is deregistered.
     */
    @Column(name = "de_registered_time")
    @Temporal(TemporalType.TIMESTAMP)
    private Date deRegisteredTime;

    /**
     * A primitive boolean, so an instance never holds null here and reads false until set.
     */
    @Column(name = "node_status", nullable = false)
    private boolean status;

    public NodeRegistry() {
    }

    public String getNodeUniqueName() {
        return nodeUniqueName;
    }

    public void setNodeUniqueName(String nodeUniqueName) {
        this.nodeUniqueName = nodeUniqueName;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getRegisteredTime() {
        return registeredTime;
    }

    public void setRegisteredTime(Date registeredTime) {
        this.registeredTime = registeredTime;
    }

    public Date getDeRegisteredTime() {
        return deRegisteredTime;
    }

    public void setDeRegisteredTime(Date deRegisteredTime) {
        this.deRegisteredTime = deRegisteredTime;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String logInfo) {
        this.logInfo = logInfo;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNodeAliasName() {
        return nodeAliasName;
    }

    public void setNodeAliasName(String nodeAliasName) {
        this.nodeAliasName = nodeAliasName;
    }
}
