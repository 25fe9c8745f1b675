package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.ExcelRun;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Plain CRUD repository for ExcelRun records with no custom queries.
 */
public interface ExcelRunRepository extends JpaRepository<ExcelRun, Long> {

}
