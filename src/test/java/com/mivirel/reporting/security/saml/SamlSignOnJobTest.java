/*
 * Boots the whole application through OrbitApplicationTest and checks the service-provider side of
 * SAML sign-on without any IdP replying. The test fetches /saml/metadata, writes IdP metadata to a
 * file under home(), registers it through SAMLMetadataServiceImpl, requests /saml/login for that
 * IdP, and decodes the SAMLRequest from the HTML form it gets back. The finally block takes the
 * IdP back out of the shared MetadataManager, so later tests in the same context do not see it.
 */
package com.mivirel.reporting.security.saml;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.security.saml.service.impl.SAMLMetadataServiceImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.opensaml.saml2.metadata.EntityDescriptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.saml.metadata.ExtendedMetadataDelegate;
import org.springframework.security.saml.metadata.MetadataManager;

/**
 * A2, local part: Orbit publishes its service-provider metadata, and its SAML entry point posts an
 * authentication request to an IdP known from uploaded metadata, keeping the relay state (no IdP answers here).
 */
class SamlSignOnJobTest extends OrbitApplicationTest {

    /**
     * This entity ID is used three ways: as the idp query parameter, as the expected result of
     * registration, and as the key for finding the provider to remove.
     */
    private static final String IDP = "https://idp.example.test/ja";

    /**
     * The metadata declares one IDPSSODescriptor with a single HTTP-POST sign-on endpoint, and the
     * login check reads the fields of the POST form that this binding produces.
     */
    private static final String IDP_METADATA = "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
            + " entityID=\"" + IDP + "\"><md:IDPSSODescriptor"
            + " protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\"><md:SingleSignOnService"
            + " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\" Location=\"https://idp.example.test/sso\"/>"
            + "</md:IDPSSODescriptor></md:EntityDescriptor>";

    @Autowired
    private TestRestTemplate restTemplate;

    @Autowired
    private SAMLMetadataServiceImpl samlMetadataService;

    @Autowired
    private MetadataManager metadata;

    @Test
    void entryPointSendsAnAuthnRequestToTheIdpAndMetadataIsPublished() throws Exception {
        ResponseEntity<String> sp = restTemplate.getForEntity("/saml/metadata", String.class);
        assertThat(sp.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The SP metadata must carry its descriptor, the /saml/SSO consumer path and a
        // certificate.
        assertThat(sp.getBody()).contains("SPSSODescriptor", "/saml/SSO", "X509Certificate");

        Path file = Files.writeString(home().resolve("ja-idp-metadata.xml"), IDP_METADATA);
        // Registration returns the entity ID read from the file, and here that must equal IDP.
        assertThat(samlMetadataService.initializeMetadataProvider(null, file.toFile())).isEqualTo(IDP);
        try {
            // TestRestTemplate expands and encodes the {idp} variable with the IdP URL.
            ResponseEntity<String> login = restTemplate.getForEntity("/saml/login?idp={idp}&RelayState=report-7",
                    String.class, IDP);
            assertThat(login.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(login.getBody()).contains("name=\"RelayState\" value=\"report-7\"");
            // The pattern captures the value up to the next double quote, which is enough because
            // Base64 text contains no quotes.
            Matcher request = Pattern.compile("name=\"SAMLRequest\" value=\"([^\"]+)\"").matcher(login.getBody());
            assertThat(request.find()).isTrue();
            // The MIME decoder accepts line breaks inside the encoded value. The decoded request
            // must target the IdP's POST location and name this application's /saml/SSO.
            assertThat(new String(Base64.getMimeDecoder().decode(request.group(1)), StandardCharsets.UTF_8))
                    .contains("AuthnRequest", "Destination=\"https://idp.example.test/sso\"", "/saml/SSO");
        } finally {
            // Removes every available provider whose EntityDescriptor has this entity ID.
            // Providers with other metadata are left alone.
            for (ExtendedMetadataDelegate provider : metadata.getAvailableProviders()) {
                if (provider.getMetadata() instanceof EntityDescriptor
                        && IDP.equals(((EntityDescriptor) provider.getMetadata()).getEntityID())) {
                    metadata.removeMetadataProvider(provider);
                }
            }
            // Refreshes the manager so that the removal takes effect for the rest of the shared
            // context.
            metadata.refreshMetadata();
        }
    }
}
