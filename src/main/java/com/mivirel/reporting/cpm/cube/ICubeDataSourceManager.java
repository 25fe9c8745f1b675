/*
 * Contract for running SQL against a cube data source: queries with positional parameters that
 * return rows as column maps, DML taking a list of parameter arrays and returning an int array,
 * single-statement DML, and DDL, all failing with CubeDataSourceManagerException.
 */
package com.mivirel.reporting.cpm.cube;

import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;

import java.util.List;
import java.util.Map;

public interface ICubeDataSourceManager {

	List<Map<String, Object>> executeQuery(String query, Object... parameters) throws CubeDataSourceManagerException;

	int[] executeDML(String query, List<Object[]> params) throws CubeDataSourceManagerException;

    void executeDDL(String query) throws CubeDataSourceManagerException;

    Object executeDML(String sql) throws CubeDataSourceManagerException;

}
