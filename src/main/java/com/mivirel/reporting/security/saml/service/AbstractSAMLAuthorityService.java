/*
 * Base class for SAML authority services. It pulls the host or its first label out of a
 * service-provider entity ID and looks up a license by domain through the injected LicenseService.
 * License lookup failures are turned into a null result instead of propagating.
 */
package com.mivirel.reporting.security.saml.service;

import com.mivirel.license.LicenseObject;
import com.mivirel.reporting.services.LicenseService;
import com.mivirel.reporting.services.exceptions.LicenseExpiredButAllowLoginWithMessageException;
import com.mivirel.reporting.services.exceptions.LicenseExpiredException;
import com.mivirel.reporting.services.exceptions.LicenseNotFoundException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededButAllowLoginException;
import com.mivirel.reporting.services.exceptions.LicenseUserCountExceededException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractSAMLAuthorityService {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractSAMLAuthorityService.class);
	
	
	@Autowired
	private LicenseService licenseService;

	protected String getDomainNameFromSPEntity(final String serviceProviderEntityId) {
		String domain = null;
		Pattern pattern = Pattern.compile("^.*?\\/\\/([^:\\/\\s]+)");
		Matcher matcher = pattern.matcher(serviceProviderEntityId);

		while (matcher.find()) {
			String mainUrl = matcher.group(1);
			domain = mainUrl;
		}

		return domain;
	}

	protected String getTenantFromSPEntity(final String serviceProviderEntityId) {
		String tenant = null;
		Pattern pattern = Pattern.compile("^.*?\\/\\/([^:\\/\\s]+)");
		Matcher matcher = pattern.matcher(serviceProviderEntityId);

		while (matcher.find()) {
			String mainUrl = matcher.group(1);
			// The tenant is the first dot-separated label of the host, so the example above gives
			// "acme". A host with no dot is returned whole.
			String[] items = mainUrl.split("\\.");

			tenant = items[0];
		}
		return tenant;
	}

	protected LicenseObject getLicenseByDomain(final String domain) {
		LicenseObject licenseObject = null;

		// A null domain is only logged; it is still passed to validateLicenseExpiry.
		if (domain == null) {
			LOGGER.error("Domain cannot be null {}", domain);
		}

		try {
			licenseObject = licenseService.validateLicenseExpiry(domain);
			LOGGER.info("Orbit license found in SAML for domain [{}]", domain);

		} catch (LicenseNotFoundException | LicenseExpiredException | LicenseExpiredButAllowLoginWithMessageException | LicenseUserCountExceededException | LicenseUserCountExceededButAllowLoginException e) {
			LOGGER.error("License error message",e);
			return null;
		}
		return licenseObject;

	}

	
}
