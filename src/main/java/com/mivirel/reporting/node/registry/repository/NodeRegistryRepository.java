/*
 * Spring Data JPA access to node registry rows with Long ids.
 */
package com.mivirel.reporting.node.registry.repository;

import com.mivirel.reporting.node.registry.entity.NodeRegistry;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NodeRegistryRepository extends JpaRepository<NodeRegistry, Long> {
	/**
	 * Derived query on the unique name; yields null when no row has that name.
	 */
	public NodeRegistry findByNodeUniqueName(String nodeUniqueName);
}
