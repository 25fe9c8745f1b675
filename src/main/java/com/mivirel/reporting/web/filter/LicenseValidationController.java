/*
 * Exposes GET /web/public/license-check, which runs the same per-domain license check as
 * LicenseCheckFilter but reports the outcome as a response body instead of blocking. Every caught
 * failure is logged. Codes 600 to 602 are returned, and anything else, including both user-count
 * exceptions, yields code 200 with a success message.
 */
package com.mivirel.reporting.web.filter;

import com.mivirel.reporting.services.LicenseService;
import com.mivirel.reporting.services.exceptions.LicenseExpiredButAllowLoginWithMessageException;
import com.mivirel.reporting.services.exceptions.LicenseExpiredException;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededButAllowLoginException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;
import com.mivirel.reporting.web.controllers.AbstractController;
import com.mivirel.reporting.web.controllers.response.ErrorResponse;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping({ "/web/public" })
public class LicenseValidationController extends AbstractController {
    private final Logger LOGGER = LoggerFactory.getLogger(LicenseValidationController.class);

    @Autowired
    private LicenseService licenseService;

    // The outcome comes back in the body's code field, not as an HTTP error status; for example,
    // an expired license returns an ErrorResponse with code 601 from a normally completed request.
    @GetMapping({ "/license-check" })
    public ErrorResponse validateLicense(HttpServletRequest request) {
        String domain = request.getServerName();
        ErrorResponse errorResponse = null;

        try {
            licenseService.validateLicenseExpiry(domain);
        } catch (LicenseNotFoundException e) {
            LOGGER.error("License not found", e);
            errorResponse = new ErrorResponse(600, "License not found");
        } catch (LicenseExpiredException e) {
            LOGGER.error("License expired", e);
            errorResponse = new ErrorResponse(601, "License expired");
        } catch (LicenseExpiredButAllowLoginWithMessageException e) {
            LOGGER.error("License expired but allowed login", e);
            errorResponse = new ErrorResponse(602, "License expired but allowed login");
        } catch (LicenseUserCountExceededException e) {
            LOGGER.error("License user count exceeded", e);
        } catch (LicenseUserCountExceededButAllowLoginException e) {
            LOGGER.error("License user count exceeded but allowed login", e);
        }

        if (errorResponse == null) {
            return new ErrorResponse(200, "License validation is successful");
        } 
        return errorResponse;
    }
}
