/*
 * Builds CustomSecurityProvider by hand over a real CustomSecurityHelper and SecurityService,
 * whose collaborators are Mockito mocks set through ReflectionTestUtils, and wraps the provider in
 * a ProviderManager inside a TokenAuthenticationManager. setUp stores one activated user "jane"
 * with a BCrypt hash and one role that holds a single menu item, and the repository mocks hand
 * back that same User instance. Each test signs in through both layers, so the Spring Security
 * exception from the provider can be compared with the AuthenticationFailedException message the
 * token manager gives for the same input. The last test gives the user an authority whose auth
 * type names a provider that the mocked factory returns.
 */
package com.mivirel.reporting.security;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.when;

import com.mivirel.reporting.core.config.OrbitConfigData;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.MenuItem;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.MenuItemRepository;
import com.mivirel.reporting.repositories.PreferenceRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.impl.QueryBasedSecurityProvider;
import com.mivirel.reporting.security.impl.SalesForceSecurityProvider;
import com.mivirel.reporting.security.token.auth.AuthenticationFailedException;
import com.mivirel.reporting.security.token.auth.TokenAuthenticationManager;
import com.mivirel.reporting.services.ILicenseInfoService;
import com.mivirel.reporting.services.SecurityService;
import com.mivirel.reporting.services.UserService;
import com.mivirel.reporting.web.util.LicenseDataHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Local sign-in through CustomSecurityProvider (with the real CustomSecurityHelper and
 * SecurityService), and the refusals as TokenAuthenticationManager reports them.
 */
@ExtendWith(MockitoExtension.class)
class CustomSecurityProviderTest {

    @Mock
    private UserRepository userRepository;
    @Mock
    private MenuItemRepository menuItemRepository;
    @Mock
    private PreferenceRepository preferenceRepository;
    @Mock
    private ILicenseInfoService licenseInfoService;
    @Mock
    private OrbitConfigData orbitConfigData;
    @Mock
    private UserService userService;
    @Mock
    private SecurityProviderFactory securityProviderFactory;

    private CustomSecurityProvider provider;
    private TokenAuthenticationManager tokenAuthenticationManager;
    private User user;

    @BeforeEach
    void setUp() {
        // Cost 4 is the lowest BCrypt strength the encoder accepts, which keeps hashing fast in a
        // unit test. The same encoder hashes the stored password and is injected into the helper,
        // so its matches call can read that hash.
        BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder(4);

        SecurityService securityService = new SecurityService();
        // Fields are set by name because these objects are made with new rather than by Spring. If
        // a field is renamed, setField throws, and the test fails before it starts.
        ReflectionTestUtils.setField(securityService, "userRepository", userRepository);
        ReflectionTestUtils.setField(securityService, "menuItemRepository", menuItemRepository);

        CustomSecurityHelper helper = new CustomSecurityHelper();
        ReflectionTestUtils.setField(helper, "userRepository", userRepository);
        ReflectionTestUtils.setField(helper, "passwordEncoder", passwordEncoder);
        ReflectionTestUtils.setField(helper, "securityProviderFactory", securityProviderFactory);
        ReflectionTestUtils.setField(helper, "userService", userService);
        ReflectionTestUtils.setField(helper, "preferenceRepository", preferenceRepository);
        ReflectionTestUtils.setField(helper, "orbitConfigData", orbitConfigData);
        ReflectionTestUtils.setField(helper, "securityService", securityService);
        ReflectionTestUtils.setField(helper, "licenseInfoService", licenseInfoService);

        provider = new CustomSecurityProvider();
        ReflectionTestUtils.setField(provider, "customSecurityHelper", helper);
        tokenAuthenticationManager = new TokenAuthenticationManager();
        // The ProviderManager holds only this provider, so every refusal the token manager reports
        // comes from it.
        ReflectionTestUtils.setField(tokenAuthenticationManager, "authenticationManager", new ProviderManager(provider));

        MenuItem reports = menuItem("REPORTS_EXPLORER");
        MenuItem users = menuItem("USERS");
        Role role = new Role();
        role.setName("ORBIT USER ROLE");
        // The role holds only REPORTS_EXPLORER. USERS is also in the repository's menu list, but
        // it is not in the role, and the first test expects it to be missing from the authorities.
        role.setMenuItems(new HashSet<>(Collections.singletonList(reports)));

        Tenant tenant = new Tenant();
        tenant.setId(SecurityUtils.DEFAULT_TENANT_ID);
        tenant.setActive(true);

        user = new User();
        user.setId(7L);
        user.setLogin("jane");
        // BCrypt salts each hash, so the stored value changes on every run but still matches
        // "s3cret".
        user.setPassword(passwordEncoder.encode("s3cret"));
        user.setActivated(true);
        user.setTenant(tenant);
        user.setRoles(new HashSet<>(Collections.singletonList(role)));

        // This stub is not lenient, so MockitoExtension's strict stubbing fails any test that
        // never looks the user up. The stubs below are lenient because not every test reaches
        // them.
        when(userRepository.findOneByLoginIgnoreCase("jane")).thenReturn(user);
        // Both lookups return the same instance, so changing the user inside a test also changes
        // what the helper loads.
        lenient().when(userRepository.getOne(7L)).thenReturn(user);
        // Returns both menu items no matter which types are asked for.
        lenient().when(menuItemRepository.findByMenuTypeIn(anyList())).thenReturn(Arrays.asList(reports, users));
        // the licence stand-in refuses every licence
        lenient().when(licenseInfoService.getLicenseByDomain(any()))
                .thenReturn(new LicenseDataHolder(600, false, "licensenotfound", null));
    }

    private static MenuItem menuItem(String key) {
        MenuItem item = new MenuItem();
        item.setMenuKey(key);
        return item;
    }

    @Test
    void localUserWithRightPasswordGetsTheAuthoritiesOfItsRolesMenuItems() throws Exception {
        // Calls the provider directly and skips the ProviderManager, so the returned
        // Authentication is the provider's own.
        Authentication authentication = provider.authenticate(new UsernamePasswordAuthenticationToken("jane", "s3cret"));

        assertThat(authentication.isAuthenticated()).isTrue();
        assertThat(authentication.getPrincipal()).isInstanceOf(CustomUserDetails.class);
        assertThat(((CustomUserDetails) authentication.getPrincipal()).getUser()).isSameAs(user);
        // The expected authorities are the role's name plus the menu key of its one item, giving
        // exactly two entries.
        assertThat(authentication.getAuthorities()).extracting(GrantedAuthority::getAuthority)
                .containsExactlyInAnyOrder("ORBIT USER ROLE", "REPORTS_EXPLORER");

        // No result is checked here: the test passes only if the token manager throws no
        // AuthenticationFailedException for the same credentials.
        tokenAuthenticationManager.authenticate("jane", "s3cret");
    }

    @Test
    void wrongPasswordAndInactiveUserAreRefused() {
        // A password that does not match the hash comes out of the provider as
        // BadCredentialsException.
        assertThatThrownBy(() -> provider.authenticate(new UsernamePasswordAuthenticationToken("jane", "wrong")))
                .isInstanceOf(BadCredentialsException.class);
        // The token manager turns the same refusal into AuthenticationFailedException with the
        // message BAD_CREDENTIALS.
        assertThatThrownBy(() -> tokenAuthenticationManager.authenticate("jane", "wrong"))
                .isInstanceOf(AuthenticationFailedException.class).hasMessage("BAD_CREDENTIALS");

        // This changes the shared User instance, which the stubbed repository will return on the
        // next lookup.
        user.setActivated(false);
        // The password is correct here, so the refusal comes from the deactivated flag alone, and
        // the message is USER_DISABLED.
        assertThatThrownBy(() -> provider.authenticate(new UsernamePasswordAuthenticationToken("jane", "s3cret")))
                .isInstanceOf(DisabledException.class).hasMessage("USER_DISABLED");
        // The token manager keeps the same message for a disabled user.
        assertThatThrownBy(() -> tokenAuthenticationManager.authenticate("jane", "s3cret"))
                .isInstanceOf(AuthenticationFailedException.class).hasMessage("USER_DISABLED");
    }

    /** The query-based and Salesforce providers have nothing here to check a password with, so they refuse it. */
    @Test
    void userOfAQueryBasedOrSalesforceAuthorityIsRefused() {
        // The AuthorityDetail starts empty, and only its auth type is set before each sign-in.
        Authority authority = new Authority();
        authority.setAuthentication(new AuthorityDetail());
        user.setAuthority(authority);
        // Both stubs are strict, and the test reaches both because it tries each auth type in
        // turn.
        when(securityProviderFactory.getSecurityProvider("QueryBased")).thenReturn(new QueryBasedSecurityProvider());
        when(securityProviderFactory.getSecurityProvider("SALESFORCE")).thenReturn(new SalesForceSecurityProvider());

        // The user keeps the same authority object, so changing its detail here switches which
        // provider the next call is routed to.
        authority.getAuthentication().setAuthType("QueryBased");
        assertThatThrownBy(() -> provider.authenticate(new UsernamePasswordAuthenticationToken("jane", "s3cret")))
                .isInstanceOf(BadCredentialsException.class);
        authority.getAuthentication().setAuthType("SALESFORCE");
        assertThatThrownBy(() -> provider.authenticate(new UsernamePasswordAuthenticationToken("jane", "s3cret")))
                .isInstanceOf(BadCredentialsException.class);
    }
}
