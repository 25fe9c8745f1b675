package com.mivirel.reporting.security;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.domain.security.Group;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.eclipse.persistence.config.PersistenceUnitProperties;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Static helpers over the Spring SecurityContext: the signed-in user (a CustomUserDetails
 * principal), its tenant, permissions and licence, and the tenant-bound entity managers.
 */
public final class SecurityUtils {

    /** Id of the tenant created with the installation (short name "orbit"). */
    public static final Long DEFAULT_TENANT_ID = 1L;

    private SecurityUtils() {
    }

    private static Object principal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null ? authentication.getPrincipal() : null;
    }

    private static CustomUserDetails customUserDetails() {
        Object principal = principal();
        return principal instanceof CustomUserDetails ? (CustomUserDetails) principal : null;
    }

    /**
     * The login of the current principal, or null when nobody is signed in.
     */
    public static String getCurrentLogin() {
        Object principal = principal();
        if (principal instanceof UserDetails) {
            return ((UserDetails) principal).getUsername();
        }
        if (principal instanceof String) {
            return (String) principal;
        }
        return null;
    }

    /**
     * The current principal when it is a UserDetails, otherwise null.
     */
    public static UserDetails getUserDetils() {
        Object principal = principal();
        return principal instanceof UserDetails ? (UserDetails) principal : null;
    }

    /**
     * The signed-in Orbit user, or null when the context holds no CustomUserDetails.
     */
    public static User loggedInUser() {
        CustomUserDetails details = customUserDetails();
        return details != null ? details.getUser() : null;
    }

    /**
     * The tenant of the signed-in user, or null when nobody is signed in.
     */
    public static Tenant getUserTenant() {
        User user = loggedInUser();
        return user != null ? user.getTenant() : null;
    }

    /**
     * The permission map worked out at sign-in (menu key to granted), or null.
     */
    public static Map<String, Boolean> getUserPermissions() {
        CustomUserDetails details = customUserDetails();
        return details != null ? details.getPermissions() : null;
    }

    /**
     * The licence of the domain that was looked up when the user signed in, or null when there is
     * none.
     */
    public static LicenseObject getLicense() {
        CustomUserDetails details = customUserDetails();
        return details != null ? details.getLicenseObject() : null;
    }

    public static boolean isAuthenticated() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication != null && authentication.isAuthenticated()
                && !(authentication instanceof AnonymousAuthenticationToken);
    }

    /**
     * True when the current authentication carries the given authority (a role name or a menu
     * key).
     */
    public static boolean isUserInRole(String authority) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || authority == null) {
            return false;
        }
        for (GrantedAuthority grantedAuthority : authentication.getAuthorities()) {
            if (authority.equals(grantedAuthority.getAuthority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The authorities of a user: the names of its roles (direct and through its groups) and every
     * permission key that is granted.
     */
    public static List<GrantedAuthority> buildSecurityGrantedAuthorities(User user, Map<String, Boolean> permissions) {
        Set<String> names = new LinkedHashSet<>();
        if (user != null) {
            addRoleNames(names, user.getRoles());
            if (user.getGroups() != null) {
                for (Group group : user.getGroups()) {
                    addRoleNames(names, group.getRoles());
                }
            }
        }
        if (permissions != null) {
            permissions.forEach((key, granted) -> {
                if (key != null && Boolean.TRUE.equals(granted)) {
                    names.add(key);
                }
            });
        }
        List<GrantedAuthority> authorities = new ArrayList<>(names.size());
        for (String name : names) {
            authorities.add(new SimpleGrantedAuthority(name));
        }
        return authorities;
    }

    private static void addRoleNames(Set<String> names, Set<Role> roles) {
        if (roles != null) {
            for (Role role : roles) {
                if (role != null && role.getName() != null) {
                    names.add(role.getName());
                }
            }
        }
    }

    /**
     * A new entity manager bound to the given tenant (EclipseLink multitenancy); the caller closes
     * it.
     */
    public static EntityManager getTenantSpecificEntityManager(EntityManagerFactory entityManagerFactory, Long tenantId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put(PersistenceUnitProperties.MULTITENANT_PROPERTY_DEFAULT, tenantId);
        properties.put(PersistenceUnitProperties.MULTITENANT_SHARED_EMF, true);
        return entityManagerFactory.createEntityManager(properties);
    }
}
