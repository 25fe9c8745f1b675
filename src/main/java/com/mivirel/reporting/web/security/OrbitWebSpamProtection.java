/*
 * Immutable settings that Spring Boot binds through the constructor from properties under
 * orbit.security.web.spam.protection. They hold a top-level enabled flag and a nested Captcha
 * block with its own enabled flag, an icon flag, site key, site secret and the base URL of the
 * verification server. There are no setters, so the values are fixed once the bean is built.
 */
package com.mivirel.reporting.web.security;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

@ConfigurationProperties(prefix = "orbit.security.web.spam.protection")
@ConstructorBinding
public class OrbitWebSpamProtection {

    private final boolean enabled;
    /**
     * Bound from the properties under the captcha sub-prefix; its enabled flag is separate from
     * the outer one.
     */
    private final Captcha captcha;

    public OrbitWebSpamProtection(boolean enabled, Captcha captcha) {
        super();
        this.enabled = enabled;
        this.captcha = captcha;
    }


    public static class Captcha
    {
        private final boolean enabled;
        private final boolean iconEnabled;
        private final String siteKey;
        private final String siteSecret;
        private final String apiServerUrl;
        /**
         * @param enabled
         * @param apiServerUrl
         * @param siteKey
         * @param siteSecret
         * @param iconEnabled
         */
        public Captcha(boolean enabled, String apiServerUrl, String siteKey,
                String siteSecret, boolean iconEnabled) {
            super();
            this.enabled = enabled;
            this.iconEnabled = iconEnabled;
            this.apiServerUrl = apiServerUrl;
            this.siteKey = siteKey;
            this.siteSecret = siteSecret;
        }
        /**
         * @return the iconEnabled
         */
        public boolean isIconEnabled() {
            return iconEnabled;
        }
        /**
         * @return the enabled
         */
        public boolean isEnabled() {
            return enabled;
        }
        /**
         * @return the apiServerUrl
         */
        public String getApiServerUrl() {
            // ReCaptchaService hands this value on as the url from which createService builds the
            // client whose POST path is /recaptcha/api/siteverify.
            return apiServerUrl;
        }
        /**
         * @return the siteKey
         */
        public String getSiteKey() {
            return siteKey;
        }
        /**
         * @return the siteSecret
         */
        public String getSiteSecret() {
            return siteSecret;
        }
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @return the captcha
     */
    public Captcha getCaptcha() {
        return captcha;
    }
}
