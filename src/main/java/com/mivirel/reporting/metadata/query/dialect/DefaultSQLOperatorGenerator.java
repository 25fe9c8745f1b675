/*
 * Holds one fixed SQL string for an infix operator and returns it unchanged on each request.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class DefaultSQLOperatorGenerator implements SQLOperatorGeneratorInterface
{

    private String sql;

    public DefaultSQLOperatorGenerator(String sql) {
        this.sql = sql;
    }

    public String getOperatorSQL()
    {
        return sql;
    }

}
