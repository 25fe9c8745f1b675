/*
 * Contract for checking a captcha token with a secret and the client IP.
 */
package com.mivirel.reporting.web.security.recaptcha.service;

public interface IReCaptchaService
{
    boolean isValidCaptchaToken(final String secret, final String response, final String remoteip);
}
