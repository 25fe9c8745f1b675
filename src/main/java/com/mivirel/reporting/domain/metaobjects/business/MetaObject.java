/*
 * A JPA entity at the root of a tree of metadata objects. Subclasses live in joined tables and are
 * told apart by an integer type column, and the object key is unique per tenant. Each object keeps
 * a local property map, and getProperties merges it over values from the inherited object, the
 * parent meta object and a security parent; name, description and label are all read through that
 * merged view. Tree navigation uses getParent, which falls back to parentMetaObject when no
 * explicit parent is set. Unique ids are the chain of ids from the root down. Equality and hashing
 * depend only on the object key, which is generated before the first insert if it is blank.
 */
package com.mivirel.reporting.domain.metaobjects.business;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.domain.security.MetaObjectSecurity;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.services.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * obj_type selects the subclass table and this class writes 0. Jackson reads fields directly and
 * ignores getters and setters. It uses id as the object identity, so an object met again through
 * the parent/children links is written as its id.
 */
@Entity
@Table(name = "orb_meta_object", uniqueConstraints = @UniqueConstraint(columnNames = {"TENANT_ID", "obj_key"}))
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "obj_type", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties
@JsonIdentityInfo(generator = ObjectIdGenerators.PropertyGenerator.class, property = "id")
public class MetaObject extends AbstractAuditingEntity implements IMetaObject {

    private static final long serialVersionUID = 2812823168560847771L;

    // Keys into the property map used by the accessors below; the default-locale methods use the
    // same strings as literals.
    public static final String NAME_PROPERTY = "name";
    public static final String DESCRIPTION_PROPERTY = "description";
    public static final String SECURITY_PROPERTY = "security";
    public static final String LABEL_PROPERTY = "label";
    public static final String FONT_PROPERTY = "font";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "id")
    private Long id;

    // Set on insert and never updated; with TENANT_ID it must be unique.
    @Column(name = "obj_key", nullable = false, length = 100, insertable = true, updatable = false)
    private String objectKey;

    // Tree parent, mirrored by children through mappedBy; removing a parent cascades the removal
    // to its children.
    @ManyToOne(targetEntity = MetaObject.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_id")
    IMetaObject parent;

    @OneToMany(targetEntity = MetaObject.class, cascade = {CascadeType.REMOVE}, mappedBy = "parent")
    List<IMetaObject> children = null;

    // Second parent link: getParent uses it when parent is null, and getProperties merges its
    // properties.
    @OneToOne(targetEntity = MetaObject.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_meta_obj_id")
    IMetaObject parentMetaObject;

    // Lowest-precedence source of merged properties in getProperties.
    @OneToOne(targetEntity = MetaObject.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "inherited_meta_obj_id")
    IMetaObject inheritedMetaObject;

    // Stored and exposed through its accessors only; no other method in this class reads it.
    @OneToOne(targetEntity = MetaObject.class, fetch = FetchType.LAZY)
    @JoinColumn(name = "physical_meta_obj_id")
    IMetaObject physicalMetaObject;

    @Column(name = "obj_version")
    private Integer objVersion;

    // Holds only this object's own properties; getChildProperties returns this live map, while
    // getProperties returns a merged copy.
    @Column(name = "obj_properties")
    Map<String, Object> properties = new HashMap<String, Object>();

    // Read-only mirror of the discriminator, filled by JPA from the subclass's discriminator
    // value; setting it has no effect on the row.
    @Column(name = "obj_type", nullable = false, updatable = false, insertable = false)
    private int objType;

    // Left out of JSON; entries removed from the set are deleted with orphanRemoval.
    @JsonIgnore
    @OneToMany(mappedBy = "metaObject", orphanRemoval = true, cascade = { CascadeType.PERSIST, CascadeType.REMOVE})
    private Set<MetaObjectSecurity> metaObjectSecurity = new HashSet<MetaObjectSecurity>();

    // Runs before the first persist and fills only a blank key. The key is the English name cut to
    // 35 characters, passed through Util.toId and upper-cased, then "_", the id, "_" and 5 random
    // alphanumerics. If there is no English name, getName supplies the id string instead.
    @PrePersist
    protected void beforeInsert() {
        if ( StringUtils.isBlank(getObjectKey()) ) {
            String s = Util.toId( StringUtils.substring( getName("en"), 0, 35 ) ).toUpperCase();
            setObjectKey( s + "_" + getId() + "_" + RandomStringUtils.randomAlphanumeric(5));
        }
    }

    @Override
    public void setParent(IMetaObject parent) {
        this.parent = parent;
    }

    @Override
    public IMetaObject getParent() {
        // An explicit parent wins, so tree walks and unique ids follow whichever link is set.
        return parent == null ? parentMetaObject : parent;
    }

    // Climbs getParent until it reaches null. If loading an ancestor throws, the catch keeps the
    // last ancestor that was reached. The result is cast to MetaObject.
    public MetaObject getDomainFromMetaObject() {
        IMetaObject domain = this;
        try {
            while (domain.getParent() != null) {
                domain = domain.getParent();
            }
        } catch (Exception e) {
            // return the topmost parent that could be loaded
        }
        return (MetaObject) domain;
    }

    // Builds the root-to-this id list recursively; root 1, child 7, grandchild 12 gives
    // ["1","7","12"] for the grandchild.
    @Override
    public List<String> getUniqueId() {
        List<String> uid = new ArrayList<String>();
        if( getParent() != null && getParent().getUniqueId() != null ) {
            uid.addAll(getParent().getUniqueId());
        }
        uid.add("" + getId());

        return uid;
    }

    @Override
    public IMetaObject getChildByUniqueId(List<String> uid) {
        return getChildByUniqueId(uid, 0);
    }

    // Each level matches uid[index] against the last element of each direct child's unique id,
    // which is that child's own id. The first match is returned when index is the last position;
    // otherwise the search recurses into that child with index+1. For uid ["7","12"], the search
    // finds child 7 here, then child 12 under it. It returns null if some level has no match, and
    // it expects getChildren to be non-null.
    protected IMetaObject getChildByUniqueId(List<String> uid, int index) {

        List<IMetaObject> children = getChildren();

        for( IMetaObject child : children ) {
            List<String> cuid = child.getUniqueId();
            if(cuid.get(cuid.size()-1).equals(uid.get(index))) {
                if(index == uid.size()-1) {
                    return child;
                }
                else {
                    return ((MetaObject) child).getChildByUniqueId(uid, index+1);
                }
            }
        }

        return null;
    }

    // Live local map; changes to it change the entity.
    @Override
    public Map<String, Object> getChildProperties() {
        return properties;
    }

    public void setChildProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    @Override
    public Object getChildProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getObjectKey() {
        return objectKey;
    }

    @Override
    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    @Override
    public void setInheritedMetaObject(IMetaObject inheritedMetaObject) {
        this.inheritedMetaObject = inheritedMetaObject;
    }

    @Override
    public IMetaObject getInheritedMetaObject() {
        return inheritedMetaObject;
    }

    @Override
    public IMetaObject getParentMetaObject() {
        return parentMetaObject;
    }

    @Override
    public void setParentMetaObject(IMetaObject parentMetaObject) {
        this.parentMetaObject = parentMetaObject;
    }

    @Override
    public IMetaObject getPhysicalMetaObject() {
        return physicalMetaObject;
    }

    @Override
    public void setPhysicalMetaObject(IMetaObject physicalMetaObject) {
        this.physicalMetaObject = physicalMetaObject;
    }

    // Returns null here, so the security step in getProperties only takes effect in a subclass
    // that overrides this.
    @Override
    public IMetaObject getSecurityParentMetaObject() {
        return null;
    }

    // Later putAll calls overwrite earlier ones, so precedence runs inherited, then
    // parentMetaObject, then the security parent's security value, then local properties. For
    // example, inherited font "Arial" with local font "Mono" yields "Mono". A new map is built on
    // every call by recursing through both chains, so edits to the result do not reach the entity.
    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> all = new HashMap<String, Object>();

        if (getInheritedMetaObject() != null) {
            all.putAll(getInheritedMetaObject().getProperties());
        }

        if (parentMetaObject != null) {
            all.putAll(parentMetaObject.getProperties());
        }

        if (getSecurityParentMetaObject() != null) {
            Object securityProperty = getSecurityParentMetaObject().getProperty(SECURITY_PROPERTY);
            if (securityProperty != null) {
                all.put(SECURITY_PROPERTY, securityProperty);
            }
        }

        all.putAll(properties);
        return all;
    }

    // Rebuilds the whole merged map, including all ancestors, on every lookup.
    @Override
    public Object getProperty(String name) {
        return getProperties().get(name);
    }

    // Writes only the local map, so the value shadows any inherited one under the same key.
    @Override
    public void setProperty(String name, Object property) {
        properties.put(name, property);
    }

    @Override
    public void removeChildProperty(String name) {
        properties.remove(name);
    }

    @Override
    public LocalizedString getName() {
        return (LocalizedString) getProperty(MetaObject.NAME_PROPERTY);
    }

    // Checks only local properties; a name inherited through getProperties is not counted.
    public boolean isPropertyExist(String propertyName)
    {
        return properties != null && properties.containsKey(propertyName);
    }

    // Falls back to the id as a string when there is no name or the locale's text is blank, so
    // callers always get a string.
    @Override
    public String getName( String locale ) {
        LocalizedString locName = getName();
        if ( locName == null ) {
            return "" + getId();
        }

        String name = locName.getLocalizedString( locale );

        if ( StringUtils.isBlank(name) ) {
            return "" + getId();
        }

        return name;

    }

    @Override
    public void setName(LocalizedString name) {
        setProperty(MetaObject.NAME_PROPERTY,name);
    }

    @Override
    public void setName(String locale, String name) {
        // Replaces the whole LocalizedString, dropping the other locales.
        setProperty(MetaObject.NAME_PROPERTY, new LocalizedString(locale,name));
    }

    @Override
    public void setDescription(String locale, String description)
    {
        setProperty(MetaObject.DESCRIPTION_PROPERTY, new LocalizedString(locale,description));
    }

    // The checks run in this order: a missing description returns the id, a blank locale returns
    // the default-locale description, and blank localized text returns the id.
    @Override
    public String getDescription(String locale) {
        LocalizedString locDesc = getDescription();
        if ( locDesc == null ) {
            return "" + getId();
        }

        if (StringUtils.isBlank(locale))
        {
            return getDefaultLocaleDescription();
        }

        String desc = locDesc.getLocalizedString( locale );

        if ( StringUtils.isBlank(desc) ) {
            return "" + getId();
        }

        return desc;
    }

    @Override
    public LocalizedString getDescription() {
        return (LocalizedString) getProperty(MetaObject.DESCRIPTION_PROPERTY);
    }

    @Override
    public void setDescription(LocalizedString description)
    {
        setProperty(MetaObject.DESCRIPTION_PROPERTY,description);
    }

    // Orders by id; the argument must be a MetaObject and both ids must be non-null.
    @Override
    public int compareTo(Object o) {
        MetaObject c = (MetaObject) o;
        return getId().compareTo(c.getId());
    }

    @Override
    public Object clone() {
        return clone(new MetaObject());
    }

    // Copies only the id, parentMetaObject and a reference to the same local property map, so the
    // clone and the source share property edits. Subclasses pass in their own instance.
    protected Object clone(MetaObject clone) {
        clone.setId(getId());
        clone.setChildProperties(getChildProperties());
        clone.setParentMetaObject(getParentMetaObject());

        return clone;
    }

    @Override
    public List<IMetaObject> getChildren() {
        return children;
    }

    // Creates the list on first use; only the in-memory list changes here.
    public void addChild(IMetaObject child) {
        if(children == null) {
            children = new ArrayList<IMetaObject>();
        }
        children.add(child);
    }

    public Integer getObjVersion() {
        return objVersion;
    }

    public void setObjVersion(Integer objVersion) {
        this.objVersion = objVersion;
    }

    @Override
    public String getDefaultLocaleName()
    {
        return getName() != null ? getName().getDefaultLocaleString() : "" + getId();
    }

    @Override
    public String getDefaultLocaleDescription()
    {
        return getDescription() != null ? getDescription().getDefaultLocaleString() : "" + getId();
    }

    // Works on the local map only: with no local name it creates one holding just the English
    // text, otherwise it overwrites the English entry of the stored LocalizedString.
    @Override
    public void setDefaultLocaleName(String value)
    {
        if (properties != null && properties.get("name") == null)
        {
            this.setName(new LocalizedString("en", value));
        }
        else if (properties != null && properties.get("name") != null)
        {
            ((LocalizedString)properties.get("name")).setString("en", value);
        }
    }

    @Override
    public void setDefaultLocaleDescription(String value)
    {
        if (properties != null && properties.get("description") == null)
        {
            this.setDescription( new LocalizedString("en", value));
        }
        else if (properties != null && properties.get("description") != null)
        {
            ((LocalizedString)properties.get("description")).setString("en", value);
        }
    }

    // Returns the stored instance, whose edits change the entity, or a fresh empty one that is not
    // attached to it.
    public LocalizedString getNameMap()
    {
        return properties != null && properties.get("name") != null ?
                (LocalizedString)properties.get("name") : new LocalizedString();
    }

    public LocalizedString getDescriptionMap()
    {
        return properties != null && properties.get("description") != null ?
                (LocalizedString)properties.get("description") : new LocalizedString();
    }

    @Override
    public int getObjType() {
        return objType;
    }

    // A label may be stored as a LocalizedString or a plain String and is read through the merged
    // properties; a value of any other type fails the cast.
    public String getLabel () {
        Object label = getProperty(MetaObject.LABEL_PROPERTY);
        return label instanceof LocalizedString ? ((LocalizedString) label).getDefaultLocaleString() : (String) label;
    }

    /**
     * Set new label to this metaObject
     *
     * @param label LocalizedString new label
     */
    public void setLabel(LocalizedString label) {
        setProperty(MetaObject.LABEL_PROPERTY, label);
    }

    // Uses objectKey only, matching equals; every object without a key gets the same hash.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((objectKey == null) ? 0 : objectKey.hashCode());
        return result;
    }
    
    // Collects the non-null roles of the security entries; the Set merges duplicates.
    public Set<Role> getSecurityRoles() {
        Set<Role> roles = new HashSet<Role>();
        for (MetaObjectSecurity security : getMetaObjectSecurity()) {
            Role role = security.getRole();
            if (role != null) {
                roles.add(role);
            }
        }
        return roles;
    }
    
    public Set<User> getSecurityUsers() {
        Set<User> users = new HashSet<User>();
        for (MetaObjectSecurity security : getMetaObjectSecurity()) {
            User user = security.getUser();
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    public Set<MetaObjectSecurity> getMetaObjectSecurity() {
        return metaObjectSecurity;
    }

    public void setMetaObjectSecurity(Set<MetaObjectSecurity> metaObjectSecurity) {
        this.metaObjectSecurity = metaObjectSecurity;
    }

    // Equal when the classes match exactly and the object keys are equal, so two keyless objects
    // of one class count as equal.
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MetaObject other = (MetaObject) obj;
        if (objectKey == null) {
            if (other.objectKey != null)
                return false;
        } else if (!objectKey.equals(other.objectKey))
            return false;
        return true;
    }
    
}
