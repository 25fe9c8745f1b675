/*
 * Holds one favourite or recent report or dashboard entry for a listing, built either from a
 * metaobject's property map or from plain name and description values. The property-map
 * constructors read the localized name and description, set objType to 13 for a report or 14 for a
 * dashboard from reportType, set scheduleOnly from runType, and then compute iconCls through
 * setReportsTreeIcons. The flat-value constructor takes objType as given and leaves iconCls,
 * scheduleOnly and lastUpdateDate unset. All three argument constructors compare owner with
 * SecurityUtils.loggedInUser(), so they need a logged-in user and a non-null owner.
 */
package com.mivirel.reporting.dto;

import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.security.SecurityUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FavouriteOrRecentDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String description;
    private Date lastUpdateDate;
    private Long metaobjectId;
    private String reportType;
    private int objType;
    private Long metaobjectCreatedBy;
    /**
     * Starts true and stays true only for the no-arg constructor; the other constructors always
     * overwrite it from the owner comparison.
     */
    private boolean shared = true;
    /**
     * A Boolean rather than a boolean, so it stays null unless the property-map constructors or
     * the setter assign it.
     */
    private Boolean scheduleOnly;
    /**
     * Stays null when setReportsTreeIcons matches no branch, for example for an objType other than
     * 13 or 14.
     */
    private String iconCls;

    public FavouriteOrRecentDTO() {
    }

    /**
     * Runs the six-argument constructor first, so lastUpdateDate is the only field this overload
     * adds.
     */
    public FavouriteOrRecentDTO(Long id, Long metaobjectId, Long metaobjectCreatedBy, String reportType, Map<String, Object> metaObjectProperties,
            Date metaObjectlastUpdateDate, Long owner) {

        this(id, metaobjectId, metaobjectCreatedBy, reportType, metaObjectProperties, owner);

        this.lastUpdateDate = metaObjectlastUpdateDate;
    }

    public FavouriteOrRecentDTO(Long id, Long metaobjectId, Long metaobjectCreatedBy, String reportType, Map<String, Object> metaObjectProperties, Long owner) {

        this.id = id;
        // The "name" entry must be present: without it getDefaultLocaleString is called on null
        // and throws NullPointerException. A missing "description" only leaves description null.
        this.name = ((LocalizedString) metaObjectProperties.get("name")).getDefaultLocaleString();
        LocalizedString localizedDescription = (LocalizedString) metaObjectProperties.get("description");
        this.description = localizedDescription != null ? localizedDescription.getDefaultLocaleString() : null;
        this.metaobjectId = metaobjectId;
        this.reportType = reportType;
        // 13 = report, 14 = dashboard
        this.objType = 13;
        this.metaobjectCreatedBy = metaobjectCreatedBy;
        // Compares by long value rather than with ==, which on two Long objects would compare
        // references. For owner 7 and logged-in user 7, shared is false; for owner 7 and user 9,
        // it is true.
        this.shared = owner.longValue() != SecurityUtils.loggedInUser().getId().longValue();
        // Case-sensitive and exact. "SCHEDULEONLY" gives true, while "scheduleonly" or a missing
        // runType gives false, so the field is never null here.
        this.scheduleOnly = "SCHEDULEONLY".equals(metaObjectProperties.get("runType")) ? true : false;

        // Any casing of "dashboard" switches to 14. A null reportType throws NullPointerException
        // here.
        if (reportType.equalsIgnoreCase("dashboard")) {
            this.objType = 14;
        }
        // Called after objType is final, so a dashboard gets the dashboard icon regardless of
        // reportType.
        setReportsTreeIcons(objType, reportType);
    }

    /**
     * Trusts the caller's objType and computes no icon, so iconCls stays null unless set later.
     */
    public FavouriteOrRecentDTO(Long id, String metaobjectName, String metaobjectDesc, Long metaobjectId, String reportType, int objType,
            Long metaobjectCreatedBy, Long owner) {

        this.id = id;
        this.name = metaobjectName;
        this.description = metaobjectDesc;
        this.metaobjectId = metaobjectId;
        this.reportType = reportType;
        this.objType = objType;
        this.metaobjectCreatedBy = metaobjectCreatedBy;
        this.shared = owner.longValue() != SecurityUtils.loggedInUser().getId().longValue();
    }

    /**
     * Only objType 14 and 13 assign a class, and branch order matters. Numeric types are checked
     * first, then any text containing "oper", then exact "pub", "script", "CUSTOM", "FINANCE", and
     * finally the generic analysis icon. A null widgetType with objType 13 leaves iconCls
     * unchanged.
     */
    public void setReportsTreeIcons(int objType, String widgetType) {
        if (objType == 14) {
            iconCls = "ORBIT-Icons orb-dashboard2 dashboard-icon-style ";
        } else {
            if (objType == 13) {
                if (widgetType != null) {
                    if (StringUtils.isNumeric(widgetType)) {
                        iconCls = "orb-custom-widget-" + widgetType;
                    } else if (widgetType != null && widgetType.indexOf("oper") >= 0) {
                        iconCls = "ORBIT-Icons orb-icon-" + widgetType.replace("oper", "grid") + " oper-icon-style ";
                    } else if (widgetType != null && widgetType.equals("pub")) {

                        iconCls = "ORBIT-Icons orb-publish-report-2 pub-icon-style ";
                    } else if (widgetType != null && widgetType.equals("script")) {

                        iconCls = "ORBIT-Icons orb-script script-icon-style ";
                    } else if (widgetType != null && widgetType.equals("CUSTOM")) {
                        iconCls = "ORBIT-Icons custom-icon-style orb-custom-report ";
                    } else if (widgetType != null && widgetType.equals("FINANCE")) {
                        iconCls = "ORBIT-Icons custom-icon-style orb-finance-report-2 ";

                    } else {
                        // Fallback that embeds the type as is. For example, "chart" gives
                        // "ORBIT-Icons orb-icon-chart analysis-icon-style ", keeping the trailing
                        // space like the other branches.
                        iconCls = "ORBIT-Icons orb-icon-" + widgetType + " analysis-icon-style ";
                    }
                }
            }
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getMetaobjectCreatedBy() {
        return metaobjectCreatedBy;
    }

    public void setMetaobjectCreatedBy(Long metaobjectCreatedBy) {
        this.metaobjectCreatedBy = metaobjectCreatedBy;
    }

    public int getObjType() {
        return objType;
    }

    /**
     * Changing objType here does not recompute iconCls; call setReportsTreeIcons again if the icon
     * must follow.
     */
    public void setObjType(int objType) {
        this.objType = objType;
    }

    public Long getMetaobjectId() {
        return metaobjectId;
    }

    public void setMetaobjectId(Long metaobjectId) {
        this.metaobjectId = metaobjectId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getReportType() {
        return reportType;
    }

    /**
     * Neither objType nor iconCls is recomputed from the new type.
     */
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public Boolean getScheduleOnly() {
        return scheduleOnly;
    }

    public void setScheduleOnly(Boolean scheduleOnly) {
        this.scheduleOnly = scheduleOnly;
    }

    public String getIconCls() {
        return iconCls;
    }

    public void setIconCls(String iconCls) {
        this.iconCls = iconCls;
    }

}
