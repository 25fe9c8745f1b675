package com.mivirel.reporting.cpm.cube.impl;

import com.mivirel.reporting.cpm.cube.ICubeDataSourceManager;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Runs the finance cube SQL on a cube or source-system data source through a JdbcTemplate. Database
 * failures come back as CubeDataSourceManagerException, except BadSqlGrammarException (a missing
 * table or view), which is passed on as it is so that callers can ignore it.
 */
public class CubeJdbcDatasourceManager implements ICubeDataSourceManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CubeJdbcDatasourceManager.class);

	private final JdbcTemplate jdbcTemplate;

	public CubeJdbcDatasourceManager(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * Each row is a map from column label to value.
	 */
	@Override
	public List<Map<String, Object>> executeQuery(String query, Object... parameters) throws CubeDataSourceManagerException {
		try {
			return jdbcTemplate.queryForList(query, parameters);
		} catch (BadSqlGrammarException e) {
			throw e;
		} catch (DataAccessException e) {
			LOGGER.error("Error while executing query : {}", query, e);
			throw new CubeDataSourceManagerException("Error while executing query : " + e.getMessage(), e);
		}
	}

	/**
	 * Runs the statement once for each parameter array, as one batch. Returns the update counts.
	 */
	@Override
	public int[] executeDML(String query, List<Object[]> params) throws CubeDataSourceManagerException {
		try {
			return jdbcTemplate.batchUpdate(query, params);
		} catch (BadSqlGrammarException e) {
			throw e;
		} catch (DataAccessException e) {
			LOGGER.error("Error while executing statement : {}", query, e);
			throw new CubeDataSourceManagerException("Error while executing statement : " + e.getMessage(), e);
		}
	}

	@Override
	public void executeDDL(String query) throws CubeDataSourceManagerException {
		try {
			jdbcTemplate.execute(query);
		} catch (BadSqlGrammarException e) {
			throw e;
		} catch (DataAccessException e) {
			LOGGER.error("Error while executing statement : {}", query, e);
			throw new CubeDataSourceManagerException("Error while executing statement : " + e.getMessage(), e);
		}
	}

	/**
	 * Runs a statement without parameters, such as TRUNCATE or DELETE. Returns the update count.
	 */
	@Override
	public Object executeDML(String sql) throws CubeDataSourceManagerException {
		try {
			return jdbcTemplate.update(sql);
		} catch (BadSqlGrammarException e) {
			throw e;
		} catch (DataAccessException e) {
			LOGGER.error("Error while executing statement : {}", sql, e);
			throw new CubeDataSourceManagerException("Error while executing statement : " + e.getMessage(), e);
		}
	}
}
