/*
 * Spring Data JPA repository for LoggerLevelConfig rows keyed by Long id, with no custom queries.
 */
package com.mivirel.reporting.logger.repository;

import com.mivirel.reporting.logger.model.LoggerLevelConfig;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LoggerLevelConfigRepository extends JpaRepository<LoggerLevelConfig, Long> {

}
