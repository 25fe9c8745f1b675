/*
 * Decides whether a launch may proceed. It finds the authority whose authentication type is
 * FUSION, reads the remote base URL from that authority's cloud data source, fetches the user
 * record, and then creates or updates the matching local user. initializeFusionSession drives
 * these steps in one transaction. getFusionAuthDefinition and getFusionAuthority scan the same
 * authority list with the same test, so they pick the same authority. REST failures are logged and
 * turned into a null record, which surfaces as a false result rather than an exception.
 */
package com.mivirel.reporting.web.launcher.fusion.service.impl;

import com.mivirel.reporting.domain.metaobjects.report.CloudDataSource;
import com.mivirel.reporting.domain.metaobjects.report.CloudDataSourceRepository;
import com.mivirel.reporting.domain.metaobjects.report.FusionCloudDataSourceConfig;
import com.mivirel.reporting.domain.security.AuthDefinition;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.FusionAuthDefinition;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.service.rest.client.RestConnectionException;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.services.exceptions.NameAlreadyExistException;
import com.mivirel.reporting.web.launcher.fusion.exception.FusionUserDetailsServiceException;
import com.mivirel.reporting.web.launcher.fusion.service.AbstractFusionService;
import com.mivirel.reporting.web.launcher.fusion.service.IFusionUserDetailsService;
import com.mivirel.reporting.web.launcher.fusion.service.api.client.response.FusionServiceUserDetailsInfoResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class FusionUserDetailsService extends AbstractFusionService implements IFusionUserDetailsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FusionUserDetailsService.class);

    /**
     * Compared case-insensitively with each authority's auth type, so fusion and Fusion also
     * match.
     */
    private static final String FUSION = "FUSION";

    @Autowired
    private AuthorityRepository authorityRepository;

    @Autowired
    private CloudDataSourceRepository cloudDataSourceRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private UserService userService;

    @Override
    public FusionServiceUserDetailsInfoResponse getFusionUserDetails(final String url, final String token, final String username) throws FusionUserDetailsServiceException {

        LOGGER.info("Fetching fusion user details from fusion API endpoint");

        FusionServiceUserDetailsInfoResponse fusionServiceUserDetailsResponse = null;

        try {

            // The token arrives without a scheme, so the Bearer prefix is added here to form the
            // header value.
            fusionServiceUserDetailsResponse = getFusionUserByUsername(url, "Bearer " + token, username);

            if (fusionServiceUserDetailsResponse != null) {
                LOGGER.info("Fusion user details response recieved of username : {}. User GUID value is : [{}]", username, fusionServiceUserDetailsResponse);
            }

        } catch (RestConnectionException e) {
            // Connection and IO failures are logged and not rethrown, so the caller sees null, the
            // same as when no account matched.
            LOGGER.error("Rest connection exception raised", e);
        } catch (IOException e) {
            LOGGER.error("IO exception raised", e);
        }
        return fusionServiceUserDetailsResponse;
    }

    @Override
    @Transactional
    public boolean initializeFusionSession(String tenant, String token, String username) throws FusionUserDetailsServiceException {

        // Stays false on every early exit: no FUSION definition, no data source config, no remote
        // user, or no authority from the second scan.
        boolean initialization = false;

        // Loaded once and shared by both scans below, so they see the same list in the same order.
        List<Authority> authorities = authorityRepository.findAll();

        FusionAuthDefinition authDefinition = getFusionAuthDefinition(authorities);

        if (authDefinition != null) {
            Long datasourceId = authDefinition.getSourceConnectionId();
            CloudDataSource cloudDataSource = cloudDataSourceRepository.getOne(datasourceId);

            // The cast requires the data source of a FUSION authority to hold a
            // FusionCloudDataSourceConfig.
            FusionCloudDataSourceConfig fusionCloudDataSourceConfig = (FusionCloudDataSourceConfig) cloudDataSource.getCloudDataSourceConfig();

            if (fusionCloudDataSourceConfig != null) {
                String datasourceUrl = fusionCloudDataSourceConfig.getFusionUrl();
                LOGGER.info("Retrieved fusion configured datasource URL is : {}", datasourceUrl);

                // Make a REST call to the Fusion cloud DataSource URL and get details as response
                FusionServiceUserDetailsInfoResponse detailsInfoResponse = getFusionUserDetails(datasourceUrl, token, username);

                if (detailsInfoResponse == null) {
                    LOGGER.info("Unable to get the user details from fusion service for username : {}", username);
                    // A user unknown to the remote API, or any REST failure, ends here with false,
                    // which the controller audits as a missing user.
                    return initialization;
                }

                String firstName = null;
                String lastName = null;
                // The names and email stay null when the record lacks them. For an existing user
                // with sync on login, these nulls replace the stored values.
                if (detailsInfoResponse.getName() != null) {
                    firstName = detailsInfoResponse.getName().getGivenName();
                    lastName = detailsInfoResponse.getName().getFamilyName();
                }

                String email = null;
                List<FusionServiceUserDetailsInfoResponse.Email> emails = detailsInfoResponse.getEmails();
                if (CollectionUtils.isNotEmpty(emails)) {
                    // Only the first listed email is kept.
                    email = emails.get(0).getValue();
                }

                // This repeats the scan of getFusionAuthDefinition over the same list, so it is
                // the authority whose definition was used above. It is non-null whenever that
                // definition was.
                Authority authority = getFusionAuthority(authorities);

                if (authority != null) {
                    //Handle sync on login logic
                    boolean syncOnLogin = authority.getSyncOnLogin();

                    LOGGER.debug("Sync on login status : [{}] for authority : [{}] in Fusion authority", syncOnLogin, authority.getName());
                    boolean newUserFlag = false;
                    //check if user exists in ORBIT or not.
                    User user = userRepository.findOneByLoginIgnoreCase(username);
                    if (user == null) {
                        LOGGER.info("User does not exist in Orbit with login : [{}] through Fusion launcher flow. Hence importing user from Fusion service : [{}]", username, detailsInfoResponse);

                        //provision new user.
                        Tenant t = tenantRepository.findByShortName(tenant);
                        User newUser = new User();
                        newUser.setLogin(username);
                        newUser.setFirstName(firstName);
                        newUser.setLastName(lastName);
                        newUser.setEmail(email);
                        newUser.setTenant(t);
                        newUser.setAuthority(authority);

                        user = new User();
                        try {
                            // saveUser returns the persisted user, which replaces the placeholder
                            // created just above.
                            user = userService.saveUser(newUser);
                        } catch (NameAlreadyExistException e) {
                            LOGGER.warn("User already exist in Orbit with login : [{}] for fusion launcher flow.", username);
                            // Converted to an unchecked exception, which Spring's default rules
                            // roll back on and which passes the controller's catch uncaught.
                            throw new UsernameNotFoundException("User already exist in Orbit for fusion launcher");
                        }
                        // Activation is set after saveUser and saved again, so the new account is
                        // stored as activated.
                        user.setActivated(true);
                        userRepository.save(user);

                        newUserFlag = true;

                        LOGGER.debug("Fusion launcher user is created successfully in Orbit with login : [{}]", username);
                    } else {
                        LOGGER.debug("User : [{}] already provisioned through fusion launcher", username);
                    }

                    // Sync applies only to users that already existed, since a new user already
                    // carries the remote names and email.
                    if (!newUserFlag && syncOnLogin) {
                        LOGGER.info("Sync on login enabled for user : [{}] in Fusion Authority", user.getLogin());
                        user.setFirstName(firstName);
                        user.setLastName(lastName);
                        user.setEmail(email);
                        userRepository.save(user);
                        LOGGER.debug("Fusion authority user is synced successfully in Orbit with login : [{}]", username);
                    }
                    // True means the local user now exists, whether it was created, synced or left
                    // unchanged.
                    initialization = true;
                } else {
                    LOGGER.warn("Fusion authority not configured");
                }
            }
        } else {
            LOGGER.warn("ORBIT is not configured with fusion authority");
        }
        return initialization;
    }

    @Transactional
    public FusionAuthDefinition getFusionAuthDefinition(List<Authority> authorities) {

        FusionAuthDefinition fusionAuthDefinition = null;
        for (Authority authority : authorities) {
            AuthorityDetail authorityDetail = authority.getAuthentication();
            if (authorityDetail != null && FUSION.equalsIgnoreCase(authorityDetail.getAuthType())) {
                AuthDefinition authDefinition = authorityDetail.getAuthorityDefinition();
                fusionAuthDefinition = (authDefinition instanceof FusionAuthDefinition) ? (FusionAuthDefinition) authDefinition : null;
                break;
            }
        }

        LOGGER.info("ORBIT configured with Fusion authority?. Status [{}]", fusionAuthDefinition);
        return fusionAuthDefinition;
    }

    @Transactional
    public Authority getFusionAuthority(List<Authority> authorities) {

        for (Authority authority : authorities) {
            AuthorityDetail authorityDetail = authority.getAuthentication();
            if (authorityDetail != null && FUSION.equalsIgnoreCase(authorityDetail.getAuthType())) {
                return authority;
            }
        }

        return null;
    }
}
