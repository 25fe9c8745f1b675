/*
 * Manages the SAML authorities held in the repositories and keeps a process-wide cache of IdP
 * config for each subdomain. isSamlIdpLogin and isSAMLSSSOConfigured fill that cache through
 * refreshSAMLAuthorities, which stores either the IdP metadata URL or the stored metadata
 * definition. getSamlIdpEntityId later passes that URL, or a temp file holding the metadata, to
 * SAMLMetadataServiceImpl and caches the entity id it returns. removeSamlIdp unregisters the URL
 * and drops the entry. The lookups by URL and by entity id scan every authority in the repository.
 */
package com.mivirel.reporting.security.saml.service.impl;

import com.mivirel.reporting.domain.security.AuthDefinition;
import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.domain.security.AuthorityDetail;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.repositories.AuthorityRepository;
import com.mivirel.reporting.repositories.RoleRepository;
import com.mivirel.reporting.role.service.IRoleService;
import com.mivirel.reporting.security.saml.InvalidSamlIdpException;
import com.mivirel.reporting.security.saml.service.AbstractSAMLAuthorityService;
import com.mivirel.reporting.security.saml.service.ISAMLAuthorityService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityNotFoundException;
import javax.transaction.Transactional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SAMLAuthorityService extends AbstractSAMLAuthorityService implements ISAMLAuthorityService {
  private static final Logger LOGGER = LoggerFactory.getLogger(SAMLAuthorityService.class);
  private static final String ENTITY_ID = "ENTITY_ID";
  private static final String IDP_METADATA_URL = "IDP_METADATA_URL";
  private static final String IDP_METADATA_FILE = "IDP_METADATA_FILE";
  private static final String IDP_METADATA_AUTH_DEF = "IDP_METADATA_AUTH_DEF";
  private static final String SAML = "SAML";
  //stores the SAML IdP config per domain: key=Domain & value=SAML IdP config map
  private static Map<String, Map<String, Object>> authoritiesMap = Collections.synchronizedMap(new HashMap<>());

  @Autowired
  private IRoleService roleService;

  @Autowired
  private AuthorityRepository authorityRepository;

  @Autowired
  private RoleRepository roleRepository;

  @Autowired
  private SAMLMetadataServiceImpl samlMetadataServiceImpl;

  /**
   * @see com.mivirel.reporting.security.saml.service.ISAMLAuthorityService#removeSAMLAuthority(java.lang.Long)
   */
  @Override
  @Transactional
  public boolean removeSAMLAuthority(Long authorityId) {
    boolean result = false;
    String name = null;
    if (authorityId != null && authorityId > 0) {
      try {
        // getOne yields a lazy JPA reference, so a missing id surfaces as EntityNotFoundException
        // when getName first touches it, and the catch below turns that into false.
        final Authority authority = authorityRepository.getOne(authorityId);
        name = authority.getName();

        // Roles are looked up by the authority's authentication and deleted before the authority
        // itself, all within the same transaction.
        Set<Role> roles = roleService.findAllByAuthority(authority.getAuthentication());
        if (CollectionUtils.isNotEmpty(roles)) {
          roleRepository.deleteAll(roles);
          LOGGER.info("SAML authority : [{}] roles removed", name);
        }
        authorityRepository.delete(authority);
        result = true;
        LOGGER.debug("SAML authority : [{}] removed successfully", name);
      } catch (EntityNotFoundException e) {
        LOGGER.warn("Authority does not exist with id : [{}]", authorityId);
        result = false;
      }
    } else {
      // Null, zero and negative ids return false without touching the repository.
      LOGGER.warn("Empty authority id : [{}] passed for SAML authority removal operation", authorityId);
      result = Boolean.FALSE;
    }
    return result;
  }

  @Transactional
  @Override
  public String getSAMLIdPMetadataUrl(String subdomain) {
    String url = null;
    // Reads only the cache and never refreshes it, so an uncached subdomain gives null, and so
    // does a cached file-based entry, which stores no URL.
    Map<String, Object> idpConfig = authoritiesMap.get(subdomain);
    if (idpConfig == null) {
      LOGGER.info("No SAML authority configured for this domain = [{}]", subdomain);
      return null;
    }
    url = (String)idpConfig.get(IDP_METADATA_URL);
    LOGGER.info("SAML IdP metadata url info: domain = [{}] & metadata url = [{}]", subdomain, url);
    return url;
  }

  @Transactional
  @Override
  public boolean isSamlIdpLogin(String subdomain) {
    if (StringUtils.isBlank(subdomain)) {
      LOGGER.warn("Sub domain : [{}] cannot be empty for SAML IdP exists check.", subdomain);
      return false;
    }
    if (!authoritiesMap.containsKey(subdomain)) {
      LOGGER.info("SAML authorities local cache does not contain the configured IdP for domain : [{}]. Hence refreshing the local cache....",
          subdomain);
      // If the refresh finds no IdP, nothing is cached, so every later call for this subdomain
      // refreshes again and returns false.
      refreshSAMLAuthorities(subdomain);
    }
    boolean samlIdPExists = authoritiesMap.get(subdomain) != null;
    LOGGER.info("Domain name : [{}] have configured SAML IdP? : [{}] ", subdomain, samlIdPExists);
    return samlIdPExists;
  }

  /**
   * reloads the current tenant's SAML IdP config into the cache for the given domain
   * @return true if an IdP metadata url or metadata file was found
   */
  @Transactional
  public boolean refreshSAMLAuthorities(String subdomain) {
    // The subdomain serves only as the cache key: the config comes from the first SAML definition
    // in the repository, whatever the subdomain is.
    SamlAuthDefinition samlAuthDefinition = getSAMLAuthorityByCurrentTenant();
    // A non-blank URL takes precedence; stored metadata is used only when the URL is blank, and a
    // definition with neither is not cached.
    if (samlAuthDefinition != null && StringUtils.isNotBlank(samlAuthDefinition.getUrl())) {
      LOGGER.debug("SAML authority found for tenant = [{}] & IdP URL is = [{}]", subdomain, samlAuthDefinition.getUrl());
      Map<String, Object> idpConfig = Collections.synchronizedMap(new HashMap<>());
      idpConfig.put(IDP_METADATA_URL, samlAuthDefinition.getUrl());
      authoritiesMap.put(subdomain, idpConfig);
      LOGGER.debug("IDP refreshed successfully for domain = [{}]", subdomain);
      return true;
    } else if (samlAuthDefinition != null && StringUtils.isBlank(samlAuthDefinition.getUrl())
        && samlAuthDefinition.getMetadata() != null) {
      Map<String, Object> idpConfig = Collections.synchronizedMap(new HashMap<>());
      idpConfig.put(IDP_METADATA_FILE, "true");
      idpConfig.put(IDP_METADATA_AUTH_DEF, samlAuthDefinition);
      authoritiesMap.put(subdomain, idpConfig);
      LOGGER.debug("IDP refreshed successfully for domain = [{}]", subdomain);
      return true;
    }
    LOGGER.info("IdP metadata not found for refresh call for domain : [{}]", subdomain);
    return false;
  }

  /**
   * @see com.mivirel.reporting.security.saml.service.ISAMLAuthorityService#removeSamlIdp(java.lang.String)
   */
  @Override
  @Transactional
  public void removeSamlIdp(String subdomain) throws InvalidSamlIdpException {
    Map<String, Object> samlAuthMap = authoritiesMap.get(subdomain);
    if (samlAuthMap != null) {
      String idpMetaDataUrl = (String)samlAuthMap.get(IDP_METADATA_URL);
      // File-based entries carry no URL, so only URL-based providers are unregistered from the
      // metadata service.
      if (StringUtils.isNotBlank(idpMetaDataUrl)) {
        samlMetadataServiceImpl.removeMetadataProvider(idpMetaDataUrl);
      }
      // Clearing the inner map before removing it also empties it for any caller that still holds
      // a reference to it.
      authoritiesMap.get(subdomain).clear();
      authoritiesMap.remove(subdomain);
      LOGGER.info("SAML metadata removed from providers list for url [{}]", idpMetaDataUrl);
    }
  }

  /**
   * @see com.mivirel.reporting.security.saml.service.ISAMLAuthorityService#getSamlIdpEntityId(java.lang.String)
   */
  @Override
  @Transactional
  public String getSamlIdpEntityId(String subdomain) throws InvalidSamlIdpException, IOException {
    String entityId = null;
    File metadataFile = null;

    if (authoritiesMap.get(subdomain) != null) {
      // A cached entity id is returned directly; otherwise it is resolved once and stored under
      // ENTITY_ID for later calls. An uncached subdomain returns null with no refresh.
      entityId = (String)authoritiesMap.get(subdomain).get(ENTITY_ID);
      if (StringUtils.isBlank(entityId)) {
        String metadataurl = (String)authoritiesMap.get(subdomain).get(IDP_METADATA_URL);
        String metadataFileExist = (String)authoritiesMap.get(subdomain).get(IDP_METADATA_FILE);
        if (StringUtils.isNotBlank(metadataFileExist) && Boolean.parseBoolean(metadataFileExist)) {
          // For file-based entries the stored metadata bytes go into a new temp file and the URL
          // is null; for URL-based entries metadataFile stays null and only the URL is passed.
          final Path tmpCustomPrefixAndSuffix = Files.createTempFile("orbit_saml_metadata", ".xml");
          metadataFile = tmpCustomPrefixAndSuffix.toFile();
          // Write the IdP metadata into temp file
          SamlAuthDefinition samlAuthDefinition = (SamlAuthDefinition)authoritiesMap.get(subdomain).get(IDP_METADATA_AUTH_DEF);
          FileUtils.writeByteArrayToFile(metadataFile, samlAuthDefinition.getMetadata());
        }
        entityId = samlMetadataServiceImpl.initializeMetadataProvider(metadataurl, metadataFile);
        authoritiesMap.get(subdomain).put(ENTITY_ID, entityId);
        LOGGER.debug("Got the entity id=>{}", entityId);
      }
    }
    return entityId;
  }

  /**
   * @return the first SAML auth definition among the authorities, or null
   */
  @Override
  @Transactional
  public SamlAuthDefinition getSAMLAuthorityByCurrentTenant() {
    // Returns the first authority, in findAll order, whose definition is a SamlAuthDefinition, or
    // null when there is none.
    List<Authority> authorities = authorityRepository.findAll();
    for (Authority authority : authorities) {
      AuthDefinition authDefinition = authority.getAuthentication().getAuthorityDefinition();
      if (authDefinition instanceof SamlAuthDefinition) {
        return (SamlAuthDefinition)authDefinition;
      }
    }
    return null;
  }

  @Override
  @Transactional
  public Long getAuthorityIdByIdPMetadataUrl(final String metadatUrl) {
    // 0L is returned for a null URL or when no SAML authority matches; if several match, the last
    // one in findAll order wins.
    Long id = 0L;
    if (metadatUrl == null) {
      return id;
    }
    List<Authority> samlAuthorities = authorityRepository.findAll();
    for (Authority authority : samlAuthorities) {
      if (SAMLAuthorityService.SAML.equals(authority.getAuthentication().getAuthType())) {
        // The cast relies on an auth type of "SAML" meaning the definition is a
        // SamlAuthDefinition.
        SamlAuthDefinition samlAuthDefinition = (SamlAuthDefinition)authority.getAuthentication().getAuthorityDefinition();
        if (StringUtils.isNotBlank(samlAuthDefinition.getUrl()) && metadatUrl.equals(samlAuthDefinition.getUrl())) {
          id = authority.getId();
        }
      }
    }
    return id;
  }

  /**
   * @see com.mivirel.reporting.security.saml.service.ISAMLAuthorityService#getAuthorityIdByIdPEntityId(java.lang.String)
   */
  @Override
  @Transactional
  public Long getAuthorityIdByIdPEntityId(final String identityProviderEntityId) {
    // Same scan as the URL lookup, matching on the IdP entity id: 0L for null or no match, and the
    // last match wins.
    Long id = 0L;
    if (identityProviderEntityId == null) {
      return id;
    }
    List<Authority> samlAuthorities = authorityRepository.findAll();
    for (Authority authority : samlAuthorities) {
      if (SAMLAuthorityService.SAML.equals(authority.getAuthentication().getAuthType())) {
        SamlAuthDefinition samlAuthDefinition = (SamlAuthDefinition)authority.getAuthentication().getAuthorityDefinition();
        if (StringUtils.isNotBlank(samlAuthDefinition.getIdentityProviderEntityId())
            && identityProviderEntityId.equals(samlAuthDefinition.getIdentityProviderEntityId())) {
          id = authority.getId();
        }
      }
    }
    return id;
  }

  /**
   * @see com.mivirel.reporting.security.saml.service.ISAMLAuthorityService#isSAMLSSSOConfigured(java.lang.String)
   */
  @Override
  @Transactional
  public boolean isSAMLSSSOConfigured(final String tenant) {
    boolean ssoEnabled = false;
    // A blank tenant returns false at once, with no repository scan.
    if (StringUtils.isBlank(tenant)) {
      return ssoEnabled;
    }
    List<Authority> samlAuthorities = authorityRepository.findAll();
    for (Authority authority : samlAuthorities) {
      AuthorityDetail authorityDetail = authority.getAuthentication();
      if (authorityDetail != null && SAMLAuthorityService.SAML.equals(authorityDetail.getAuthType())) {
        AuthDefinition authDefinition = authorityDetail.getAuthorityDefinition();
        // The flag is reassigned for each SAML-typed authority, so the result follows the last one
        // found; each one whose definition is a SamlAuthDefinition refreshes the tenant's cache
        // entry, and authorities with no authentication are skipped.
        ssoEnabled = (authDefinition instanceof SamlAuthDefinition);
        if (ssoEnabled) {
          LOGGER.info("SAML SSO enabled. Refreshing SAML IdP metadata");
          refreshSAMLAuthorities(tenant);
          LOGGER.info("SAML SSO enabled. SAML IdP metadata refreshed");
        }
      }
    }
    LOGGER.info("Tenant [{}] configured with SAML SSO?. Status [{}]", tenant, ssoEnabled);
    return ssoEnabled;
  }
}
