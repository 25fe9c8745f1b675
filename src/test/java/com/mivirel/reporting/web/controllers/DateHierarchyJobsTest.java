/*
 * Checks date hierarchy support against a customer database built by CustomerDb. DATE_LOOKUP is
 * created either directly by the data source controller or by the catalogue job, and a date column
 * is split into dimension columns that a query can then select. Both tests read DATE_LOOKUP back
 * over a plain JDBC connection to the customer database.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivirel.reporting.JobRunSupport;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.QueryResult;
import com.mivirel.reporting.dto.query.ClientQueryModel;
import com.mivirel.reporting.dto.query.ClientSelection;
import com.mivirel.reporting.job.CreateDateHierarchyJob;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.services.datehierarchy.SplitDateHierarchyImplType;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpSession;

class DateHierarchyJobsTest extends JobRunSupport {

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    @Autowired
    private QueryResultHandler queryResultHandler;

    @Autowired
    private SqlDataSourceRepository sqlDataSourceRepository;

    @Autowired
    private ObjectMapper objectMapper;

    /**
     * C6: the date dimension table is generated in the customer database, then ORDER_DATE gets a date hierarchy:
     * the lookup joins the logical model and a "... Dimensions" category holds the chosen date columns; a query of
     * them gives each order's month name.
     */
    @Test
    void createsTheDateTableAndDateDimensionsOfAColumn() throws Exception {
        signInAs(ADMIN);
        // buildDomain returns the database together with the ids of its data source, business
        // object, category and logical model and its logical column map, all of which the steps
        // below use.
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);

        dataSourceController.createDateHierarchy(db.dataSourceId);
        try (Statement st = db.connection().createStatement();
                ResultSet rs = st.executeQuery("select count(*), min(DayDate), max(CalendarYear) from DATE_LOOKUP")) {
            // 36525 rows running from 1950-01-01 up to calendar year 2049 match one row per day
            // over 100 years, 25 of them leap years.
            rs.next();
            assertThat(rs.getInt(1)).isEqualTo(36525);
            assertThat(rs.getString(2)).isEqualTo("1950-01-01");
            assertThat(rs.getInt(3)).isEqualTo(2049);
        }

        Long orderDate = db.logicalColumns.get("ORDERS").get("ORDER_DATE");
        // The column is split table-based into a month name and a calendar year.
        assertThat(domainController.createDateDimensions(db.businessObjectId, db.categoryId, orderDate,
                new String[] { "MONTHNAME", "CALENDARYEAR" }, SplitDateHierarchyImplType.TABLEBASED))
                .isEqualTo("success");

        // The logical model is expected to hold two relationships once the lookup join has been
        // added.
        assertThat(domainController.getLogicalTablesAndRelations(db.logicalModelId).getLogicalRelations())
                .hasSize(2);
        // The dimensions category is found by its text, which is the column name followed by "
        // Dimensions".
        INode dimensions = domainController.loadBusinessViewTree(String.valueOf(db.categoryId), db.businessObjectId,
                "Y", "G", "N").stream().filter(n -> "ORDER_DATE Dimensions".equals(n.getText())).findFirst()
                .orElseThrow();
        List<INode> columns = domainController.loadBusinessViewTree(((Node) dimensions).getId(),
                db.businessObjectId, "Y", "G", "N");
        List<String> names = columns.stream().map(INode::getText).toList();
        assertThat(names).containsExactlyInAnyOrder("Month Name(ORDER_DATE)", "Year(ORDER_DATE)", "ORDER_DATE");

        ClientQueryModel query = new ClientQueryModel();
        query.setBusinessObjectId(db.businessObjectId);
        for (INode column : columns) {
            // Each tree node id holds the category id and the logical column id, separated by "~".
            String[] ids = ((Node) column).getId().split("~");
            ClientSelection selection = new ClientSelection();
            selection.setCategoryId(Long.valueOf(ids[0]));
            selection.setLogicalColumnId(Long.valueOf(ids[1]));
            selection.setName(column.getText());
            selection.setAggregation("NONE");
            selection.setDimension("ROW");
            query.getSelections().add(selection);
        }
        QueryResult result = queryResultHandler.getQueryResult(query, new MockHttpSession());
        assertThat(result.getError()).isNull();
        // Result rows are positional in the order the selections were added, which follows the
        // tree order, so the month column index is taken from names.
        int monthName = names.indexOf("Month Name(ORDER_DATE)");
        // The orders fall in three months, so the month names returned are January, February and
        // March.
        assertThat(Arrays.stream(result.getData()).map(row -> row[monthName]))
                .containsExactlyInAnyOrder("January", "February", "March");
    }

    /** N1: the catalogue's Create Date Hierarchy job, run for the data source the user names, makes DATE_LOOKUP. */
    @Test
    void theCatalogueJobCreatesTheDateTableInTheNamedDataSource() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb();
        String key = sqlDataSourceRepository.findById(db.register(dataSourceController)).orElseThrow().getObjectKey();
        // The job finds its data source by the object key given under dataSourceName.
        Map<String, Object> jobParams = objectMapper.readValue("{\"dataSourceName\": \"" + key + "\"}", Map.class);

        runNow(orbitProcess(CreateDateHierarchyJob.class.getName(), "n1", jobParams));
        try (Statement st = db.connection().createStatement();
                ResultSet rs = st.executeQuery("select count(*) from DATE_LOOKUP")) {
            rs.next();
            assertThat(rs.getInt(1)).isEqualTo(36525);
        }
    }
}
