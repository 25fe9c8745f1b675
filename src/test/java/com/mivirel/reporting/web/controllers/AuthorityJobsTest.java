/*
 * As the administrator, reads the entity id from an uploaded IdP metadata file, saves a
 * query-based authority, lists it and checks its import flag. It then attaches a role that no user
 * holds, syncs the authority, and deletes it. A key built from System.nanoTime marks the entity
 * id, authority, authentication and role of this run, so records left in the shared database by
 * other runs do not match the asserts.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.RoleRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

/**
 * B5, local part: the administrator reads the entity id from an uploaded SAML IdP metadata file, defines a
 * query-based authority, finds it in the list with no users imported, syncs it (which drops the authority's
 * roles that no user holds) and deletes it.
 */
class AuthorityJobsTest extends OrbitApplicationTest {

    @Autowired
    private AuthorityController authorityController;

    @Autowired
    private AuthorityRepository authorityRepository;

    @Autowired
    private RoleRepository roleRepository;

    @Test
    void administratorDefinesSyncsAndDeletesAnAuthority() throws Exception {
        signInAs(ADMIN);
        String key = "b5" + System.nanoTime();
        MockMultipartHttpServletRequest upload = new MockMultipartHttpServletRequest();
        // The upload is a minimal SAML metadata document whose entityID ends with the key. The
        // assert below expects exactly that value under "identityProviderEntityId".
        upload.addFile(new MockMultipartFile("metadataFile", "idp.xml", "text/xml", ("<md:EntityDescriptor"
                + " xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"https://idp.example.test/" + key
                + "\"><md:IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<md:SingleSignOnService Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST\""
                + " Location=\"https://idp.example.test/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>").getBytes()));
        assertThat(authorityController.getMetadataFile(upload).getResult())
                .containsEntry("identityProviderEntityId", "https://idp.example.test/" + key);

        AuthorityDetail authentication = new AuthorityDetail();
        authentication.setAuthType("QueryBased");
        authentication.setName("Query " + key);
        authentication.setAuthKey(key);
        Authority authority = new Authority();
        // The id of -1 is only what is sent. The real id is taken from the entity that
        // saveAuthority returns.
        authority.setId(-1L);
        authority.setName("Authority " + key);
        authority.setAuthKey(key);
        authority.setAuthentication(authentication);
        Long id = authorityController.saveAuthority(authority, new MockHttpServletRequest()).getId();

        assertThat(authorityController.getAllAuthorities().getRecords()).extracting(Authority::getAuthKey)
                .contains(key);
        // Nothing has been imported for the new authority, so the flag is false.
        assertThat(authorityController.isUsersImported(id)).isFalse();

        // The role is bound to the authority's saved authentication detail, and no user is given
        // it. The empty sync result and the null lookup by name then show that the sync removed
        // it.
        Role orphan = new Role();
        orphan.setName(key);
        orphan.setAuthRoleKey("R1");
        orphan.setAuthority(authorityRepository.findById(id).get().getAuthentication());
        roleRepository.save(orphan);
        assertThat(authorityController.syncAuthorityUsers(id)).isEmpty();
        assertThat(roleRepository.findByName(key)).isNull();

        // Deleting by id leaves nothing for findById to return.
        authorityController.deleteAuthority(id);
        assertThat(authorityRepository.findById(id)).isEmpty();
    }
}
