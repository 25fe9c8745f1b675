/*
 * Smoke tests of the started server. One checks the data seeded into the fresh database. The other
 * walks the public entry over HTTP with TestRestTemplate on the random port: from the root
 * redirect to the login page, then a sign-in that is refused.
 */
package com.mivirel.reporting;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.repositories.ConcurrentJobRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.security.SecurityUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

class OrbitApplicationStartTest extends OrbitApplicationTest {

    @Autowired
    private TenantRepository tenantRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private ConcurrentJobRepository concurrentJobRepository;

    @Autowired
    private TestRestTemplate restTemplate;

    @Test
    void startsWithTheDefaultTenantItsAdministratorAndTheSeededJobs() {
        // The seeded tenant with short name orbit must carry the default tenant id, the same id
        // signInAs uses.
        Tenant tenant = tenantRepository.findByShortName("orbit");
        assertThat(tenant.getId()).isEqualTo(SecurityUtils.DEFAULT_TENANT_ID);
        assertThat(userRepository.findOneByLoginAndTenant(ADMIN, tenant)).isNotNull();
        // Seeded jobs must exist before any test schedules its own.
        assertThat(concurrentJobRepository.findAll()).isNotEmpty();
    }

    @Test
    void showsTheLoginPageAndRefusesTheApiWithoutALicence() {
        ResponseEntity<String> root = restTemplate.getForEntity("/", String.class);
        // The root must answer with a Location header pointing at the login resolver; the test
        // then fetches that location itself.
        assertThat(root.getHeaders().getLocation()).hasPath("/web/public/login-resolver");
        ResponseEntity<String> page = restTemplate.getForEntity(root.getHeaders().getLocation(), String.class);
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Checks only that the page mentions a password, ignoring case, not its exact markup.
        assertThat(page.getBody()).containsIgnoringCase("password");

        // Posts the seeded administrator's credentials as JSON; the test home holds no licence, so
        // the sign-in must be refused with 401 and the body must contain 600.
        ResponseEntity<String> login = restTemplate.postForEntity("/rest/secure/api/authenticate",
                java.util.Map.of("username", ADMIN, "password", "admin"), String.class);
        assertThat(login.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(login.getBody()).contains("600");
    }
}
