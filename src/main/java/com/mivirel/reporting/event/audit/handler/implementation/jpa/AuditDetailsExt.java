/*
 * Maps one extended audit change item to a JPA row linked to its Audit through audit_id, and
 * writes such rows out as CSV. The copying constructor turns an AuditExtDetail into an unsaved row
 * with no id and no audit; setAudit links the owner, which printAsCSV later reads. The text
 * columns are insert-only: after the first insert, setter changes to the key or values are left
 * out of SQL updates.
 */
package com.mivirel.reporting.event.audit.handler.implementation.jpa;

import com.mivirel.reporting.event.audit.AuditExtDetail;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;

/**
 * Extended audit detail row in orb_audit_extdetails: one change item (key, old and new value) of an
 * Audit beyond the three held by AuditDetails.
 */
@Entity
@Table(name = "orb_audit_extdetails")
public class AuditDetailsExt implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the row is persisted, and printAsCSV then writes it as the text null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "audit_id")
    private Audit audit;

    /**
     * nullable=false: a detail whose key is null fails on insert; the 1999-character cut keeps
     * keys within the 2000 length.
     */
    @Column(name = "change_key", length = 2000, nullable = false, insertable = true, updatable = false)
    private String key;

    @Column(name = "old_value", length = 2000, nullable = true, insertable = true, updatable = false)
    private String oldValue;

    @Column(name = "new_value", length = 2000, nullable = true, insertable = true, updatable = false)
    private String newValue;

    public AuditDetailsExt() {
        super();
    }

    /**
     * Copies one extended detail of an event, each value cut to 1999 characters as AuditDetails does.
     */
    public AuditDetailsExt(final AuditExtDetail auditExtDetail) {
        super();
        // StringUtils.substring keeps null as null and cuts only longer text: a 2500-character key
        // keeps its first 1999, a 10-character one stays whole.
        this.key = StringUtils.substring(auditExtDetail.getKey(), 0, 1999);
        this.oldValue = StringUtils.substring(auditExtDetail.getOldValue(), 0, 1999);
        this.newValue = StringUtils.substring(auditExtDetail.getNewValue(), 0, 1999);
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Audit getAudit() {
        return audit;
    }

    public void setAudit(final Audit audit) {
        this.audit = audit;
    }

    public String getKey() {
        return key;
    }

    /**
     * Unlike the constructor, the setters store values without the 1999-character cut.
     */
    public void setKey(final String key) {
        this.key = key;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(final String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(final String newValue) {
        this.newValue = newValue;
    }

    /**
     * CSV header matching printAsCSV.
     */
    public static String printAsCSVHeadder(final char delimiter, final char quotechar) {
        // With ',' and '"' this gives "id","audit_id","change_key","old_value","new_value", one
        // column per value printAsCSV writes.
        return "" + quotechar + "id" + quotechar + delimiter + quotechar + "audit_id" + quotechar + delimiter
                + quotechar + "change_key" + quotechar + delimiter + quotechar + "old_value" + quotechar + delimiter
                + quotechar + "new_value" + quotechar;
    }

    /**
     * CSV line of this row, written like AuditDetails.printAsCSV (an audit must be set).
     */
    public String printAsCSV(final char delimiter, final char quotechar) {
        // The leading empty string forces text concatenation; without it quotechar + id would be
        // numeric addition of a char and a Long. The ids are quoted but not escaped, while the
        // three texts go through csvText.
        return "" + quotechar + id + quotechar + delimiter + quotechar + audit.getId() + quotechar + delimiter
                + quotechar + csvText(key, quotechar) + quotechar + delimiter + quotechar + csvText(oldValue, quotechar) + quotechar + delimiter
                + quotechar + csvText(newValue, quotechar) + quotechar;
    }

    // Doubles each quotechar in the value; null prints as "null".
    private static String csvText(final String value, final char quotechar) {
        // With quote '"', the value say "hi" becomes say ""hi"", the CSV way of keeping a quote
        // inside a quoted field.
        return StringUtils.replace(String.valueOf(value), String.valueOf(quotechar), "" + quotechar + quotechar);
    }
}
