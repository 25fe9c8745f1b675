package com.mivirel.reporting.services.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DatabaseMetaDataUtilsTest {

    /** The columns of the named table only, not of a table in another schema or one the "_" would match. */
    @Test
    void givesTheColumnsOfTheNamedTableOnly() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:dbmeta_" + System.nanoTime(), "sa", "");
                Statement st = conn.createStatement()) {
            st.execute("create table ORDER_ITEM (ID int, AMOUNT decimal(10,2))");
            st.execute("create table ORDERXITEM (CODE int)");
            st.execute("create schema ARCHIVE");
            st.execute("create table ARCHIVE.ORDER_ITEM (ARCHIVED_ON date)");
            assertThat(DatabaseMetaDataUtils.getColumns(conn, "ORDER_ITEM")).containsExactly("ID", "AMOUNT");
        }
    }
}
