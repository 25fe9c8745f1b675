package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.RunReportAction;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA repository for the RunReportAction entity.
 */
public interface RunReportActionRepository extends JpaRepository<RunReportAction, Long> {

}
