/*
 * Resolves a bearer token into Spring Security user details. The token yields a login, and the
 * login loads an active user from the repository. Permissions come from the per-session store or,
 * failing that, from the license for the configured domain. The user, the granted authorities
 * built from those permissions, the license object and the permissions map are combined into one
 * CustomUserDetails.
 */
package com.mivirel.reporting.security.token.auth;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.domain.session.IUserSessionStoreService;
import com.mivirel.reporting.domain.session.UserSessionData;
import com.mivirel.reporting.domain.session.UserSessionStoreException;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.CustomUserDetails;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.security.UserNotActivatedException;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.web.util.LicenseDataHolder;

import io.jsonwebtoken.ExpiredJwtException;

import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TokenAuthUserDetailsService implements UserDetailsService {

    private final Logger logger = LoggerFactory.getLogger(TokenAuthUserDetailsService.class);

    @Autowired
    private UserRepository userRepository;

    /**
     * Property value used only to pick the license whose object feeds the permission lookup and
     * the returned details.
     */
    @Value("${orbit.license.domain.name}")
    private String domain;

    @Autowired
    private ILicenseInfoService licenseInfoService;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private IUserSessionStoreService userSessionStoreService;

    @Autowired
    private JotAuthTokenProvider authTokenProvider;

    @Transactional
    @Override
    public UserDetails loadUserByUsername(final String token) {
        String username = null;

        try {
            username = authTokenProvider.getUsernameFromToken(token);
        } catch (IllegalArgumentException e) {
            logger.error("Unable to get the JWT token from Bearer token", e);
        } catch (ExpiredJwtException e) {
            logger.error("JWT Token has expired of Bearer token", e);
        }

        User user = userRepository.findOneByLoginIgnoreCase(username);
        // A missing user and a deactivated user both end authentication with an exception before
        // any session or license work is done.
        if (user == null) {
            logger.warn("User not found in TOKEN_AUTH_FLOW with passed login : [{}]", username);
            throw new UsernameNotFoundException("User " + username + " was not found.");
        } else if (!user.getActivated()) {
            logger.warn("User is not activated in TOKEN_AUTH_FLOW with passed login : [{}]", username);
            throw new UserNotActivatedException("User " + username + " was not activated");
        }
        // A non-blank generated password is cleared and persisted within this transaction, so a
        // user who authenticates by token no longer keeps one; a blank or null value causes no
        // write.
        if (StringUtils.isNotBlank(user.getGeneratedPassword())) {
            user.setGeneratedPassword(null);
            user = userRepository.save(user);
        }

        Map<String, Boolean> permissions = null;
        // A store failure is logged and treated like an absent session, which leaves permissions
        // null so the fallback below computes them.
        try {
            UserSessionData userSessionData = userSessionStoreService.getUserSessionData(username, token);
            if (userSessionData != null) {
                permissions = userSessionData.getPermissions();
            }
        } catch (UserSessionStoreException e) {
            logger.error("Unable to get user session roles and permissions from persistance store", e);
        }

        LicenseDataHolder dataHolder = licenseInfoService.getLicenseByDomain(domain);

        // Both null and an empty map trigger recomputation from the license and the user id; for
        // example, a session holding {} still gets freshly computed permissions.
        if (MapUtils.isEmpty(permissions)) {
            permissions = securityService.getUserPermissions(dataHolder.getLicenseObject(), user.getId());
        }

        List<GrantedAuthority> authorities = SecurityUtils.buildSecurityGrantedAuthorities(user, permissions);

        UserDetails loggedInUser = new CustomUserDetails(user, authorities, dataHolder.getLicenseObject(), permissions);

        return loggedInUser;
    }
}
