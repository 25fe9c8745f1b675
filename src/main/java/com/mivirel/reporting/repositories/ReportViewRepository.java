/*
 * Finds ReportView rows by report id, optionally narrowed to one user, through Spring Data derived
 * queries.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.ReportView;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReportViewRepository extends JpaRepository<ReportView, Long> {

    List<ReportView> findByReportIdAndUserId(Long reportId, Long userId);

    List<ReportView> findByReportId(Long reportId);

}
