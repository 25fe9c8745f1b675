/*
 * Makes a Hive dialect that adds nothing to what BaseHiveDialect already provides.
 */
package com.mivirel.reporting.metadata.query.dialect;

public class HiveDialect extends BaseHiveDialect {

    public HiveDialect() {
    }

}
