/*
 * Persists one named delivery target as a row of orb_delivery_option, with auditing columns
 * inherited from AbstractAuditingEntity. A row carries connection fields (user, password, server,
 * port, security), remote file placement, a fax number, printer fields, four Boolean flags and a
 * free-form property map. JSON input with unknown keys is accepted and those keys are dropped.
 * Fields are reached only through plain getters and setters, so nothing is derived or checked
 * beyond the bean-validation and column constraints.
 */
package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.domain.CryptoConverter;
import com.mivirel.reporting.schedule.enums.DeliveryType;

import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A delivery option.
 */
@Entity
@Table(name = "orb_delivery_option")
@JsonIgnoreProperties(ignoreUnknown = true)
public class DeliveryOption extends AbstractAuditingEntity {

    /**
     * Fixed stream identifier, so serialized instances stay readable after compatible edits to
     * this class.
     */
    static final long serialVersionUID = 1193859177476579199L;

    /**
     * Generated by the provider's AUTO strategy, so it stays null on a new object until the entity
     * is first persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    /**
     * Stored by constant name rather than ordinal, so reordering DeliveryType constants is
     * harmless, but renaming one leaves old rows unreadable, and any name over 20 characters won't
     * fit the column.
     */
    @NotNull
    @Enumerated(EnumType.STRING)
    @Column(name = "delivery_type", length = 20)
    private DeliveryType deliveryType;

    /**
     * Required only by bean validation; unlike name, the column itself is not declared NOT NULL.
     */
    @NotNull
    @Column(name = "user_name", length = 50)
    private String username;

    /**
     * Every write and read passes through CryptoConverter, so the column holds the converter's
     * output, and the 100-character limit applies to that output rather than to the value given to
     * setPassword.
     */
    @Convert(converter = CryptoConverter.class)
    @NotNull
    @Column(name = "password", length = 100)
    private String password;

    @Column(name = "server_name", length = 100)
    private String servername;

    @Column(name = "security", length = 50)
    private String security;

    /**
     * Primitive, so it cannot hold null: a port that was never set reads as 0.
     */
    @Column(name = "port")
    private int port;

    /**
     * Enforced twice: by validation before the write and by the NOT NULL column.
     */
    @NotNull
    @Column(name = "name", length = 100, nullable = false)
    private String name;

    @Column(name = "description", length = 2000)
    private String description;

    @Column(name = "remote_file", length = 100)
    private String remotefile;

    @Column(name = "remote_directory", length = 2000)
    private String remotedirectory;

    @Column(name = "secured", length = 100)
    private String secured;

    @Column(name = "server_alias", length = 100)
    private String serveralias;

    /**
     * The Java name differs from the column: this field holds the fax number.
     */
    @Column(name = "fax_number", length = 100)
    private String number;

    @Column(name = "printer", length = 100)
    private String printer;

    @Column(name = "print_server_alias", length = 100)
    private String printserveralias;

    /**
     * Boxed Boolean, so each flag has three states, and null (the value on a new object) is
     * distinct from false; callers that unbox it must check for null first.
     */
    @Column(name = "default_flag")
    private Boolean defaultFlag;

    @Column(name = "date_flag")
    private Boolean dateFlag;

    @Column(name = "time_flag")
    private Boolean timeFlag;

    @Column(name = "string_flag")
    private Boolean stringFlag;

    /**
     * The whole map is kept in one large-object column rather than a joined table; the lazy fetch
     * is only a hint, so the provider may still load it with the row.
     */
    @Lob
    @Column(name = "properties")
    @Basic(fetch = FetchType.LAZY)
    private Map<String, String> properties;

    public DeliveryType getDeliveryType() {
        return deliveryType;
    }

    public void setDeliveryType(DeliveryType deliveryType) {
        this.deliveryType = deliveryType;
    }

    public DeliveryOption() {

    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemotefile() {
        return remotefile;
    }

    public void setRemotefile(String remotefile) {
        this.remotefile = remotefile;
    }

    public String getRemotedirectory() {
        return remotedirectory;
    }

    public void setRemotedirectory(String remotedirectory) {
        this.remotedirectory = remotedirectory;
    }

    public String getSecured() {
        return secured;
    }

    public void setSecured(String secured) {
        this.secured = secured;
    }

    public String getServeralias() {
        return serveralias;
    }

    public void setServeralias(String serveralias) {
        this.serveralias = serveralias;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public String getPrintserveralias() {
        return printserveralias;
    }

    public void setPrintserveralias(String printserveralias) {
        this.printserveralias = printserveralias;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getDefaultFlag() {
        return defaultFlag;
    }

    public void setDefaultFlag(Boolean defaultFlag) {
        this.defaultFlag = defaultFlag;
    }

    public Boolean getDateFlag() {
        return dateFlag;
    }

    public void setDateFlag(Boolean dateFlag) {
        this.dateFlag = dateFlag;
    }

    public Boolean getTimeFlag() {
        return timeFlag;
    }

    public void setTimeFlag(Boolean timeFlag) {
        this.timeFlag = timeFlag;
    }

    public Boolean getStringFlag() {
        return stringFlag;
    }

    public void setStringFlag(Boolean stringFlag) {
        this.stringFlag = stringFlag;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Keeps the caller's map reference as given, so later changes to that map are visible through
     * getProperties.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
