/*
 * Contract for registering a node from a DTO and deregistering it by unique name, each reporting
 * success as a boolean.
 */
package com.mivirel.reporting.node.registry.service;

import com.mivirel.reporting.node.registry.dto.NodeRegistryDTO;
import com.mivirel.reporting.node.registry.exception.NodeRegistryException;

public interface INodeRegistryService {

	public boolean registerNode(NodeRegistryDTO nodeRegistryDTO) throws NodeRegistryException;
	
	public boolean deRegisterNode(String nodeUniqueName) throws NodeRegistryException;
}
