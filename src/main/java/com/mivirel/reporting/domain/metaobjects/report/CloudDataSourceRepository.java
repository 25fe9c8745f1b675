/*
 * Spring Data repository for CloudDataSource keyed by Long, adding one per-user query by entity
 * type.
 */
package com.mivirel.reporting.domain.metaobjects.report;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * This represents the repository to hold the cloud data sources
 */
@Repository
public interface CloudDataSourceRepository extends JpaRepository<CloudDataSource, Long> {

	/**
	 * Returns only MetaObjects of the given classes that were created by the given user and have a
	 * matching User row.
	 */
	@Query("select m from MetaObject m JOIN User u ON u.id = m.createdBy where TYPE(m) IN ?1 AND m.createdBy=?2")
	public List<CloudDataSource> findByTypeAndUserId(Collection<Class> types, Long currentUserId);
}
