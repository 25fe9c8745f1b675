/*
 * Repository for dashboard parts, with a lookup of all parts that belong to a given report entity.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.business.DashboardPart;
import com.mivirel.reporting.domain.metaobjects.report.Report;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DashboardPartRepository extends JpaRepository<DashboardPart, Long> {

    List<DashboardPart> findAllByReport(Report report);

}
