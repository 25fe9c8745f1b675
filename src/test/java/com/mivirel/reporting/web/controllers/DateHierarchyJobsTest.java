package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.services.datehierarchy.SplitDateHierarchyImplType;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DateHierarchyJobsTest extends OrbitApplicationTest {

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    /**
     * C6: the date dimension table is generated in the customer database, then ORDER_DATE gets a date hierarchy:
     * the lookup joins the logical model and a "... Dimensions" category holds the chosen date columns.
     */
    @Test
    void createsTheDateTableAndDateDimensionsOfAColumn() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);

        dataSourceController.createDateHierarchy(db.dataSourceId);
        try (Statement st = db.connection().createStatement();
                ResultSet rs = st.executeQuery("select count(*), min(DayDate), max(CalendarYear) from DATE_LOOKUP")) {
            rs.next();
            assertThat(rs.getInt(1)).isEqualTo(36525);
            assertThat(rs.getString(2)).isEqualTo("1950-01-01");
            assertThat(rs.getInt(3)).isEqualTo(2049);
        }

        Long orderDate = db.logicalColumns.get("ORDERS").get("ORDER_DATE");
        assertThat(domainController.createDateDimensions(db.businessObjectId, db.categoryId, orderDate,
                new String[] { "MONTHNAME", "CALENDARYEAR" }, SplitDateHierarchyImplType.TABLEBASED))
                .isEqualTo("success");

        assertThat(domainController.getLogicalTablesAndRelations(db.logicalModelId).getLogicalRelations())
                .hasSize(2);
        INode dimensions = domainController.loadBusinessViewTree(String.valueOf(db.categoryId), db.businessObjectId,
                "Y", "G", "N").stream().filter(n -> "ORDER_DATE Dimensions".equals(n.getText())).findFirst()
                .orElseThrow();
        assertThat(domainController.loadBusinessViewTree(((Node) dimensions).getId(), db.businessObjectId, "Y",
                "G", "N")).extracting(INode::getText).containsExactlyInAnyOrder("Month Name(ORDER_DATE)",
                        "Year(ORDER_DATE)", "ORDER_DATE");
    }
}
