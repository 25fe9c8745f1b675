/*
 * Adds no members of its own, extending AbstractCollaborationService so that subclasses inherit
 * its helpers.
 */
package com.mivirel.reporting.collaboration.service.impl;

public abstract class AbstractCollaborationThreadPostService extends AbstractCollaborationService {
}
