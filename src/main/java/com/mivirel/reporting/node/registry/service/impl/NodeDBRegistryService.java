/*
 * Database-backed node registry that upserts a node row by its unique name on registration. On
 * deregistration it stamps the time and sets status false instead of deleting the row. Both
 * methods run in a transaction and first look the row up through the repository's name query.
 */
package com.mivirel.reporting.node.registry.service.impl;

import com.mivirel.reporting.node.registry.dto.NodeRegistryDTO;
import com.mivirel.reporting.node.registry.entity.NodeRegistry;
import com.mivirel.reporting.node.registry.exception.NodeRegistryException;
import com.mivirel.reporting.node.registry.repository.NodeRegistryRepository;
import com.mivirel.reporting.node.registry.service.INodeRegistryService;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the bean name DB, so callers can select this implementation by that qualifier.
 */
@Service("DB")
public class NodeDBRegistryService implements INodeRegistryService {
	
	private final Logger LOGGER = LoggerFactory.getLogger(NodeDBRegistryService.class);

	@Autowired
	private NodeRegistryRepository nodeRegistryRepository;
	
	@Override
	@Transactional
	public boolean registerNode(NodeRegistryDTO nodeRegistryDTO) throws NodeRegistryException {
		
		// Reuses the existing row with the same unique name, or inserts a new one if none exists.
		NodeRegistry nodeRegistry = nodeRegistryRepository.findByNodeUniqueName(nodeRegistryDTO.getNodeUniqueName());
		if (nodeRegistry == null) {
			nodeRegistry = new NodeRegistry();
		}
		// Clears any earlier deregistration stamp so a node that registers again no longer reads
		// as deregistered.
		nodeRegistry.setDeRegisteredTime(null);
		nodeRegistry.setRegisteredTime(new Date());
		nodeRegistry.setLogInfo(nodeRegistryDTO.getLogInfo());
		nodeRegistry.setNodeAliasName(nodeRegistryDTO.getNodeAliasName());
		nodeRegistry.setNodeType(nodeRegistryDTO.getNodeType());
		nodeRegistry.setNodeUniqueName(nodeRegistryDTO.getNodeUniqueName());
		nodeRegistry.setStatus(nodeRegistryDTO.isStatus());
		nodeRegistry.setUrl(nodeRegistryDTO.getUrl());
		
		nodeRegistryRepository.save(nodeRegistry);
		
		LOGGER.debug("Node is registered successfully with name : {}",nodeRegistryDTO.getNodeUniqueName());
				
		// Returns true on every path that completes; registration has no false outcome.
		return true;
	}

	@Override
	@Transactional
	public boolean deRegisterNode(String nodeUniqueName) throws NodeRegistryException {
		NodeRegistry nodeRegistry = nodeRegistryRepository.findByNodeUniqueName(nodeUniqueName);
		// An unknown name is not an error: it is logged and reported as false.
		if (nodeRegistry == null) {
			LOGGER.debug("No registered node found with name : {}",nodeUniqueName);
			return false;
		}
		nodeRegistry.setDeRegisteredTime(new Date());
		nodeRegistry.setStatus(false);
		nodeRegistryRepository.save(nodeRegistry);
		LOGGER.debug("Node is deregistered successfully with name : {}",nodeUniqueName);
		
		return true;
	}

}
