/*
 * Checks a login name and password and turns the stored user into Spring Security UserDetails
 * carrying license data and permissions. getUserDetailsObject finds the user case-insensitively.
 * It then either hands the check to an ISecurityProvider chosen by the auth type of the user's
 * authority, or compares the password against the stored hash. Credential, lookup and provider
 * failures end as BadCredentialsException, and an inactive tenant or user ends as
 * DisabledException. initUserDetails then caches tenant preferences once per tenant and builds
 * granted authorities from the license permissions.
 */
package com.mivirel.reporting.security;

import com.mivirel.reporting.core.config.OrbitConfigData;
import com.mivirel.reporting.domain.metaobjects.report.Preference;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.FusionAuthDefinition;
import com.mivirel.reporting.domain.security.NetsuiteAuthDefinition;
import com.mivirel.reporting.domain.security.PeopleSoftAuthDefinition;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.PreferenceRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserDataSourceManager;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.services.exceptions.UserExceededException;
import com.mivirel.reporting.web.controllers.AuthorityHelper;
import com.mivirel.reporting.web.util.LicenseDataHolder;
import com.mivirel.reporting.web.util.OrbitPreferences;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

@Service
public class CustomSecurityHelper {

    private final Logger logger = LoggerFactory.getLogger(CustomSecurityHelper.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private SecurityProviderFactory securityProviderFactory;

    @Autowired
    private UserDataSourceManager userDataSourceManager;

    @Autowired
    private UserService userService;

    @Autowired
    private PreferenceRepository preferenceRepository;

    @Autowired
    private OrbitConfigData orbitConfigData;

    @Autowired
    private SecurityService securityService;

    @Autowired
    private ILicenseInfoService licenseInfoService;

    @Autowired
    private AuthorityHelper authorityHelper;

    /**
     * Keeps one transaction open for the whole call, so the associations read below and the save
     * that clears a generated password share it.
     */
    @Transactional
    public UserDetails getUserDetailsObject(String name, String password) {

        // Blank covers null, empty and whitespace-only names, so no repository query runs for
        // them.
        if (StringUtils.isBlank(name)) {
            logger.warn("Username cannot be empty.");
            throw new BadCredentialsException("Username cannot be empty");
        }

        // The match ignores case, so input "JDoe" finds stored login "jdoe", and the stored login,
        // not the input, is what goes to the provider below.
        User user = userRepository.findOneByLoginIgnoreCase(name);
        if (user == null) {
            throw new BadCredentialsException("User does not exist");
        }

        Authority auth = user.getAuthority();
        // With an authority, the tenant and activation checks run before any credential check, so
        // a disabled account fails with DisabledException even with a wrong password; the branch
        // without an authority checks the password first.
        if (auth != null) {
            logger.info("Authority user for custom authentication has been started. : [{}]", name);
            if (!user.getTenant().getActive()) {
                logger.info("Tenant is not active for username : {}", name);
                throw new DisabledException("TENANT_DISABLED");
            }
            if (!user.getActivated()) {
                logger.info("User is not activated yet with username : {}", name);
                throw new DisabledException("USER_DISABLED");
            }

            // Third party provider
            logger.info("Custom authority provider configured for username : {}", name);
            AuthorityDetail authorityAuthentication = auth.getAuthentication();
            if (authorityAuthentication != null) {

                logger.debug("Third party security provider. Provider name=>{}, Provider type=>{}", auth.getName(), authorityAuthentication.getAuthType());
                ISecurityProvider securityProvider = securityProviderFactory.getSecurityProvider(authorityAuthentication.getAuthType());

                Object ds = null;
                // Kept apart from ds so the finally block closes only a connection this method
                // borrowed; closeQuietly ignores null.
                Connection conn = null;
                try {
                    // A PeopleSoft authority without a data source takes the definition branch but
                    // still gets its URL added below.
                    if (("OracleErp".equals(authorityAuthentication.getAuthType()) && authorityAuthentication.getDataSource() != null) || ("PeopleSoft".equals(authorityAuthentication.getAuthType()) && authorityAuthentication.getDataSource() != null)) {

                        conn = userDataSourceManager.getPooledConnection(authorityAuthentication.getDataSource());
                        ds = conn;
                    } else {
                        ds = authorityAuthentication.getAuthorityDefinition();
                    }

                    // Built fresh for each login: provider-specific keys are added by auth type
                    // before the authority's own properties.
                    Map<String, Object> props = new HashMap<>();
                    props.put(IAuthenticationProvider.AUTHENTICATE_USER_NAME, user.getLogin());
                    props.put(IAuthenticationProvider.AUTHENTICATE_SECRET, password);
                    logger.info("Setting auth username : [{}] for custom authentication", user.getLogin());

                    // The cast requires the authority definition to be a PeopleSoftAuthDefinition
                    // whenever the auth type is PeopleSoft; the FUSION and NETSUITE casts below
                    // rely on the same pairing.
                    if ("PeopleSoft".equals(authorityAuthentication.getAuthType())) {
                        PeopleSoftAuthDefinition peopleSoftAuthDefinition = (PeopleSoftAuthDefinition) authorityAuthentication.getAuthorityDefinition();
                        props.put(IAuthenticationProvider.AUTHENTICATE_URL, peopleSoftAuthDefinition.getUrl());

                    }

                    if ("FUSION".equals(authorityAuthentication.getAuthType())) {
                        FusionAuthDefinition fusionAuthDefinition = (FusionAuthDefinition) authorityAuthentication.getAuthorityDefinition();
                        props.put("SOURCE_CONNECTION_ID", fusionAuthDefinition.getSourceConnectionId());

                    }

                    if ("NETSUITE".equals(authorityAuthentication.getAuthType())) {
                        NetsuiteAuthDefinition netsuiteAuthDefinition = (NetsuiteAuthDefinition) authorityAuthentication.getAuthorityDefinition();
                        props.put(IAuthenticationProvider.AUTHENTICATE_URL, netsuiteAuthDefinition.getApiUrl());
                        props.put("APPLICATION_ID", netsuiteAuthDefinition.getApplicationId());
                        props.put("ACCOUNT_ID", netsuiteAuthDefinition.getAccountId());

                    }

                    // putAll runs last, so a stored property with the same key replaces a value
                    // set above; for example, a configured AUTHENTICATE_URL overrides the
                    // PeopleSoft URL.
                    Map<String, Object> authProps = authorityAuthentication.getProperties();
                    if (authProps != null) {
                        props.putAll(authProps);
                    }

                    // authenticate returns nothing, so success means returning normally and any
                    // failure arrives as an exception, mapped to BadCredentialsException below.
                    securityProvider.authenticate(ds, props);
                    logger.info("Custom authentication has been completed for username : [{}]", name);

                    // getSyncOnLogin may hold null, which Boolean.TRUE.equals treats as false;
                    // when it is true, the synced user returned replaces the loaded one for the
                    // rest of the method.
                    if (user != null && Boolean.TRUE.equals(auth.getSyncOnLogin())) {
                        user = authorityHelper.syncUser(user.getLogin(), auth.getId(), null);
                        logger.info("User sync completed in custom authentication for username : [{}]", name);

                    }

                } catch (DataSourceConnectionFailedException e) {
                    logger.error("Error when getting connection", e);
                    throw new BadCredentialsException("DataSourceConnectionFailedException=>Error when getting connection.");
                } catch (BadCredentialsException e) {
                    throw new BadCredentialsException("Bad Credentials", e);
                } catch (OrbitAuthenticationFailedException e) {
                    throw new BadCredentialsException("Error when authenticating user.", e);
                } catch (UserExceededException e) {
                    throw new BadCredentialsException("UserExceededException error when authenticating user.", e);
                } catch (NameAlreadyExistException e) {
                    throw new BadCredentialsException("NameAlreadyExistException error when authenticating user.", e);
                } finally {
                    // Releases the borrowed pooled connection on success and on every rethrow.
                    DbUtils.closeQuietly(conn);
                }
            } else if (!passwordEncoder.matches(password, user.getPassword())) {
                logger.warn("User authentication failed due to invalid password for authority without authentication detail of user : {}", name);
                throw new BadCredentialsException("Invalid Password");
            }
        } else {
            logger.info("Authenticating the user using Orbit security provider. Username is : {}", name);
            boolean result = passwordEncoder.matches(password, user.getPassword());

            if (!result) {
                logger.warn("User authentication failed  due to invalid password by using default/orbit security provider of user : {}", name);
                throw new BadCredentialsException("Invalid Password");
            }
            if (!user.getTenant().getActive()) {
                logger.info("Tenant is not active for username : {}", name);
                throw new DisabledException("TENANT_DISABLED");
            }
            if (!user.getActivated()) {
                logger.info("User is not activated yet with username : {}", name);
                throw new DisabledException("USER_DISABLED");
            }

            //Once the user is logged in then, if he generated forgot password earlier, the we will have to remove the genereted password.
            if (StringUtils.isNotBlank(user.getGeneratedPassword())) {
                user.setGeneratedPassword(null);
                user = userRepository.save(user);
            }

        }

        /**Touch authentication and authorizations so they are loaded within the transaction**/

        if (user.getAuthority() != null) {
            user.getAuthority().getAuthentication();
            user.getAuthority().getAuthorizations();
        }

        // A user without settings gets the service defaults on the in-memory object; nothing here
        // saves them.
        if (user.getSettings() == null) {
            user.setSettings(userService.getDefaultSettings());
        }

        UserDetails loggedInUser = initUserDetails(user);

        return loggedInUser;

    }

    /**
     * Returns null only when given a null user.
     */
    private UserDetails initUserDetails(User user) {

        if (user == null) {
            logger.warn("Cannot construct custom user details for null user object.");
            return null;
        }

        Tenant tenant = user.getTenant();
        // Preferences are read once per tenant id into OrbitPreferences and reused on later
        // logins; findAll returns every stored preference, and a repeated key keeps the last value
        // read.
        if (tenant != null) {
            //preferences
            if (!OrbitPreferences.preferencesLoaded(tenant.getId())) {
                logger.info("Tenant name is : {} for username is : {}", tenant.getName(), user.getLogin());
                List<Preference> preferences = preferenceRepository.findAll();
                HashMap<String, String> prefMap = new HashMap<>();
                for (Preference preference : preferences) {
                    prefMap.put(preference.getKey(), preference.getValue());
                }
                OrbitPreferences.setPreferencesForTenant(tenant.getId(), prefMap);
                logger.debug("Loaded preferences for the tenant=>{} and User : {}", tenant.getName(), user.getLogin());
            }
        }

        //permissions
        LicenseDataHolder dataHolder = licenseInfoService.getLicenseByDomain(orbitConfigData.getDomain());
        Map<String, Boolean> permissions = securityService.getUserPermissions(dataHolder.getLicenseObject(), user.getId());
        // The same permissions map feeds both the granted authorities and the CustomUserDetails,
        // so the two stay consistent.
        List<GrantedAuthority> authorities = SecurityUtils.buildSecurityGrantedAuthorities(user, permissions);
        UserDetails loggedInUser = new CustomUserDetails(user, authorities, dataHolder.getLicenseObject(), permissions);

        return loggedInUser;

    }
}
