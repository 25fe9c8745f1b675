/*
 * Spring Data JPA access to ExternalPlugin rows, adding two JPQL lookups that reach plugins
 * through a user's CollaborationSnapshot links.
 */
package com.mivirel.reporting.externalplugin.repository;

import com.mivirel.reporting.externalplugin.entity.ExternalPlugin;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring Data JPA repository for the externalPlugin entity.
 */
@Repository
public interface ExternalPluginRepository extends GenericExternalPluginRepository<ExternalPlugin,Long> {
	
	/**
	 * Matches on the linked user's id only; there is no DISTINCT, so a plugin linked by several
	 * snapshot rows comes back once per row.
	 */
	@Query("SELECT cs.snapshot FROM CollaborationSnapshot cs"
			+ " WHERE cs.collaborationUser.user.id = :userId")
    List<ExternalPlugin> findAllCollabShotsByUserId(@Param(value = "userId") Long userId);


	/**
	 * Keeps only threads whose status and active flags are both true, and skips the thread whose
	 * id is passed in, for the given user.
	 */
	@Query("SELECT cs.snapshot FROM CollaborationSnapshot cs"
	+ " WHERE cs.collaborationThread.status = true AND cs.collaborationThread.active = true AND"
			+ " cs.collaborationThread.id != :id AND cs.collaborationUser.user.id = :userId")
    List<ExternalPlugin> findUnassignedSnapshotsByThread(@Param(value = "id") Long id, @Param(value = "userId") Long userId);

}
