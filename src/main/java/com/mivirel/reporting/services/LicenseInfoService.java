/*
 * Reports a domain's license status as a LicenseDataHolder instead of as exceptions. It asks
 * LicenseService to validate the domain's license and turns each license exception it can throw
 * into a numeric code with a message. Successful lookups are cached per domain. evictLicenseCache
 * clears that cache so later lookups validate again.
 */
package com.mivirel.reporting.services;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.services.exceptions.LicenseExpiredButAllowLoginWithMessageException;
import com.mivirel.reporting.services.exceptions.LicenseExpiredException;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededButAllowLoginException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;
import com.mivirel.reporting.web.util.LicenseDataHolder;
import com.mivirel.reporting.web.util.OrbitLicenses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
public class LicenseInfoService implements ILicenseInfoService {
    private static final Logger logger = LoggerFactory.getLogger(LicenseInfoService.class);

    @Autowired
    private LicenseService licenseService;

    /**
     * Only results with code 200 and a non-null domain are cached. Every failure or warning is
     * recomputed on each call. A cached success is returned without checking expiry or user count
     * again until the entry is evicted.
     */
    @Cacheable(value = "licenseCache", key = "#domain", condition = "#domain != null", unless = "#result.code != 200")
    @Override
    public LicenseDataHolder getLicenseByDomain(final String domain) {
        LicenseDataHolder dataHolder = null;
        LicenseObject licenseObject = null;
        try {
            licenseObject = licenseService.validateLicenseExpiry(domain);
            // The boolean is false for 200 and 600 and true for 601 to 604. Codes 602 to 604 still
            // attach the domain's license; 600 and 601 carry none.
            dataHolder = new LicenseDataHolder(200, false, null, licenseObject);
        } catch (LicenseNotFoundException e) {
            dataHolder = new LicenseDataHolder(600, false, "licensenotfound", null);
        } catch (LicenseExpiredException e) {
            dataHolder = new LicenseDataHolder(601, true, "licenseExpired", null);
        } catch (LicenseExpiredButAllowLoginWithMessageException e) {
            dataHolder = new LicenseDataHolder(602, true, e.getMessage(), OrbitLicenses.getLicense(domain));
        } catch (LicenseUserCountExceededException e){
            dataHolder = new LicenseDataHolder(603, true, e.getMessage(), OrbitLicenses.getLicense(domain));
        }catch (LicenseUserCountExceededButAllowLoginException e){
            dataHolder = new LicenseDataHolder(604, true, e.getMessage(), OrbitLicenses.getLicense(domain));
        }

        return dataHolder;
    }

    /**
     * allEntries drops every domain at once. The body only logs, because Spring's cache proxy does
     * the eviction.
     */
    @CacheEvict(value = "licenseCache", allEntries = true)
    public void evictLicenseCache() {
        logger.debug("All entry in licenseCache has cleared");
    }
}
