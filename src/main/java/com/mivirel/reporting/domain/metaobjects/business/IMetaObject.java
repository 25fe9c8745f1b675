package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The interface Meta object.
 */
public interface IMetaObject extends Comparable<Object>, Cloneable, Serializable {

    /**
     * The constant UID_TYPE_SEPARATOR.
     */
    static final String UID_TYPE_SEPARATOR = "-";

    /**
     * Gets unique id.
     *
     * @return the unique id
     */
    List<String> getUniqueId();

    /**
     * Gets id.
     *
     * @return the id
     */
    Long getId();

    /**
     * Sets id.
     *
     * @param id the id
     */
    void setId(Long id);

    /**
     * Gets object key.
     *
     * @return the object key
     */
    String getObjectKey();

    /**
     * Gets obj type.
     *
     * @return the obj type
     */
    int getObjType();

    /**
     * Sets object key.
     *
     * @param objectKey the object key
     */
    void setObjectKey(String objectKey);

    /**
     * Gets name.
     *
     * @return the name
     */
    LocalizedString getName();

    /**
     * Gets name.
     *
     * @param locale the locale
     * @return the name
     */
    String getName(String locale);

    /**
     * Sets name.
     *
     * @param name the name
     */
    void setName(LocalizedString name);

    /**
     * Gets default locale name.
     *
     * @return the default locale name
     */
    String getDefaultLocaleName();

    /**
     * Sets default locale name.
     *
     * @param defaultLocaleName the default locale name
     */
    void setDefaultLocaleName(String defaultLocaleName);

    /**
     * Gets default locale description.
     *
     * @return the default locale description
     */
    String getDefaultLocaleDescription();

    /**
     * Sets default locale description.
     *
     * @param defaultLocaleDescription the default locale description
     */
    void setDefaultLocaleDescription(String defaultLocaleDescription);

    /**
     * Gets description.
     *
     * @return the description
     */
    LocalizedString getDescription();

    /**
     * Gets description.
     *
     * @param locale the locale
     * @return the description
     */
    String getDescription(String locale);

    /**
     * Sets description.
     *
     * @param description the description
     */
    void setDescription(LocalizedString description);

    /**
     * Sets name.
     *
     * @param locale the locale
     * @param name   the name
     */
    void setName(String locale, String name);

    /**
     * Sets description.
     *
     * @param locale      the locale
     * @param description the description
     */
    void setDescription(String locale, String description);

    /**
     * Gets property.
     *
     * @param propName the prop name
     * @return the property
     */
    Object getProperty(String propName);

    /**
     * Sets property.
     *
     * @param propName  the prop name
     * @param propValue the prop value
     */
    void setProperty(String propName, Object propValue);

    /**
     * Remove child property.
     *
     * @param propName the prop name
     */
    void removeChildProperty(String propName);

    /**
     * Gets child property.
     *
     * @param propName the prop name
     * @return the child property
     */
    Object getChildProperty(String propName);

    /**
     * Gets properties.
     *
     * @return the properties
     */
    Map<String, Object> getProperties();

    /**
     * Gets child properties.
     *
     * @return the child properties
     */
    Map<String, Object> getChildProperties();


    /**
     * Gets inherited meta object.
     *
     * @return the inherited meta object
     */
    IMetaObject getInheritedMetaObject();

    /**
     * Sets inherited meta object.
     *
     * @param inheritedMetaObject the inherited meta object
     */
    void setInheritedMetaObject(IMetaObject inheritedMetaObject);

    /**
     * Get children list.
     *
     * @return the list
     */
    List<IMetaObject> getChildren();

    /**
     * Get child by unique id meta object.
     *
     * @param uniqueId the unique id
     * @return the meta object
     */
    IMetaObject getChildByUniqueId(List<String> uniqueId);

    /**
     * Gets parent.
     *
     * @return the parent
     */
    IMetaObject getParent();

    /**
     * Sets parent.
     *
     * @param parent the parent
     */
    void setParent(IMetaObject parent);

    /**
     * Gets parent meta object.
     *
     * @return the parent meta object
     */
    IMetaObject getParentMetaObject();

    /**
     * Sets parent meta object.
     *
     * @param parentMetaObject the parent meta object
     */
    void setParentMetaObject(IMetaObject parentMetaObject);

    /**
     * Gets security parent meta object.
     *
     * @return the security parent meta object
     */
    IMetaObject getSecurityParentMetaObject();

    /**
     * Gets physical meta object.
     *
     * @return the physical meta object
     */
    IMetaObject getPhysicalMetaObject();

    /**
     * Sets physical meta object.
     *
     * @param physicalMetaObject the physical meta object
     */
    void setPhysicalMetaObject(IMetaObject physicalMetaObject);


    /**
     * These audit accessors let code that holds only an IMetaObject stamp who created or changed
     * it and when. Users are given as Long ids.
     */
    void setCreatedBy(Long createdBy);

    /**
     * Creation and modification times are java.util.Date values.
     */
    Date getCreatedDate();

    void setCreatedDate(Date createdDate);

    Long getLastModifiedBy();

    void setLastModifiedBy(Long lastModifiedBy);

    Date getLastModifiedDate();

    void setLastModifiedDate(Date lastModifiedDate);


    /**
     * Clone object.
     *
     * @return the object
     */
    Object clone();
}
