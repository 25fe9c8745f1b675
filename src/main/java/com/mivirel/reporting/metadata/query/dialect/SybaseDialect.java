/*
 * Builds Sybase SQL as DefaultSQLDialect does, but places its TOP keyword after DISTINCT rather
 * than before.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class SybaseDialect extends DefaultSQLDialect
{
    private static final String TOP_KEYWORD = "TOP"; //$NON-NLS-1$

    public SybaseDialect() {
        super("SYBASE"); //$NON-NLS-1$
    }

    protected void generateSelectPredicate(SQLQueryModel query, StringBuilder sql)
    {
      generateTopAfterDistinct(query, sql, TOP_KEYWORD);
    }

}
