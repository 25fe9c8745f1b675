/*
 * Stand-in for the licence reader of the product's maker (com.mivirel.license), which no registry serves.
 * It refuses every licence file: it never hands back a licence, so the server's licence checks stay in force.
 */
package com.mivirel.license;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LicenseManagerImpl implements LicenseManager {

    private static final Logger logger = LoggerFactory.getLogger(LicenseManagerImpl.class);

    @Override
    public LicenseObject getLicenseObject(InputStream licenseStream) {
        logger.warn("Licence refused: this build has no licence reader");
        return null;
    }
}
