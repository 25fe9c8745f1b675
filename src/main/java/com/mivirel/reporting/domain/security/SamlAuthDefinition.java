package com.mivirel.reporting.domain.security;

/**
 * The identity provider of a SAML authority: its metadata URL, or else the uploaded metadata file,
 * and its entity id. Stored serialized in its AuthorityDetail.
 */
public class SamlAuthDefinition implements AuthDefinition {

	private static final long serialVersionUID = 1L;

	private String url;
	private byte[] metadata;
	private String identityProviderEntityId;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public byte[] getMetadata() {
		return metadata;
	}

	public void setMetadata(byte[] metadata) {
		this.metadata = metadata;
	}

	public String getIdentityProviderEntityId() {
		return identityProviderEntityId;
	}

	public void setIdentityProviderEntityId(String identityProviderEntityId) {
		this.identityProviderEntityId = identityProviderEntityId;
	}
}
