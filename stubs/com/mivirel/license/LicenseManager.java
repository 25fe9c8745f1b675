/*
 * Stand-in for the licence reader of the product's maker (com.mivirel.license), which no registry serves.
 * Only the members the server calls. The stand-in reads no licence: see LicenseManagerImpl.
 */
package com.mivirel.license;

import java.io.InputStream;

public interface LicenseManager {

    LicenseObject getLicenseObject(InputStream licenseStream);
}
