/*
 * JPA entity for one authentication setup of an Authority, stored in orb_authority_details. It
 * holds a type, name and key, a property map, an optional SQL data source and one definition
 * object. The data source and owning authority load lazily and are kept out of JSON. Transient id
 * and name fields carry the data source instead, and getDataSourceId refreshes them. Each typed
 * definition setter writes the same authorityDefinition field.
 */
package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.domain.metaobjects.business.SqlDataSource;

import java.io.Serializable;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "orb_authority_details")
public class AuthorityDetail extends AbstractAuditingEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    @Column(name = "auth_type", nullable = false, length = 30)
    private String authType;

    @Column(name = "auth_name", nullable = false, length = 100)
    private String name;

    @Column(name = "auth_key", nullable = false, length = 100)
    private String authKey;

    @Column(name = "auth_attr_values")
    Map<String , Object> properties;

    /**
     * Loaded only when first touched and hidden from JSON. Callers see it through dataSourceId and
     * dataSourceName.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "datasource_id")
    @JsonIgnore
    private SqlDataSource dataSource;

    /**
     * Many details can point at one Authority through the authority_id join column.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "authority_id")
    @JsonIgnore
    private Authority authority;

    /**
     * Not persisted. It holds a value from setDataSourceId until getDataSourceId overwrites it
     * from a linked data source.
     */
    @Transient
    private Long dataSourceId;

    @Transient
    private String dataSourceName;

    /**
     * All the typed setters below store into this one field, whatever the concrete definition
     * type.
     */
    @Column(name = "auth_def")
    private AuthDefinition authorityDefinition;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public SqlDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(SqlDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * This getter has a side effect. When a data source is linked, it copies both the id and
     * default locale name into the transient fields, replacing any earlier set values. On a lazy
     * proxy this may trigger the load.
     */
    public Long getDataSourceId() {
        if (dataSource != null) {
            dataSourceId = dataSource.getId();
            dataSourceName = dataSource.getDefaultLocaleName();
        }
        return dataSourceId;
    }

    /**
     * The value lasts only while dataSource is null. The next getDataSourceId call replaces it
     * otherwise.
     */
    public void setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Authority getAuthority() {
        return authority;
    }

    public void setAuthority(Authority authority) {
        this.authority = authority;
    }

    public AuthDefinition getAuthorityDefinition() {
        return authorityDefinition;
    }

    public void setAuthorityDefinition(AuthDefinition authorityDefinition) {
        this.authorityDefinition = authorityDefinition;
    }

    /**
     * Each typed setter replaces authorityDefinition, so if two are called the later one wins.
     * Jackson exposes each setter under its own property name, such as ldapAuthDefinition.
     */
    public void setLdapAuthDefinition(LdapAuthDefinition ldapAuthDefinition) {
        setAuthorityDefinition(ldapAuthDefinition);
    }

    public void setAdAuthDefinition(ActiveDirectoryAuthDefinition activeDirectoryAuthDefinition) {
        setAuthorityDefinition(activeDirectoryAuthDefinition);
    }

    public void setPeopleSoftAuthDefinition(PeopleSoftAuthDefinition peopleSoftAuthDefinition) {
        setAuthorityDefinition(peopleSoftAuthDefinition);
    }

    public void setSamlAuthDefinition(SamlAuthDefinition samlAuthDefinition) {
        this.setAuthorityDefinition(samlAuthDefinition);
    }

    public void setFusionAuthDefinition(FusionAuthDefinition fusionAuthDefinition) {
        this.setAuthorityDefinition(fusionAuthDefinition);
    }

    public void setNetsuiteAuthDefinition(NetsuiteAuthDefinition netsuiteAuthDefinition) {
        this.setAuthorityDefinition(netsuiteAuthDefinition);
    }

    public void setSalesForceAuthDefinition(SalesForceAuthDefinition salesForceAuthDefinition) {
        this.setAuthorityDefinition(salesForceAuthDefinition);
    }

    /**
     * Stays null until setDataSourceName is called or getDataSourceId runs with a linked data
     * source. Calling this before getDataSourceId can therefore give an old value.
     */
    public String getDataSourceName() {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }
}
