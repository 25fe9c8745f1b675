/*
 * Looks up ReportOutputIntegration rows by run id on top of the standard JpaRepository operations.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.integration.ReportOutputIntegration;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Spring Data JPA repository for the ReportOutputIntegration entity.
 */
public interface ReportOutputIntegrationRepository extends JpaRepository<ReportOutputIntegration,Long> {

    /**
     * Returns null when no row has this run id.
     */
    ReportOutputIntegration findOneByRunId(String runId);
}
