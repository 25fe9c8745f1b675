/*
 * Spring implementation of IReCaptchaService that reads the verification server URL from the
 * captcha settings in OrbitWebSpamProtection and reduces the server's reply to a boolean.
 */
package com.mivirel.reporting.web.security.recaptcha.service.impl;

import com.mivirel.reporting.service.rest.client.RestConnectionException;
import com.mivirel.reporting.web.security.OrbitWebSpamProtection;
import com.mivirel.reporting.web.security.recaptcha.api.response.CaptchaServiceResponse;
import com.mivirel.reporting.web.security.recaptcha.service.AbstractCaptchaService;
import com.mivirel.reporting.web.security.recaptcha.service.IReCaptchaService;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReCaptchaService extends AbstractCaptchaService implements IReCaptchaService
{
    @Autowired
    private OrbitWebSpamProtection orbitWebSpamProtection;

    private static final Logger log = LoggerFactory.getLogger(ReCaptchaService.class);

    @Override
    public boolean isValidCaptchaToken(String secret, final String response, final String remoteip)
    {
        // Stays false on any caught failure, so connection and status errors read as an invalid
        // token.
        boolean result = false;
        try
        {
            // Only the URL comes from configuration; the secret is the one passed in by the
            // caller.
            CaptchaServiceResponse captchaServiceResponse = getCaptchaValidationResponse(orbitWebSpamProtection.getCaptcha().getApiServerUrl(),  secret, response, remoteip);
            log.info("Recieved captcha response : {}", captchaServiceResponse);
            result = captchaServiceResponse.isSuccess();
        }
        catch (RestConnectionException e)
        {
            // Both handlers only log; runtime exceptions, such as a missing captcha block in
            // configuration, are not caught and reach the caller.
            log.error("Rest connection exception raised", e);
        }
        catch (IOException e)
        {
            log.error("IO connection exception raised", e);
        }
        return result;
    }

}
