/*
 * Names the copy implementations that the factory can select by type.
 */
package com.mivirel.reporting.schemabuilder.copy;

public enum MetaDataSchemaCopyImplType {
	JDBC,
	LIQUIBASE;
}
