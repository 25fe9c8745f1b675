/*
 * Stand-in for the licence value of the product's maker (com.mivirel.license), which no registry serves.
 * Only the getters the server calls. LicenseManagerImpl never creates one.
 */
package com.mivirel.license;

import java.util.Date;
import java.util.Map;

public class LicenseObject {

    private String domain;
    private Boolean fullLicense;
    private Date creationDate;
    private Long days;
    private Boolean allowLogin;
    private Long allowLoginDays;
    private Long userCount;
    private Long devUserCnt;
    private Long superUserCnt;
    private Map<String, Boolean> permissions;

    public String getDomain() {
        return domain;
    }

    public Boolean getFullLicense() {
        return fullLicense;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Long getDays() {
        return days;
    }

    public Boolean getAllowLogin() {
        return allowLogin;
    }

    public Long getAllowLoginDays() {
        return allowLoginDays;
    }

    public Long getUserCount() {
        return userCount;
    }

    public Long getDevUserCnt() {
        return devUserCnt;
    }

    public Long getSuperUserCnt() {
        return superUserCnt;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }
}
