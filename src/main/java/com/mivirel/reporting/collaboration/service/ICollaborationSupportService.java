/*
 * Declares a single purge operation over collaboration threads, driven by a
 * CollaborationPurgeContext and reporting a boolean outcome.
 */
package com.mivirel.reporting.collaboration.service;

import com.mivirel.reporting.collaboration.dto.CollaborationPurgeContext;
import com.mivirel.reporting.collaboration.exception.CollaborationSupportException;

public interface ICollaborationSupportService {
	boolean purgeCollaborationThreads(CollaborationPurgeContext context) throws CollaborationSupportException;
}
