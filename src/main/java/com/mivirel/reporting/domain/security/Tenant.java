/*
 * Tenant is a JPA entity for the orb_tenant table that holds a tenant's names, branding text,
 * logo, admin contact and datasource references. Every public getter and setter delegates to a
 * matching _persistence_get_ or _persistence_set_ accessor. The getter first checks the
 * EclipseLink fetch group. The setter also reports the old and new value to a registered
 * PropertyChangeListener before it writes the field. _persistence_get and _persistence_set give
 * by-name access to the same fields without those checks, and equality and hashing depend only on
 * the id.
 */
package com.mivirel.reporting.domain.security;

import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.mivirel.reporting.web.request.wrapper.NoHtmlScriptAllowed;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.ItemLinks;
import org.eclipse.persistence.internal.jpa.rs.metadata.model.Link;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedRest;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;

/**
 * On write, Jackson serializes a Tenant met again in the same object graph as its id alone,
 * because of the PropertyGenerator on "id". On read, it skips JSON properties this class does not
 * have.
 */
@Entity
@Table(name = "orb_tenant")
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class Tenant implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, PersistenceObject, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking, PersistenceWeavedRest{

    private static final long serialVersionUID = 1L;

    /**
     * AUTO lets the persistence provider choose how ids are assigned. The field stays null until
     * the provider fills it or setId is called, and equals and hashCode depend on that.
     */
    @Id
    @GeneratedValue(strategy=GenerationType.AUTO)
    @Column(name = "id")
    private Long id;


    @NoHtmlScriptAllowed
    @Column(name = "name", nullable = false, length = 100, unique = true)
    private String name;

    /**
     * The value must be 2 to 30 characters, with a word character (letter, digit or underscore) at
     * each end and hyphens allowed only in between. For example, "acme-eu" passes, while "a" (too
     * short) and "-acme" (hyphen first) fail. The 30-character maximum matches the column length.
     */
    @Pattern(regexp="^\\w[\\w-]{0,28}\\w$")
    @NoHtmlScriptAllowed
    @Column(name = "shortName", nullable = false, length = 30, unique = true)
    private String shortName;

    @NoHtmlScriptAllowed
    @Column(name = "description", length = 2000)
    private String description;

    @NoHtmlScriptAllowed
    @Column(name = "logo_path", length = 255)
    private String logoPath;

    @NoHtmlScriptAllowed
    @Column(name = "banner_text_or_file_path", length = 255)
    private String bannerText;

    @NoHtmlScriptAllowed
    @Column(name = "copyright_text", length = 255)
    private String copyrightText;
    
    @NoHtmlScriptAllowed
    @Column(name = "email", length = 100, nullable = false)
    private String adminEmail;

    /**
     * This is stored as a bare Long column, not as a mapped association.
     */
    @Column(name = "metadata_datasource_id", insertable = true, updatable = true)
    private Long metadataDatasourceId;

    @NoHtmlScriptAllowed
    @Column(name = "staging_datasource_key", length = 100)
    private String stagingDatasourceKey;

    /**
     * Only instances built through the constructor start as true, and that includes the ones
     * _persistence_new returns. The wrapper Boolean can still be set to null and stored that way.
     */
    @Column(name = "active_flag")
    private Boolean active = true;
    
    // Lets assign a default one.
    @NotNull
    @NoHtmlScriptAllowed
    @Pattern(regexp="^[a-zA-Z0-9.]*$")
    @Size(min=1, max=50)
    @Column(name = "admin_user_id", length = 50, insertable=true, updatable=false, nullable=false)
    private String adminId = "orbit";
    
    /**
     * The logo bytes are loaded lazily, through the fetch-group check in _persistence_get_logo.
     * They are excluded from JSON here and again on getLogo.
     */
    @Lob
    @Column(name = "logo")
    @Basic(fetch = FetchType.LAZY)
    @JsonIgnore
    private byte[] logo;

    @Lob
    @Column(name = "header_html")
    @Basic(fetch = FetchType.LAZY)
    private String headerHtml;

    /**
     * Getters read through the _persistence_get_ accessors so the fetch-group check runs. Reading
     * the field directly would skip it.
     */
    public Long getId() {
        return _persistence_get_id();
    }

    /**
     * Changing the id through here notifies any listener, and it changes hashCode for this
     * instance.
     */
    public void setId(Long id) {
        this._persistence_set_id(id);
    }

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        this._persistence_set_name(name);
    }

    public String getDescription() {
        return _persistence_get_description();
    }

    public void setDescription(String description) {
        this._persistence_set_description(description);
    }


    public String getLogoPath() {
        return _persistence_get_logoPath();
    }

    public void setLogoPath(String logoPath) {
        this._persistence_set_logoPath(logoPath);
    }

    public String getBannerText() {
        return _persistence_get_bannerText();
    }

    public void setBannerText(String bannerText) {
        this._persistence_set_bannerText(bannerText);
    }

    public String getCopyrightText() {
        return _persistence_get_copyrightText();
    }

    public void setCopyrightText(String copyrightText) {
        this._persistence_set_copyrightText(copyrightText);
    }
    
    public String getAdminEmail() {
        return _persistence_get_adminEmail();
    }

    public void setAdminEmail(String adminEmail) {
        this._persistence_set_adminEmail(adminEmail);
    }

    /**
     * This can return null, because the field is a wrapper Boolean.
     */
    public Boolean getActive() {
        return _persistence_get_active();
    }

    public void setActive(Boolean active) {
        this._persistence_set_active(active);
    }

    public String getShortName(){
        return _persistence_get_shortName();
    }

    public Long getMetadataDatasourceId(){
        return _persistence_get_metadataDatasourceId();
    }

    public void setMetadataDatasourceId(Long metadataDatasourceId){
        this._persistence_set_metadataDatasourceId(metadataDatasourceId);
    }

    public void setShortName(String shortName){
        this._persistence_set_shortName(shortName);
    }

    public String getStagingDatasourceKey(){
        return _persistence_get_stagingDatasourceKey();
    }

    public void setStagingDatasourceKey(String stagingDatasourceKey){
        this._persistence_set_stagingDatasourceKey(stagingDatasourceKey);
    }

    public String getAdminId() {
        return _persistence_get_adminId();
    }

    public void setAdminId(String adminId) {
        this._persistence_set_adminId(adminId);
    }
    
    /**
     * Putting the annotation on the getter as well keeps the logo out of JSON even when properties
     * are found through getters.
     */
    @JsonIgnore
    public byte[] getLogo() {
        return _persistence_get_logo();
    }

    /**
     * The array reference is stored as given. Later changes to the caller's array alter the entity
     * without a change event, since _persistence_propertyChange compares references.
     */
    public void setLogo(byte[] logo) {
        this._persistence_set_logo(logo);
    }

    public String getHeaderHtml() {
        return _persistence_get_headerHtml();
    }

    public void setHeaderHtml(String headerHtml) {
        this._persistence_set_headerHtml(headerHtml);
    }
   
    /**
     * Two Tenants are equal only if they have the same runtime class and Objects.equals holds for
     * their ids. Two instances that both have a null id compare equal. The other object's id is
     * read through getId, so its fetch check runs too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Tenant tenant = (Tenant) o;
        if(!Objects.equals(tenant.getId(), _persistence_get_id())) {
            return false;
        }
        return true;
    }

    /**
     * The hash is Objects.hash of the id alone. A null id gives 31 (31 * 1 + 0). The hash changes
     * once an id is assigned, so a Tenant put in a HashSet before it gets an id may not be found
     * there afterwards.
     */
    @Override
    public int hashCode() {
        return Objects.hash(_persistence_get_id());
    }

    /**
     * Call this on the copy made by _persistence_shallow_clone. It clears the listener, fetch
     * group, session and cached primary key so the copy neither reports changes to nor belongs to
     * the source's session. The cache key, relationship info, href and links are kept as copied.
     */
    public Object _persistence_post_clone() {this._persistence_listener = null;
this._persistence_fetchGroup = null;
this._persistence_session = null;
this._persistence_primaryKey = null;

    return this;
    }

    /**
     * Object.clone copies every field, so the copy shares the source's logo array. The class is
     * Cloneable, so CloneNotSupportedException cannot arise, but any Throwable is rethrown
     * unchecked through sneakyThrow.
     */
    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }
    /**
     * This returns the cached primary-key object, which is separate from the id field. Nothing in
     * this class keeps the two in step.
     */
    public Object _persistence_getId() {
        return this._persistence_primaryKey;
    }

    public void _persistence_setId(Object id) {
        this._persistence_primaryKey = id;
    }
    protected transient Object _persistence_primaryKey;

    public CacheKey _persistence_getCacheKey() {
            return this._persistence_cacheKey;
    }

    public void _persistence_setCacheKey(CacheKey cacheKey) {
        this._persistence_cacheKey = cacheKey;
    }
    /**
     * The identity-cache entry is held only through the getter and setter above.
     */
    protected transient CacheKey _persistence_cacheKey;

    /**
     * The parent argument is ignored. The fresh instance carries the field defaults: active is
     * true and adminId is "orbit".
     */
    public Object _persistence_new(PersistenceObject parent) {
          return new Tenant();
    }
    /**
     * While this is null, setters write without sending any change event.
     */
    protected transient PropertyChangeListener _persistence_listener;

    /**
     * Names are compared with ==, by reference. Only identical string instances, such as literals
     * from the same class, will match. A name built at runtime, for example by concatenation,
     * falls through. An unknown name returns null, which looks the same as a null field. No
     * fetch-group check is made here.
     */
    public Object _persistence_get(String attribute) {

        if (((attribute) == "headerHtml")) {
            return this.headerHtml;
        }

        if (((attribute) == "logoPath")) {
            return this.logoPath;
        }

        if (((attribute) == "description")) {
            return this.description;
        }

        if (((attribute) == "active")) {
            return this.active;
        }

        if (((attribute) == "stagingDatasourceKey")) {
            return this.stagingDatasourceKey;
        }

        if (((attribute) == "metadataDatasourceId")) {
            return this.metadataDatasourceId;
        }

        if (((attribute) == "name")) {
            return this.name;
        }

        if (((attribute) == "bannerText")) {
            return this.bannerText;
        }

        if (((attribute) == "adminId")) {
            return this.adminId;
        }

        if (((attribute) == "logo")) {
            return this.logo;
        }

        if (((attribute) == "id")) {
            return this.id;
        }

        if (((attribute) == "copyrightText")) {
            return this.copyrightText;
        }

        if (((attribute) == "shortName")) {
            return this.shortName;
        }

        if (((attribute) == "adminEmail")) {
            return this.adminEmail;
        }

        return null;
    }
    /**
     * A null fetch group means every attribute counts as fetched; see
     * _persistence_isAttributeFetched.
     */
    @Transient
    @XmlTransient
    protected FetchGroup _persistence_fetchGroup;

    /**
     * Names are compared by reference, as in _persistence_get. An unknown name is silently
     * ignored. A value of the wrong type throws ClassCastException. Unlike the _persistence_set_
     * accessors, this writes without a fetch check and without a change event.
     */
    public void _persistence_set(String attribute, Object value) {

        if (((attribute) == "headerHtml")) {
            this.headerHtml = (String)value;
            return;
        }

        if (((attribute) == "logoPath")) {
            this.logoPath = (String)value;
            return;
        }

        if (((attribute) == "description")) {
            this.description = (String)value;
            return;
        }

        if (((attribute) == "active")) {
            this.active = (Boolean)value;
            return;
        }

        if (((attribute) == "stagingDatasourceKey")) {
            this.stagingDatasourceKey = (String)value;
            return;
        }

        if (((attribute) == "metadataDatasourceId")) {
            this.metadataDatasourceId = (Long)value;
            return;
        }

        if (((attribute) == "name")) {
            this.name = (String)value;
            return;
        }

        if (((attribute) == "bannerText")) {
            this.bannerText = (String)value;
            return;
        }

        if (((attribute) == "adminId")) {
            this.adminId = (String)value;
            return;
        }

        if (((attribute) == "logo")) {
            this.logo = (byte[])value;
            return;
        }

        if (((attribute) == "id")) {
            this.id = (Long)value;
            return;
        }

        if (((attribute) == "copyrightText")) {
            this.copyrightText = (String)value;
            return;
        }

        if (((attribute) == "shortName")) {
            this.shortName = (String)value;
            return;
        }

        if (((attribute) == "adminEmail")) {
            this.adminEmail = (String)value;
            return;
        }

    }
    /**
     * Only its getter and setter read or write this flag.
     */
    protected transient boolean _persistence_shouldRefreshFetchGroup;

    /**
     * Every _persistence_get_ accessor follows the same steps: confirm the attribute is fetched
     * (or hand it to the entity manager), then return the field.
     */
    public String _persistence_get_headerHtml() {
            this._persistence_checkFetched("headerHtml");
        return this.headerHtml;
    }

    /**
     * Every _persistence_set_ accessor uses this order. The event must be built while the field
     * still holds the old value, so assigning first would report the new value as both old and
     * new.
     */
    public void _persistence_set_headerHtml(String headerHtml) {
        this._persistence_checkFetchedForSet("headerHtml");
        this._persistence_propertyChange("headerHtml", this.headerHtml, headerHtml);
        this.headerHtml = headerHtml;
    }
    protected transient Session _persistence_session;

    public String _persistence_get_logoPath() {
            this._persistence_checkFetched("logoPath");
        return this.logoPath;
    }

    public void _persistence_set_logoPath(String logoPath) {
        this._persistence_checkFetchedForSet("logoPath");
        this._persistence_propertyChange("logoPath", this.logoPath, logoPath);
        this.logoPath = logoPath;
    }
    /**
     * The relationship list, href and links fields below are held only through their getters and
     * setters.
     */
    protected transient List _persistence_relationshipInfo;

    public String _persistence_get_description() {
            this._persistence_checkFetched("description");
        return this.description;
    }

    public void _persistence_set_description(String description) {
        this._persistence_checkFetchedForSet("description");
        this._persistence_propertyChange("description", this.description, description);
        this.description = description;
    }
    protected transient Link _persistence_href;

    public Boolean _persistence_get_active() {
            this._persistence_checkFetched("active");
        return this.active;
    }

    public void _persistence_set_active(Boolean active) {
        this._persistence_checkFetchedForSet("active");
        this._persistence_propertyChange("active", this.active, active);
        this.active = active;
    }
    protected transient ItemLinks _persistence_links;

    public String _persistence_get_stagingDatasourceKey() {
            this._persistence_checkFetched("stagingDatasourceKey");
        return this.stagingDatasourceKey;
    }

    public void _persistence_set_stagingDatasourceKey(String stagingDatasourceKey) {
        this._persistence_checkFetchedForSet("stagingDatasourceKey");
        this._persistence_propertyChange("stagingDatasourceKey", this.stagingDatasourceKey, stagingDatasourceKey);
        this.stagingDatasourceKey = stagingDatasourceKey;
    }

    public Long _persistence_get_metadataDatasourceId() {
            this._persistence_checkFetched("metadataDatasourceId");
        return this.metadataDatasourceId;
    }

    public void _persistence_set_metadataDatasourceId(Long metadataDatasourceId) {
        this._persistence_checkFetchedForSet("metadataDatasourceId");
        this._persistence_propertyChange("metadataDatasourceId", this.metadataDatasourceId, metadataDatasourceId);
        this.metadataDatasourceId = metadataDatasourceId;
    }

    public String _persistence_get_name() {
            this._persistence_checkFetched("name");
        return this.name;
    }

    public void _persistence_set_name(String name) {
        this._persistence_checkFetchedForSet("name");
        this._persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public String _persistence_get_bannerText() {
            this._persistence_checkFetched("bannerText");
        return this.bannerText;
    }

    public void _persistence_set_bannerText(String bannerText) {
        this._persistence_checkFetchedForSet("bannerText");
        this._persistence_propertyChange("bannerText", this.bannerText, bannerText);
        this.bannerText = bannerText;
    }

    public String _persistence_get_adminId() {
            this._persistence_checkFetched("adminId");
        return this.adminId;
    }

    public void _persistence_set_adminId(String adminId) {
        this._persistence_checkFetchedForSet("adminId");
        this._persistence_propertyChange("adminId", this.adminId, adminId);
        this.adminId = adminId;
    }

    public byte[] _persistence_get_logo() {
            this._persistence_checkFetched("logo");
        return this.logo;
    }

    public void _persistence_set_logo(byte[] logo) {
        this._persistence_checkFetchedForSet("logo");
        this._persistence_propertyChange("logo", this.logo, logo);
        this.logo = logo;
    }

    /**
     * Even reading the id goes through the fetch-group check, so equals and hashCode may trigger
     * EntityManagerImpl.processUnfetchedAttribute.
     */
    public Long _persistence_get_id() {
            this._persistence_checkFetched("id");
        return this.id;
    }

    public void _persistence_set_id(Long id) {
        this._persistence_checkFetchedForSet("id");
        this._persistence_propertyChange("id", this.id, id);
        this.id = id;
    }

    public String _persistence_get_copyrightText() {
            this._persistence_checkFetched("copyrightText");
        return this.copyrightText;
    }

    public void _persistence_set_copyrightText(String copyrightText) {
        this._persistence_checkFetchedForSet("copyrightText");
        this._persistence_propertyChange("copyrightText", this.copyrightText, copyrightText);
        this.copyrightText = copyrightText;
    }

    public String _persistence_get_shortName() {
            this._persistence_checkFetched("shortName");
        return this.shortName;
    }

    public void _persistence_set_shortName(String shortName) {
        this._persistence_checkFetchedForSet("shortName");
        this._persistence_propertyChange("shortName", this.shortName, shortName);
        this.shortName = shortName;
    }

    public String _persistence_get_adminEmail() {
            this._persistence_checkFetched("adminEmail");
        return this.adminEmail;
    }

    public void _persistence_set_adminEmail(String adminEmail) {
        this._persistence_checkFetchedForSet("adminEmail");
        this._persistence_propertyChange("adminEmail", this.adminEmail, adminEmail);
        this.adminEmail = adminEmail;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return this._persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        this._persistence_listener = propertyChangeListener;
    }

    /**
     * An event fires only when a listener is set and the two values are different references. For
     * example, setActive(true) on a new instance boxes to Boolean.TRUE, the same cached object the
     * field already holds, so no event fires. setName(new String("x")) when name already equals
     * "x" still fires.
     */
    public void _persistence_propertyChange(String attribute, Object oldValue, Object newValue) {
        if (this._persistence_listener != null && (oldValue != newValue)) {
            this._persistence_listener.propertyChange(new PropertyChangeEvent(this, attribute, oldValue, newValue));
        }
    }

    public Session _persistence_getSession() {

        return this._persistence_session;
    }

    public void _persistence_setSession(Session session) {
        this._persistence_session = session;
    }

    public FetchGroup _persistence_getFetchGroup() {
        return this._persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return this._persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup() {
    }

    /**
     * With no fetch group, every attribute, including unknown names, counts as fetched. Otherwise
     * the fetch group's containsAttributeInternal decides.
     */
    public boolean _persistence_isAttributeFetched(String attribute) {
        return (this._persistence_fetchGroup == null) || (this._persistence_fetchGroup.containsAttributeInternal(attribute));
    }

    /**
     * Only attributes missing from the fetch group are passed on. When no fetch group is set, the
     * getter returns the field directly.
     */
    public void _persistence_checkFetched(String attribute) {
        if (!_persistence_isAttributeFetched(attribute)){
            EntityManagerImpl.processUnfetchedAttribute(this, attribute);
        }
    }

    /**
     * This is the setter-side counterpart, passed to processUnfetchedAttributeForSet before the
     * setter reports the change and writes the field.
     */
    public void _persistence_checkFetchedForSet(String attribute){
        if (!_persistence_isAttributeFetched(attribute)) {
            EntityManagerImpl.processUnfetchedAttributeForSet(this, attribute);
        }
    }

    public List _persistence_getRelationships() {
        return this._persistence_relationshipInfo;
    }

    public void _persistence_setRelationships(List relationshipInfo) {
        this._persistence_relationshipInfo = relationshipInfo;
    }

    public Link _persistence_getHref() {
        return this._persistence_href;
    }

    public void _persistence_setHref(Link link) {
        this._persistence_href = link;
    }

    public ItemLinks _persistence_getLinks() {
        return this._persistence_links;
    }

    public void _persistence_setLinks(ItemLinks itemLinks) {
        this._persistence_links = itemLinks;
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure turns the cast to T into a no-op, so the original throwable is rethrown
        // unchanged. At the call site T is inferred as RuntimeException, and the RuntimeException
        // return type lets callers write "throw sneakyThrow(t)" so the compiler sees the branch
        // end.
        throw (T) thrown;
    }
}
