/*
 * Spring Security User that also keeps the application's user entity and, when built with the
 * four-argument constructor, the license object and permission map. Username and password come
 * from the entity's login and stored password. The other two constructors leave licenseObject and
 * permissions null, so code reading them must cope with null.
 */
package com.mivirel.reporting.security;

import com.mivirel.license.LicenseObject;

import java.util.Collection;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

public class CustomUserDetails extends User {

	private static final long serialVersionUID = 1L;
	/**
	 * Fully qualified because the simple name User refers to the Spring Security superclass.
	 */
	private com.mivirel.reporting.domain.security.User user;
    private LicenseObject licenseObject;
    private Map<String, Boolean> permissions;

    public CustomUserDetails(com.mivirel.reporting.domain.security.User user, Collection<? extends GrantedAuthority> authorities, LicenseObject licenseObject, Map<String, Boolean> permissions) {
        // Spring's User constructor rejects a null or empty login and a null password with
        // IllegalArgumentException, and this short form sets every account flag to true.
        super(user.getLogin(), user.getPassword(), authorities);
        this.user = user;
        this.permissions = permissions;
        this.licenseObject = licenseObject;
    }

    public CustomUserDetails(com.mivirel.reporting.domain.security.User user, Collection<? extends GrantedAuthority> authorities) {
        super(user.getLogin(), user.getPassword(), authorities);
        this.user = user;
    }

    public LicenseObject getLicenseObject() {
        return licenseObject;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public CustomUserDetails(com.mivirel.reporting.domain.security.User user, boolean enabled, boolean accountNonExpired, boolean credentialsNonExpired, boolean accountNonLocked, Collection<? extends GrantedAuthority> authorities) {
        super(user.getLogin(), user.getPassword(), enabled, accountNonExpired, credentialsNonExpired, accountNonLocked, authorities);
        this.user = user;
    }

    public com.mivirel.reporting.domain.security.User getUser() {
        return user;
    }
}
