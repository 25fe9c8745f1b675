/*
 * Contract for SAML metadata handling. It initializes a provider from a metadata URL or file and
 * removes one by URL. It saves an Authority with a metadata file name and reads an IdP entity ID
 * from a file. Every method may throw InvalidSamlIdpException.
 */
package com.mivirel.reporting.security.saml.service;

import com.mivirel.reporting.domain.security.Authority;
import com.mivirel.reporting.security.saml.InvalidSamlIdpException;

import java.io.File;
import java.io.IOException;

public interface SAMLMetadataService {

	public String initializeMetadataProvider(final String metadataUrl, File metadataFile)
			throws InvalidSamlIdpException;

	public boolean removeMetadataProvider(final String metadataUrl) throws InvalidSamlIdpException;

	public boolean saveOrUpdateSAMLAuthority(Authority saml, String metadataFileName,boolean defaultSave)
			throws InvalidSamlIdpException, IOException;

	public String getIdPEntityId(File file) throws InvalidSamlIdpException;
}
