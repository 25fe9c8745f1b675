/*
 * Contract for obtaining a SQL query generator by database type name.
 */
package com.mivirel.reporting.metadata.query.impl;

import com.mivirel.reporting.metadata.query.model.ISqlQueryGenerator;

public interface SqlQueryGeneratorFactory
{
	ISqlQueryGenerator getSqlQueryGenerator(String databaseType);
}
