/*
 * Test helper that creates a throwaway H2 file database with CUSTOMER and ORDERS tables, registers
 * it as an Orbit data source, and builds a business domain on it through the controllers. register
 * fills dataSourceId. buildDomain calls register, then fills the other ids step by step: domain,
 * physical model with imported tables, logical model with a join, and a business object with one
 * category. The logical ids are kept in the two maps for the tests. The static helpers set a
 * tenant's staging source, bind a mock request around a call, and make new-object DTOs and binding
 * results.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.dto.BusinessObjectCategoriesDTO;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.LogicalRelationshipDTO;
import com.mivirel.reporting.dto.LogicalTableDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.dto.Node;
import com.mivirel.reporting.dto.SqlDataSourceDTO;
import com.mivirel.reporting.dto.SqlObject;
import com.mivirel.reporting.repositories.SqlDataSourceRepository;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.security.SecurityUtils;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A small "customer" H2 database (kept open for the test run) with two related tables, its registration as an Orbit
 * JDBC data source, and a business domain built on it through the controllers as the domain editor does; also the
 * tenant's staging data source that datasets need.
 */
final class CustomerDb {

    /**
     * "cust_" plus the first 12 hex digits of a random UUID with its dashes removed, 17 characters
     * in all (for example cust_3f2a9c01b7de). This keeps each instance's database path and local
     * name apart.
     */
    final String name = "cust_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    /**
     * A file database named PUBLIC (under the orbit home): its catalog then bears the name of its schema, as
     * DatabaseMetaDataUtils.getTableNamesFromSchema expects of dialects that list tables by catalog and schema.
     */
    final String url = "jdbc:h2:" + Path.of(System.getProperty("ORBIT_HOME"), "customers", name, "PUBLIC")
            + ";DB_CLOSE_DELAY=-1";
    /**
     * This connection is never closed, so the tables made in the constructor stay reachable
     * through connection().
     */
    private final Connection keepOpen;

    /** Ids of the built domain. */
    Long dataSourceId, domainId, physicalModelId, logicalModelId, businessObjectId, categoryId;
    /** Logical table id and logical column ids (by column name) per table name. */
    final Map<String, Long> logicalTables = new HashMap<>();
    /**
     * Keyed by logical table name, then by column name.
     */
    final Map<String, Map<String, Long>> logicalColumns = new HashMap<>();

    /**
     * Customer 1 gets two orders (100.50 and 20) and customer 2 gets one (7.25). The random name
     * means the tables cannot already exist.
     */
    CustomerDb() throws SQLException {
        // User "sa" with an empty password, the same credentials that dto() hands to Orbit.
        keepOpen = DriverManager.getConnection(url, "sa", "");
        try (Statement st = keepOpen.createStatement()) {
            st.execute("create table CUSTOMER (ID int primary key, NAME varchar(50), COUNTRY varchar(20))");
            st.execute("create table ORDERS (ID int primary key, CUSTOMER_ID int references CUSTOMER(ID),"
                    + " AMOUNT decimal(10,2), ORDER_DATE date)");
            st.execute("insert into CUSTOMER values (1,'Acme','DE'),(2,'Globex','US')");
            st.execute("insert into ORDERS values (10,1,100.50,'2023-01-15'),(11,1,20,'2023-02-01'),"
                    + "(12,2,7.25,'2023-03-10')");
        }
    }

    Connection connection() {
        return keepOpen;
    }

    /**
     * Returns a new DTO on each call, so callers such as DataSourceJobsTest can change the URL
     * without touching the object.
     */
    SqlDataSourceDTO dto() {
        SqlDataSourceDTO dto = new SqlDataSourceDTO();
        dto.setLocalName(name);
        dto.setDialectType("H2");
        dto.setDriverClassName("org.h2.Driver");
        dto.setJdbcUrl(url);
        dto.setUsername("sa");
        dto.setPassword("");
        return dto;
    }

    /** Saves the data source through the controller and returns its id. */
    Long register(DataSourceController controller) throws Exception {
        SqlDataSourceDTO dto = dto();
        // The new id is read from the result map under "dataSourceId", and "{}" is passed as the
        // extra JSON argument.
        dataSourceId = (Long) controller.saveDataSource(dto, "{}", new BeanPropertyBindingResult(dto, "dto"))
                .getResult().get("dataSourceId");
        return dataSourceId;
    }

    /**
     * Builds the domain: physical model with the imported tables, a logical model with both tables joined on
     * ORDERS.CUSTOMER_ID = CUSTOMER.ID, and a business object "Sales" with one category holding every column.
     */
    CustomerDb buildDomain(DataSourceController dataSources, MetaObjectController metaObjects,
            DomainController domains) throws Exception {
        // Must come first, because the physical model below is created with dataSourceId.
        register(dataSources);
        MetaObjectDTO domain = named(name + "_domain");
        domainId = (Long) metaObjects.saveDomain(1, null, domain, null, binding(domain)).getResult().get("objectId");

        MetaObjectModelDTO pm = new MetaObjectModelDTO();
        pm.setId(-1L);
        pm.setName("Physical");
        pm.setDataSourceId(dataSourceId);
        physicalModelId = (Long) metaObjects.saveSqlPhysicalModel(domainId, 2, pm, binding(pm)).getResult()
                .get("objectId");
        assertThat(metaObjects.getSchemas(physicalModelId).getRecords()).contains("PUBLIC");
        List<SqlObject> tables = new ArrayList<>(
                metaObjects.getTables(physicalModelId, "PUBLIC", "", "LIKE", false).getRecords());
        assertThat(tables).extracting(SqlObject::getObjectName).contains("CUSTOMER", "ORDERS");
        // Only CUSTOMER and ORDERS are imported, so the physical tree holds exactly these two, as
        // the containsOnlyKeys check below expects.
        tables.removeIf(t -> !List.of("CUSTOMER", "ORDERS").contains(t.getObjectName()));
        assertThat(metaObjects.importTables(physicalModelId, tables, new ArrayList<>()).getMessage())
                .isEqualTo("success");

        // Maps each physical table name to its node id. Collectors.toMap would throw on two nodes
        // with the same name.
        Map<String, Long> physicalTables = domains.getTreeNodes(physicalModelId.toString(), domainId, 2).stream()
                .collect(Collectors.toMap(INode::getText, n -> Long.valueOf(((Node) n).getId())));
        assertThat(physicalTables).containsOnlyKeys("CUSTOMER", "ORDERS");

        MetaObjectDTO lm = named("Logical");
        logicalModelId = (Long) metaObjects.saveLogicalModel(domainId, 6, lm, binding(lm)).getResult()
                .get("objectId");
        List<LogicalTableDTO> logicalTableDTOs = new ArrayList<>();
        // Logical tables and the join get negative temporary ids counting down from -1. The tables
        // take -1 and -2 in the map's iteration order and the join takes -3, and tempIds lets the
        // join name its tables before they are saved.
        long tempId = -1;
        Map<String, Long> tempIds = new HashMap<>();
        for (Map.Entry<String, Long> table : physicalTables.entrySet()) {
            LogicalTableDTO dto = new LogicalTableDTO();
            dto.setId(Long.toString(tempId));
            dto.setText(table.getKey());
            dto.setPhysicalObjectId(table.getValue());
            logicalTableDTOs.add(dto);
            tempIds.put(table.getKey(), tempId--);
        }
        LogicalRelationshipDTO join = new LogicalRelationshipDTO();
        join.setId(Long.toString(tempId));
        join.setText("ORDERS_CUSTOMER");
        join.setFromTable(tempIds.get("ORDERS"));
        join.setToTable(tempIds.get("CUSTOMER"));
        // The join columns are physical column ids looked up by name.
        join.setFromColumn(physicalColumn(domains, physicalTables.get("ORDERS"), "CUSTOMER_ID"));
        join.setToColumn(physicalColumn(domains, physicalTables.get("CUSTOMER"), "ID"));
        assertThat(domains.saveLogicalModel(logicalModelId, logicalTableDTOs, new ArrayList<>(List.of(join)),
                new ArrayList<>(), "N", "N", "N", null)).isEqualTo("success");

        // The temporary ids are not the stored ones, so the real table and column ids are read
        // back by name after the save.
        for (INode table : domains.getLogicalTables(logicalModelId).getLogicalTables()) {
            Long tableId = Long.valueOf(((Node) table).getId());
            logicalTables.put(table.getText(), tableId);
            logicalColumns.put(table.getText(), domains.getLogicalTableColumns(tableId).stream()
                    .collect(Collectors.toMap(INode::getText, n -> Long.valueOf(((Node) n).getId()))));
        }

        MetaObjectDTO bo = named("Sales");
        businessObjectId = (Long) metaObjects.saveCategoryOrBusinessObject(logicalModelId, 11, bo, binding(bo))
                .getResult().get("objectId");
        BusinessObjectCategoriesDTO boDto = node(businessObjectId, "Sales", 11);
        BusinessObjectCategoriesDTO category = node(-1L, "Orders", 10);
        boDto.getChildren().add(category);
        // Every logical column of both tables becomes a child node of the single new category.
        logicalColumns.values().forEach(cols -> cols.values().forEach(colId -> {
            BusinessObjectCategoriesDTO col = node(-1L, null, 8);
            col.setColumnId(colId);
            category.getChildren().add(col);
        }));
        assertThat(domains.saveBusinessObject(boDto, new HashMap<>())).isEqualTo("success");
        // The category id is taken from the first node of the loaded tree, which holds the one
        // category added above.
        categoryId = Long.valueOf(((Node) domains.loadBusinessViewTree("root", businessObjectId, "Y", "G", "N")
                .get(0)).getId());
        return this;
    }

    /**
     * Precondition of datasets and file imports: the administrator has configured a staging data source for the
     * tenant (an H2 database made here, kept for the whole run). Sign in again afterwards.
     */
    static void ensureStaging(DataSourceController dataSources, SqlDataSourceRepository sqlDataSources,
            TenantRepository tenants) throws Exception {
        // A new customer database is registered only when the tenant has no staging key or the key
        // matches no data source. Otherwise nothing changes, so repeated calls reuse the same
        // staging source.
        Tenant tenant = tenants.findById(SecurityUtils.DEFAULT_TENANT_ID).orElseThrow();
        String key = tenant.getStagingDatasourceKey();
        if (key == null || sqlDataSources.findByObjectKey(key) == null) {
            // This instance is dropped after registering, but its open connection and
            // DB_CLOSE_DELAY=-1 keep the database alive.
            Long id = new CustomerDb().register(dataSources);
            tenant.setStagingDatasourceKey(sqlDataSources.findById(id).orElseThrow().getObjectKey());
            tenants.save(tenant);
        }
    }

    /** Runs a call inside a servlet request, as the Ext Direct router runs the controllers. */
    static <T> T inRequest(Callable<T> call) throws Exception {
        // Binds a fresh mock request to the current thread. The finally block clears it even when
        // the call throws, so later code on the thread does not see a stale request.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest()));
        try {
            return call.call();
        } finally {
            RequestContextHolder.resetRequestAttributes();
        }
    }

    /**
     * Throws NoSuchElementException when the table has no column of that name.
     */
    private Long physicalColumn(DomainController domains, Long tableId, String column) {
        return domains.getPhysicalColumns(tableId).getRecords().stream().filter(c -> column.equals(c.getName()))
                .findFirst().orElseThrow().getId();
    }

    /**
     * Every node is marked loaded, including the business object, the category and each column.
     */
    private static BusinessObjectCategoriesDTO node(Long id, String text, int nodeType) {
        BusinessObjectCategoriesDTO node = new BusinessObjectCategoriesDTO();
        node.setId(id);
        node.setText(text);
        node.setNodeType(nodeType);
        node.setLoaded(true);
        return node;
    }

    /**
     * Id -1 is used for new objects in the save calls above.
     */
    static MetaObjectDTO named(String name) {
        MetaObjectDTO dto = new MetaObjectDTO();
        dto.setId(-1L);
        dto.setName(name);
        return dto;
    }

    /**
     * Binding results are named "form".
     */
    static BeanPropertyBindingResult binding(Object target) {
        return new BeanPropertyBindingResult(target, "form");
    }
}
