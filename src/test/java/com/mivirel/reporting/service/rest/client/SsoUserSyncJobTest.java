/*
 * Tests SSORestClient.syncUserAttributes against a com.sun HttpServer on a free local port, which
 * answers the token endpoint and the Users endpoint with fixed JSON. Each test saves a SAML
 * authority whose url property points at that server and whose serviceProviderId carries a random
 * suffix. It then creates users of that authority with chosen activated flags, clears the security
 * context, runs the sync for status true, and reloads the users to check their flags. The suffix
 * keeps logins and keys unique in the shared database.
 */
package com.mivirel.reporting.service.rest.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * H3: the public IDCS retro callback of a SAML authority asks the identity service (here a local stand-in
 * on a free port) for the users of the service provider with the given status, and sets the status on the
 * matching user of the authority; the authority's other users are deactivated.
 */
class SsoUserSyncJobTest extends OrbitApplicationTest {

    @Autowired
    private SSORestClient ssoRestClient;

    @Autowired
    private AuthorityRepository authorityRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private UserService userService;

    @Test
    void retroCallbackSyncsTheActiveStateOfTheAuthorityUsers() throws Exception {
        signInAs(ADMIN);
        // Takes the first 8 characters of a random UUID.
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // The handler runs on the server's thread, so the decoded query is passed back through an
        // AtomicReference.
        AtomicReference<String> filter = new AtomicReference<>();
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        HttpServer idcs = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        idcs.createContext("/oauth2/v1/token", exchange -> reply(exchange, "{\"access_token\":\"tkn\"}"));
        idcs.createContext("/admin/v1/Users", exchange -> {
            filter.set(URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8));
            // The user name comes back in upper case, yet the test expects it to match the
            // lower-case login "alice-…".
            reply(exchange, "{\"Resources\":[{\"userName\":\"ALICE-" + suffix + "\"}]}");
        });
        idcs.start();
        try {
            Authority authority = authorityRepository.save(samlAuthority(suffix,
                    "http://localhost:" + idcs.getAddress().getPort()));
            // Alice starts inactive and Bob active. After the sync, Alice must be active because
            // the server lists her, and Bob must be inactive because it does not.
            Long alice = user("alice-" + suffix, authority, false);
            Long bob = user("bob-" + suffix, authority, true);
            SecurityContextHolder.clearContext();

            assertThat(ssoRestClient.syncUserAttributes(authority.getId(), true)).isEqualTo("DONE");

            // The query the client sent must filter on the authority's serviceProviderId and on
            // the requested status.
            assertThat(filter.get()).contains("groups.value eq \"sp-" + suffix + "\" and active eq true");
            assertThat(userRepository.findById(alice).orElseThrow().getActivated()).isTrue();
            assertThat(userRepository.findById(bob).orElseThrow().getActivated()).isFalse();
        } finally {
            // Stops the server without waiting, even when an assertion has failed.
            idcs.stop(0);
        }
    }

    @Test
    void retroCallbackReadsTheIdpUsersPastTheFirstPage() throws Exception {
        signInAs(ADMIN);
        String suffix = UUID.randomUUID().toString().substring(0, 8);
        // The first page has 1000 entries: Alice plus "other-1" through "other-999".
        StringBuilder firstPage = new StringBuilder("{\"Resources\":[{\"userName\":\"alice-" + suffix + "\"}");
        for (int i = 1; i < 1000; i++) {
            firstPage.append(",{\"userName\":\"other-").append(i).append('-').append(suffix).append("\"}");
        }
        firstPage.append("]}");
        HttpServer idcs = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        idcs.createContext("/oauth2/v1/token", exchange -> reply(exchange, "{\"access_token\":\"tkn\"}"));
        idcs.createContext("/admin/v1/Users", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            // The trailing "&" keeps startIndex=1 from also matching startIndex=1001, but only
            // while another parameter follows startIndex.
            if (query.contains("startIndex=1&")) {
                reply(exchange, firstPage.toString());
            } else if (query.contains("startIndex=1001&")) {
                // 1001 = 1 + 1000, the start of the second page, and Bob is listed only there. Any
                // other start index gets an empty page.
                reply(exchange, "{\"Resources\":[{\"userName\":\"bob-" + suffix + "\"}]}");
            } else {
                reply(exchange, "{\"Resources\":[]}");
            }
        });
        idcs.start();
        try {
            Authority authority = authorityRepository.save(samlAuthority(suffix,
                    "http://localhost:" + idcs.getAddress().getPort()));
            Long alice = user("alice-" + suffix, authority, false);
            // Both users start inactive, so Bob becoming active proves the sync read past the
            // first page.
            Long bob = user("bob-" + suffix, authority, false);
            SecurityContextHolder.clearContext();

            assertThat(ssoRestClient.syncUserAttributes(authority.getId(), true)).isEqualTo("DONE");

            assertThat(userRepository.findById(alice).orElseThrow().getActivated()).isTrue();
            assertThat(userRepository.findById(bob).orElseThrow().getActivated()).isTrue();
        } finally {
            idcs.stop(0);
        }
    }

    /**
     * Builds an unsaved authority whose SAML detail carries the connection properties for the
     * local server.
     */
    private static Authority samlAuthority(String suffix, String url) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("url", url);
        properties.put("clientId", "orbit");
        properties.put("clientSecret", "secret");
        properties.put("grantType", "client_credentials");
        properties.put("scope", "urn:opc:idm:__myscopes__");
        properties.put("serviceProviderId", "sp-" + suffix);
        AuthorityDetail detail = new AuthorityDetail();
        detail.setAuthType("SAML");
        detail.setName("h3-" + suffix);
        detail.setAuthKey("h3-" + suffix);
        detail.setProperties(properties);
        detail.setAuthorityDefinition(new SamlAuthDefinition());
        Authority authority = new Authority();
        authority.setName("h3-" + suffix);
        authority.setAuthKey("h3-" + suffix);
        authority.setAuthentication(detail);
        // Both sides of the authority–detail link are set before the single save.
        detail.setAuthority(authority);
        return authority;
    }

    /**
     * Saves through UserService first, then sets the authority and the activated flag on the
     * returned entity and saves it again through the repository. Only the id is returned, so tests
     * reload a fresh copy after the sync.
     */
    private Long user(String login, Authority authority, boolean active) throws Exception {
        User user = new User();
        user.setLogin(login);
        user.setFirstName("H3");
        user.setLastName(login);
        user.setEmail(login + "@example.com");
        User saved = userService.saveUser(user);
        saved.setAuthority(authority);
        saved.setActivated(active);
        return userRepository.save(saved).getId();
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The declared length is the UTF-8 byte count rather than the character count, and close
        // ends the exchange.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
