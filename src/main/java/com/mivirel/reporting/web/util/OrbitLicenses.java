/*
 * Loads license objects from .orbitlic files in a directory into a static map keyed by lower-cased
 * domain, and looks them up by domain; a second static map of user-count validation objects is
 * supplied from outside and read the same way. loadLicenses decodes the path, reads each matching
 * file's bytes, passes them to the LicenseManager and stores the result. getLicense tries an exact
 * key first and then any key contained in the domain. Both maps are plain static HashMaps shared
 * by all callers, and the setters replace them whole.
 */
package com.mivirel.reporting.web.util;

import com.mivirel.license.LicenseManager;
import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.dto.UserCountLicenseValidationDTO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;

/**
 * Contains methods to get a License object based on the domain 
 *
 */
public class OrbitLicenses {
    private static final Logger logger = LoggerFactory.getLogger(OrbitLicenses.class);

    /**
     * Keys are lower-cased at load time, and loading adds to whatever the map already holds, so a
     * later file for the same domain replaces the earlier entry.
     */
    private static Map<String, LicenseObject> licenses = new HashMap<>();
    private static Map<String, UserCountLicenseValidationDTO> userCountLicenseValidationObjects = new HashMap<>();

    private OrbitLicenses() {
        throw new IllegalStateException("Orbit Licenses");
    }

    /**
     * Keys are stored lower-cased, so the domain must be lower-cased to match in either pass; for
     * example, key acme.com is found for reports.acme.com in the second pass. If no exact match is
     * found, indexOf is called on the domain, so it must not be null. When several keys occur in
     * the domain, HashMap iteration order decides which one wins.
     */
    public static LicenseObject getLicense(String domain) {
        Set<String> keys = licenses.keySet();

        for (String key : keys) {
            if (key.equals(domain))
                return licenses.get(key);
        }

        // if not found try to find a key contained in the domain
        for (String key : keys) {
            if (domain.indexOf(key) != -1)
                return licenses.get(key);
        }

        return null;
    }


    public static Map<String, UserCountLicenseValidationDTO> getUserCountLicenseValidationObjects() {
        return userCountLicenseValidationObjects;
    }

    public static void setUserCountLicenseValidationObjects( Map<String, UserCountLicenseValidationDTO> userCountLicenseValidationObjects) {
        OrbitLicenses.userCountLicenseValidationObjects = userCountLicenseValidationObjects;
    }

    /**
     * Unlike getLicense, only an exact, case-sensitive match counts here.
     */
    public static UserCountLicenseValidationDTO getUserCountLicenseObject(String domain) {
        Set<String> keys = userCountLicenseValidationObjects.keySet();

        for (String key : keys) {
            if (key.equals(domain))
                return userCountLicenseValidationObjects.get(key);
        }

        return null;
    }

    public static void loadLicenses(LicenseManager licenseManager, String licensesPath) {

        logger.debug("loading licenses ..");
        File licensesDirectory = null;
        try{
            // Decoding turns escapes into characters, so C:/my%20licenses becomes C:/my licenses;
            // a null path or a malformed escape ends loading with nothing added.
            licensesPath = URLDecoder.decode(licensesPath, "UTF-8");
            logger.debug("URL Decoded path : {}",licensesPath);
            licensesDirectory = new File(licensesPath);
        }catch(Exception e) {
            logger.debug("Error occurred while reading license path");
            return ;
        }


        File[] licenseFiles = licensesDirectory.listFiles();

        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // and an empty directory both end loading quietly.
        if(licenseFiles == null || licenseFiles.length == 0) {
            logger.debug("No licenses found in licenses directory");
            return ;
        }

        LicenseObject licenseObject = null;
        for (File file : licenseFiles) {
            if (file.isFile() && file.getName().endsWith(".orbitlic")){
                logger.debug("Loding license file : {}",file.getName());
                licenseObject = null;

                // Only BeansException and IOException are caught; the file is logged and the loop
                // goes on to the next one. A null result from the manager is skipped without a log
                // entry.
                try (ByteArrayInputStream bais = new ByteArrayInputStream(
                        readBytesFromFile(file))) {
                    licenseObject = licenseManager.getLicenseObject(bais);
                    if (licenseObject != null) {
                        licenses.put(licenseObject.getDomain().toLowerCase(), licenseObject);
                        logger.debug("License loaded for the domain=>{}", licenseObject.getDomain());
                    }
                } catch (BeansException | IOException e) {
                    logger.error("Failed loading license for the file=>{}", file.getName());
                    logger.error("Failed loading license for the file=>", e);
                }
            }
        }
    }

    /**
     * Returns the file's full contents. If reading fails, it returns the array sized from
     * file.length(), which holds only zero bytes.
     */
    private static byte[] readBytesFromFile(final File file) {
        if (file == null)
            return null;
        byte[] bytesArray = null;
        bytesArray = new byte[(int) file.length()];

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            bytesArray = IOUtils.toByteArray(fileInputStream);
        } catch (final IOException e) {
            logger.error("readBytesFromFile=>", e);
        }

        return bytesArray;
    }

    public static Map<String, LicenseObject> getLicenses() {
        return licenses;
    }

    public static void setLicenses(Map<String, LicenseObject> licenses) {
        OrbitLicenses.licenses = licenses;
    }
}
