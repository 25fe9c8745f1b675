/*
 * Creates and drops the database objects behind a finance cube's dimensions. Creation gives each
 * CubeDimensionEnum constant a random name and loads the dialect's schema properties file. It then
 * rewrites each statement's ORB_CPM_ placeholders with those names and runs the statements as DDL:
 * first the entries without a UNQ or INDXST prefix, then UNQ entries, then INDXST entries.
 * Deletion reads the name map from the cube's cubeDimensions property, asks the catalog for each
 * name's object type and issues DROP statements. Both get the connection pool through CpmHelper
 * and report failures as FinanceCubeDimensionException.
 */
package com.mivirel.reporting.cpm.cube.impl;

import com.mivirel.reporting.cpm.cube.ICubeDataSourceManager;
import com.mivirel.reporting.cpm.cube.IFinanceCubeDimension;
import com.mivirel.reporting.cpm.entity.FinanceCube;
import com.mivirel.reporting.cpm.enums.CubeDimensionEnum;
import com.mivirel.reporting.cpm.exception.CubeDataSourceManagerException;
import com.mivirel.reporting.cpm.exception.FinanceCubeDimensionException;
import com.mivirel.reporting.cpm.helper.CpmHelper;
import com.mivirel.reporting.services.exceptions.OrbitConnectionPoolCreationException;
import com.mivirel.reporting.services.util.RandomUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.stereotype.Component;

@Component
public class FinanceCubeDimension implements IFinanceCubeDimension {

	private static final Logger LOGGER = LoggerFactory.getLogger(FinanceCubeDimension.class);

	@Autowired
	private CpmHelper cpmHelper;

	/**
	 * Returns the dimension-key to generated-name map. A failing DDL statement stops the run, and
	 * this method does not undo the statements already executed.
	 */
	@Override
	public Map<String, String> createFinanceCubeDimension(FinanceCube financeCube) throws FinanceCubeDimensionException {
		Map<String, String> cubeDimensionsMap = generateDimensionNames();
		LOGGER.info("Generated Dimension Names ");
		String dialectType = financeCube.getDataSource().getDialectType();
		LOGGER.info("Datasource dialect : {}", dialectType);
		Map<String, String> dimensionQueryMap = prepareDimensionQueries(dialectType, cubeDimensionsMap);
		LOGGER.info("Number of sql statements to be executed on datasource : {}", dimensionQueryMap.size());
		DataSource ds;
		try {
			ds = cpmHelper.getCubeDataSource(financeCube);
		} catch (OrbitConnectionPoolCreationException e) {
			throw new FinanceCubeDimensionException("Error while getting finance cube datasource connection pool", e);
		}
		generateCubeDimensions(dimensionQueryMap,ds);
		LOGGER.info("Generated cube dimensions !!");
		return cubeDimensionsMap;
	}

	/**
	 * A missing cubeDimensions property returns at once, and names the catalog query does not find
	 * are skipped. UNQ and INDXST entries are never dropped here.
	 */
	@Override
	public void deleteFinanceCubeDimension(FinanceCube financeCube) throws FinanceCubeDimensionException {
		DataSource ds;
		try {
			ds = cpmHelper.getCubeDataSource(financeCube);
		} catch (OrbitConnectionPoolCreationException e) {
			throw new FinanceCubeDimensionException("Error while getting finance cube datasource connection pool", e);
		}
		ICubeDataSourceManager cubeDataSourceManager = new CubeJdbcDatasourceManager(ds);
		@SuppressWarnings("unchecked")
		Map<String, String> cubeDimensionsMap = (Map<String, String>) financeCube
				.getProperty("cubeDimensions");
		if (cubeDimensionsMap == null) {
			return;
		}

		String dropDimensionQuery = null;
		String objectName = null;
		String objectType = null;

		// Oracle catalog query that, among objects with this name, returns the type of the one
		// with the highest object_id, so at most one row comes back.
		final String GET_OBJ_TYPE_QUERY ="select object_type from (select object_type from all_objects where object_name = ? order by object_id desc ) where rownum=1";
		
	    for(Entry<String,String> entry : cubeDimensionsMap.entrySet()) {
			try {
				
				if(!(entry.getKey().startsWith("UNQ") || entry.getKey().startsWith("INDXST"))) {
	
					objectName = entry.getValue();
					List<Map<String, Object>> resultList = cubeDataSourceManager.executeQuery(GET_OBJ_TYPE_QUERY, objectName);
					
					if(CollectionUtils.isNotEmpty(resultList)) {
						// If the catalog reports TABLE for a name, the statement becomes DROP
						// TABLE  followed by that name; the type string is used as returned.
						objectType = String.valueOf(resultList.get(0).get("OBJECT_TYPE"));
						dropDimensionQuery = "DROP  "+objectType+"  "+objectName;
						LOGGER.info("Dimension query is {}", dropDimensionQuery);
						cubeDataSourceManager.executeDDL(dropDimensionQuery);
					}
				}

			} catch(BadSqlGrammarException e) {
				// ignored when the table does not exist
				LOGGER.info("table {} do not exist and hence ignoring",entry.getValue());
				// A BadSqlGrammarException from either statement is only logged, and the loop goes
				// on to the next entry.
				LOGGER.info("Error message : {}", e.getMessage());
			}
			catch (CubeDataSourceManagerException e) {
				// Unlike the grammar error, this stops the loop and leaves later entries
				// undropped.
				throw new FinanceCubeDimensionException("Errow while dropping dimension "+entry.getKey(), e);
			}
		 }
	}

	/**
	 * Runs each statement as DDL in the map's iteration order through one
	 * CubeJdbcDatasourceManager; the first failure stops the loop and names the failing key.
	 */
	private void generateCubeDimensions(Map<String, String> dimensionQueryMap,DataSource dataSource) throws FinanceCubeDimensionException {
		ICubeDataSourceManager cubeDataSourceManager = new CubeJdbcDatasourceManager(dataSource);
		for(Entry<String,String> entry : dimensionQueryMap.entrySet()) {
			try {
				LOGGER.info("Dimension {} query is {}", entry.getKey(), entry.getValue());
				cubeDataSourceManager.executeDDL(entry.getValue());
			} catch (CubeDataSourceManagerException e) {
				throw new FinanceCubeDimensionException("Errow while generating dimension "+entry.getKey(), e);
			}
		 }
	}

	/**
	 * Three passes over the same properties fill a LinkedHashMap, so statements run other entries
	 * first, then UNQ, then INDXST. Within a pass the order follows Properties iteration, not the
	 * file's line order.
	 */
	private Map<String, String> prepareDimensionQueries(String dialectType, Map<String, String> cubeDimensionsMap)
			throws FinanceCubeDimensionException {
		Map<String, String> dimensionQueryMap = new LinkedHashMap<>();
		String resourceFilePath = "/cpm/schema/";
		// A dialect of X resolves to /cpm/schema/X_CDIM_SCHEMA.properties on the classpath; if
		// that cannot be read, the IOException becomes a FinanceCubeDimensionException.
		resourceFilePath = resourceFilePath.concat(dialectType).concat("_CDIM_SCHEMA.properties");
		LOGGER.info("Schema script file Path : {}", resourceFilePath);
		Resource resource = new ClassPathResource(resourceFilePath);
		try {
			Properties props = PropertiesLoaderUtils.loadProperties(resource);
			props.forEach((k, v) -> {
				String query = (String) v;
				String key = (String) k;
				if(!(key.startsWith("UNQ") || key.startsWith("INDXST"))) {					
					// Each match of ORB_CPM_ plus the key is replaced with the generated name for
					// that key; replaceAll treats the first argument as a regular expression.
					query = query.replaceAll("ORB_CPM_" + key, cubeDimensionsMap.get(key));
					dimensionQueryMap.put(key, query);
				}
			});

			props.forEach((k, v) -> {
				String query = (String) v;
				String key = (String) k;
				String tableKey = "";
				if(key.startsWith("UNQ")) {
					// The table key is the text after UNQ. For UNQACCOUNT it is ACCOUNT, so
					// ORB_CPM_ACCOUNT becomes that table's generated name and ORB_CPM_UNQACCOUNT
					// becomes the name stored under UNQACCOUNT.
					tableKey = key.substring(3);
					query = query.replaceAll("ORB_CPM_" + tableKey, cubeDimensionsMap.get(tableKey));
					query = query.replaceAll("ORB_CPM_" + key, cubeDimensionsMap.get(key));
					dimensionQueryMap.put(key, query);
				}
			
		    });
			
			props.forEach((k, v) -> {
				String query = (String) v;
				String key = (String) k;
				String tableKey = "";
				if(key.startsWith("INDXST")) {
					tableKey = key.substring(4);
					// The literal INDXST_NAME is replaced with the name stored under the full
					// INDXST key.
					query = query.replaceAll("INDXST_NAME", cubeDimensionsMap.get(key));
					query = query.replaceAll("ORB_CPM_" + tableKey, cubeDimensionsMap.get(tableKey));
					dimensionQueryMap.put(key, query);
				}
			
			});

			return dimensionQueryMap;
				

		} catch (IOException e) {
			throw new FinanceCubeDimensionException("Error while preparing dimension queries", e);
		}
	}

	/**
	 * One entry per CubeDimensionEnum constant, keyed by the constant's name and valued by
	 * RandomUtil.generateRandomDimName with the prefix CPM_. Entries stay in the enum's
	 * declaration order.
	 */
	private Map<String, String> generateDimensionNames() {
		Map<String, String> cpmTables = new LinkedHashMap<>();
		CubeDimensionEnum[] dimensions = CubeDimensionEnum.values();
		for (CubeDimensionEnum dim : dimensions) {
			cpmTables.put(dim.name(), RandomUtil.generateRandomDimName("CPM_"));
		}

		return cpmTables;
	}

}
