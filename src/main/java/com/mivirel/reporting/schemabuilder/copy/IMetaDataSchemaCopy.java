/*
 * Contract for a schema copy strategy: copy does the work described by a context and returns a
 * string, and getCopyImplType tells which strategy an implementation is.
 */
package com.mivirel.reporting.schemabuilder.copy;

import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;

import java.io.IOException;
import java.sql.SQLException;

public interface IMetaDataSchemaCopy {

    String copy(MetaDataSchemaCopyContext context) throws SQLException, DataSourceConnectionFailedException, IOException, ClassNotFoundException, CopyNotSupportedOnDatasourceException;

    MetaDataSchemaCopyImplType getCopyImplType();

}
