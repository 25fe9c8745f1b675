/*
 * Defines the persisted custom chart widget, a MetaObject subtype stored in its own table and
 * joined by id, holding chart library, source code, CSS, icon and layout text. Public accessors go
 * through _persistence_get_/_persistence_set_ pairs that run the inherited fetch check and, on
 * set, report old and new values before assigning. Widget property definitions are not a column
 * here but live in the inherited child-properties map under a fixed key. The untracked
 * _persistence_get and _persistence_set dispatch on attribute name and defer unknown names to
 * MetaObject.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity
@Table(name = "orb_custom_widget")
@PrimaryKeyJoinColumn(referencedColumnName = "id")
@DiscriminatorValue(value = "30")
public class CustomWidget extends MetaObject implements PersistenceWeaved, PersistenceObject,
        PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Key under which setWidgetProperties and getWidgetProperties share one entry of the inherited
     * child-properties map; changing it hides values already stored under the old key.
     */
    public static final String WIDGET_PROPERTIES_DEF = "widgetPropertiesDef";
    
    public static final String CONFIG_DEF = "configPropertiesDef";
    
    /**
     * Required by bean validation and limited to 30 characters by the column.
     */
    @NotNull
    @Column(name = "chart_lib", length = 30)
    private String chartLibrary;
    
    /**
     * Also capped at 30 characters, so longer paths exceed the column.
     */
    @Column(name = "cdn_path", length = 30)
    private String cdnPath;
    
    /**
     * Stored as a large object, required, and left out of Jackson JSON output, so serialized
     * widgets omit the source code.
     */
    @JsonIgnore
    @Lob
    @NotNull
    @Column(name = "chart_source_code")
    private String chartSourceCode;
    
    /**
     * Same handling as the chart source: large object, required and omitted from JSON.
     */
    @JsonIgnore
    @Lob
    @NotNull
    @Column(name = "css_code")
    private String cssCode;
    
    /**
     * New widgets start in the "custom" group unless a setter or a loaded row replaces it; the
     * column holds at most 30 characters.
     */
    @Column(name = "chart_group",length=30)
    private String group = "custom";
    
    /**
     * Up to 200 characters and optional, unlike the code and icon fields.
     */
    @Column(name="icon_cls",length=200)
    private String iconCls;
    
    /**
     * Free text up to 2000 characters; the class attaches no structure to it.
     */
    @Column(name="axis_def",length=2000)
    private String axis;
    
    /**
     * Optional text up to 200 characters, read and written only through the tracked accessors
     * below or the attribute dispatch.
     */
    @Column(name="marketplace_widget_key",length=200)
    private String marketPlaceWidgetkey;
    
    /**
     * Required large object, hidden from JSON like the code fields.
     */
    @JsonIgnore
    @Lob
    @NotNull
    @Column(name = "base64_icon")
    private String base64Icon;
    
    /**
     * Optional, up to 2000 characters, and independent of base64Icon; nothing here keeps the two
     * consistent.
     */
    @Column(name = "icon_file_name", length = 2000)
    private String iconFileName;
    
    /**
     * Defaults to "JAVASCRIPT" for new instances; the column allows 100 characters.
     */
    @Column(name = "source_lang", length = 100)
    private String sourceLanguage="JAVASCRIPT";

    /**
     * @return the sourceLanguage
     */
    public String getSourceLanguage() {
        return _persistence_get_sourceLanguage();
    }

    /**
     * @param sourceLanguage the sourceLanguage to set
     */
    public void setSourceLanguage(String sourceLanguage) {
        _persistence_set_sourceLanguage(sourceLanguage);
    }

    /**
     * To construct an object of class
     */
    public CustomWidget() {
        super();
        // Name and description begin as fresh LocalizedString objects, not null, as in
        // CloudDataSource.
        setName(new LocalizedString());
        setDescription(new LocalizedString());
    }
    
    /**
     * @return the chartLibrary
     */
    public String getChartLibrary() {
        return _persistence_get_chartLibrary();
    }
    
    /**
     * @param chartLibrary
     *            the chartLibrary to set
     */
    public void setChartLibrary(String chartLibrary) {
        _persistence_set_chartLibrary(chartLibrary);
    }
    
    /**
     * @return the cdnPath
     */
    public String getCdnPath() {
        return _persistence_get_cdnPath();
    }
    
    /**
     * @param cdnPath
     *            the cdnPath to set
     */
    public void setCdnPath(String cdnPath) {
        _persistence_set_cdnPath(cdnPath);
    }
    
    /**
     * @return the chartSourceCode
     */
    public String getChartSourceCode() {
        return _persistence_get_chartSourceCode();
    }
    
    /**
     * @param chartSourceCode
     *            the chartSourceCode to set
     */
    public void setChartSourceCode(String chartSourceCode) {
        // A null here passes the setter but conflicts with the @NotNull constraint on the field.
        _persistence_set_chartSourceCode(chartSourceCode);
    }
    
    /**
     * @return the cssCode
     */
    public String getCssCode() {
        return _persistence_get_cssCode();
    }
    
    /**
     * @param cssCode
     *            the cssCode to set
     */
    public void setCssCode(String cssCode) {
        // Like chartSourceCode, a null passes the setter but conflicts with the @NotNull
        // constraint.
        _persistence_set_cssCode(cssCode);
    }
    
    /**
     * @return the group
     */
    public String getGroup() {
        return _persistence_get_group();
    }
    
    /**
     * @param group
     *            the group to set
     */
    public void setGroup(String group) {
        _persistence_set_group(group);
    }
    
    /**
     * @return the iconCls
     */
    public String getIconCls() {
        return _persistence_get_iconCls();
    }
    
    /**
     * @param iconCls
     *            the iconCls to set
     */
    public void setIconCls(String iconCls) {
        _persistence_set_iconCls(iconCls);
    }
    
    /**
     * @return the axis
     */
    public String getAxis() {
        return _persistence_get_axis();
    }
    
    /**
     * @param axis
     *            the axis to set
     */
    public void setAxis(String axis) {
        _persistence_set_axis(axis);
    }
    

    
    /**
     * To set the widget config properties definition
     * 
     * @param widgetProperties
     */
    public void setWidgetProperties(Object widgetProperties) {
        // Goes straight to the inherited child-properties map instead of a tracked setter, so no
        // per-field change is reported here.
        getChildProperties().put(WIDGET_PROPERTIES_DEF, widgetProperties);
    }
    
    /**
     * To get the widget config properties definition
     * 
     * @return Object
     */
    public Object getWidgetProperties() {
        // Returns whatever was last stored under WIDGET_PROPERTIES_DEF, or what the map yields for
        // an absent key.
        return getChildProperties().get(WIDGET_PROPERTIES_DEF);
    }
    
    
    /**
     * @return the marketPlaceWidgetkey
     */
    public String getMarketPlaceWidgetkey() {
        return _persistence_get_marketPlaceWidgetkey();
    }
    
    /**
     * @param marketPlaceWidgetkey
     *            the marketPlaceWidgetkey to set
     */
    public void setMarketPlaceWidgetkey(String marketPlaceWidgetkey) {
        _persistence_set_marketPlaceWidgetkey(marketPlaceWidgetkey);
    }
    
    /**
     * @return the base64Icon
     */
    public String getBase64Icon() {
        return _persistence_get_base64Icon();
    }
    
    /**
     * @param base64Icon
     *            the base64Icon to set
     */
    public void setBase64Icon(String base64Icon) {
        // As with the code fields, a null passes here but conflicts with the @NotNull constraint
        // on base64Icon.
        _persistence_set_base64Icon(base64Icon);
    }
    
    /**
     * @return the iconFileName
     */
    public String getIconFileName() {
        return _persistence_get_iconFileName();
    }
    
    /**
     * @param iconFileName
     *            the iconFileName to set
     */
    public void setIconFileName(String iconFileName) {
        _persistence_set_iconFileName(iconFileName);
    }

    @Override
    public Object _persistence_post_clone() {
        // Clears listener, fetch group, session and primary key on the clone after the parent's
        // handling, so the copy carries no link to the source's tracking or identity.
        super._persistence_post_clone();
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;
        _persistence_primaryKey = null;
        return this;
    }

    @Override
    public Object _persistence_new(PersistenceObject object) {
        // Ignores its argument and returns a fresh widget whose defaults (group, sourceLanguage,
        // empty name and description) come from field initializers and the constructor.
        return new CustomWidget();
    }

    // attribute names passed in by EclipseLink are interned, so identity comparison is used
    @Override
    public Object _persistence_get(String attribute) {
        // Each attribute name maps to its raw field without a fetch check; names not listed fall
        // through to MetaObject, so a new field needs a branch here and in _persistence_set.
        if (attribute == "cdnPath") {
            return cdnPath;
        }
        if (attribute == "base64Icon") {
            return base64Icon;
        }
        if (attribute == "chartSourceCode") {
            return chartSourceCode;
        }
        if (attribute == "cssCode") {
            return cssCode;
        }
        if (attribute == "marketPlaceWidgetkey") {
            return marketPlaceWidgetkey;
        }
        if (attribute == "chartLibrary") {
            return chartLibrary;
        }
        if (attribute == "axis") {
            return axis;
        }
        if (attribute == "iconCls") {
            return iconCls;
        }
        if (attribute == "iconFileName") {
            return iconFileName;
        }
        if (attribute == "sourceLanguage") {
            return sourceLanguage;
        }
        if (attribute == "group") {
            return group;
        }
        return super._persistence_get(attribute);
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        // Raw assignment with no fetch check or change report; every field here is a String, so a
        // non-String value throws ClassCastException.
        if (attribute == "cdnPath") {
            cdnPath = (String) value;
            return;
        }
        if (attribute == "base64Icon") {
            base64Icon = (String) value;
            return;
        }
        if (attribute == "chartSourceCode") {
            chartSourceCode = (String) value;
            return;
        }
        if (attribute == "cssCode") {
            cssCode = (String) value;
            return;
        }
        if (attribute == "marketPlaceWidgetkey") {
            marketPlaceWidgetkey = (String) value;
            return;
        }
        if (attribute == "chartLibrary") {
            chartLibrary = (String) value;
            return;
        }
        if (attribute == "axis") {
            axis = (String) value;
            return;
        }
        if (attribute == "iconCls") {
            iconCls = (String) value;
            return;
        }
        if (attribute == "iconFileName") {
            iconFileName = (String) value;
            return;
        }
        if (attribute == "sourceLanguage") {
            sourceLanguage = (String) value;
            return;
        }
        if (attribute == "group") {
            group = (String) value;
            return;
        }
        // Unmatched names go to MetaObject, which handles attributes not declared in this class.
        super._persistence_set(attribute, value);
    }

    public String _persistence_get_cdnPath() {
        // Runs the inherited fetch check for this attribute before returning the field, the same
        // pattern every tracked getter below follows.
        _persistence_checkFetched("cdnPath");
        return cdnPath;
    }

    public void _persistence_set_cdnPath(String cdnPath) {
        _persistence_checkFetchedForSet("cdnPath");
        // Reports the old and new values before assigning, since afterwards the old value is gone;
        // each tracked setter below keeps this order.
        _persistence_propertyChange("cdnPath", this.cdnPath, cdnPath);
        this.cdnPath = cdnPath;
    }

    public String _persistence_get_base64Icon() {
        _persistence_checkFetched("base64Icon");
        return base64Icon;
    }

    public void _persistence_set_base64Icon(String base64Icon) {
        _persistence_checkFetchedForSet("base64Icon");
        _persistence_propertyChange("base64Icon", this.base64Icon, base64Icon);
        this.base64Icon = base64Icon;
    }

    public String _persistence_get_chartSourceCode() {
        _persistence_checkFetched("chartSourceCode");
        return chartSourceCode;
    }

    public void _persistence_set_chartSourceCode(String chartSourceCode) {
        // The set check comes first, so the old value handed to the change report is read only
        // after that check has run.
        _persistence_checkFetchedForSet("chartSourceCode");
        _persistence_propertyChange("chartSourceCode", this.chartSourceCode, chartSourceCode);
        this.chartSourceCode = chartSourceCode;
    }

    public String _persistence_get_cssCode() {
        _persistence_checkFetched("cssCode");
        return cssCode;
    }

    public void _persistence_set_cssCode(String cssCode) {
        _persistence_checkFetchedForSet("cssCode");
        _persistence_propertyChange("cssCode", this.cssCode, cssCode);
        this.cssCode = cssCode;
    }

    public String _persistence_get_marketPlaceWidgetkey() {
        _persistence_checkFetched("marketPlaceWidgetkey");
        return marketPlaceWidgetkey;
    }

    public void _persistence_set_marketPlaceWidgetkey(String marketPlaceWidgetkey) {
        _persistence_checkFetchedForSet("marketPlaceWidgetkey");
        _persistence_propertyChange("marketPlaceWidgetkey", this.marketPlaceWidgetkey, marketPlaceWidgetkey);
        this.marketPlaceWidgetkey = marketPlaceWidgetkey;
    }

    public String _persistence_get_chartLibrary() {
        _persistence_checkFetched("chartLibrary");
        return chartLibrary;
    }

    public void _persistence_set_chartLibrary(String chartLibrary) {
        _persistence_checkFetchedForSet("chartLibrary");
        _persistence_propertyChange("chartLibrary", this.chartLibrary, chartLibrary);
        this.chartLibrary = chartLibrary;
    }

    public String _persistence_get_axis() {
        _persistence_checkFetched("axis");
        return axis;
    }

    public void _persistence_set_axis(String axis) {
        _persistence_checkFetchedForSet("axis");
        _persistence_propertyChange("axis", this.axis, axis);
        this.axis = axis;
    }

    public String _persistence_get_iconCls() {
        _persistence_checkFetched("iconCls");
        return iconCls;
    }

    public void _persistence_set_iconCls(String iconCls) {
        _persistence_checkFetchedForSet("iconCls");
        _persistence_propertyChange("iconCls", this.iconCls, iconCls);
        this.iconCls = iconCls;
    }

    public String _persistence_get_iconFileName() {
        _persistence_checkFetched("iconFileName");
        return iconFileName;
    }

    public void _persistence_set_iconFileName(String iconFileName) {
        _persistence_checkFetchedForSet("iconFileName");
        _persistence_propertyChange("iconFileName", this.iconFileName, iconFileName);
        this.iconFileName = iconFileName;
    }

    public String _persistence_get_sourceLanguage() {
        _persistence_checkFetched("sourceLanguage");
        return sourceLanguage;
    }

    public void _persistence_set_sourceLanguage(String sourceLanguage) {
        _persistence_checkFetchedForSet("sourceLanguage");
        // Replaces the JAVASCRIPT default; nothing restricts the value beyond the 100-character
        // column.
        _persistence_propertyChange("sourceLanguage", this.sourceLanguage, sourceLanguage);
        this.sourceLanguage = sourceLanguage;
    }

    public String _persistence_get_group() {
        _persistence_checkFetched("group");
        return group;
    }

    public void _persistence_set_group(String group) {
        _persistence_checkFetchedForSet("group");
        // Null is accepted here even though the field starts as "custom"; nothing in the class
        // restores the default.
        _persistence_propertyChange("group", this.group, group);
        this.group = group;
    }
    
}
