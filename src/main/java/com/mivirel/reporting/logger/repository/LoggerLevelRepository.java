package com.mivirel.reporting.logger.repository;

import com.mivirel.reporting.logger.model.LoggerLevel;
import com.mivirel.reporting.node.registry.OrbitNodeType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The Interface LoggerLevelRepository.
 */
@Repository
public interface LoggerLevelRepository extends JpaRepository<LoggerLevel, Long> {

	/**
	 * Find by logger name.
	 *
	 * @param loggerName the logger name
	 * @return the logger level
	 */
	public LoggerLevel findByLoggerName(String loggerName);

	/**
	 * Delete by node type.
	 *
	 * @param nodeType the node type
	 */
	public void deleteByNodeType(OrbitNodeType nodeType);

	/**
	 * Find by node type.
	 *
	 * @param nodeType the node type
	 * @return the logger levels of the node type
	 */
	public List<LoggerLevel> findByNodeType(OrbitNodeType nodeType);

}
