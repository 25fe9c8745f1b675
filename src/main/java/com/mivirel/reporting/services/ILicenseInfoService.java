/*
 * Looks up license data for a tenant key, returned as a LicenseDataHolder.
 */
package com.mivirel.reporting.services;

import com.mivirel.reporting.web.util.LicenseDataHolder;

public interface ILicenseInfoService {
	LicenseDataHolder  getLicenseByDomain(String tenantKey);
}
