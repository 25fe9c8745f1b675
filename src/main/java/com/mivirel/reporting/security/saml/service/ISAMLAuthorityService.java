/*
 * Contract for managing SAML authorities. Its lookups map between an IdP entity ID, its metadata
 * URL and an authority ID, alongside removal, a current-tenant lookup and a per-domain configured
 * check. Only removeSamlIdp and getSamlIdpEntityId declare checked exceptions.
 */
package com.mivirel.reporting.security.saml.service;

import com.mivirel.reporting.domain.security.SamlAuthDefinition;
import com.mivirel.reporting.security.saml.InvalidSamlIdpException;

import java.io.IOException;

public interface ISAMLAuthorityService {

	public boolean removeSAMLAuthority(Long authorityId);

	public String getSAMLIdPMetadataUrl(String entityId);

	public boolean isSamlIdpLogin(String entityId);

	public void removeSamlIdp(String metadataUrl) throws InvalidSamlIdpException;

	public String getSamlIdpEntityId(String metadataUrl) throws InvalidSamlIdpException, IOException;

	public Long getAuthorityIdByIdPMetadataUrl(String metadataUrl);

	public Long getAuthorityIdByIdPEntityId(String entityId);

	public SamlAuthDefinition getSAMLAuthorityByCurrentTenant();

	public boolean isSAMLSSSOConfigured(String domain);
}
