/*
 * Sets the Spring Security context for a user fetched by id or login through a tenant-specific
 * entity manager, without checking any password. Each public initializer loads the user and then
 * calls initializeSecurity. That method caches tenant preferences once, reads license permissions,
 * builds a CustomUserDetails and stores an authenticated token in the SecurityContextHolder
 * context. The result mirrors what CustomSecurityHelper builds at login, and both fill the same
 * OrbitPreferences cache.
 */
package com.mivirel.reporting.security;

import com.mivirel.reporting.core.config.OrbitConfigData;
import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.PreferenceRepository;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.web.util.LicenseDataHolder;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

@Component
public class SecurityContextProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityContextProvider.class);


    @Autowired
    private SecurityService securityService;

    @Autowired
    private EntityManagerFactory entityManagerFactory;

    @Autowired
    private PreferenceRepository preferenceRepository;

    @Autowired
    private ILicenseInfoService licenseInfoService;

    @Autowired
    private OrbitConfigData orbitConfigData;

    /**
     * Any failure, including a missing user, is logged and rethrown as an IllegalStateException
     * wrapping the cause, so callers see a single exception type.
     */
    public void initializeOrbitUserSecurity(Long userId, Long tenantId) {

        try {
            User user = getUser(userId, tenantId);
            LOGGER.info("Found the user with userId  {} , tenatId {} ", userId, tenantId);
            // getSingleResult throws instead of returning null when no row matches, so null here
            // means no entity manager was obtained for the tenant.
            if (user == null) {
                throw new IllegalStateException("User not found with the userId=>" + userId);
            }
            //load securoty
            initializeSecurity(user);

        } catch (Exception e) {
            LOGGER.error("Exception while getting user with userId  {} , tenatId {} ", userId, tenantId, e);
            throw new IllegalStateException("Unable to initialize security for the userId=>" + userId, e);
        }

    }

    public void initializeOrbitUserSecurity(String username, Long tenantId) {

        try {
            // The query compares the login with plain equality, unlike the case-insensitive lookup
            // used at password login.
            User user = getUser(username, tenantId);
            LOGGER.info("Found the user with username  {} , tenatId {} ", username, tenantId);
            if (user == null) {
                throw new IllegalStateException("User not found with the username=>" + username);
            }
            //load securoty
            initializeSecurity(user);

        } catch (Exception e) {
            LOGGER.error("Exception while getting user with username  {} , tenatId {} ", username, tenantId, e);
            throw new IllegalStateException("Unable to initialize security for the username=>" + username, e);
        }

    }

    /**
     * Public, so a caller that already holds a loaded user can skip the lookup; the user's tenant
     * must be non-null because its id is read without a check.
     */
    public void initializeSecurity(User user) {

        // Puts the login in the logging diagnostic context for this thread, so later log lines on
        // the thread can include the user.
        MDC.put("username", user.getLogin());

        LOGGER.info("Initializing user secuirty for the user=>{}", user.getLogin());
        //Load orbit preferences
        if (!OrbitPreferences.preferencesLoaded(user.getTenant().getId())) {
            List<Preference> preferences = preferenceRepository.findAll();
            HashMap<String, String> prefMap = new HashMap<String, String>();
            for (Preference preference : preferences) {
                prefMap.put(preference.getKey(), preference.getValue());
            }
            OrbitPreferences.setPreferencesForTenant(user.getTenant().getId(), prefMap);
            LOGGER.info("Loaded preferences for the tenant=>{}", user.getTenant().getId());
        }

        //Get License and permissions
        LicenseDataHolder dataHolder = licenseInfoService.getLicenseByDomain(orbitConfigData.getDomain());
        Map<String, Boolean> permissions = securityService.getUserPermissions(dataHolder.getLicenseObject(), user.getId());

        List<GrantedAuthority> authorities = SecurityUtils.buildSecurityGrantedAuthorities(user, permissions);

        UserDetails loggedInUser = new CustomUserDetails(user, authorities, dataHolder.getLicenseObject(), permissions);
        // The three-argument token constructor marks the token authenticated; credentials are null
        // because no password was checked.
        UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(loggedInUser, null, authorities);
        SecurityContextHolder.getContext().setAuthentication(authentication);
    }

    private User getUser(Long userId, Long tenantId) {

        EntityManager entityManager = null;
        User user = null;
        try {
            // A null entity manager is tolerated and leaves user null; the entity manager is
            // created for each call and closed in finally.
            entityManager = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenantId);
            if (entityManager != null) {
                Query userQuery = entityManager.createQuery("Select m from User m where m.id = :userId");
                userQuery.setParameter("userId", userId);
                // getSingleResult throws NonUniqueResultException if several rows match and
                // NoResultException if none do.
                user = (User) userQuery.getSingleResult();
            }

        } finally {
            if (entityManager != null) {
                try {
                    entityManager.close();
                } catch (Exception e) {
                    LOGGER.info("Exception while closing entity manager");
                }
            }
        }
        return user;
    }

    private User getUser(String username, Long tenantId) {

        EntityManager entityManager = null;
        User user = null;
        try {
            entityManager = SecurityUtils.getTenantSpecificEntityManager(entityManagerFactory, tenantId);
            if (entityManager != null) {
                // Same lifecycle as the id lookup; more than one user with this exact login makes
                // getSingleResult throw.
                Query userQuery = entityManager.createQuery("Select m from User m where m.login = :username");
                userQuery.setParameter("username", username);
                user = (User) userQuery.getSingleResult();
            }

        } finally {
            if (entityManager != null) {
                try {
                    entityManager.close();
                } catch (Exception e) {
                    LOGGER.info("Exception while closing entity manager");
                }
            }
        }
        return user;
    }


}
