/*
 * A GET endpoint that runs the injected sync service's user-attribute sync for one authority and
 * replies in plain text. The id and status from the path are passed on with two fixed string
 * lists. The boolean result is only logged, so the reply is "DONE" whenever no exception is
 * thrown.
 */
package com.mivirel.reporting.service.rest.client;

import com.mivirel.reporting.security.saml.service.ISAMLSyncService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Endpoint that triggers the SSO user attribute synchronization for an authority.
 */
@RestController
@RequestMapping("/rest/public/retro")
public class SSORestClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(SSORestClient.class);

	@Autowired
	private ISAMLSyncService syncService;

	/**
	 * For GET /rest/public/retro/sso/42/true, the sync runs for authority 42 with status true.
	 */
	@GetMapping("/sso/{id}/{status}")
	public String syncUserAttributes(@PathVariable("id") final Long id, @PathVariable("status") final Boolean status) {
		try {
			LOGGER.info("Sync user attributes started for authority id : [{}]", id);
			final boolean result = syncService.syncUserAttributesByStatus(id,
					Arrays.asList("active"),
					Arrays.asList("active", "login"),
					status);
			LOGGER.info("Sync user attributes finished for authority id : [{}] with operation status : [{}]", id,
					result);
		} catch (final IOException e) {
			// The checked IOException is rethrown as UncheckedIOException because the handler
			// method declares no checked exceptions.
			LOGGER.error("User attributes sync failed", e);
			throw new UncheckedIOException("User attributes sync failed", e);
		}
		return "DONE";
	}

}
