/*
 * Builds Ingres SQL as DefaultSQLDialect does, but writes its row-limit keyword FIRST before
 * DISTINCT.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class IngresDialect extends DefaultSQLDialect {
    private static final String TOP_KEYWORD = "FIRST";

    public IngresDialect() {
        super("INGRES");
    }

    protected void generateSelectPredicate(SQLQueryModel query, StringBuilder sql) {

        generateTopBeforeDistinct(query, sql, TOP_KEYWORD);
    }

}
