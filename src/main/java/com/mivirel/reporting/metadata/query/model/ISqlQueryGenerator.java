package com.mivirel.reporting.metadata.query.model;

import com.mivirel.reporting.metadata.DatabaseMeta;
import com.mivirel.reporting.metadata.query.exceptions.OrbitMetadataException;
import com.mivirel.reporting.metadata.query.impl.IMetadataDomainRepository;
import com.mivirel.reporting.metadata.query.impl.MappedQuery;

import java.util.Map;

/**
 * The SqlQueryGenerator interface provides an interface for generating the
 * actual SQL statements that are subsequently executed against a database.
 *
 *
 */
public interface ISqlQueryGenerator {

  /**
   * This method generates the SQL for a provided query.
   *
   * @param query
   * @return
   * @throws OrbitMetadataException
   */
  public MappedQuery generateSql(Query query, String locale, IMetadataDomainRepository iMetadataDomainRepository, DatabaseMeta databaseMeta) throws OrbitMetadataException;

  /**
   * This method generates the SQL for a provided query with parameter
   * injection data and default values facility.
   *
   * @param query
   * @param parameterData
   * @param useAutoIrm
   * @return The generated SQL
   * @throws OrbitMetadataException
   */
  public MappedQuery generateSql( Query query, String locale, IMetadataDomainRepository iMetadataDomainRepository, DatabaseMeta databaseMeta, Map<String, Object> parameterData,
      boolean useAutoIrm ) throws OrbitMetadataException;
}
