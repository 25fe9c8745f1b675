/*
 * Decides whether a domain's license permits login, either returning the license or throwing one
 * of five exceptions. Checks run in a fixed order: the license must exist, a full license passes
 * at once, then the expiry period and grace days are checked, and last the user-count validation
 * entry kept in OrbitLicenses. A full license therefore skips both the expiry and the user-count
 * checks. An expired license is always reported before any user-count problem.
 */
package com.mivirel.reporting.services;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.dto.UserCountLicenseValidationDTO;
import com.mivirel.reporting.services.exceptions.LicenseExpiredButAllowLoginWithMessageException;
import com.mivirel.reporting.services.exceptions.LicenseExpiredException;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededButAllowLoginException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;
import com.mivirel.reporting.web.util.OrbitLicenses;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class LicenseService {
    private final Logger logger = LoggerFactory.getLogger(LicenseService.class);

    public LicenseObject validateLicenseExpiry(String domainName) throws LicenseNotFoundException, LicenseExpiredException, LicenseExpiredButAllowLoginWithMessageException,LicenseUserCountExceededException,LicenseUserCountExceededButAllowLoginException{
        LicenseObject license = OrbitLicenses.getLicense(domainName);
        if(license == null){
            logger.debug("License not found for the domain=>{}",domainName);
            throw new LicenseNotFoundException("License not exist with domain name=>"+domainName);
        }
        //check whether full license.if true, allow to login
        if(license.getFullLicense() != null && license.getFullLicense()){
            return license;
        }
        // validate the days of license expiry
        if(license.getDays() != null){
            // Elapsed time since creation in fractional days; a license created 36 hours ago gives
            // 1.5. A license with days set is expected to have a creation date.
            double diffInDays = (new Date().getTime() - license.getCreationDate().getTime()) / (1000.0 * 60 * 60 * 24);
            // The comparison is strict, so with days=30 an elapsed time of exactly 30.0 is still
            // valid.
            if(diffInDays > license.getDays()){

                // Only an explicit false blocks login; a null allowLogin is treated as allowed.
                if(license.getAllowLogin() != null && !license.getAllowLogin()) { // if login restricted for an expired domain, login not allowed
                    logger.debug("License expired for the domain and login also restricted=>{}", domainName);
                    throw new LicenseExpiredException("License expired for the domain(Login restricted)" + domainName);
                }

                // Grace period: the grace days are subtracted from the elapsed time and the result
                // is compared again. Example: days=30, allowLoginDays=5 and elapsed 32 gives 27,
                // which is not over 30, so login is allowed with round(30-27)=3 days left. Elapsed
                // 36 gives 31, which is over 30, so the license is expired.
                if(license.getAllowLoginDays() != null && license.getAllowLoginDays() > 0){
                    diffInDays = diffInDays-license.getAllowLoginDays();
                    if(diffInDays > license.getDays()){
                        throw new LicenseExpiredException("License expired for the domain(Login restricted)" + domainName);
                    }
                    logger.debug("License expired for the domain and login allowed with days limit=>{}", domainName);
                    throw new LicenseExpiredButAllowLoginWithMessageException("License Expired! Login access will be allowed for "+Math.round(license.getDays() - diffInDays)+" day(s)");

                }else{
                    // With no positive grace period, an expired license keeps logging in with a
                    // fixed message and no end date.
                    logger.debug("License expired for the domain and login allowed with expired message=>{}", domainName);
                    throw new LicenseExpiredButAllowLoginWithMessageException("License Expired! Please contact sales@licensing.example to renew it.");
                }
            }
        }

        // validate the user count of license
        if(license.getUserCount() != null && license.getDevUserCnt() != null && license.getSuperUserCnt() != null
                && OrbitLicenses.getUserCountLicenseValidationObjects().containsKey(domainName)){
            // This check runs only when all three counts are set and OrbitLicenses holds an entry
            // for the domain. The entry's presence alone is treated as a user-count breach. Its
            // messages, joined with CRLF, become the exception text.
            UserCountLicenseValidationDTO userCountLicenseValidationDTO = OrbitLicenses.getUserCountLicenseValidationObjects().get(domainName);
            if(userCountLicenseValidationDTO != null) {
                // Same rule as the expiry branch: only an explicit false blocks login.
                if (license.getAllowLogin() != null && !license.getAllowLogin()) { // if login restricted, login not allowed
                    logger.debug("User count exceeded for the tenant=>{}", domainName);
                    throw new LicenseUserCountExceededException(StringUtils.join(userCountLicenseValidationDTO.getErrorMessages(),"\r\n"));


                }else{
                    logger.debug("User count exceeded for the tenant=>{} and allowed login with exceeded message", domainName);
                    throw new LicenseUserCountExceededButAllowLoginException(StringUtils.join(userCountLicenseValidationDTO.getErrorMessages(),"\r\n"));

                }
            }
        }
        // Reaching here means the license is neither expired nor over its user count.
        return license;
    }

}
