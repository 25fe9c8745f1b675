/*
 * Declares one operation that syncs user attributes for an authority's named and registered users,
 * using an active-status flag, and may throw IOException.
 */
package com.mivirel.reporting.security.saml.service;

import java.io.IOException;
import java.util.List;

public interface ISAMLSyncService {
	public boolean syncUserAttributesByStatus(Long authorityId, List<String> userNames, List<String> registeredUsers, 
			boolean isActiveUser) throws IOException;
	


}
