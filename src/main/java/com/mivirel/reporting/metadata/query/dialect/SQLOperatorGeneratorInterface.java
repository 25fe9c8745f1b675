/*
 * Supplies the SQL text for one infix operator.
 */
package com.mivirel.reporting.metadata.query.dialect;

public interface SQLOperatorGeneratorInterface
{

    public abstract String getOperatorSQL();

}
