/*
 * Teiid JDBC translator for Oracle ERP sources that logs each command before running it. General
 * executions go through the parent factory, while result-set queries are always handled by a plain
 * JDBCQueryExecution on the given connection.
 */
package com.mivirel.reporting.services;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.teiid.language.Command;
import org.teiid.language.QueryExpression;
import org.teiid.metadata.RuntimeMetadata;
import org.teiid.translator.Execution;
import org.teiid.translator.ExecutionContext;
import org.teiid.translator.ResultSetExecution;
import org.teiid.translator.TranslatorException;
import org.teiid.translator.jdbc.JDBCExecutionFactory;
import org.teiid.translator.jdbc.JDBCQueryExecution;

public class OracleErpTeiidExecutionFactory extends JDBCExecutionFactory {

	private static final Logger logger = LoggerFactory.getLogger(OracleErpTeiidExecutionFactory.class);
	
	@Override
	public Execution createExecution(Command command,
			ExecutionContext executionContext, RuntimeMetadata metadata,
			Connection connection) throws TranslatorException {

		// Only logs the command; the parent chooses the execution type.
		logger.debug("Oracle ERP execution command=>{}", command);
		
		return super.createExecution(command, executionContext, metadata,
				connection);
	}

	@Override
	public ResultSetExecution createResultSetExecution(
			QueryExpression command, ExecutionContext executionContext,
			RuntimeMetadata metadata, Connection conn)
			throws TranslatorException {

		logger.debug("Oracle ERP createResultSetExecution command=>{}", command);
		
		// The execution is built directly with this factory as its translator settings.
		return new JDBCQueryExecution(command, conn, executionContext, this);
	}

}
