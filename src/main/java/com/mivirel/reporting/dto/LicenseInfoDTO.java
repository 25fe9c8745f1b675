/*
 * Carries license details for display: the LicenseObject plus totals, expiry, remaining days and
 * per-category user counts. All of these are held as Strings, so this class does no parsing or
 * arithmetic. validationDate defaults to the moment the instance is created.
 */
package com.mivirel.reporting.dto;

import com.mivirel.license.LicenseObject;

import java.io.Serializable;
import java.util.Date;

public class LicenseInfoDTO implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Set by new Date() at construction, so a fresh instance records its creation time until the
     * setter replaces it.
     */
    private Date validationDate = new Date();
    /**
     * Stored by reference; the readable fields below are not derived from it here and must be
     * filled separately.
     */
    private LicenseObject licenseObject;
    private String licenseTotalUsers;
    private String licenseExpiryDate;
    /**
     * Not computed from licenseExpiryDate here; whoever fills the object must keep the two
     * consistent.
     */
    private String licenseRemainingDays;
    private String devUsersCnt;
    private String superUsersCnt;
    private String endUsersCnt;
    /**
     * Not summed from the dev, super and end user counts here, so nothing checks that the four
     * values agree.
     */
    private String totalUsersCnt;

    public Date getValidationDate() {
        return validationDate;
    }

    public void setValidationDate(Date validationDate) {
        this.validationDate = validationDate;
    }

    public LicenseObject getLicenseObject() {
        return licenseObject;
    }

    public void setLicenseObject(LicenseObject licenseObject) {
        this.licenseObject = licenseObject;
    }

    public String getLicenseTotalUsers() {
        return licenseTotalUsers;
    }

    public void setLicenseTotalUsers(String licenseTotalUsers) {
        this.licenseTotalUsers = licenseTotalUsers;
    }

    public String getLicenseExpiryDate() {
        return licenseExpiryDate;
    }

    public void setLicenseExpiryDate(String licenseExpiryDate) {
        this.licenseExpiryDate = licenseExpiryDate;
    }

    public String getLicenseRemainingDays() {
        return licenseRemainingDays;
    }

    public void setLicenseRemainingDays(String licenseRemainingDays) {
        this.licenseRemainingDays = licenseRemainingDays;
    }

    public String getDevUsersCnt() {
        return devUsersCnt;
    }

    public void setDevUsersCnt(String devUsersCnt) {
        this.devUsersCnt = devUsersCnt;
    }

    public String getSuperUsersCnt() {
        return superUsersCnt;
    }

    public void setSuperUsersCnt(String superUsersCnt) {
        this.superUsersCnt = superUsersCnt;
    }

    public String getEndUsersCnt() {
        return endUsersCnt;
    }

    public void setEndUsersCnt(String endUsersCnt) {
        this.endUsersCnt = endUsersCnt;
    }

    public String getTotalUsersCnt() {
        return totalUsersCnt;
    }

    public void setTotalUsersCnt(String totalUsersCnt) {
        this.totalUsersCnt = totalUsersCnt;
    }
}
