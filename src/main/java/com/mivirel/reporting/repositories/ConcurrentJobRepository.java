/*
 * Repository for ConcurrentJob records, filtered either by job class name or to those whose hidden
 * flag is false.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.common.ConcurrentJob;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConcurrentJobRepository extends JpaRepository<ConcurrentJob, Long> {
    List<ConcurrentJob> findByJobClass(String jobClass);

    List<ConcurrentJob> findByHiddenFalse();
}
