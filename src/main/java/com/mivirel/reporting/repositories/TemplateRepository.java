/*
 * Finds the Template rows of a report, optionally filtered by type or code, and looks a template
 * up by its code alone.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.Template;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TemplateRepository extends JpaRepository<Template, Long> {

    List<Template> findAllByReportId(Long id);

    List<Template> findAllByReportIdAndType(Long id, String type);

    Template findByCode(String code);

    List<Template> findAllByReportIdAndCode(Long id, String code);

    /**
     * Returns templates of the report with the same code, excluding one id: with id 12, template
     * 12 itself never appears.
     */
    List<Template> findAllByReportIdAndCodeAndIdNot(Long reportId, String code, Long id);
}
