/*
 * Holds the HTTP security-header settings bound from configuration under the
 * orbit.secure.vulnerability.mitigation prefix as a tree of objects. Spring Boot builds the outer
 * object through its constructor and creates each nested section from the matching sub-prefix, so
 * values are fixed once binding finishes; ContentSecurityPolicy.setPolicy is the only mutator.
 * Every section extends BaseOrbitHttpSecurity, and each section whose constructor takes an enable
 * flag passes it to that base constructor. Two sections derive values while being built: the
 * content security policy string and the strict-transport max age.
 */
package com.mivirel.reporting.security.config;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.ConstructorBinding;

/**
 * Constructor binding hands each property to a constructor parameter instead of calling setters,
 * which is why the fields are final; relaxed names map kebab-case keys to parameters, e.g.
 * router-data-filter to routerDataFilter.
 */
@ConstructorBinding
@ConfigurationProperties(
        prefix = "orbit.secure.vulnerability.mitigation"
)
public class OrbitHttpSecurity extends BaseOrbitHttpSecurity {

    private final boolean enable;

    private final FrameOptions frameOptions;

    private final CacheControl cacheControl;

    private final XssProtection xssProtection;

    private final ReferrerPolicy referrerPolicy;

    private final ContentTypeOptions contentTypeOptions;

    private final ContentSecurityPolicy contentSecurityPolicy;

    private final StrictTransportSecurity strictTransportSecurity;

    private final RouterDataFilter routerDataFilter;

    public OrbitHttpSecurity(boolean enable,
                             FrameOptions frameOptions,
                             CacheControl cacheControl,
                             XssProtection xssProtection,
                             ReferrerPolicy referrerPolicy,
                             ContentTypeOptions contentTypeOptions,
                             ContentSecurityPolicy contentSecurityPolicy,
                             StrictTransportSecurity strictTransportSecurity,
                             RouterDataFilter routerDataFilter) {
        this.enable = enable;
        this.frameOptions = frameOptions;
        this.cacheControl = cacheControl;
        this.xssProtection = xssProtection;
        this.referrerPolicy = referrerPolicy;
        this.contentTypeOptions = contentTypeOptions;
        this.contentSecurityPolicy = contentSecurityPolicy;
        this.strictTransportSecurity = strictTransportSecurity;
        this.routerDataFilter = routerDataFilter;
    }

    /**
     * The outer class keeps its own enable field rather than passing the flag to a base
     * constructor, so this override is what reports it.
     */
    @Override
    public boolean isEnable() {
        return enable;
    }

    public StrictTransportSecurity getStrictTransportSecurity() {
        return strictTransportSecurity;
    }

    public ContentSecurityPolicy getContentSecurityPolicy() {
        return contentSecurityPolicy;
    }

    public ContentTypeOptions getContentTypeOptions() {
        return contentTypeOptions;
    }

    public ReferrerPolicy getReferrerPolicy() {
        return referrerPolicy;
    }

    public XssProtection getXssProtection() {
        return xssProtection;
    }

    public CacheControl getCacheControl() {
        return cacheControl;
    }

    public FrameOptions getFrameOptions() {
        return frameOptions;
    }

    /**
     * Both sub-settings are bound independently, and each carries its own enable flag.
     */
    public static class  FrameOptions extends BaseOrbitHttpSecurity {

        private final SameOrigin sameOrigin;
        private final AllowFrom allowFrom;

        public FrameOptions(boolean enable, SameOrigin sameOrigin, AllowFrom allowFrom) {
            super(enable);
            this.sameOrigin = sameOrigin;
            this.allowFrom = allowFrom;
        }

        public AllowFrom getAllowFrom() {
            return allowFrom;
        }

        public SameOrigin getSameOrigin() {
            return sameOrigin;
        }
    }

    public static class ReferrerPolicy extends BaseOrbitHttpSecurity {

        private final SameOrigin sameOrigin;

        public ReferrerPolicy(boolean enable, SameOrigin sameOrigin) {
            super(enable);
            this.sameOrigin = sameOrigin;
        }

        public SameOrigin getSameOrigin() {
            return sameOrigin;
        }
    }

    /**
     * Has no fields of its own and declares no constructor, so its state is only what the base
     * class holds.
     */
    public static class SameOrigin extends BaseOrbitHttpSecurity {
    }

    public static class AllowFrom extends BaseOrbitHttpSecurity {
        private final String origin;

        public AllowFrom(boolean enable, String origin) {
            super(enable);
            this.origin = origin;
        }

        public String getOrigin() {
            return origin;
        }
    }

    /**
     * Like the next two sections, it declares nothing beyond what it inherits.
     */
    public static class CacheControl extends BaseOrbitHttpSecurity {

    }

    public static class XssProtection extends BaseOrbitHttpSecurity {

    }

    public static class ContentTypeOptions extends BaseOrbitHttpSecurity {

    }

    public static class ContentSecurityPolicy extends BaseOrbitHttpSecurity {
        private final List<String> allowHostSource;
        /**
         * The default applies only when no host sources are configured and the configured policy
         * is null or blank.
         */
        private String policy = "default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; img-src 'self' data:; style-src 'self' 'unsafe-inline' 'unsafe-eval'; frame-src 'self' data: 'unsafe-inline' 'unsafe-eval'; worker-src blob:; media-src 'self' 'unsafe-eval' 'unsafe-inline' blob:;";

        public ContentSecurityPolicy(boolean enable, List<String> allowHostSource, String policy) {
            super(enable);
            this.allowHostSource = allowHostSource;
            if(CollectionUtils.isNotEmpty(this.allowHostSource)){
                String sources = String.join(" ",this.allowHostSource);
                policy = "default-src 'self'; script-src "+sources+" 'self' 'unsafe-inline' 'unsafe-eval'; img-src "+sources+" 'self' data:; style-src "+sources+" 'self' 'unsafe-inline' 'unsafe-eval'; frame-src "+sources+" 'self' data: 'unsafe-inline' 'unsafe-eval'; worker-src blob:; media-src "+sources+" 'self' 'unsafe-eval' 'unsafe-inline' blob:;";
            }
            // Resulting precedence: a policy built from host sources, then a non-blank configured
            // policy, then the default field value.
            if(StringUtils.isNotBlank(policy)){
                this.policy = policy;
            }
        }

        public List<String> getAllowHostSource() {
            return allowHostSource;
        }

        public String getPolicy() {
            return policy;
        }

        /**
         * Replaces the policy after construction and skips the blank check that the constructor
         * applies.
         */
        public void setPolicy(String policy) {
            this.policy = policy;
        }
    }

    public static class StrictTransportSecurity extends BaseOrbitHttpSecurity {

        private final long maxAgeInSeconds;

        public StrictTransportSecurity(boolean enable, long maxAgeInSeconds) {
            super(enable);
            // Any value of zero or below, for example 0 or -5, falls back to 365 × 86400 =
            // 31536000 seconds.
            if (maxAgeInSeconds > 0) {
                this.maxAgeInSeconds = maxAgeInSeconds;
            } else {
                this.maxAgeInSeconds = 31536000L; // 1 YEAR
            }
        }

        public long getMaxAgeInSeconds() {
            return maxAgeInSeconds;
        }

    }

    public static class RouterDataFilter extends BaseOrbitHttpSecurity {

        private final boolean strict;
        private final List<String> whiteListFields;

        /**
         * The expression splits the raw property at commas without trimming, so "a,b" gives ["a",
         * "b"] but "a, b" gives ["a", " b"].
         */
        public RouterDataFilter(boolean enable, boolean strict, @Value("#{'${orbit.secure.vulnerability.mitigation.router-data-filter.white-list-fields}'.split(',')}") List<String> whiteListFields) {
            super(enable);
            this.strict = strict;
            this.whiteListFields = whiteListFields;
        }

        public boolean isStrict() {
            return strict;
        }

        public List<String> getWhiteListFields() {
            return whiteListFields;
        }
    }

    public RouterDataFilter getRouterDataFilter(){
        return this.routerDataFilter;
    }
}
