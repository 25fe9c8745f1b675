/*
 * JPA entity for the orb_token table that ties a token string to a user, with an optional report
 * id, process id, description and expiry time. isExpired compares the stored expiry with the
 * current clock and treats a missing expiry as never expiring. New tokens start with security on
 * and temporary off unless the setters change them.
 */
package com.mivirel.reporting.domain.security;

import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(name = "orb_token")
public class AccessToken extends AbstractAuditingEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Column(name = "security") private boolean security = true;
    
    @Column(name = "temp_flag") private boolean temporary = false;
    /**
     * The unique id for the access token.
     */
    @Id @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Mapped as not null, so a token built with the no-arg constructor needs setToken before it is
     * saved.
     */
    @Column(nullable = false)
    private String token;

    /**
     * With updatable set to false, user_id is left out of UPDATE statements, so a setUser call
     * after the first save does not reach the column.
     */
    @ManyToOne(fetch = FetchType.LAZY) @JoinColumn(name = "user_id", updatable = false)
    private User user;

    @Column(name = "report_id") private Long reportId;

    /**
     * The time at which the access token expires.
     */
    @Column @Temporal(TemporalType.TIMESTAMP)
    private Date expiry;

    @Column(name="process_id")
    private Long processId;

    @Column(name="token_desc") private String description;
    
    /**
     * No-arg constructor for the persistence provider, which JPA requires for entities.
     */
    protected AccessToken() { }

    /**
     * Leaves expiry null, which isExpired reads as never expiring.
     */
    public AccessToken(User user, String token) {
        this.user = user;
        this.token = token;
    }

    public AccessToken(User user, String token, Date expiry) {
        this(user, token);
        this.expiry = expiry;
    }

    /**
     * Null until the provider assigns a generated value when the entity is saved.
     */
    public Long getId(){
        return id;
    }

    public String getToken(){
        return token;
    }

    public User getUser() {
        return user;
    }

    public Date getExpiry() {
        return expiry;
    }

    /**
     * The comparison is strict: with an expiry of 1000 ms and a clock reading of 1000 the token is
     * still valid; at 1001 it is expired.
     */
    public boolean isExpired() {
        if(null == this.expiry)
            return false;
        return this.expiry.getTime() < System.currentTimeMillis();
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public boolean isSecurity() {
        return security;
    }

    public void setSecurity(boolean security) {
        this.security = security;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
