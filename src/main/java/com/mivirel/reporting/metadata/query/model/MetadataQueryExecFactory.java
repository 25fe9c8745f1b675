/*
 * Supplies a query executor chosen by the given SQL dialect name.
 */
package com.mivirel.reporting.metadata.query.model;

public interface MetadataQueryExecFactory {

  public IMetadataQueryExec getMetadataQueryExecutor( String dialectName );
}
