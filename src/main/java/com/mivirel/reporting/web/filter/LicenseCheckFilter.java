/*
 * Checks the license for the request's server name on each non-static request, then either blocks
 * the request or passes it on with the outcome recorded as request attributes.
 * LicenseService.validateLicenseExpiry signals each failure kind by a distinct exception. Hard
 * failures build an ErrorResponse, while "allow login" failures only set a code. A hard failure
 * outside the login resolver ends the request: a redirect to the base URL for the secure home
 * page, or a 401 JSON body otherwise.
 */
package com.mivirel.reporting.web.filter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.services.LicenseService;
import com.mivirel.reporting.services.exceptions.LicenseExpiredButAllowLoginWithMessageException;
import com.mivirel.reporting.services.exceptions.LicenseExpiredException;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededButAllowLoginException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;
import com.mivirel.reporting.web.controllers.response.ErrorResponse;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
public class LicenseCheckFilter extends OncePerRequestFilter {
    private final Logger LOGGER = LoggerFactory.getLogger(LicenseCheckFilter.class);

    @Autowired
    private LicenseService licenseService;
    
    @Autowired
    private ObjectMapper objectMapper;
    
    /**
     * Target of the redirect sent when a hard license failure hits the secure home page.
     */
    @Value("${orbit.reporting.base.url}")
    private String baseURL;

    /**
     * Serializes the error with the injected ObjectMapper into JSON bytes for the 401 body.
     */
    private byte[] restResponseBytes(ErrorResponse errorResponse) throws IOException {
        String serialized = objectMapper.writeValueAsString(errorResponse);
        return serialized.getBytes();
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String uri = request.getRequestURI();
        // The host name the client addressed is the key passed to the license check.
        String domain = request.getServerName();
        boolean licenseFailed = false;
        ErrorResponse errorResponse = null;

        LOGGER.debug("Validating License validity for URI : {}", request.getRequestURI());
        try {
            licenseService.validateLicenseExpiry(domain);
        } catch (LicenseNotFoundException e) {
        	licenseFailed = true;
            LOGGER.error("License not found", e);
            errorResponse = new ErrorResponse(600, "License not found");
            request.setAttribute("licenseValidationCode","600");
        } catch (LicenseExpiredException e) {
        	licenseFailed = true;
            LOGGER.error("License expired", e);
            errorResponse = new ErrorResponse(601, "License expired");
            request.setAttribute("licenseValidationCode","601");
        } catch (LicenseExpiredButAllowLoginWithMessageException e) {
        	licenseFailed = true;
            LOGGER.error("License expired but allowed login", e);
            request.setAttribute("licenseValidationCode","602");
        } catch (LicenseUserCountExceededException e) {
        	licenseFailed = true;
            LOGGER.error("License user count exceeded", e);
            errorResponse = new ErrorResponse(603, "License user count exceeded");
            request.setAttribute("licenseValidationCode","603");
        } catch (LicenseUserCountExceededButAllowLoginException e) {
        	licenseFailed = true;
            LOGGER.error("License user count exceeded but allowed login", e);
            request.setAttribute("licenseValidationCode","604");
        }
        
        // Set on every filtered request, and true for hard and soft failures alike;
        // licenseValidationCode is only present when a failure was caught.
        request.setAttribute("licenseValidation", licenseFailed);

        // The login resolver is exempt: for example, with an expired license (601), a request to
        // /web/public/login-resolver still reaches the chain, carrying the attributes set above.
        if (!uri.contains("/web/public/login-resolver") && errorResponse != null) {
            LOGGER.info("ORBIT license validation FAILED for URI = [{}] of domain = [{}]", uri, domain);
            
            // Page loads of the secure home are redirected instead of being given a JSON body.
            if(StringUtils.isNotBlank(uri)  && uri.contains("/web/secure/home")) {
            	response.sendRedirect(baseURL);
            	return;
            }
            // Every other blocked URI gets a 401 with the ErrorResponse JSON written directly to
            // the output stream, and the chain is not called.
            byte[] responseBytes = restResponseBytes(errorResponse);
            response.setHeader("Content-Type", "application/json");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.getOutputStream().write(responseBytes);
            return;
        }

      
        filterChain.doFilter(request, response);
    }

    /**
     * Ignore URIs related to static resources, JSPs, router-related URIs, orbitui-related URIs, and URIs representing the root.
     */
    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {

        // With context path /reporting, contextPath becomes /reporting/, so both / and /reporting/
        // are skipped, while /reporting without the slash is still checked.
        String uri = request.getRequestURI();
        String contextPath = request.getContextPath() + "/";
        String staticFilesFolderRegex = "^(.*)?\\/?(resources|orbitui|locale)[\\/]?(?:(.*)?[\\/]?)$";
        String staticFilesRegex = ".*\\.(js|css|gif|png|jpg|jpeg|json|ico|bmp|svg|ttf|woff2)$";
        return (Pattern.matches(staticFilesFolderRegex, uri) || Pattern.matches(staticFilesRegex, uri) ||
        		uri.contains(".jsp") || uri.contains("/router") || uri.contains("/orbitui") || uri.equals("/") || uri.equals(contextPath));
    }
}
