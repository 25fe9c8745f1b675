/*
 * Resolves the registry service for a registry type name read from configuration.
 */
package com.mivirel.reporting.node.registry;

import com.mivirel.reporting.node.registry.service.INodeRegistryService;

public interface NodeRegistryFactory {
    INodeRegistryService getNodeRegistryService(String type);
}
